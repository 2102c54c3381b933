package dyna.logix.bookmarkbubbles.util;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;

/**
 * A folder cloud's bubbles shown as a dialog (extra "widget": the folder or widget id, 99999 the
 * default folder). A tap opens the bubble through LaunchTask, which reloads or closes the dialog.
 */
public class FolderDialog extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private PrefsWrapper prefs;
	private int folderId;
	private final List<Bookmark> bubbles = new ArrayList<>();
	private ArrayAdapter<Bookmark> adapter;
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PrefsWrapper.defaultPrefs(this);
		folderId = getIntent().getIntExtra("widget", 99999);
		adapter = new ArrayAdapter<Bookmark>(this, android.R.layout.simple_list_item_1, bubbles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				Bookmark bubble = getItem(position);
				view.setText(labelOf(bubble.getLink()));
				view.setGravity(Gravity.CENTER);
				File image = new File(getFilesDir(), "icon" + bubble.getId() + ".png");
				Drawable icon = image.exists() ? new BitmapDrawable(getResources(), image.getPath()) : null;
				view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				return view;
			}
		};
		GridView grid = new GridView(this);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) * 2);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		dialog = new AlertDialog.Builder(this).setView(grid)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				}).show();
		// The folder's own setting, or the global one, can turn the dimmed background off; unset
		// (auto), it dims behind nearly transparent or light bubbles, as the cloud editor shows it.
		int color = WidgetBubbleUtils.getBubbleColor(prefs, folderId);
		if (!WidgetBubbleUtils.getBoolForId(Math.abs(folderId), prefs, "dim_folder_back",
				Color.alpha(color) < 32 || WidgetBubbleUtils.getLuminance(color) > 128))
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		reloadBubbles(true);
	}

	/**
	 * The text shown under a bubble: the host of a web link, an app's name, the name field of
	 * the other links.
	 */
	String labelOf(String link) {
		String[] fields = link.split(":");
		if (link.startsWith("http"))
			return android.net.Uri.parse(link).getHost();
		if (link.startsWith("app:") && fields.length > 1)
			try {
				return getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(fields[1], 0)).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return fields[link.startsWith("contact:") && fields.length > 2 ? 2 : fields.length > 1 ? 1 : 0];
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		Bookmark bubble = adapter.getItem(position);
		String link = bubble.getLink();
		int mode = link.startsWith("app:") ? 1 : link.startsWith("contact:") ? 2 : 0;
		new LaunchTask(this, prefs, bubble.getId(), folderId, link + "<>" + bubble.getId() + "<>" + folderId, 0, mode, null, this, null)
				.executeOnExecutor(WidgetBubbleUtils.getSerialExecutor(prefs));
	}

	/**
	 * Reads the folder's bubbles again, as after a launch changed their sizes. Safe to call from
	 * LaunchTask's background thread.
	 */
	public void reloadBubbles(boolean success) {
		BookmarkDatabase db = new BookmarkDatabase(this);
		final List<Bookmark> items = db.getItems(Math.abs(folderId));
		db.close();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				bubbles.clear();
				bubbles.addAll(items);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Closes the folder after a launch when its "close_folder" setting (or the global one) asks
	 * for it. Safe to call from LaunchTask's background thread.
	 */
	public void finishIfCloseRequested() {
		if (WidgetBubbleUtils.getBoolForId(Math.abs(folderId), prefs, "close_folder", false))
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Dismissing the dialog finishes the activity.
					dialog.dismiss();
				}
			});
	}
}
