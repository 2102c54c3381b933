/*
 * Lists the device's apps in a grid so the user can add them to a home-screen bubble widget as
 * "app:package:activity" bookmarks, or remove them. An AppLoaderTask queries the package manager
 * in the background, drops entries by the current filters, and sorts what is left by label or by
 * last update. Its onPostExecute publishes the result into the shared static appList and a new
 * AppIconAdapter. Taps on the grid go through handleAppClick, which writes the widget's rows in
 * BookmarkDatabase and builds bubble icons. Every reload goes through applyOffset, whose runnable
 * first calls prepareMeasure, so only one loader task runs at a time. Border width, transparency
 * and icon pack choices are stored per widget and per icon pack.
 */
package dyna.logix.bookmarkbubbles;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;
import app.cloud.VibrationHelper;

import app.bubbles.ui.AppIconAdapter;
import app.bubbles.ui.BubbleLayouts;
import app.bubbles.ui.LauncherConstants;
import app.bubbles.ui.IconPackHelper;
import app.bubbles.ui.IconPackLoader;

import dyna.logix.bookmarkbubbles.shared.BitmapUtils;
import dyna.logix.bookmarkbubbles.util.AppGlobals;
import dyna.logix.bookmarkbubbles.util.Api26Explain;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Extends the shared bubble settings screen. The static fields keep the last loaded list and the
 * labels across instances, and onCreate refreshes them.
 */
public class ListAppsActivity extends BubbleSettingsActivity {
    /**
     * Launcher activities shown in the grid
     */
    private static List<ResolveInfo> appList;
    /**
     * Adapter over the list that is shown. It is replaced on each finished load and asked to
     * cancel its icon loading before any exit or remeasure.
     */
    private AppIconAdapter appAdapter = null;
    /**
     * The loader task now running, or null when none is running. A finished, cancelled or failed
     * task sets this back to null, and onPostExecute uses that null to ignore stale results.
     */
    private AppLoaderTask loaderTask;
    /**
     * Static so the loader task and the comparators can reach it. It is set in onCreate before the
     * base class is created.
     */
    private static PackageManager packageManager2;
    /**
     * The item last opened by a double click. flushPending clears its mark.
     */
    private ResolveInfo selectedInfo;
    /**
     * Pixel size of the wear icon circle, read from resources in onCreate. It is the default
     * border width, and twice it is the border seek bar's maximum.
     */
    private int iconCircleSize = 0;
    /**
     * Bubble color computed for the last app icon. Its alpha always comes from the transparency
     * setting.
     */
    private int iconColor;
    private static String allGamesLabel;
    private static String gamesLabel;

