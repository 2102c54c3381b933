/*
 * Builds the clock style picker for a ClockEditor and writes clock icon files. doInBackground
 * loads or reuses the clock record and puts custom clocks at the front of the list. When no cached
 * list exists, it also renders a thumbnail for each built-in style, each signed theme pack style
 * and each bundled preview into PNG files under widget.filesDir. The parallel lists activePacks
 * and pendingPacks get one entry per thumbnail. onProgressUpdate and onPostExecute then refresh
 * the adapter, scroll to the matching style and run the editor callback once. The static helpers
 * load a theme pack's layer bitmaps into parent.bitmaps at 400 pixels, and compose and save the
 * final icon and layer files from them.
 */
package dyna.logix.bookmarkbubbles.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.bubbles.ui.BubbleLayouts;
import app.cloud.AppConfig;
import app.cloud.EditorWrapper;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ClockIconLoader extends AsyncTask<Void, Void, Void> {
    /**
     * Editor whose lists, flags and sizes this task reads and changes on both the background and
     * UI threads.
     */
    ClockEditor widget;
    /**
     * True when activePacks already held entries at start. It then skips thumbnail rendering, and
     * refreshAdapter notifies the existing adapter instead of building a new one.
     */
    boolean hasCache = false;
    /**
     * Crop mask decoded lazily in addIcon from the circle_crop drawable. It is recycled at the end
     * of doInBackground.
     */
    Bitmap circleMask = null;
    /**
     * Null means the mask has not been loaded yet; it is created together with circleMask.
     */
    Paint maskPaint = null;
    /**
     * Shared across thumbnails. Only its color changes per icon, plus the text size in the
     * clock-shift case, so a size set there carries over to later icons.
     */
    Paint hourPaint = null;
    /**
     * Row id passed to readBookmark when the editor is not editing an existing clock.
     */
    long widgetId = 0L;
    /**
     * Guards runPendingCallback so the editor callback runs at most once per task.
     */
    boolean finished = false;
    /**
     * List position of the entry whose name matches widget.clock.link, or 0 after saving a
     * combined preview; used for scrollToPosition.
     */
    int targetIndex = -1;
    /**
     * Non-null only through the three-view constructor, which sends doInBackground down the
     * combined-preview path.
     */
    View backgroundView = null;
    /**
     * Set when the cached list is dropped because enabled no longer equals isWidget. While set,
     * progress refreshes and the final scroll are skipped; onPostExecute clears it.
     */
    private boolean reloadPending = false;

    /**
     * Stored under the "tn_ver_" preference. When the stored value differs, built-in and preview
     * thumbnails are rendered again even if their files exist.
     */
    final int rowCount = 4;
    /**
     * Parallel to previewKeys: the drawable at index i is the preview shown for key i when that
     * theme pack is not installed.
     */
    final Integer[] previewIds = {R.drawable.pack_0_sampler, R.drawable.wpack14, R.drawable.wpack13, R.drawable.wpack5, R.drawable.wpack12,
            R.drawable.wpack11, R.drawable.wpack8, R.drawable.wpack6, R.drawable.wpack9, R.drawable.wpack7, R.drawable.wpack10,
            R.drawable.wpack2, R.drawable.wpack4, R.drawable.wpack1, R.drawable.wpack3};

    final String[] previewKeys = {"0", "14", "13", "5", "12", "11", "8", "6", "9", "7", "10", "2", "4", "1", "3"};

    /**
     * Layer drawing order for pack thumbnails: favorite background, face (with an "_ad" fallback),
     * hour hand, minute hand, then the top layer. %s takes the icon name.
     */
    static final String[] FILE_FORMATS = {"fav/%s_fav.jpg", "clock/%s_a1.png", "clock/%s_ah.png", "clock/%s_am.png", "clock/%s_at.png"};
    private Resources resources;
    /**
     * Drawn over backgroundView in saveCombinedPreview.
     */
    View foregroundView;

    /**
     * No widget id, so readBookmark would get 0L if widget.existing is false.
     */
    public ClockIconLoader(final ClockEditor widget) {
        super();
        this.widget = widget;
    }

    /**
     * Used when the clock comes from a widget row read by id.
     */
    public ClockIconLoader(final long widgetId, final ClockEditor widget) {
        super();
        this.widget = widget;
        this.widgetId = widgetId;
    }

    /**
     * Both views must be non-null: saveCombinedPreview draws each without a check.
     */
    public ClockIconLoader(final ClockEditor parent, final View back, final View foreback) {
        super();
        this.widget = parent;
        this.backgroundView = back;
        this.foregroundView = foreback;
    }

    /**
     * Counts progress updates. The scroll runs on the second update, when the count is still 1
     * before its increment.
     */
    int progressCount = 0;

    /**
     * Only links whose first ':' part is "clock" are handled. In the second part, chars 2 and 3
     * are flags and the rest from index 4 is the style name. Example: "ab}Rfoo" gives name "foo",
     * three layers and a circle crop.
     */
    public static void loadThemeImages(final String clockId, final ClockEditor parent) {
        String[] parts = parent.clock.link.split(":");
        if (!"clock".equals(parts[0])) {
            return;
        }
        Bitmap circleMask = null;
        Paint maskPaint = null;
        try {
            String name = parts[1].substring(4);
            // Names whose first char sorts at or below '9' (digits and most punctuation) are
            // loaded by the editor itself, not from the pack's assets.
            if (name.charAt(0) <= '9') {
                parent.loadAllBitmaps(name);
                return;
            }
            boolean threeHands = parts[1].charAt(2) == '}';
            boolean circleCrop = parts[1].charAt(3) == 'R';
            Resources resources = parent.packageManager.getResourcesForApplication(clockId);
            // The mask is an opaque circle filling 400x400. With DST_IN, only pixels under the
            // circle survive, so the corners become transparent.
            if (circleCrop) {
                circleMask = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_4444);
                Canvas maskCanvas = new Canvas(circleMask);
                maskPaint = new Paint();
                maskPaint.setAntiAlias(true);
                maskPaint.setColor(0xFF000000);
                maskCanvas.drawCircle(200f, 200f, 200f, maskPaint);
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            }
            parent.recycleBitmaps();
            // Unlike FILE_FORMATS, the hands are absent. Slot i of parent.bitmaps takes format i:
            // background, face, top layer.
            String[] formats = {"fav/%s_fav.jpg", "clock/%s_a1.png", "clock/%s_at.png"};
            AssetManager assets = resources.getAssets();
            // Without the '}' flag only the background slot is loaded; slots 1 and 2 stay as
            // recycleBitmaps left them.
            int loadCount = threeHands ? 3 : 1;
            for (int i = 0; i < loadCount; i++) {
                try {
                    if (parent.bitmaps[i] != null) {
                        try {
                            parent.bitmaps[i].recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        parent.bitmaps[i] = null;
                    }
                    InputStream stream;
                    // A missing face falls back to "_ad". Any other missing layer is skipped and
                    // its slot stays null. If the fallback also fails, the outer catch leaves the
                    // slot null.
                    try {
                        stream = assets.open(String.format(formats[i], name));
                    } catch (IOException e) {
                        if (formats[i].contains("_a1.")) {
                            stream = assets.open(String.format("clock/%s_ad.png", name));
                        } else {
                            continue;
                        }
                    }
                    parent.bitmaps[i] = BitmapFactory.decodeStream(stream);
                    // Canvas needs a mutable bitmap for the mask drawing below, so decoded
                    // immutable bitmaps are replaced by a mutable ARGB_8888 copy.
                    if (!parent.bitmaps[i].isMutable()) {
                        Bitmap mutable = parent.bitmaps[i].copy(Bitmap.Config.ARGB_8888, true);
                        parent.bitmaps[i].recycle();
                        parent.bitmaps[i] = mutable;
                    }
                    parent.bitmaps[i].setHasAlpha(true);
                    int w = parent.bitmaps[i].getWidth();
                    int h = parent.bitmaps[i].getHeight();
                    // Scales so the longer side is 400 and the aspect ratio is kept. Example:
                    // 800x600 gives h = 400*600/800 = 300, w = 400.
                    if (w != 400 || h != 400) {
                        if (w != h) {
                            if (h > w) {
                                w = 400 * w / h;
                                h = 400;
                            } else {
                                h = 400 * h / w;
                                w = 400;
                            }
                        } else {
                            h = w = 400;
                        }
                        parent.bitmaps[i] = WidgetBubbleUtils.scaleBitmapRecycle(parent.bitmaps[i], w, h);
                    }
                    if (circleCrop) {
                        Canvas canvas = new Canvas(parent.bitmaps[i]);
                        // Centers the 400x400 mask over a possibly non-square layer. Example:
                        // 400x300 gives offset (0, -50), so the circle overflows top and bottom
                        // equally.
                        canvas.drawBitmap(circleMask, (w - 400) / 2, (h - 400) / 2, maskPaint);
                    }
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Recycled once after every layer has used it.
            if (circleMask != null) {
                try {
                    circleMask.recycle();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(final Void... arg0) {
        if (isCancelled()) {
            return null;
        }
        // wasCached keeps the original state, because hasCache may be cleared below while the
        // branch choice still depends on it.
        boolean wasCached = hasCache = !widget.activePacks.isEmpty();
        // Reset here and set to true only when no clock record is found.
        widget.showing = false;
        if (backgroundView != null) {
            saveCombinedPreview();
        } else if (wasCached) {
            // Cached thumbnails are only masked when isWidget is true, so a change in that state
            // drops the cached lists. The whole set is then rebuilt with reloadPending set.
            if (widget.enabled != widget.isWidget) {
                hasCache = false;
                widget.activePacks.clear();
                widget.pendingPacks.clear();
                widget.selectedIndex = 0;
                widget.enabled = widget.isWidget;
                reloadPending = true;
            }
        } else {
            BookmarkDatabase db = new BookmarkDatabase(widget.context);
            // An existing clock is read by clockId, otherwise the bookmark row by widgetId.
            widget.clock = widget.existing ? db.getClockItem(widget.clockId) : db.readBookmark(widgetId);
            if (widget.clock == null) {
                // Without a record, the editor is shown when it is not editing an existing clock,
                // or when no widget items use this clockId.
                widget.showing = !widget.existing || db.countWidgetItems(widget.clockId) == 0;
            } else {
                widget.enabled = widget.isWidget = widget.getCodeChar(3) == 'R';
            }
            db.close();
        }
        // offsetX is 0 until first set and serves as the "not initialized" marker. addIcon sizes
        // every thumbnail from offsetX and offsetY, so they must be set before any addIcon call.
        if (widget.offsetX == 0) {
            widget.packageManager = widget.context.getPackageManager();
            widget.offsetX = widget.context.getResources().getDimensionPixelSize(R.dimen.style_height);
            widget.offsetY = widget.context.getResources().getDimensionPixelSize(R.dimen.clock_widget_preview_spacing);
        }
        // Drops the custom clock entries put at the front by an earlier run from both lists. The
        // loop below re-inserts the current ones in order. Example: 2 old and 3 new custom clocks
        // end with selectedIndex 3 at positions 0-2.
        while (widget.selectedIndex > 0) {
            widget.activePacks.remove(0);
            widget.pendingPacks.remove(0);
            widget.selectedIndex--;
        }
        for (String customClock : widget.getCustomClocks()) {
            // pack is null, so no asset drawing happens; a blank transparent thumbnail is written
            // only if the file is missing.
            addIcon(widget.selectedIndex, null, customClock, false);
            widget.selectedIndex++;
        }
        if (!hasCache) {
            EditorWrapper edit = null;
            // Preference edits are batched in one editor, created only when some version changed,
            // and applied after all rendering.
            boolean version = rowCount != widget.prefs.getInt("tn_ver_",0);
            if (version) {
                edit = widget.prefs.edit();
                edit.putInt("tn_ver_",rowCount);
            }
            // addIcon reads colors and assets through this field, so it is set before the built-in
            // styles and reset for each pack below.
            resources = widget.context.getResources();
            addIcon(widget.context.getPackageName(), "c12",version);
            addIcon(widget.context.getPackageName(), "d",version);
            addIcon(widget.context.getPackageName(), "D",version);
            // Theme packs are found as activities carrying the themepack category.
            List<ResolveInfo> packs = widget.packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory("dynalogix.bubblecloud.themepack"), 640);
            boolean hide = widget.prefs.getBoolean("hide_theme_icons", false);
            String installedPacks = "";
            for (ResolveInfo pack : packs) {
                try {
                    if (isCancelled()) {
                        return null;
                    }
                    // 0 is PackageManager.SIGNATURE_MATCH: only packs signed like this app are
                    // listed and rendered.
                    if (widget.packageManager.checkSignatures(widget.context.getPackageName(), pack.activityInfo.packageName) == 0) {
                        WidgetBubbleUtils.setThemePackHidden(widget.context, hide, pack.activityInfo.packageName);
                        // Keys are taken from the package name after its first 30 characters and
                        // joined, each followed by "k", for the preview check below.
                        String key = pack.activityInfo.packageName.substring(30);
                        installedPacks += key + "k";
                        int ver = widget.packageManager.getPackageInfo(pack.activityInfo.packageName, PackageManager.GET_META_DATA).versionCode;
                        // A pack whose versionCode differs from the stored one gets all its
                        // thumbnails rendered again.
                        boolean packChanged = ver != widget.prefs.getInt("tn_ver_" + key, 0);
                        if (packChanged) {
                            if (edit == null) {
                                edit = widget.prefs.edit();
                            }
                            edit.putInt("tn_ver_" + key, ver);
                        }
                        resources = widget.packageManager.getResourcesForApplication(pack.activityInfo.packageName);
                        int progressIndex = 4;
                        // Each file in the pack's "arc" assets gives one style, named by the text
                        // before its first '_'.
                        for (String fileName : resources.getAssets().list("arc")) {
                            String iconName = fileName.split("_")[0];
                            addIcon(pack.activityInfo.packageName, iconName,packChanged);
                            // A progress refresh fires when the list size reaches progressIndex: 4
                            // at each pack's start. When the panel exists and the selected style
                            // is met, that becomes four entries past it.
                            if (widget.activePacks.size() == progressIndex) {
                                publishProgress();
                            } else if (widget.panel != null && iconName.equals(widget.selectedName)) {
                                progressIndex = widget.activePacks.size() + 4;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < previewIds.length; i++) {
                // Bundled previews stand in only for packs not installed. An installed pack's
                // preview file is deleted, since its real styles were listed above.
                if (!installedPacks.contains("k" + previewKeys[i] + "k")) {
                    // With a null icon name, addIcon renders the bundled drawable for this key,
                    // and the list entry itself is null.
                    addIcon(previewKeys[i], null,version);
                } else {
                    deleteIcon(previewKeys[i], null);
                }
            }
            if (edit != null) {
                edit.apply();
            }
        }
        try {
            if (circleMask != null) {
                circleMask.recycle();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void addIcon(String pack, String iconName, boolean replace) {
        addIcon(-1, pack, iconName, replace);
    }

    /**
     * insertAt -1 appends. Any other value inserts into both lists at the same index so
     * activePacks and pendingPacks stay aligned.
     */
    private void addIcon(int insertAt, String pack, String iconName, boolean replace) {
        String entry = iconName;
        Integer color = null;
        // A list entry is "name:color", where color comes from the pack's "<name>_favorite" color
        // resource. Example: "c12" with no such resource gives "c12:0".
        if (iconName != null && pack != null) {
            int resId = resources.getIdentifier(iconName + "_favorite", "color", pack);
            if (resId != 0) {
                color = resources.getColor(resId);
                entry = iconName + ":" + color;
            } else {
                entry = iconName + ":0";
            }
        }
        // A style matches the current clock when the link equals its name or contains "name:".
        // selectedName and targetIndex then point the list at it.
        if (widget.clock != null && iconName != null && (widget.clock.link.equals(iconName) || widget.clock.link.contains(iconName + ":"))) {
            widget.selectedName = pack + "," + entry;
            targetIndex = insertAt == -1 ? widget.activePacks.size() : insertAt;
        }
        if (insertAt == -1) {
            widget.activePacks.add(entry);
            widget.pendingPacks.add(pack);
        } else {
            widget.activePacks.add(insertAt, entry);
            widget.pendingPacks.add(insertAt, pack);
        }
        Bitmap bitmap = null;
        File out = iconFile(pack, iconName);
        // Rendering is skipped when the file already exists, unless a version change forces
        // replacement.
        if (replace || !out.exists()) {
            try {
                // A null icon name means a bundled preview. The drawable is scaled to offsetX
                // square, and files starting "clock_<key>_" left from that pack are deleted. A key
                // not in previewKeys gives no bitmap and no file.
                if (iconName == null) {
                    for (int i = 0; i < previewKeys.length; i++) {
                        if (previewKeys[i].equals(pack)) {
                            Bitmap source = BitmapFactory.decodeResource(widget.context.getResources(), previewIds[i]);
                            bitmap = WidgetBubbleUtils.scaleBitmapRecycle(source, widget.offsetX, widget.offsetX);
                            try {
                                final String customPrefix = "clock_" + pack + "_";
                                File[] stale = widget.filesDir.listFiles(new FilenameFilter() {
                                    public boolean accept(File dir, String name) {
                                        return name.startsWith(customPrefix);
                                    }
                                });
                                for (File staleFile : stale) {
                                    staleFile.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                } else {
                    // Thumbnail side is offsetX minus twice offsetY. Example: 120 and 10 give
                    // 100x100.
                    bitmap = Bitmap.createBitmap(widget.offsetX - widget.offsetY * 2, widget.offsetX - widget.offsetY * 2, Bitmap.Config.ARGB_8888);
                    bitmap.setHasAlpha(true);
                    Canvas canvas = new Canvas(bitmap);
                    boolean drawMask = false;
                    if (pack != null) {
                        // Styles named in BubbleLayouts.ICON_NAMES get every layer. Any other
                        // style gets only the first layer that loads, plus sample text.
                        boolean hasHourLogo = true;
                        for (String knownName : BubbleLayouts.ICON_NAMES) {
                            if (knownName.equals(iconName)) {
                                hasHourLogo = false;
                                break;
                            }
                        }
                        if (color != null) {
                            canvas.drawColor(color);
                        }
                        for (String format : FILE_FORMATS) {
                            // a layer that fails to load or draw is skipped
                            try {
                                InputStream input;
                                try {
                                    input = resources.getAssets().open(String.format(format, iconName));
                                } catch (IOException e) {
                                    if (format.contains("_a1.")) {
                                        input = resources.getAssets().open(String.format("clock/%s_ad.png", iconName));
                                    } else {
                                        continue;
                                    }
                                }
                                Bitmap part = BitmapFactory.decodeStream(input);
                                // field and scale hold width and height and are refitted so the
                                // longer side equals the thumbnail width. Example: a 200x100 part
                                // on a 100-pixel thumbnail becomes 100x50, drawn at (0, 25).
                                int field = part.getWidth();
                                int scale = part.getHeight();
                                if (field != scale) {
                                    if (scale > field) {
                                        field = (bitmap.getWidth()) * field / scale;
                                        scale = bitmap.getWidth();
                                    } else {
                                        scale = (bitmap.getWidth()) * scale / field;
                                        field = bitmap.getWidth();
                                    }
                                } else {
                                    scale = field = bitmap.getWidth();
                                }
                                part = WidgetBubbleUtils.scaleBitmapRecycle(part, field, scale);
                                // Hour and minute hands are rotated -54 and 60 degrees about the
                                // center to show a fixed time. save/restore limits the rotation to
                                // that layer.
                                int rotation = format.contains("_ah.") ? -54 : (format.contains("_am.") ? 60 : 0);
                                if (rotation != 0) {
                                    canvas.save();
                                    canvas.rotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                                }
                                canvas.drawBitmap(part, (bitmap.getWidth() - field) / 2, (bitmap.getHeight() - scale) / 2, null);
                                if (rotation != 0) {
                                    canvas.restore();
                                }
                                part.recycle();
                            } catch (Exception ignored) {
                            }
                            // styles without hands stop after the first layer and get sample text instead
                            if (hasHourLogo) {
                                int hourColorId = resources.getIdentifier(iconName + "_hour", "color", pack);
                                // White text when the pack defines no "<name>_hour" color.
                                int hourTextColor = hourColorId == 0 ? 0xFFFFFFFF : resources.getColor(hourColorId);
                                if (hourPaint == null) {
                                    hourPaint = new Paint();
                                    hourPaint.setTextAlign(Paint.Align.CENTER);
                                    hourPaint.setTextSize(widget.offsetX / 4);
                                    hourPaint.setTypeface(Typeface.DEFAULT_BOLD);
                                }
                                hourPaint.setColor(hourTextColor);
                                // Names starting with 'D' show a sample date: "Tue" in red near
                                // the top and a large black "23" at 80% height.
                                if (iconName.charAt(0) == 'D') {
                                    TextPaint datePaint = new TextPaint();
                                    datePaint.setTextAlign(Paint.Align.CENTER);
                                    datePaint.setTypeface(Typeface.DEFAULT);
                                    datePaint.setTextSize(widget.offsetX / 5);
                                    datePaint.setColor(0xFFFF0000);
                                    canvas.drawText("Tue", bitmap.getWidth() / 2, widget.offsetX / 4, datePaint);
                                    datePaint.setTextSize(widget.offsetX / 2);
                                    datePaint.setColor(0xFF000000);
                                    canvas.drawText("23", bitmap.getWidth() / 2, (bitmap.getWidth()) * 8 / 10, datePaint);
                                } else {
                                    int clockShiftId = resources.getIdentifier(iconName + "_clockshift", "integer", pack);
                                    // A "<name>_clockshift" value under 50 moves the time up a
                                    // quarter width, otherwise down. Example: width 100 and value
                                    // 30 give baseline 50 - 25 + 10 = 35.
                                    int clockShift = clockShiftId == 0 ? 0 : (resources.getInteger(clockShiftId) < 50 ? -(bitmap.getWidth()) / 4 : (bitmap.getWidth()) / 4);
                                    if (clockShift != 0) {
                                        hourPaint.setTextSize(widget.offsetX / 5);
                                    }
                                    canvas.drawText("12:56", bitmap.getWidth() / 2, bitmap.getWidth() / 2 + clockShift + (bitmap.getWidth()) / 10, hourPaint);
                                }
                                break;
                            }
                        }
                        // Only pack styles are masked, and only while the editor is in widget
                        // mode; this is why a change in isWidget drops the cache.
                        drawMask = widget.isWidget;
                    }
                    if (drawMask) {
                        if (maskPaint == null) {
                            circleMask = BitmapFactory.decodeResource(widget.context.getResources(), R.drawable.circle_crop);
                            maskPaint = new Paint();
                            // DST_OUT clears the thumbnail wherever the mask is opaque. The mask
                            // is stretched over the whole thumbnail.
                            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        }
                        canvas.drawBitmap(circleMask, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), maskPaint);
                    }
                }
                if (bitmap != null) {
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        // PNG is lossless, so the quality value 85 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Recycled after writing. The file holds the result, and the adapter reads it from there.
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception ignored) {
            }
        }
    }

    void deleteIcon(String packageKey, String iconName) {
        try {
            iconFile(packageKey, iconName).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the custom clock, then saves a thumbnail drawn from the two views under the clock
     * link's name. It copies the three layout files from the clock id's names to names from part 1
     * of the code.
     */
    private void saveCombinedPreview() {
        widget.addCustomClock();
        int inset = widget.offsetX - widget.offsetY * 2;
        Bitmap bitmap = Bitmap.createBitmap(inset, inset, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        backgroundView.draw(canvas);
        foregroundView.draw(canvas);
        try {
            FileOutputStream fos = new FileOutputStream(iconFile(null, widget.clock.link));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap.recycle();
        for (int i = 0; i < 3; i++) {
            File source = new File(widget.filesDir, String.format(BubbleLayouts.LAYOUT_FILE_PATTERNS[i], widget.clock.id));
            File target = new File(widget.filesDir, String.format(BubbleLayouts.LAYOUT_FILE_PATTERNS[i], widget.getPart(1).substring(4)));
            AppConfig.copyFile(source, target);
        }
        // Custom clocks sit at the front of the list, so the saved clock is selected at position
        // 0.
        widget.selectedName = widget.clock.link;
        targetIndex = 0;
    }

    private void runPendingCallback() {
        // Runs the callback once, and only when a clock was loaded or the editor is to be shown;
        // modified is set first so the callback sees it.
        if (!finished && (widget.clock != null || widget.showing)) {
            widget.modified = true;
            widget.callback.run();
            finished = true;
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (!isCancelled()) {
            try {
                // Refreshes are skipped during a reload, because the lists were just cleared and
                // are still refilling.
                if (!reloadPending) {
                    refreshAdapter(false);
                    if (progressCount == 1 && widget.selectedName != null) {
                        widget.list.scrollToPosition(targetIndex);
                    }
                    progressCount++;
                    runPendingCallback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(final Void result) {
        if (isCancelled()) {
            return;
        }
        // The final refresh passes true so the visibility of the list's sibling is updated once
        // the full item count is known.
        refreshAdapter(true);
        if (widget.selectedName != null && !reloadPending) {
            widget.list.scrollToPosition(targetIndex);
        }
        reloadPending = false;
        // Called after the refresh and scroll and before the callback.
        widget.setVisible(false);
        runPendingCallback();
        super.onPostExecute(result);
    }

    private void refreshAdapter(boolean resetVisibility) {
        // With a cache or a reload the existing adapter is notified. Otherwise each call, progress
        // updates included, sets a new ClockStyleAdapter on the list.
        if (hasCache || reloadPending) {
            if (widget.panel != null) {
                try {
                    widget.panel.notifyDataSetChanged();
                } catch (Exception ignored) {
                }
            }
        } else {
            widget.panel = new ClockStyleAdapter(widget);
            widget.list.setAdapter(widget.panel);
            if (resetVisibility) {
                updateSiblingVisibility(widget.list);
            }
        }
    }

    /**
     * The second child of the list's parent is shown only when getItemCount() returns more than 4.
     */
    private void updateSiblingVisibility(RecyclerView list) {
        ((ViewGroup)list.getParent()).getChildAt(1).setVisibility(list.getAdapter().getItemCount() > 4 ? View.VISIBLE : View.GONE);
    }

    /**
     * Every thumbnail, and the combined preview, lives in filesDir under the name buildFileName
     * gives for the pack key and icon name.
     */
    private File iconFile(String packageKey, String iconName) {
        return new File(widget.filesDir, widget.buildFileName(packageKey, iconName));
    }

    /**
     * Writes "icon<id>.png" from the link's fields: part 2 the background color, parts 4 and 5 the
     * border color and width. A part that fails to parse leaves the editor's previous value.
     */
    public static void saveClockIcon(ClockEditor parent, boolean saveAll, boolean[] saveSelection) {
        String[] parts = parent.clock.link.split(":");
        if (!"clock".equals(parts[0])) {
            return;
        }
        boolean circleCrop = parts[1].charAt(3) == 'R';
        File cacheDir = parent.context.getFilesDir();
        try {
            parent.borderColor = Integer.parseInt(parts[4]);
            parent.borderSize = Integer.parseInt(parts[5]);
        } catch (Exception ignored) {
        }
        // The canvas grows by the border on each side. Example: border 10 gives 420, and the mask
        // radius is 210 - 10 = 200, matching the 400 image area.
        int size = 400 + parent.borderSize * 2;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        out.setHasAlpha(true);
        Canvas outCanvas = new Canvas(out);
        File outFile = new File(cacheDir, String.format("icon%s.png", parent.clock.id));
        Bitmap circleMask = null;
        Paint maskPaint = null;
        try {
            if (circleCrop) {
                circleMask = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
                Canvas maskCanvas = new Canvas(circleMask);
                maskPaint = new Paint();
                maskPaint.setAntiAlias(true);
                maskPaint.setColor(0xFF000000);
                maskCanvas.drawCircle((float) size / 2f, (float) size / 2f, (float) size / 2f - parent.borderSize, maskPaint);
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            }
            boolean hasImage = false;
            try {
                outCanvas.drawColor(Integer.parseInt(parts[2]));
                hasImage = true;
            } catch (Exception ignored) {
            }
            // Slots 0 and 1 (background and face) are drawn below, and slots 0-2 may be saved, so
            // the bitmaps must be ready first.
            parent.ensureBitmaps(false);
            for (int i = 0; i < 2; i++) {
                if (parent.bitmaps[i] != null) {
                    outCanvas.drawBitmap(parent.bitmaps[i], parent.borderSize, parent.borderSize, null);
                    hasImage = true;
                }
            }
            // The mask is applied only if something was drawn; a border drawn afterward stays
            // uncropped around the circle.
            if (hasImage && circleCrop) {
                outCanvas.drawBitmap(circleMask, 0f, 0f, maskPaint);
            }
            // A border needs a positive width and a non-zero alpha byte in its color.
            if (parent.borderSize > 0 && (parent.borderColor & 0xFF000000) != 0) {
                Paint borderPaint = new Paint();
                borderPaint.setAntiAlias(true);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(parent.borderSize);
                borderPaint.setColor(parent.borderColor);
                if (circleCrop) {
                    // The stroke is centered half a border width inside the edge, so it fills
                    // exactly the band around the image.
                    outCanvas.drawCircle((float) size / 2f, (float) size / 2f, (float) size / 2f - (float) parent.borderSize / 2f, borderPaint);
                } else {
                    outCanvas.drawRect((float) parent.borderSize / 2f, (float) parent.borderSize / 2f, (float) size - (float) parent.borderSize / 2f, (float) size - (float) parent.borderSize / 2f, borderPaint);
                }
                hasImage = true;
            }
            // If nothing was drawn, any earlier icon file is deleted rather than left stale.
            if (hasImage) {
                FileOutputStream fos = new FileOutputStream(outFile);
                try {
                    out.compress(Bitmap.CompressFormat.PNG, 85, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                try {
                    out.recycle();
                    // Set to null so the cleanup at the end does not recycle it a second time.
                    out = null;
                } catch (Exception ignored) {
                }
            } else if (outFile.exists()) {
                outFile.delete();
            }
            if (saveAll) {
                for (int i = 0; i < 3; i++) {
                    // A null selection saves all three layer files. Otherwise the slot mapped
                    // through TAG_SLOTS_A decides for each file.
                    if (saveSelection == null || saveSelection[BubbleLayouts.TAG_SLOTS_A[i]]) {
                        outFile = new File(cacheDir, String.format(BubbleLayouts.LAYOUT_FILE_PATTERNS[i], parent.clock.id));
                        if (parent.bitmaps[i] != null) {
                            try {
                                FileOutputStream fos = new FileOutputStream(outFile);
                                try {
                                    parent.bitmaps[i].compress(Bitmap.CompressFormat.PNG, 85, fos);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                                // A successful write skips the delete below. An empty slot or a
                                // failed write removes any old layer file.
                                continue;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (circleMask != null) {
            try {
                circleMask.recycle();
            } catch (Exception ignored) {
            }
        }
        if (out != null) {
            try {
                out.recycle();
            } catch (Exception ignored) {
            }
        }
    }
}
