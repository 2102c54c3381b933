/*
 * Lists CachedItem entries as rows showing the item's url text, a highlight when the item is
 * dirty, and an image. A nonzero timestamp is used as a row id under
 * ContactsContract.Data.CONTENT_URI: getView tags the image view with it and starts a
 * ContactPhotoTask, which sets the image only if the tag is still that value; a zero timestamp
 * shows the default contacts icon.
 */
package app.bubbles.ui;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.List;

public class ContactAdapter extends BaseAdapter{
	private List<CachedItem> items;
	private LayoutInflater inflater;
	private int highlightColor;
	private String tag=getClass().getSimpleName();
	
	public ContactAdapter(Context context, List<CachedItem> items) {
		this.highlightColor=context.getResources().getColor(R.color.highlight);
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Out-of-range positions return the last item; only an empty list gives null.
		if(position<items.size()){
			return items.get(position);
		}else if (items.size()==0){
			return null;
		}
		return items.get(items.size()-1);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CachedItem item = items.get(position);
		View v;

		if (convertView == null) {
			v=inflater.inflate(R.layout.contact_item, null);
		}else{
			v=convertView;
		}
		
	    TextView textView = v.findViewById(R.id.textView);
	    
	    ImageView imageView = v.findViewById(R.id.imageView);
	    
	    textView.setText(item.url);
	    v.setBackgroundColor(item.dirty ? highlightColor : 0);
	    
	    // Any failure while setting up the image is swallowed, leaving the row with its text and
	    // background already set.
	    try{
			if(item.timestamp!=0){
				imageView.setTag(Long.valueOf(item.timestamp));
				new ContactPhotoTask().execute(imageView,imageView.getTag());
			} else {
			    // Clearing the tag makes any photo task still pending for this recycled view skip
			    // its update.
			    imageView.setTag(null);
			    imageView.setImageResource(R.drawable.ic_contacts);
			}
	    } catch ( Exception e){
			//ignore
	    }

	
		return v;
	}
	
	public class ContactPhotoTask extends AsyncTask<Object, Void, Void> {
	
		Uri photoUri = null;
		ImageView iconView;
		Long contactId;
		
		@Override
		protected Void doInBackground(Object ... params) {
			
			// Only builds the URI; the image itself is loaded by setImageURI on the UI thread in
			// onPostExecute.
			iconView=(ImageView) (params[0]);
			contactId =(Long) (params[1]);
			photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contactId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// the tag is the same Long instance passed in, so identity marks an unrecycled view
			if(photoUri!=null && iconView.getTag()==contactId){
				try{
					iconView.setImageURI(photoUri);
				}catch(Exception e){
					iconView.setImageResource(R.drawable.m_help);
				}
			}
			super.onPostExecute(result);
		}
	}
}
