/*
 * Lists resolved activities as icon-and-label rows, taking each icon from a chosen icon pack where
 * possible. On construction, and again on each notifyDataSetInvalidated, an IconMappingLoadTask
 * runs loadIconMappings in the background: it opens the pack's appfilter XML and fills iconIndexes
 * with a drawable id for each list position. Each getView call starts an IconLoadTask, which reads
 * the shared resources, parser and iconIndexes fields, picks the label and icon off the UI thread,
 * and applies them in onPostExecute only if the row still shows the same position. The pack
 * package comes from preferences keyed by packSlot.
 */
package app.bubbles.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.cloud.PrefsWrapper;

public class AppIconAdapter extends BaseAdapter {
	private Context context;
    Resources resources;
    private List<ResolveInfo> resolveInfos;
	PackageManager packageManager;
	private LayoutInflater inflater;
	int highlightColor;
	private IconMappingLoadTask loadTask =null;
	String packageName=null;
	/**
	 * Non-null only after an appfilter XML was opened; IconLoadTask reads it to choose iconIndexes
	 * lookup over name-based lookup.
	 */
	private XmlPullParser parser=null;
	private String logTag=getClass().getSimpleName();
	private boolean cancelled=false;
	/**
	 * True from construction or invalidation until a mapping task finishes; loaded turns true
	 * after the first finish and is never reset here.
	 */
	boolean loading=false;
	PrefsWrapper prefs;
	boolean loaded;
	int packSlot;
	private final AbsListView.LayoutParams iconLayoutParams;
	/**
	 * One entry per resolveInfos position: -1 when no appfilter item matched, otherwise the
	 * getIdentifier result, which is 0 if the pack lacks the named drawable.
	 */
	int[] iconIndexes;
	
	public AppIconAdapter(Context context, List<ResolveInfo> resolveInfos, int packSlot) {
		this.context = context;
		this.resolveInfos = resolveInfos;
		packageManager = context.getPackageManager();
		int size=context.getResources().getDimensionPixelSize(R.dimen.icon_size);
		this.packSlot=packSlot;

		this.iconLayoutParams = new AbsListView.LayoutParams(size,size);
		this.highlightColor=context.getResources().getColor(R.color.highlight);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefs=new PrefsWrapper(PreferenceManager.getDefaultSharedPreferences(this.context));
        loading=true;
		loaded=false;
        loadTask=new IconMappingLoadTask();
        loadTask.execute();

	}
	
