/*
 * Turns a link shared into the app into a bookmark. onCreate pulls an http(s) URL out of the
 * shared text and loads it in a WebView. When loading finishes, and half a second after each
 * touch, the visible square of the page is rendered into a circular thumbnail bubble, and the page
 * icon the WebView reports is drawn into a colored favicon bubble. LoadTargetsTask fills two
 * spinners with bookmark targets and chooses the save-button image depending on whether the link
 * already exists for the selected target. SaveTask stores the bookmark and writes PNGs named by
 * the returned link id. The crop button sends a screenshot to CropImage, and the cropped result
 * rebuilds the thumbnail.
 */
package dyna.logix.bookmarkbubbles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import app.cloud.PrefsWrapper;

import dyna.logix.bookmarkbubbles.util.FolderDialog;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ShareWWW extends PremiumActivity {

	/**
	 * Set to this in onCreate and passed to collectWidgetEntries from the background task.
	 */
	androidx.appcompat.app.AppCompatActivity activity;

	private String logTag = getClass().getSimpleName();
	private String url;

	private int themeColor;
	private PrefsWrapper prefs2;

	private WebView webView;
	private Bitmap cropBitmap;
    /**
     * Holds the shared URL as cleaned in onCreate; it is the key for hasLink and addBookmark, even
     * when the WebView loads a www or mobile-stripped variant.
     */
    private String pageUrl = "";
    private Bitmap faviconBitmap;
    private Bitmap thumbnailBitmap;
	private Bitmap pageIconBitmap;
	/**
	 * faviconColor equal to thumbColor means the favicon bubble reuses the thumbnail color; any
	 * other value makes updateFavicon derive a color from the page icon. Color.WHITE is -1 as an
	 * int, which faviconColor(View) tests for.
	 */
	private int thumbColor = Color.WHITE, faviconColor = 0xfffffffe;

	/**
	 * Stays 0 until LoadTargetsTask has queried the database, and refreshButtons skips it while it
	 * is 0.
	 */
	private int saveIconRes = 0;
	private ImageButton saveButton, arrowButton;
	/**
	 * Becomes true with the first finished preview; from then on the save button image may be
	 * shown by whichever finishes last, the preview or the targets task.
	 */
	boolean arrowAnimated = false;
	/**
	 * Written by scaleButton and decoded again in onActivityResult.
	 */
	File cropFile = null;


	private ProgressBar progressBar;
	private TextView messageView;
	private ImageView faviconView;
	private ImageView thumbnailView;
	private CheckBox faviconCheck;
    private FrameLayout highlightFrame;
    private CheckBox thumbnailCheck;
    /**
     * Retry stage for pages that finish with no content: 0 means nothing tried yet, 1 means the
     * www variant was tried, 2 means the shared URL itself was tried.
     */
    private int loadStage;
    private Handler delayHandler;
    private Handler uiHandler;
	/**
	 * Filled in the background in step with targetNames, so spinner position i maps to
	 * targetIds.get(i).
	 */
	private List<Integer> targetIds;
	private List<Integer> targetLabels;

	/**
	 * Renders the top-left square of the visible page, sized to the smaller WebView side, samples
	 * its color and cuts it through the circle_crop mask into cropBitmap, then rebuilds both
	 * bubbles.
	 */
	private Runnable previewRunnable = new Runnable() {
		@Override
		public void run() {
			int size = Math.min(webView.getWidth(), webView.getHeight());
			// Width or height is 0 before the WebView is laid out, and a 0-sized bitmap cannot be
			// created.
			if (size <= 0)
				return;

			Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas c =  new Canvas(bmp);
			// Shifting by the scroll offset makes the currently visible area, not the page top,
			// land at the bitmap origin.
			c.translate(-webView.getScrollX(), -webView.getScrollY());
			webView.draw(c);

			thumbColor = WidgetBubbleUtils.sampleRegionColor(bmp, 0,0, size,size, themeColor);

			Bitmap hole = BitmapFactory.decodeResource(getResources(), R.drawable.circle_crop);
			cropBitmap = Bitmap.createBitmap(hole.getWidth(), hole.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas m =  new Canvas(cropBitmap);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			// DST_OUT erases the scaled page wherever the mask is opaque, so page content remains
			// only where circle_crop is transparent.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			m.drawBitmap(bmp, new Rect(0,0, size,size), new Rect(0,0, hole.getWidth(), hole.getHeight()), null);
			m.drawBitmap(hole, 0, 0, p);
			p.setXfermode(null);

			updateThumbnail();
			// Assigned after updateThumbnail has adjusted thumbColor, so the two values match and
			// updateFavicon keeps the thumbnail color instead of deriving one from the icon.
			faviconColor = thumbColor;
			updateFavicon();
		}
	};

	/**
	 * Inflates the favicon layout off screen, puts the page icon inside the bubble, colors the
	 * bubble, and draws the result into faviconBitmap for the preview and for saving.
	 */
	private void updateFavicon() {
		final LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(vi == null)
			return;
		View favicon = vi.inflate(R.layout.favicon, null);
		final ImageView icon = favicon.findViewById(R.id.bubble);
		final ImageView bg = favicon.findViewById(R.id.icon);

		WidgetBubbleUtils.setPreviewBitmap(bg, pageIconBitmap);

		// Any mismatch, including the -2 set by faviconColor(View) and the initial 0xfffffffe,
		// recomputes the color from the page icon.
		if(faviconColor != thumbColor) {
			faviconColor = WidgetBubbleUtils.adjustColorForBackground(pageIconBitmap, themeColor);
		}
		((GradientDrawable)icon.getDrawable()).setColor(faviconColor | 0xff000000);

		// UNSPECIFIED specs let the detached view size itself from its content, so the bitmap
		// below gets the layout's natural size.
		favicon.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		favicon.layout(0, 0, favicon.getMeasuredWidth(), favicon.getMeasuredHeight());
		faviconBitmap = Bitmap.createBitmap(favicon.getMeasuredWidth(), favicon.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		favicon.draw(new Canvas(faviconBitmap));
		
		WidgetBubbleUtils.setPreviewBitmap(faviconView, faviconBitmap);
		faviconCheck.setChecked(true);
		faviconCheck.setEnabled(true);
		refreshButtons();
	}

	private void refreshButtons() {
		if(saveIconRes != 0) {
			saveButton.setImageResource(saveIconRes);
		}
		
		// The arrow turns to -90 degrees only once, on the first preview. Later calls only refresh
		// the save image.
		if(arrowAnimated)
			return;
		arrowAnimated = true;
		arrowButton.animate()
				.setDuration(1000)
				.rotation(-90)
				.start();
	}

	/**
	 * Builds the thumbnail bubble from cropBitmap using the border and transparency preferences,
	 * then enables the thumbnail checkbox and hides the wait overlay.
	 */
	public void updateThumbnail() {
		final LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(vi == null)
			return;
		View thumbnail = vi.inflate(R.layout.favicon, null);
		final ImageView icon = thumbnail.findViewById(R.id.bubble);
		final ImageView bg = thumbnail.findViewById(R.id.icon);

		int size = getResources().getDimensionPixelSize(R.dimen.wear_icon_circle);
		// Defaults are stored on first use: border 4, transparency 0.
		if(!prefs2.contains("border99999"))
			prefs2.edit().putInt("border99999", 4).apply();
		if(!prefs2.contains("transparency99999"))
			prefs2.edit().putInt("transparency99999", 0).apply();

		int border = prefs2.getInt("border99999", size);
		ViewGroup.LayoutParams icreate = icon.getLayoutParams();
		ViewGroup.LayoutParams bcreate = bg.getLayoutParams();
		// Interpolates the inner image size between the bubble height (border 0) and the layout's
		// bg height (border equal to size). Example with integer math: icon 100, bg 80, size 50,
		// border 4 gives 100 - 4*20/50 = 100 - 1 = 99. The right side is evaluated before the
		// assignment, so it reads the old bg height.
		bcreate.width = bcreate.height = icreate.height - border * (icreate.height - bcreate.height) / size;
		bg.setLayoutParams(bcreate);

		WidgetBubbleUtils.setPreviewBitmap(bg, cropBitmap);

		// Near-white samples become dark gray. Because of this, a finished thumbColor is never
		// white, which is -1.
		if(WidgetBubbleUtils.getLuminance(thumbColor) > 200)
			thumbColor = 0x444444;

		// Alpha is 255 minus the transparency preference, so transparency 55 gives alpha 200
		// (0xC8) over the sampled RGB.
		thumbColor = (thumbColor & 0x00ffffff) | ((255 - prefs2.getInt("transparency99999", 0)) << 24);
		((GradientDrawable)icon.getDrawable()).setColor(thumbColor);
		
		thumbnail.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		thumbnail.layout(0, 0, thumbnail.getMeasuredWidth(), thumbnail.getMeasuredHeight());
		thumbnailBitmap = Bitmap.createBitmap(thumbnail.getMeasuredWidth(), thumbnail.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		thumbnail.draw(new Canvas(thumbnailBitmap));
		
		WidgetBubbleUtils.setPreviewBitmap(thumbnailView, thumbnailBitmap);
		thumbnailCheck.setChecked(true);
		thumbnailCheck.setEnabled(true);
		refreshButtons();
		findViewById(R.id.wait).setVisibility(View.GONE);
	}

	/**
	 * Keeps at least one checkbox checked. When the user clears the last one, the thumbnail is
	 * re-checked if the favicon was just cleared or is still disabled; otherwise the favicon is
	 * re-checked.
	 */
	public void checkbox(View v) {
		if (faviconCheck.isChecked() || thumbnailCheck.isChecked())
			return;

		if (v.getId() == R.id.cbFavicon || !faviconCheck.isEnabled()) {
			thumbnailCheck.setChecked(true);
		}
		else {
			faviconCheck.setChecked(true);
		}
	}


	/**
	 * Toggles the favicon bubble between the thumbnail color and an icon-derived color. It needs a
	 * page icon and both colors to be set (not -1).
	 */
	public void faviconColor(View v) {
		if(pageIconBitmap == null)
			return;
		if(thumbColor == -1)
			return;
		if(faviconColor == -1)
			return;

		if(faviconColor != thumbColor)
			faviconColor = thumbColor;
		else{
			// -2 only needs to differ from thumbColor, so that updateFavicon recomputes from the
			// icon.
			faviconColor = -2;
		}
		updateFavicon();
	}

	private class LoadTargetsTask extends AsyncTask<Void, Void, Void> {
		ArrayList<String> targetNames = new ArrayList<>();

		private void updateIconResource() {
			BookmarkDatabase db = new BookmarkDatabase(getApplicationContext());
			// ic_refresh signals that the URL is already bookmarked in the selected target;
			// ic_save means it would be added.
			saveIconRes = db.hasLink(pageUrl, bookmarkTarget) ? R.drawable.ic_refresh : R.drawable.ic_save;
			db.close();
		}

		protected Void doInBackground(Void... params) {
			// Read here rather than in onCreate, so the preference lookup runs off the UI thread
			// before the icon query that depends on it.
			bookmarkTarget = prefs2.getInt("bookmark_target", 0);
			targetIds = new LinkedList<>();
			targetLabels = new LinkedList<>();
			WidgetBubbleUtils.collectWidgetEntries(activity, prefs2, (flags & 1) > 0, targetNames, targetIds, targetLabels, 2147483548);
			updateIconResource();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// If the preview is not built yet, refreshButtons applies the image later.
			if(arrowAnimated) {
				saveButton.setImageResource(saveIconRes);
			}
			// With no targets, both spinners are hidden; cloud collapses while cloud2 keeps its
			// space.
			if (targetNames.isEmpty()) {
				findViewById(R.id.cloud).setVisibility(View.GONE);
				findViewById(R.id.cloud2).setVisibility(View.INVISIBLE);
			}
			else {
				ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, targetNames);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				((AppCompatSpinner) findViewById(R.id.cloud)).setAdapter(adapter);
				((AppCompatSpinner) findViewById(R.id.cloud2)).setAdapter(adapter);
				// Every matching position is selected in both spinners. If no id matches, the
				// spinners keep their default selection.
				for (int i = 0; i < targetIds.size(); i++) {
					if (targetIds.get(i) == bookmarkTarget) {
						((AppCompatSpinner) findViewById(R.id.cloud)).setSelection(i);
						((AppCompatSpinner) findViewById(R.id.cloud2)).setSelection(i);
					}
				}

				// Shared by both spinners. It persists the chosen target id, re-runs the hasLink
				// query on the UI thread, and spins the save button once when its image changes.
				AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
						prefs2.edit().putInt("bookmark_target", bookmarkTarget = targetIds.get(i)).apply();
						final int oldIcon = saveIconRes;
						updateIconResource();
						// Resetting rotation first makes each 360-degree spin start from 0;
						// without it, a second animation to 360 would not move.
						saveButton.setRotation(0);
						if (saveIconRes != oldIcon) {
							saveButton.animate()
									.rotation(360)
									.setDuration(300)
									.start();
						}
						if(arrowAnimated)
							saveButton.setImageResource(saveIconRes);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {

					}
				};

				((AppCompatSpinner) findViewById(R.id.cloud)).setOnItemSelectedListener(listener);
				((AppCompatSpinner) findViewById(R.id.cloud2)).setOnItemSelectedListener(listener);
			}
			super.onPostExecute(v);
		}
	}

	int bookmarkTarget = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
	        try {
				// Without an image-path extra there is nothing to reload, and only the wait
				// overlay is cleared.
				if(data.getStringExtra("image-path") == null) {
					findViewById(R.id.wait).setVisibility(View.GONE);
					return;
				}
				// Reloads cropFile, the path handed to CropImage, as the new thumbnail source.
				cropBitmap = BitmapFactory.decodeFile(cropFile.getPath());
				updateThumbnail();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
        }
		// Runs in every outcome so the overlay shown by scaleButton goes away.
		findViewById(R.id.wait).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent = getIntent();
		activity = this;
		if (intent == null)
			return;

        url = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (url == null)
			return;
		if (!url.contains("http://") && !url.contains("https://")) {
			try {
				// Padding with spaces keeps substring(0, 30) from throwing on short text: "hello"
				// becomes "hello…".
				Toast.makeText(getApplicationContext(), "Bookmark bubbles - not a link:" + (url + "                         ").substring(0, 30).trim() + "…", Toast.LENGTH_LONG).show();
			}
			catch (Exception e){
				e.printStackTrace();
			}
			finish();
			return;
		}
		url = url.substring(url.contains("https://") ? url.lastIndexOf("https://") : url.lastIndexOf("http://"));
		if(url.contains(" ")) {
			url = url.split(" ")[0];
		}
		if(url.contains("\t")) {
			url = url.split("\t")[0];
		}

		prefs2 = PrefsWrapper.defaultPrefs(this);

		themeColor = prefs2.getInt("color", 0x7f000000);

		try {
			// A failure to open the icon database only shows a toast; the page still loads, but
			// onReceivedIcon may never fire.
			WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
		}
		catch (Exception e){
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.webview_update, e.getMessage()), Toast.LENGTH_LONG).show();
		}

		WidgetBubbleUtils.applyLanguage(this, prefs2);
        setContentView(R.layout.share_www);

        faviconView = (ImageView) findViewById(R.id.iFavicon);
        thumbnailView = (ImageView) findViewById(R.id.iThumbnail);
        faviconCheck = (CheckBox) findViewById(R.id.cbFavicon);
        thumbnailCheck = (CheckBox) findViewById(R.id.cbThumbnail);
        messageView = (TextView) findViewById(R.id.message);
        webView = (WebView) findViewById(R.id.webview);
		highlightFrame = (FrameLayout) findViewById(R.id.spHighlight);
        progressBar = (ProgressBar) findViewById(R.id.bar);
		saveButton = (ImageButton) findViewById(R.id.save);
		arrowButton = (ImageButton) findViewById(R.id.arrow);

		final View.OnLongClickListener longClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				saveIcon(null);
				return true;
			}
		};

		saveButton.setOnLongClickListener(longClick);
		arrowButton.setOnLongClickListener(longClick);

        progressBar.setProgress(0);
        webView.setInitialScale(100);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
		// Sends a fixed desktop browser user agent so sites serve their desktop layout.
		webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");

		delayHandler = new Handler();
		uiHandler = new Handler();

        webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
			}

			// Returning true blocks every navigation started inside the preview, so the page stays
			// on the shared link.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				return true;
			}
        });

		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch restarts the 500 ms timer, so the preview is rebuilt half a second
				// after the last touch event.
				delayHandler.removeCallbacks(previewRunnable);
				delayHandler.postDelayed(previewRunnable, 500);
				return false;
			}
		});

        webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// Intermediate progress only moves the bar; preview work happens at 100.
				if(newProgress != 100)
					return;
				try {
					if (webView.getContentHeight() == 0) {
						if(loadStage == 0) {
							loadStage = 1;
							if(!webView.getUrl().contains("://www.")) {
								webView.loadUrl(webView.getUrl().replace("://", "://www."));
								return;
							}
						}
						if(loadStage == 1) {
							loadStage = 2;
							if(!webView.getUrl().equals(url)) {
								webView.loadUrl(url);
								return;
							}
						}

						webView.loadData(String.format("<center><h2>%s</h2></center>", getString(R.string.no_preview)), "text/html; charset=utf-8", "UTF-8");
						return;
					}
				}
				catch (Exception e){
					e.printStackTrace();
				}
				messageView.setText(R.string.zoom_around);
				messageView.setTextColor(Color.BLACK);
				delayHandler.removeCallbacks(previewRunnable);
				// Posting with delay 0 queues the preview behind pending UI work and cancels any
				// touch-scheduled run.
				delayHandler.postDelayed(previewRunnable, 0);

				try {
					// Rewrites the page's viewport meta tag through JavaScript so the user can
					// zoom to choose the thumbnail area.
					webView.loadUrl("javascript:document.querySelector('meta[name=viewport]')"
							+ ".setAttribute('content', 'maximum-scale=200.0; minimum-scale=1.0; user-scalable=1;');");
				}
				catch (Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onReceivedIcon (WebView view, Bitmap icon) {
				// The icon can arrive before or after the preview, so the favicon is rebuilt each
				// time one is received.
				pageIconBitmap = icon;
				updateFavicon();
			}
		});

        pageUrl = url;
		(new LoadTargetsTask()).execute();
		loadStage = 0;
		// Strips m. and mobile. host prefixes to request the desktop page; pageUrl keeps the
		// unstripped form.
		webView.loadUrl(url
				.replace("://m.", "://")
				.replace("://mobile.", "://")
		);
    }

    /**
     * A null view means a long press. SaveTask receives true in that case, which changes the
     * follow-up in onPostExecute.
     */
    public void saveIcon(View clicked) {
    	if (faviconCheck.isChecked() || thumbnailCheck.isChecked()) {
    		(new SaveTask(clicked == null)).execute();
    	}
    	else {
			// With neither image selected there is nothing to save yet.
			Toast.makeText(getApplicationContext(), R.string.string_wait, Toast.LENGTH_LONG).show();
		}
    }

    private class SaveTask extends AsyncTask<Void, Void, Void> {
    	public SaveTask(boolean v) {
    		clicked = v;
		}
		/**
		 * Copied from the checkboxes in onPreExecute on the UI thread, then read by
		 * doInBackground.
		 */
		boolean faviconChecked, thumbnailChecked;
		// true when saving was started by a long press
		boolean clicked;
		Exception error;
    	protected Void doInBackground(Void... params) {
			try {
				BookmarkDatabase db = new BookmarkDatabase(getApplicationContext());
				// The returned link id names every file written below, and any existing file with
				// that name is replaced.
				long linkId = db.addBookmark(pageUrl, bookmarkTarget, true);
				db.close();

				// The icon file prefers the favicon and the link file prefers the thumbnail. When
				// only one box is checked, both files receive that same image.
				File iconFile = new File(getFilesDir(), "icon" + linkId + ".png");
				if (iconFile.exists()) {
					iconFile.delete();
				}
				FileOutputStream out = new FileOutputStream(iconFile);
				try {
					if (faviconChecked)
						faviconBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
					else
						thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
					out.flush();
				} finally {
					out.close();
				}

				File linkFile = new File(getFilesDir(), "link" + linkId + ".png");
				if (linkFile.exists()) {
					linkFile.delete();
				}
				out = new FileOutputStream(linkFile);
				try {
					if (thumbnailChecked)
						thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
					else
						faviconBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
					out.flush();
				} finally {
					out.close();
				}

				// The uncropped circular source is kept only when the thumbnail was chosen.
				if (thumbnailChecked) {
					File bmpFile = new File(getFilesDir(), "raw_" + linkId + ".png");
					if (bmpFile.exists()) {
						bmpFile.delete();
					}
					out = new FileOutputStream(bmpFile);
					try {
						cropBitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
						out.flush();
					} finally {
						out.close();
					}
				}

				// Target 0 is passed through as 0; every other target passes -1.
				WidgetBubbleUtils.refreshWidgets(context, bookmarkTarget == 0 ? 0 : -1, 0);
			} catch (Exception e) {
				e.printStackTrace();
				// Kept so onPostExecute can show the failure on the UI thread instead of
				// finishing.
				error = e;
			}
    		return null;
    	}
    	
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (error != null) {
				Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
				return;
			}
			// A normal tap on target 0 or on a target with magnitude of at least 99999 opens
			// FolderDialog (target 0 is sent as 99999). The long-press hint appears until a long
			// press has been recorded.
			if(!clicked && (bookmarkTarget == 0 || Math.abs(bookmarkTarget) >= 99999)) {
				startActivity(new Intent(context, FolderDialog.class).putExtra("widget", bookmarkTarget == 0 ? 99999 : bookmarkTarget));
				if (!prefs2.getString("warnings", "").contains("wwwlong,")) {
					Toast.makeText(context, R.string.long_press_no_cloud, Toast.LENGTH_LONG).show();
				}
				finish();
				return;
			}

			// Each long-press save appends the "wwwlong," marker that suppresses the hint above.
			if (clicked)
				prefs2.edit().putString("warnings", prefs2.getString("warnings", "") + "wwwlong,").apply();

			finish();
		}
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			faviconChecked = faviconCheck.isChecked();
			thumbnailChecked = thumbnailCheck.isChecked();
		}
    }

	/**
	 * Saves a screenshot of the whole visible WebView as a JPEG and opens CropImage for a square
	 * circular crop. onActivityResult does not check the 7172 request code.
	 */
	public void scaleButton(View clicked) {
		// Cropping is offered only after the first thumbnail exists.
		if(thumbnailBitmap == null) {
			Toast.makeText(this, R.string.string_wait, Toast.LENGTH_SHORT).show();
			return;
		}
		findViewById(R.id.wait).setVisibility(View.VISIBLE);
		Bitmap bmp = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c =  new Canvas(bmp);
		c.translate(-webView.getScrollX(), -webView.getScrollY());
		webView.draw(c);
		try {
			cropFile = new File(getFilesDir(), "pagetocrop.jpg");
			FileOutputStream out = new FileOutputStream(cropFile);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
				out.flush();
			} finally {
				out.close();
			}
		}
		catch (IOException ignored) {
			ignored.printStackTrace();
		}
		// The bitmap is no longer needed once the JPEG is written, so it is recycled right away.
		bmp.recycle();

		Intent i = new Intent(this, CropImage.class);
		i.putExtra("image-path", cropFile.getPath());
		i.putExtra("scale", true);
		i.putExtra("circleCrop", "yes");
		i.putExtra("aspectX", 1);
		i.putExtra("aspectY", 1);
		startActivityForResult(i, 7172);
	}

	/**
	 * Delegates to the shared video helper, passing the video_bookmark string and the preferences.
	 */
	public void youtube(View clicked){
		WidgetBubbleUtils.openYoutubeVideo(this, null, R.string.video_bookmark, "Z", prefs2);
	}
}