    /**
     * Toggles an app on the widget, or opens the bubble editor on a double click. Items already on
     * the widget carry priority 71, so one tap on them removes the bookmark, and a tap on any
     * other item adds it. A double click is a second tap on the same position within 700 ms,
     * outside read-only mode. For example, taps at 1000 ms and 1500 ms on position 4 count as a
     * double click. Math.max keeps a backwards clock change from producing a negative gap.
     */
    private void handleAppClick(AdapterView<?> parent, View v, int position, BookmarkDatabase db, ResolveInfo info) {
        boolean doubleClick = Math.max(0, System.currentTimeMillis() - lastClickTime) < 700 && position == lastClickedPosition && !isReadOnly();
        lastClickTime = System.currentTimeMillis();
        lastClickedPosition = position;
        try {
            // In mode 2 the mark is never checked, so every tap there adds the activity.
            if (selectedOrphanIndex != 2 && ((ResolveInfo) parent.getItemAtPosition(position)).priority == 71) { // already added: remove it
                // A double click on an item that is already added neither removes nor adds it. It
                // only opens the editor below.
                if (!doubleClick) {
                    ((ResolveInfo) parent.getItemAtPosition(position)).priority = 0; // mark
                    v.setBackgroundColor(0);
                    // Builds the same link format that adding uses, so the lookup finds the row
                    // written by applyAppIcon.
                    String myLink = "app:" + info.activityInfo.applicationInfo.packageName + ":" + info.activityInfo.name;
                    long idMy = db.findBookmarkId(widgetId, myLink);
                    db.deleteById(idMy);
                    onDataChanged(true);
                    return;
                }
            } else { // add it
                // A full widget refuses the add before any icon work or marking is done.
                if (db.getFreeSlots(prefs, widgetId) <= 0) {
                    WidgetBubbleUtils.showSnackbarText(context, context.getString(dyna.logix.bookmarkbubbles.widgets.R.string.bubble_not_fit), hintView);
                    return;
                }
                // Runs before the mark is set, so the bookmark exists by the time the editor looks
                // it up on a double click.
                applyAppIcon(info, v, db);
                ((ResolveInfo) parent.getItemAtPosition(position)).priority = 71; // mark
                v.setBackgroundColor(getResources().getColor(dyna.logix.bookmarkbubbles.widgets.R.color.highlight));
            }
            // Reached after an add, or after a double click on an item that was already added. The
            // editor is opened by the bookmark id that was just stored.
            if (doubleClick) {
                String myLinkFind = "app:" + info.activityInfo.applicationInfo.packageName + ":" + info.activityInfo.name;
                selectedInfo = (ResolveInfo) parent.getItemAtPosition(position);
                // Kept so that flushPending can clear the highlight on this view.
                layoutView = v;
                long myLinkId = db.findBookmarkId(widgetId, myLinkFind);
                editBubble((int) myLinkId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Picks a bubble color from an app's icon and then stores the app in one of three ways. If an
     * assignment entry is selected, the app's links are moved to that orphan widget. If the add
     * should happen at once, the icon is built directly. Otherwise a color picker dialog is shown
     * first.
     */
    @SuppressLint("ResourceType")
    private void applyAppIcon(ResolveInfo info, View v, BookmarkDatabase db) {
        try {
            ActivityInfo ai = info.activityInfo;
            String myLink = "app:" + ai.applicationInfo.packageName + ":" + ai.name;
            Drawable drawable;
            // With a grid cell given, the icon is taken from the cell's image view, or from the
            // cell itself when it has no such child. Without a cell, it is loaded from the package
            // manager.
            if (v != null) {
                iconImageView = (ImageView) v.findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.imageView);
                if (iconImageView == null)
                    iconImageView = (ImageView) v;
                drawable = iconImageView.getDrawable();
            } else {
                drawable = info.loadIcon(packageManager2);
            }
            try {
                // If reading the drawable as a bitmap or adjusting its color fails, a random color
                // is used instead.
                iconColor = WidgetBubbleUtils.adjustColorForBackground(BitmapUtils.toBitmap(drawable), WidgetBubbleUtils.getBubbleColor(prefs, widgetId));
            } catch (Exception ex) {
                iconColor = WidgetBubbleUtils.randomColor();
            }
            // Keeps the RGB and sets alpha to 0xff minus the transparency setting. For example,
            // transparency 55 with color 0x123456 gives 0xC8123456.
            iconColor = (iconColor & 0xffffff) | ((0xff - getTransparency()) << 24);
            // Indexes at or above categoryCount stand for orphan widgets, so the index is shifted
            // down by categoryCount to pick from orphanIds.
            if (selectedOrphanIndex >= categoryCount) { //if assignment..
                db.moveWidgetLinks(myLink, widgetId, orphanIds.get(selectedOrphanIndex - categoryCount));
                onDataChanged(true);
            } else if (isReadOnly() || v == null || prefs.getBoolean("auto_color_apps", true) || v.getTag() != null) {
                // A tagged cell outside mode 2 only gets a database row. No icon is rendered for
                // it here.
                if (v != null && v.getTag() != null && selectedOrphanIndex != 2) {
                    db.addBookmark(myLink, widgetId, true);
                } else
                    new BubbleIconBuilder(context, widgetId, myLink, info, iconImageView, -1L, iconColor, WidgetBubbleUtils.getBubbleColor(prefs, widgetId), prefs);
                onDataChanged(true);
            } else {
                // The color picker starts from the computed color and shows the icon. Its three
                // buttons each lead to a different result.
                yuku.ambilwarna.AmbilWarnaDialog dialog = new yuku.ambilwarna.AmbilWarnaDialog(this, iconColor, true, drawable, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onReset(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                        // Reset builds the icon with the computed color instead of a picked one.
                        new BubbleIconBuilder(context, widgetId, myLink, info, iconImageView, -1L, iconColor, WidgetBubbleUtils.getBubbleColor(prefs, widgetId), prefs);
                        onDataChanged(true);
                    }

                    @Override
                    public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                        // Moves the transparency bar to match the picked alpha. For example, alpha
                        // 200 gives progress 2550 - 2000 = 550, which the bar reads as
                        // transparency 55.
                        transparencySeekBar.setProgress(2550 - (color >>> 24) * 10);
                        new BubbleIconBuilder(context, widgetId, myLink, info, iconImageView, -1L, color, WidgetBubbleUtils.getBubbleColor(prefs, widgetId), prefs);
                        onDataChanged(true);
                    }
                });
                dialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * The loader overwrites processName with each app's label when sorting by label. This
     * comparator therefore orders the list by label, ignoring case.
     */
    public static class ProcessNameComparator implements Comparator<ResolveInfo> {
        public final int compare(ResolveInfo pair1, ResolveInfo pair2) {
            return pair1.activityInfo.processName.compareToIgnoreCase(pair2.activityInfo.processName);
        }
    }
    /**
     * match holds minutes since each app's last update, so ascending order puts the most recently
     * updated apps first.
     */
    public static class MatchComparator implements Comparator<ResolveInfo> {
        public final int compare(ResolveInfo pair1, ResolveInfo pair2) {
            return pair1.match - pair2.match;
        }
    }

    /**
     * Points the helper at this bubble's stored layer file (pattern formatted with the id, served
     * by BubbleImageProvider) as the source of the next icon it loads without an activity.
     */
    private void setIconFileName(IconPackHelper helper, String pattern, long id) {
        // The id fills the %s in the pattern. For example, "back%s.png" with id 12 becomes
        // back12.png under the provider's authority.
        helper.setIconSource("content://dyna.logix.bookmarkbubbles.widgets.provider/" + String.format(pattern, id));
    }

    /**
     * Renders a clock bubble from an icon pack into layer files named after the bookmark id, then
     * merges them into icon<id>.png. It rewrites the bookmark's text colors and border width to
     * fit. It returns false when the link does not use an icon pack, when the pack has none of the
     * needed icons, or when an error happens before compositing. Errors during compositing are
     * logged and the method still returns true.
     */
    private boolean buildClockIcon(Bookmark myLink, String[] sections) {
        // sections: [1] format flags, [3] icon pack spec, [4] rim color, [5] border width, [9..11] text colors
        try {
            //if icon is in shape
            if (sections[3].startsWith("I")) {
                IconPackHelper helper = new IconPackHelper(context, widgetId);
                helper.reloadIfChanged(); //reloads icon pack instantly..
                // Back, mask and upper icons are all checked. A pack that has at least one of them
                // continues.
                if (helper.noIconsExist(helper.backIcons) && helper.noIconsExist(helper.maskIcons) && helper.noIconsExist(helper.upIcons)) {
                    return false; // don't do anything if no icons found in the pack
                }
                File iconFilePath = getFilesDir();
                {
                    // The spec after "I" is "index/tint". For example, "I5/-1" gives index 5 and
                    // tint -1 (opaque white).
                    String packedKeyHermes = sections[3].substring(1);
                    String[] unpackedKeysHermes = packedKeyHermes.split("/");
                    helper.tintColor = Integer.parseInt(unpackedKeysHermes[1]);
                    helper.selectedIndex = Integer.parseInt(unpackedKeysHermes[0]);
                    if (helper.selectedIndex > 0) {
                        // Wraps a positive index into the largest icon list. For example, index 5
                        // with 3 icons becomes 2.
                        helper.selectedIndex = helper.selectedIndex % helper.getLargestIconList().size();
                    }
                }
                ImageView imageView = new ImageView(context);
                // Lays out a fixed 400x400 view so that drawing it fills the 400x400 layer bitmap.
                imageView.layout(0, 0, 400, 400);
                Canvas c = null;
                Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
                bmp.setHasAlpha(true);
                c = new Canvas(bmp);
                setIconFileName(helper, "back%s.png", myLink.getId());
                helper.loadDefaultIcon(imageView);
                imageView.draw(c);
                // A fully transparent tint can leave the back layer blank. In that case it is
                // redrawn with the alpha forced to opaque.
                if (Color.alpha(helper.tintColor) == 0 && WidgetBubbleUtils.isBitmapEmpty(bmp)) {
                    helper.tintColor = helper.tintColor | 0xff000000; // at least for back icons, force alpha to visible
                    helper.loadDefaultIcon(imageView);
                    imageView.draw(c);
                }
                // Layer 0 is the back. The bitmap is erased after each save so that layers do not
                // pile up.
                saveIconBitmap(bmp, 0, myLink.getId());
                bmp.eraseColor(0);
                // The third format flag '}' asks for a dial layer, which is saved as layer 1.
                if (sections[1].charAt(2) == '}') {
                    setIconFileName(helper, "dial%s.png", myLink.getId());
                    helper.loadIconIndex(imageView, 0);
                    imageView.draw(c);
                    saveIconBitmap(bmp, 1, myLink.getId());
                    bmp.eraseColor(0);
                }
                File maskedIcon = new File(iconFilePath, "mask" + String.format(BubbleLayouts.LAYOUT_FILE_PATTERNS[2], myLink.getId()));
                // A stored mask image is drawn centered on the layer. For example, a 300x300 mask
                // lands at (50, 50). It ends up inside layer 2 together with the upper icon.
                if (maskedIcon.exists()) {
                    Bitmap preparedBitmap = BitmapFactory.decodeFile(iconFilePath.getPath() + "/mask" + String.format(BubbleLayouts.LAYOUT_FILE_PATTERNS[2], myLink.getId()));
                    int pw = preparedBitmap.getWidth();
                    int ph = preparedBitmap.getHeight();
                    c.drawBitmap(preparedBitmap, 200 - pw / 2, 200 - ph / 2, null);
                    preparedBitmap.recycle();
                }
                // Without upper icons in the pack, the bookmark's own link image is loaded
                // instead.
                if (helper.noIconsExist(helper.upIcons)) {
                    setIconFileName(helper, "link%s.png", myLink.getId());
                    helper.loadIconIndex(imageView, 0);
                } else
                    helper.pickBestIcon(imageView, helper.upIcons);
                imageView.draw(c);
                saveIconBitmap(bmp, 2, myLink.getId());
                bmp.recycle();
                // The fourth format flag 'R' clips the final icon to a circle.
                boolean hasRim = sections[1].charAt(3) == 'R';
                // Turns the border setting into a width relative to the 400 pixel layer. For
                // example, a border of 20 with a circle size of 50 gives 20 * 100 / 100 = 20.
                int borderWidth = getBorderWidth(iconCircleSize) * 100 / (iconCircleSize * 2);
                //draw real icon
                int colorRim = 0x00000000;
                try {
                    // The rim color gets the same transparency alpha as app icons. If sections[4]
                    // does not parse, the alpha stays 0 and no ring is drawn.
                    colorRim = (Integer.parseInt(sections[4]) & 0xffffff) | ((0xff - getTransparency()) << 24);
                } catch (Exception nnex) {
                }
                // Adds room for the border on both sides. For example, a border of 20 gives a
                // 440x440 canvas.
                int boundedWidth = 400 + borderWidth * 2;
                bmp = Bitmap.createBitmap(boundedWidth, boundedWidth, Bitmap.Config.ARGB_8888);
                bmp.setHasAlpha(true);
                c = new Canvas(bmp);
                Bitmap bmpCircle = null;
                Canvas cCircle = null;
                Paint maskPaint = null;
                File overIconPhiFile = new File(iconFilePath, String.format("icon%s.png", myLink.getId()));
                try {
                    //mask layer
                    if (hasRim) {
                        bmpCircle = Bitmap.createBitmap(boundedWidth, boundedWidth, Bitmap.Config.ARGB_4444);
                        cCircle = new Canvas(bmpCircle);
                        Paint paintCircle = new Paint();
                        paintCircle.setAntiAlias(true);
                        paintCircle.setColor(Color.BLACK);
                        // The black circle sits inside the border, for example radius 220 - 20 =
                        // 200. Drawn later with DST_IN, it keeps only the pixels inside that
                        // circle.
                        cCircle.drawCircle(boundedWidth / 2, boundedWidth / 2, boundedWidth / 2 - borderWidth, paintCircle);
                        paintCircle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        maskPaint = paintCircle;
                    }
                    boolean changed = false;
                    if (Color.alpha(colorRim) != 0) {// border ring shoud be drawn
                        Paint lightPaint = new Paint();
                        lightPaint.setAntiAlias(true);
                        lightPaint.setStyle(Paint.Style.FILL);
                        lightPaint.setColor(colorRim);
                        // The rim fills the whole canvas. The layers drawn on top of it leave it
                        // showing only around their edges.
                        c.drawCircle(boundedWidth / 2, boundedWidth / 2, boundedWidth / 2, lightPaint);
                        changed = true;
                    }
                    //combine layers
                    for (int i = 0; i < 2; i++) {
                        File overIconFile = new File(iconFilePath, String.format(BubbleLayouts.LAYOUT_FILE_PATTERNS[i], myLink.getId()));
                        if (overIconFile.exists()) {
                            Bitmap preparedBitmap = BitmapFactory.decodeFile(iconFilePath.getPath() + "/" + String.format(BubbleLayouts.LAYOUT_FILE_PATTERNS[i], myLink.getId()));
                            c.drawBitmap(preparedBitmap, borderWidth, borderWidth, null);
                            preparedBitmap.recycle();
                            changed = true;
                        }
                    }
                    // If nothing was drawn, any icon file left from an earlier build is deleted,
                    // so no stale image remains.
                    if (changed) {
                        if (hasRim) {
                            c.drawBitmap(bmpCircle, 0, 0, maskPaint);
                        }
                        FileOutputStream output = new FileOutputStream(overIconPhiFile);
                        try {
                            bmp.compress(Bitmap.CompressFormat.PNG, 85, output);
                            output.flush();
                        } finally {
                            output.close();
                        }
                        // Reads the center pixel of the merged icon to decide whether text over it
                        // should be black or white.
                        int color = bmp.getPixel(boundedWidth / 2, boundedWidth / 2); // middle color
                        //choosing proper color
                        int centerWeight = WidgetBubbleUtils.getLuminance(color) * Color.alpha(color);
                        int bubbleWeight = WidgetBubbleUtils.getLuminance(WidgetBubbleUtils.getBubbleColor(prefs, widgetId)) * (255 - Color.alpha(color));
                        int textColor = centerWeight + bubbleWeight > 34680 ? Color.BLACK : Color.WHITE;
                        // Text colors in sections 9 to 11 whose RGB sum is near pure white or pure
                        // black are replaced by the chosen text color. For example, white sums to
                        // 765, which is above 759.
                        for (int ci = 9; ci <= 11; ci++) {
                            int sectionColor = Integer.parseInt(sections[ci]);
                            int lum = Color.red(sectionColor) + Color.blue(sectionColor) + Color.green(sectionColor);
                            if (lum > 759 || lum < 6)
                                sections[ci] = "" + textColor;
                        }
                        // Stores the border actually used back into the link, then rejoins all
                        // sections with ':' and saves the bookmark.
                        sections[5] = "" + borderWidth;
                        StringBuilder myStringBuilder = new StringBuilder(myLink.link.length() + 20);
                        for (final String s : sections) {
                            if (myStringBuilder.length() > 0)
                                myStringBuilder.append(":");
                            myStringBuilder.append(s);
                        }
                        BookmarkDatabase db = new BookmarkDatabase(context);
                        myLink.setLink(myStringBuilder.toString());
                        db.updateBookmark(myLink);
                        db.close();
                    } else {
                        if (overIconPhiFile.exists()) {
                            overIconPhiFile.delete();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (bmpCircle != null) {
                    try {
                        bmpCircle.recycle();
                    } catch (Exception nnex) {
                    }
                }
                try {
                    bmp.recycle();
                } catch (Exception nnex) {
                }
            } else {
                return false;
            }
            onDataChanged(true);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Checks the auto-add box when this widget's id is in the "addnew" set. Does nothing when the
     * box was never set up, as in read-only mode.
     */
    private void refreshAddNewCheckbox() {
        if (extraBox == null)
            return;
        Set<String> addSelection = prefs.getStringSet("addnew", new HashSet<String>());
        extraBox.setChecked(addSelection.contains("" + widgetId));
    }

    @Override
    protected void showCategorySpinner() {
        allCategoryCount = categorySpinner.setEntries(getResources().getStringArray(dyna.logix.bookmarkbubbles.widgets.R.array.play_categories));
        selectedCategory = prefs.getString("categ" + widgetId, allCategoryLabel);
        for (int i = 0; i < 10; i++) {
            if (selectedCategory.contains("" + i)) {
                selectedCategory = allCategoryLabel;
                prefs.edit().putString("categ" + widgetId, allCategoryLabel).apply();
                break;
            }
        }
        super.showCategorySpinner();
        categorySpinner.setSelection(selectedCategory);
        // "All" counts as selected when every entry is ticked or when the stored value is the all
        // label itself.
        allSelected = categorySpinner.getSelectedIndicies().size() == allCategoryCount || selectedCategory.equals(allCategoryLabel);
    }
    @Override
    protected boolean isCloseAllowed() {
        // Stops the adapter's icon loading before the base class decides whether the screen may
        // close.
        if (appAdapter != null)
            appAdapter.cancelLoading();
        return super.isCloseAllowed();
    }
    @Override
    protected void flushPending() {
        // Undoes the mark and highlight left by the last double click once the editor is done.
        // Exceptions are only logged.
        try {
            if (selectedInfo != null) {
                selectedInfo.priority = 0;
            }
            if (layoutView != null)
                layoutView.setBackgroundColor(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    protected void applyOffset(int offset) {
        // Debounces reloads. Each call drops the pending reload and schedules a new one, so calls
        // 100 ms apart collapse into a single load.
        AppGlobals.uiHandler.removeCallbacks(reloadRunnable);
        AppGlobals.uiHandler.postDelayed(reloadRunnable, offset);
    }
    /**
     * Cancels the running loader through prepareMeasure, then starts a new one and shows the
     * progress panel in place of the grid.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            prepareMeasure();
            try {
                loadStartTime = System.currentTimeMillis();
                loaderTask = new AppLoaderTask();
                loaderTask.executeOnExecutor(executor);
                progressBox.setVisibility(View.VISIBLE);
                bubbleGrid.setVisibility(View.INVISIBLE);
                // The waiting text says categories are loading whenever a category filter is
                // active.
                waitText.setText(allSelected ? R.string.loading_apps : R.string.loading_categories);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Looks the width up first under the widget, then under the widget's icon pack (or the default
     * pack), and finally falls back to def.
     */
    int getBorderWidth(int def) {
        return prefs.getInt("border" + widgetId, prefs.getInt("border" + prefs.getString("pack" + widgetId, prefs.getString("pack_def", "")), def));
    }

    /**
     * Saves the bitmap to the widget icon file
     */
    public boolean saveIconBitmap(Bitmap bmp, int part, long myLinkId) {
        // A null bitmap counts as saved, and nothing is written.
        if (bmp == null) return true;
        try {
            // part selects the file name pattern, and the bookmark id fills it. The quality value
            // has no effect on PNG output.
            FileOutputStream output = new FileOutputStream(new File(getFilesDir(), String.format(BubbleLayouts.LAYOUT_FILE_PATTERNS[part], myLinkId)));
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 85, output);
                output.flush();
            } finally {
                output.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * The last name toast. It is cancelled before a new one is shown so that toasts do not queue
     * up.
     */
    private Toast toast = null;
    /**
     * Ignores the icon pack loader's first callback, which reports the initial selection and is
     * not a change by the user.
     */
    private boolean skipFirstPackChange = true;
    /**
     * Start of the current load. Back presses within 10 s of it may cancel the load instead of
     * leaving the screen.
     */
    private long loadStartTime = 0;

    @Override
    public void onBackPressed() {
        try {
            // While a filtered load is younger than 10 s, Back cancels it and reloads with no
            // filters instead of leaving. An all-apps load in mode 0 does not stop the exit.
            if (loaderTask != null && !loaderTask.isCancelled() && System.currentTimeMillis() - loadStartTime < 10000) {
                if (!allSelected || selectedOrphanIndex != 0) {
                    loaderTask.cancel(true);
                    if (orphansSpinner != null) {
                        selectedOrphanIndex = 0;
                        orphansSpinner.setSelection(selectedOrphanIndex);
                    }
                    resetCategorySelection();
                    applyOffset(100);
                    return;
                }
            } else if (addTask != null && !addTask.isCancelled()) {
                // Back cancels a running add task and keeps the screen open. Exceptions here fall
                // through to the normal exit.
                addTask.cancel(true);
                // don't leave
                return;
            }
        } catch (Exception ex) {
        }
        //leave activity..
        if (appAdapter != null)
            appAdapter.cancelLoading();
        super.onBackPressed();
    }
    @Override
    public void onDestroy() {
        if (loaderTask != null)
            loaderTask.cancel(true);
        if (appAdapter != null)
            appAdapter.cancelLoading();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Widget ids of 99999 and above are never refreshed here. With flag bit 1 set, the
        // provider gets the negated id; otherwise it gets null.
        if (dirty && widgetId < 99999) {
            try {
                MyAppsWidgetProvider prov = new MyAppsWidgetProvider();
                prov.onUpdate(context, AppWidgetManager.getInstance(getApplication()), (flags & 1) > 0 ? new int[]{-widgetId} : null);
                onDataChanged(false);
                checkLooksOk();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs on every pause, whether or not anything changed.
        WidgetBubbleUtils.ensureInstallWatcher(context, prefs);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The seek bars exist only outside read-only mode. Settings may have been changed
        // elsewhere while the screen was hidden, so the bars are resynced from prefs.
        if (!isReadOnly()) {
            transparencySeekBar.setProgress(getTransparency() * 10);
            borderSeekBar.setProgress(getBorderWidth(iconCircleSize));
        }
        if (LauncherConstants.isSdkAbove25) {
            refreshAddNewCheckbox();
        }
        super.onResume();
    }
    /**
     * Loads and filters the app list off the UI thread. The query and sort mode are captured in
     * onPreExecute, and the shared list is replaced only in onPostExecute.
     */
    private class AppLoaderTask extends AsyncTask<Void, Integer, Void> {
        /**
         * maxIndex and curIndex drive the progress bar. The scan runs from the last index down to
         * 0.
         */
        int maxIndex;
        int curIndex;
        boolean sortProcess;
        String query;
        /**
         * Number of kept apps that are already on the widget. onPostExecute subtracts it to decide
         * whether "add all" is shown.
         */
        int counter = 0;
        // Each task works on its own list; the shared list is replaced only when a result is used.
        List<ResolveInfo> appList = ListAppsActivity.appList;
        @Override
        protected Void doInBackground(Void... params) {
            // Mode 2 drops the launcher category, so every MAIN activity is listed, including
            // those without a launcher entry.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            if (selectedOrphanIndex != 2)
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                appList = packageManager2.queryIntentActivities(intent, 0);
            } catch (Exception ex) {
                // If the package query fails, another load is scheduled after one second and this
                // task ends with no result.
                applyOffset(1000); //try again when things are calmed down
                return null;
            }
            BookmarkDatabase db = new BookmarkDatabase(context);
            long currentTime = System.currentTimeMillis();
            maxIndex = appList.size() - 1;
            curIndex = maxIndex;
            // The filtering loop runs when any filter or saved link could affect the list.
            // Otherwise the simpler loop below keeps everything.
            if (selectedOrphanIndex > 0 || db.countWidgetItems(widgetId) > 0 || !allSelected || !query.isEmpty() || isReadOnly()) {
                // Builds the id list for link queries. For example, in mode 1 with orphan ids 5
                // and 7 it becomes "0,5,7".
                String dynamicAppList = "0";
                if (selectedOrphanIndex == 1) {
                    for (int id : orphanIds) {
                        dynamicAppList += "," + id;
                    }
                }
                // hList holds links to hide. wList holds the links of an assigned orphan widget,
                // which are then the only ones kept. homeApps holds links already on this widget,
                // which get marked.
                List<String> hList;
                if (selectedOrphanIndex == 2)
                    hList = new LinkedList<>();
                else if (isReadOnly() && selectedOrphanIndex == 0)
                    hList = getPhoneAppsList();
                else if (selectedOrphanIndex == 0) // un assigned orphans has none
                    hList = new LinkedList<>();
                else
                    hList = db.getAppLinks(0, dynamicAppList);
                List<String> wList = new LinkedList<>();
                List<String> homeApps = selectedOrphanIndex == 1 ? (isReadOnly() ? getPhoneAppsList() : new LinkedList<String>()) : db.getAppLinks(widgetId, dynamicAppList);
                try {
                    if (selectedOrphanIndex >= categoryCount)
                        wList = db.getAppLinks(orphanIds.get(selectedOrphanIndex - categoryCount), "0");
                } catch (Exception nnex) {
                    nnex.printStackTrace();
                }
                String selectedCat = selectedCategory.replace(allGamesLabel, gamesLabel);
                String unknownString = ListAppsActivity.this.getResources().getString(dyna.logix.bookmarkbubbles.widgets.R.string.unknown);
                // Walking from the end lets remove(curIndex) drop an item without shifting entries
                // that are still to be visited.
                while (curIndex >= 0 && !isCancelled()) {
                    publishProgress(curIndex);
                    try {
                        ResolveInfo info = appList.get(curIndex);
                        String myLink = "app:" + info.activityInfo.packageName;
                        String fullLink = myLink + ":" + info.activityInfo.name;
                        // In mode 2 the link is just the package. Because each kept package is
                        // added to hList below, only one activity per package stays in the list.
                        if (selectedOrphanIndex != 2)
                            myLink = fullLink;
                        boolean removed = false;
                        // An app is kept when it is in the assigned widget's links (or no
                        // assignment is selected), is not hidden, and its label or package name
                        // contains the search text.
                        if ((selectedOrphanIndex < categoryCount || wList.contains(myLink)) && !hList.contains(myLink) && (query.isEmpty() || getLabelForIndex(curIndex).toLowerCase().contains(query))) {
                            if (!allSelected) {
                                // Under a category filter, apps whose category is known but not
                                // selected are dropped. A null category keeps the app.
                                String myCategory = db.getCategory(info.activityInfo.packageName, unknownString);
                                if (myCategory != null && !selectedCat.contains(myCategory)) {
                                    appList.remove(curIndex);
                                    removed = true;
                                }
                            }
                        } else {
                            appList.remove(curIndex);
                            removed = true;
                        }
                        if (!removed) {
                            if (sortProcess) { // sort by label
                                CharSequence tmp = null;
                                try {
                                    tmp = info.loadLabel(packageManager2);
                                } catch (Exception ex) {
                                }
                                // Stores the label in processName for ProcessNameComparator,
                                // falling back to the activity class name.
                                info.activityInfo.processName = tmp == null ? info.activityInfo.name : tmp.toString();
                            } else
                                info.match = (int) ((currentTime - packageManager2.getPackageInfo(info.activityInfo.packageName, 0).lastUpdateTime) / 60000); // get minutes ago for last update
                            if (homeApps.contains(fullLink)) {
                                // Priority 71 is the mark that handleAppClick reads to decide
                                // whether a tap removes the app.
                                info.priority = 71; // mark app
                                ++counter;
                            }
                            if (selectedOrphanIndex == 2)
                                hList.add(myLink);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    --curIndex;
                }
            } else {
                // no filter: list everything
                while (curIndex >= 0 && !isCancelled()) {
                    publishProgress(curIndex);
                    try {
                        ResolveInfo info = appList.get(curIndex);
                        if (sortProcess) {
                            CharSequence tmp = info.loadLabel(packageManager2);
                            info.activityInfo.processName = tmp == null ? info.activityInfo.name : tmp.toString();
                        } else
                            info.match = (int) ((currentTime - packageManager2.getPackageInfo(info.activityInfo.packageName, 0).lastUpdateTime) / 60000); // get minutes ago for last update
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    --curIndex;
                }
            }
            db.close();
            if (isCancelled()) {
                // A cancelled task clears loaderTask only if it still points to itself, so a newer
                // task's reference is left alone.
                if (loaderTask == AppLoaderTask.this)
                    loaderTask = null;
                return null;
            }
            try {
                Collections.sort(appList, sortProcess ? new ProcessNameComparator() : new MatchComparator());
            } catch (Exception ex) {
                ex.printStackTrace();
                // If sorting fails, loaderTask is cleared, which makes onPostExecute drop this
                // result.
                loaderTask = null;
            }
            return null;
        }
        /**
         * Returns the label plus a space and the package name, so a search can match either one.
         * If the label cannot be loaded, it returns "no name" with the package name.
         */
        String getLabelForIndex(int curIndex) {
            String intentText = "";
            try {
                intentText = " " + appList.get(curIndex).activityInfo.packageName;
            } catch (Exception nnex) {
            }
            // get localized app name
            CharSequence tmp;
            try {
                tmp = appList.get(curIndex).activityInfo.loadLabel(packageManager2);
                tmp = tmp == null ? appList.get(curIndex).activityInfo.name : tmp;
                return tmp.toString() + intentText;
            } catch (Exception ex) {
                return "no name" + intentText;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null loaderTask means this result was superseded or failed, so the grid is not
            // touched.
            if (loaderTask == null || bubbleGrid == null || context == null || appList == null)
                return;
            ListAppsActivity.appList = appList;
            bubbleGrid.setAdapter(appAdapter = new AppIconAdapter(context, appList, widgetId));

            // An empty result keeps the progress panel visible with the "no items" text in it.
            if (appList == null || appList.size() == 0) {
                waitText.setText(dyna.logix.bookmarkbubbles.widgets.R.string.no_items);
            }else
                progressBox.setVisibility(View.GONE);
            bubbleGrid.setVisibility(View.VISIBLE);
            // curIndex now holds the number of apps not yet on the widget. "Add all" is shown only
            // for 1 up to twice the widget's maximum size. For example, with a maximum of 20, 41
            // apps hides it.
            curIndex = bubbleGrid.getCount() - counter;
            View fab =  findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.addAll);
            fab.setVisibility(referenceFab == null || curIndex < 1 || curIndex > WidgetBubbleUtils.getMaxSize(widgetId, prefs) * 2 ? View.GONE : View.VISIBLE);
            // Records what this load used, so the base class can tell whether a later selection
            // needs another load.
            previousCategory = selectedCategory; // category loaded
            defaultOrphanIndex = selectedOrphanIndex; // category loaded
            if (!allSelected) {
                // After a category-filtered load, the flag is set and the spinner is rebuilt to
                // reflect the loaded categories.
                prefs.edit().putBoolean("downloaded_v895", true).apply();
                showCategorySpinner();
            }
            loaderTask = null;
            super.onPostExecute(result);
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressBar.setMax(maxIndex + 1);
            // Because indices count down, the progress rises from 0. For example, with maxIndex
            // 99, index 99 shows 0 and index 0 shows 99 out of 100.
            progressBar.setProgress(maxIndex - progress[0]); //0.. maxIndex
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before the background work starts. The search text is
            // lowercased to match the lowercased labels.
            query = searchField.getText().toString().toLowerCase();
            sortProcess = phoneToggle.isChecked();
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
    }
    private DiscreteSeekBar borderSeekBar;
    private DiscreteSeekBar transparencySeekBar;
    private ImageView previewIcon;
    private ImageView iconImageView;
    /**
     * Packages the preview cycles through, from the last entry toward the first. Uninstalled ones
     * are skipped.
     */
    String[] iconPackages = new String[]{"com.android.vending", "com.google.android.gm", "com.google.android.googlequicksearchbox",
            "com.facebook.orca", "com.android.contacts", "com.google.android.talk",
            "com.facebook.katana", "com.instagram.android", "com.twitter.android",
            "com.google.android.apps.maps", "com.dummy.app.placeholder"};
    /**
     * Current position in iconPackages. It starts at the last entry, and the preview's click
     * handler wraps it back there.
     */
    int iconPackIndex;
    /**
     * Redraws the settings preview. Passing both values or neither reloads the icon from the next
     * installed package. Passing only one just updates the padding or the background.
     */
    void updateIconPreview(Integer border, Integer transparency) {
        if (border == null && transparency == null || (border != null && transparency != null)) {
            // A package that fails to load is skipped. If none load, the index ends at -1 and the
            // icon is left unchanged.
            while (iconPackIndex >= 0) {
                if (isPackageInstalled(iconPackages[iconPackIndex], false)) {
                    IconPackHelper helper = new IconPackHelper(context, widgetId);
                    try {
                        helper.loadActivityIcon(previewIcon, packageManager2.resolveActivity(packageManager2.getLaunchIntentForPackage(iconPackages[iconPackIndex]), 0));
                        helper.restoreDisplayMetrics();
                        break;
                    } catch (Exception ex) {
                        iconPackIndex--;
                        ex.printStackTrace();
                    }
                } else
                    iconPackIndex--;
            }
        }
        if (border != null) {
            previewIcon.setPadding(border, border, border, border);
        }
        if (transparency != null) {
            int color = 0xffffff & getResources().getColor(dyna.logix.bookmarkbubbles.widgets.R.color.action);
            // Same alpha rule as for bubbles. For example, transparency 55 gives alpha 200 over
            // the action color.
            previewIcon.setBackgroundColor(color | ((0xff - transparency) << 24));
        }
        previewIcon.invalidate();
    }
    @Override
    void refreshBubble(int position, View v, BookmarkDatabase db) {
        // Ignores positions past the end of the current adapter.
        if (position < bubbleGrid.getAdapter().getCount()) {
            applyAppIcon((ResolveInfo) bubbleGrid.getAdapter().getItem(position), v, db);
        }
    }
    @Override
    boolean applyBubble(Bookmark myLink, BookmarkDatabase db) {
        String[] sections;
        Drawable d;
        try {
            sections = myLink.getLink().split(":");
            if (sections[0].equals("clock"))
                return buildClockIcon(myLink, sections);
            else if (sections[0].equals("folder")) {
                sections[1] = context.getPackageName(); // folders use this app's icon
            } else if (!sections[0].equals("app"))
                return false;
            try {
                // Falls back to the application icon when the stored activity no longer exists.
                d = packageManager2.getActivityIcon(new ComponentName(sections[1], sections[2]));
            } catch (PackageManager.NameNotFoundException ex) {
                d = packageManager2.getApplicationIcon(sections[1]);
            }
            int color = 0;
            try {
                color = WidgetBubbleUtils.adjustColorForBackground(BitmapUtils.toBitmap(d), WidgetBubbleUtils.getBubbleColor(prefs, widgetId));
            } catch (Exception ex) {
                color = WidgetBubbleUtils.randomColor();
            }
            Intent intent = new Intent();
            intent.setClassName(sections[1], sections[2]);
            ResolveInfo resolved = packageManager2.resolveActivity(intent, 0);
            // If the stored activity no longer resolves, the package's launcher activity is used
            // instead.
            if (resolved == null) {
                intent = new Intent();
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage(sections[1]);
                resolved = packageManager2.resolveActivity(intent, 0);
            }
            // Once an icon pack change has set recolored, the bubble color is passed in; otherwise
            // -2 is passed.
            new BubbleIconBuilder(context, widgetId, myLink.getLink(), resolved, null, myLink.getId(), color, recolored ? WidgetBubbleUtils.getBubbleColor(prefs, widgetId) : -2, prefs);
            onDataChanged(true);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected void prepareMeasure() {
        // Cancels the running loader, then pauses the calling thread for 100 ms so that work
        // already queued can see the cancel.
        if (loaderTask == null) return;
        try {
            loaderTask.cancel(true);
            loaderTask = null;
            Thread.sleep(100); //wait little time for unscheduled tasks
        } catch (Exception nnex) {
        }
    }

    @Override
    protected void resetBeforeMeasure() {
        // Stops the adapter's icon loading before the base class resets for remeasuring.
        if (appAdapter != null)
            appAdapter.cancelLoading();
        super.resetBeforeMeasure();
    }

    @Override
    protected boolean isDigitalOnly() {
        return true;
    }

    protected List<String> getPhoneAppsList() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is applied before the base class builds the screen, so its text uses that
        // language.
        language = WidgetBubbleUtils.applyLanguage(this, PrefsWrapper.defaultPrefs(this));
        packageManager2 = getPackageManager();
        super.onCreate(savedInstanceState);
        setTitle(isReadOnly() ? R.string.add_phone_apps : R.string.add_apps);
        allGamesLabel = getResources().getString(R.string.all_games);
        gamesLabel = getResources().getString(R.string.games);
        appList = null;
        loaderTask = null;
        lastSelectedOrphan = widgetId;
        // Drops an assignment selection whose orphan no longer exists. For example, with
        // categoryCount 3 and two orphans, index 5 gives 5 - 3 = 2, which is past the last index
        // 1, so the index resets to 0.
        if (selectedOrphanIndex - categoryCount > orphanIds.size() - 1) {
            selectedOrphanIndex = 0;
            appList = null;
        }
        // appList was just cleared, so a fresh load starts here. The else branch reuses an
        // existing list directly.
        if (appList == null) {
            loaderTask = new AppLoaderTask();
            loaderTask.executeOnExecutor(executor);
        } else {
            progressBar.setMax(appList.size());
            bubbleGrid.setAdapter(appAdapter = new AppIconAdapter(context, appList, widgetId));
            progressBox.setVisibility(View.GONE);
            if (orphansSpinner != null)
                orphansSpinner.setSelection(selectedOrphanIndex);
        }
        bubbleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                ResolveInfo info = ((ResolveInfo) parent.getItemAtPosition(position));
                WidgetBubbleUtils.playTestSound(context, prefs.getInt("click", 0));
                BookmarkDatabase db = new BookmarkDatabase(context);
                // In mode 2 a tap first lists the package's enabled, exported activities so that
                // one can be picked.
                if (selectedOrphanIndex == 2) {
                    try {
                        PackageInfo pkgInfo = packageManager2.getPackageInfo(info.activityInfo.packageName, PackageManager.GET_ACTIVITIES);
                        final ActivityInfo acts[] = pkgInfo.activities;
                        if (acts != null && acts.length > 0) {
                            int countActivities = 0;
                            for (ActivityInfo inActivity : acts) {
                                if (inActivity.enabled && inActivity.exported)
                                    ++countActivities;
                            }
                            // The first pass counts the rows so the arrays can be sized. ptrs maps
                            // each dialog row back to its index in acts.
                            String[] arr = new String[countActivities]; // activity labels
                            final int[] ptrs = new int[countActivities];
                            CharSequence appLabel = info.loadLabel(packageManager2);
                            countActivities = 0;
                            for (int i = 0; i < acts.length; ++i) {
                                if (acts[i].enabled && acts[i].exported) {
                                    CharSequence label = acts[i].loadLabel(packageManager2);
                                    ptrs[countActivities] = i;
                                    // Strips the package prefix from the class name, and prefixes
                                    // the label only when it differs from the app's label. For
                                    // example, a "Settings" activity ".ui.Prefs" in an app with
                                    // another label shows "Settings: ui.Prefs".
                                    arr[countActivities++] = (label == null || label.equals(appLabel) ? "" : (label + ": ")) + acts[i].name.replace(info.activityInfo.packageName + ".", "");
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(ListAppsActivity.this.context);
                            builder.setTitle(info.loadLabel(packageManager2) + " " + getString(R.string.select_activity) + ":").setIcon(info.loadIcon(packageManager2)).setItems(arr, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Replaces the list item's activity with the chosen one. The
                                    // click then uses a database of its own, since the outer one
                                    // is closed when this listener returns.
                                    info.activityInfo = acts[ptrs[which]]; // use the chosen activity
                                    BookmarkDatabase db = new BookmarkDatabase(context);
                                    handleAppClick(parent, v, position, db, info);
                                    db.close();
                                }
                            });
                            builder.show();
                        }
                    } catch (Exception nnex) {
                        nnex.printStackTrace();
                    }
                } else {
                    handleAppClick(parent, v, position, db, info);
                }
                // Closed when the listener returns. In mode 2 this happens while the activity
                // dialog is still open.
                db.close();
            }
        });
        bubbleGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    VibrationHelper.vibrate(context, 10L);
                    // In read-only mode a long press only shows the app's name.
                    if (isReadOnly()) {
                        ResolveInfo info = ((ResolveInfo) parent.getItemAtPosition(position));
                        if (toast != null)
                            toast.cancel();
                        toast = Toast.makeText(context, info.activityInfo.loadLabel(packageManager2).toString(), Toast.LENGTH_SHORT);
                        toast.show();
                        WidgetBubbleUtils.markLongPressShown(prefs, false);
                    } else {
                        // long press counts as a double click
                        ResolveInfo info = ((ResolveInfo) parent.getItemAtPosition(position));
                        BookmarkDatabase db = new BookmarkDatabase(context);
                        // Setting lastClickTime and the position first makes handleAppClick treat the
                        // long press as a double click.
                        lastClickTime = System.currentTimeMillis();
                        lastClickedPosition = position;
                        handleAppClick(parent, v, position, db, info);
                        db.close();
                    }
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        });
        // The controls below exist only for editing, so read-only screens stop here.
        if (isReadOnly()) return; // don't prepare widgets and icon packs

        findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.card_contacts).setVisibility(View.GONE);
        findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.card_contacts_div).setVisibility(View.GONE);
        findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.group_activity).setVisibility(View.VISIBLE);
        extraBox = ((CheckBox) findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.addNew));
        refreshAddNewCheckbox();
        extraBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean finalIsChecked) {
                boolean isChecked = finalIsChecked;
                // Without flag bit 1 the feature stays off. The box is unchecked and the pro page
                // is opened instead.
                if ((flags & 1) == 0) { // monetize the feature
                    extraBox.setChecked(false);
                    WidgetBubbleUtils.openProPage(context, false, R.string.feature_autopopulate);
                    isChecked = false;
                }
                // Edits a copy of the stored set and then writes the copy back.
                Set<String> addSelection = new HashSet<String>(prefs.getStringSet("addnew", new HashSet<String>()));
                if (isChecked) {
                    addSelection.add("" + widgetId);
                    WidgetBubbleUtils.showSnackbarText(context, context.getString(allSelected ? R.string.auto_installed : R.string.auto_installed_categ), hintView);
                } else
                    addSelection.remove("" + widgetId);
                prefs.edit().putStringSet("addnew", addSelection).apply();
                // On newer SDKs, the explanation screen opens when the broadcast of the install
                // state fails and the "ins26" warning check does not stop it.
                if (LauncherConstants.isSdkAbove25 && !WidgetBubbleUtils.broadcastInstallState(context, addSelection.isEmpty()) && !WidgetBubbleUtils.markWarningAndCheck(prefs, "ins26")) {
                    startActivity(new Intent(context, Api26Explain.class));
                }
            }
        });
        Spinner packList = findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.pack_list);
        borderSeekBar = (DiscreteSeekBar) findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.borderWidth);
        transparencySeekBar = (DiscreteSeekBar) findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.transparency);
        IconPackHelper helper = new IconPackHelper(context, widgetId);
        new IconPackLoader(packList, this, true, helper.getPackageName(), new Runnable() {
            @Override
            public void run() {
                if (skipFirstPackChange) {
                    skipFirstPackChange = false;
                } else {
                    // A real pack change saves the pack for this widget and as the default. It
                    // also sets recolored, so rebuilt bubbles get the bubble color.
                    recolored = true;
                    prefs.edit().putString("pack" + ListAppsActivity.this.widgetId, IconPackLoader.selectedPackage).putString("pack_def", IconPackLoader.selectedPackage).apply();
                    if (appAdapter != null)
                        appAdapter.notifyDataSetInvalidated();
                }
                final TextView label = findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.action_apply_iconpack);
                label.setText(getString(dyna.logix.bookmarkbubbles.widgets.R.string.v979_no_mask, getString(dyna.logix.bookmarkbubbles.widgets.R.string.action_apply_iconpack)));
                // Masking stays off, and the label says so, until the preview task finishes and
                // turns it back on.
                maskingEnabled = false;

                new IconPackPreviewTask(new IconPackHelper(context, widgetId), new Runnable() {
                    @Override
                    public void run() {
                        label.setText(R.string.action_apply_iconpack);
                        maskingEnabled = true;
                    }
                }).executeOnExecutor(executor);
                updateIconPreview(null, null);
            }
        }).executeOnExecutor(executor);
        iconCircleSize = context.getResources().getDimensionPixelSize(R.dimen.wear_icon_circle);
        // The border can range from 0 to twice the icon circle size.
        borderSeekBar.setMax(iconCircleSize * 2);
        borderSeekBar.setProgress(getBorderWidth(iconCircleSize));
        borderSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Changes made by code, such as syncing in onResume, are not saved again.
                if (!fromUser)
                    return;
                updateIconPreview(value, null);
                // saved for the widget and for the icon pack
                prefs.edit().putInt("border" + widgetId, value).putInt("border" + prefs.getString("pack" + widgetId, prefs.getString("pack_def", "")), value).apply();
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        // The bar runs from 0 to 2550, ten steps for each transparency unit. It shows opacity as a
        // percent, so progress 1270 reads as 100 - 49 = 51%.
        transparencySeekBar.setIndicatorFormatter("%d%%");
        transparencySeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return 100 - value * 100 / 2550;
            }
        });
        transparencySeekBar.setProgress(getTransparency() * 10);
        transparencySeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (!fromUser)
                    return;
                // For example, progress 1275 gives transparency 127, saved for this widget and for
                // its icon pack.
                int transparency = value / 10;
                updateIconPreview(null, transparency);
                prefs.edit().putInt("transparency" + widgetId, transparency).putInt("transparency" + prefs.getString("pack" + widgetId, prefs.getString("pack_def", "")), transparency).apply();
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
        previewIcon = (ImageView) findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.icon);
        // Starts at the last package, matching the first preview load below.
        iconPackIndex = iconPackages.length - 1;
        previewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WidgetBubbleUtils.playTestSound(context, prefs.getInt("click", 0));
                // Each tap steps to the previous package and wraps from 0 back to the last one.
                if (--iconPackIndex < 0)
                    iconPackIndex = iconPackages.length - 1;
                updateIconPreview(null, null);
            }
        });
        // Passing both values reloads the icon and applies the saved padding and background at
        // once.
        updateIconPreview(getBorderWidth(iconCircleSize), getTransparency());
    }

    /**
     * If the activity box is checked, pending bubbles are added first. After a one second delay
     * the orphan spinner is switched to mode 2 when checked, or to 0 when not.
     */
    public void selectActivity(View v) {
        final boolean checked = ((CheckBox) findViewById(dyna.logix.bookmarkbubbles.widgets.R.id.cbActivity)).isChecked();
        if (checked)
            addBubbles(null);
        AppGlobals.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (orphansSpinner != null) {
                    selectedOrphanIndex = checked ? 2 : 0;
                    orphansSpinner.setSelection(selectedOrphanIndex, true);
                }
            }
        }, 1000);
    }
    public void ip_youtube(View v) {
        playVideo(null, R.string.video_icon_pack, "i");
    }
    public void youtubeActivity(View v) {
        WidgetBubbleUtils.openYoutubeVideo(context, null, R.string.video_activity, "y", prefs);
    }
    public void downloadCategories(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.download_categories_title).setMessage(R.string.download_categories_prompt).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Selects every store category, joined with spaces, and reloads after 100 ms. The
                // loader then filters by category, and onPostExecute sets the downloaded flag and
                // rebuilds the spinner.
                allSelected = false;
                selectedCategory = "";
                String[] categories = getResources().getStringArray(R.array.play_categories);
                for (String category : categories)
                    selectedCategory += category + " ";
                applyOffset(100);
            }
        }).setIcon(R.drawable.ic_apps);
        builder.create();
        builder.show();
    }
}