	/**
	 * Resets resources and parser first, so an early return leaves IconLoadTask on a fallback
	 * path: with no pack or an unknown package, resources stays null and rows get the app's own
	 * icon.
	 */
	void loadIconMappings(){
		IconMappingLoadTask task=loadTask;
		resources = null;
		this.parser = null;
		// The per-slot key takes precedence, with "pack_def" as its default; null from both means
		// no pack.
		packageName = prefs.getString("pack"+packSlot,prefs.getString("pack_def",null));
		if(packageName ==null){
			return;
		}
		try {
			resources = packageManager.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		final int id = resources.getIdentifier("appfilter","xml", packageName);
		XmlResourceParser parser=null;
		// An id of 0 means no res/xml/appfilter; the asset copies are tried instead, and if
		// neither opens, parser stays null so rows look for drawables named after the activity
		// class.
		if (id == 0) {
			// no appfilter.xml resource, try loading it as an asset
			try {
				InputStream stream = null;
		
				try {
					stream = resources.getAssets().open("appfilter.xml");
				} catch (IOException e) {
				}
		
				if (stream == null) {
					// fall back to the icons/res/xml asset path
					stream = resources.getAssets().open("icons/res/xml/appfilter.xml");
				}
			
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
		
				this.parser = factory.newPullParser();
				this.parser.setInput(stream, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else {
			parser = resources.getXml(id);
			this.parser=parser;
		}
		iconIndexes=new int[resolveInfos.size()];
		int i;

		String[] components = new String[resolveInfos.size()];
		i=0;
		for (ResolveInfo ri : resolveInfos) {
			if(ri.activityInfo.packageName!=null && ri.activityInfo.name !=null) {
				// Built in the form the component attribute is compared against: package
				// com.example.app with activity com.example.app.Main gives
				// "ComponentInfo{com.example.app/com.example.app.Main}". A null part leaves the
				// entry null, which never matches.
				components[i] = new StringBuilder().append("ComponentInfo{").append(
						ri.activityInfo.packageName).append("/").append(
						ri.activityInfo.name).append("}").toString();
			}else{
				components[i]=null;
			}
			iconIndexes[i]=-1;
			i++;
		}
		// Build the map from the stream
		try {
			int xmlEvent = this.parser.getEventType();
			// Parsing stops early when the task captured at entry is cancelled or cancelLoading
			// was called; positions not reached keep -1.
			while ((xmlEvent != XmlPullParser.END_DOCUMENT) && task!=null && !task.isCancelled() && !cancelled) {
				if ((xmlEvent == XmlPullParser.START_TAG)
						&& (this.parser.getName().equalsIgnoreCase("item"))) {
					final String component = this.parser.getAttributeValue(null,
							"component");
					final String drawableName = this.parser.getAttributeValue(null,
							"drawable");
		
					if (drawableName != null) {
						if (component != null) {
							// Each item fills only the first still-unmatched position with an
							// equal component, so if an activity is listed twice, the first
							// appfilter entry goes to the earlier position and a second entry, if
							// any, to the later one.
							for(i=0;i<components.length;i++){
								if(iconIndexes[i]==-1) {
									if (component.equals(components[i])) {
										// A missing drawable yields 0, which still marks the
										// position as matched, so later entries for the same
										// component cannot replace it.
										iconIndexes[i]=resources.getIdentifier(drawableName,"drawable",packageName);
										break;
									}
								}
							}	
						}
					}
				}
				xmlEvent = this.parser.next();
			}
			// Closes the XmlResourceParser from getXml; on the asset path the local parser stays
			// null and this is skipped.
			if(id!=0 && parser!=null){
				parser.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public int getCount() {
		return resolveInfos.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Positions past the end return the last item; only an empty list gives null.
		if(position<resolveInfos.size()){
			return resolveInfos.get(position);
		}else if (resolveInfos.size()>0){
			return resolveInfos.get(resolveInfos.size()-1);
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    View v = convertView;
	    if (v==null || v.findViewById(R.id.imageView)==null){
		    v=inflater.inflate(R.layout.contact_item, null);
	    }
	    // The position stored as the view id lets onPostExecute detect that the row was rebound
	    // before its icon arrived.
	    v.setId(position);
		IconLoadTask loadTask = new IconLoadTask(v, position);
		loadTask.execute();

		return v;
	}
	
	public class IconLoadTask extends AsyncTask<Void, Void, Void> {
		public IconLoadTask(View rowView, int position) {
			super();
			this.rowView = rowView;
			this.position = position;
			this.textView = (TextView) rowView.findViewById(R.id.textView);
			this.imageView = (ImageView) rowView.findViewById(R.id.imageView);
			// A task still pending for this row is cancelled and replaced, so only the latest
			// binding writes to the view.
			if (rowView.getTag() != null) {
				((IconLoadTask) rowView.getTag()).cancel(true);
			}
			rowView.setTag(this);
		}

	
		Drawable icon = null;
		ImageView imageView;
		private CharSequence label;
		int position;
		boolean highlighted = false;
		View rowView;
		TextView textView;
	
		@Override
		protected Void doInBackground(Void ... v) {
			if (this.isCancelled()) {
				return null;
			}
			
			ResolveInfo ri = resolveInfos.get(position);
			// Rows whose ResolveInfo priority is 71 are drawn with highlightColor.
			highlighted = ri.priority == 71;
			// The label falls back from the activity's fixed label to the ResolveInfo's own, then
			// to loadLabel.
			label = ri.activityInfo.nonLocalizedLabel;
			if (label == null) {
				label = ri.nonLocalizedLabel;
			}

			if(label ==null){
				label = ri.loadLabel(packageManager);
			}
			
			if (resources != null) {
				if(parser!=null){
					try{
						// -1 skips to the app's own icon; a 0 id makes getDrawable throw, and the
						// empty catch sends that case to the same fallback.
						final int resId=iconIndexes[position];
						if(resId!=-1) {
							icon = resources.getDrawable(resId);
							return null;
						}
					} catch (Exception e){
						
					}
				}else {
					// Without an appfilter, the pack is searched for a drawable named after the
					// activity class: com.example.app.Main becomes com_example_app_main.
					String name = ri.activityInfo.name.toLowerCase()
							.replace(".", "_");
					int resId = resources.getIdentifier(name, "drawable",
							packageName);
					if (resId != 0) {
						icon = resources.getDrawable(resId);
						return null;
					}
			
				}
			}
			// Reached when the pack gives no icon; any Throwable from loadIcon swaps in the m_help
			// drawable.
			try {
				icon = ri.loadIcon(packageManager);
			}catch(Throwable e){
				icon = context.getResources().getDrawable(
						R.drawable.m_help);
			}
			return null;
		}
	
		
		@Override
		protected void onPostExecute(Void result) {
			// Nothing is applied if the view was rebound to another position meanwhile; clearing
			// the tag leaves the next IconLoadTask nothing to cancel.
			if (icon != null && rowView.getId()==position) {
				imageView.setImageDrawable(icon);
				rowView.setContentDescription(label);
				rowView.setBackgroundColor(highlighted ? highlightColor : 0);
				rowView.setTag(null);
				// Labels of 15 or more characters show their first 15 plus an ellipsis, so a
				// 20-character label keeps only 15 of them.
				if (label.length() < 15) {
					textView.setText(label);
				} else {
					textView.setText(label.subSequence(0, 15) + "\u2026");
				}
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void notifyDataSetInvalidated() {
		loading=true;
		if(loadTask!=null){
			loadTask.cancel(true);
			try {
				// Waits at most five 10 ms sleeps for the old task to clear loadTask, then starts
				// a new task whether or not it has.
				for(int i=0;i<5 && loadTask!=null;i++) {
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		loadTask=new IconMappingLoadTask();
		loadTask.execute();
		super.notifyDataSetInvalidated();
	}

	public void cancelLoading() {
		// Never reset in this class, so it also stops the parse loop of any later mapping load.
		cancelled=true;
	}
	
	public class IconMappingLoadTask extends AsyncTask<Void, Void,Void> {
		@Override
		protected Void doInBackground(Void... params) {
			loadIconMappings();
			loading=false;
			loaded=true;
			// Clearing loadTask is the completion signal that notifyDataSetInvalidated polls for. A
			// task that was replaced meanwhile leaves the new task in place.
			if(loadTask==this) loadTask=null;
			return null;
		}		
		
	}
}
