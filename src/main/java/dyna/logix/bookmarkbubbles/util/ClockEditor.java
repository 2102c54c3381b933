/*
 * Edits one clock, held as a Bookmark in clock, whose link is a colon-separated string with single
 * code characters from position 6 on. The editor reads and rewrites link parts and keeps three
 * layer bitmaps, loaded from and saved to files named by LAYOUT_FILE_PATTERNS. It recolours them
 * from hue, saturation and brightness, and counts day and night theme-pack components that no
 * active pack supplies. A custom-clock set is cached from prefs and written back on each add or
 * delete. Most methods read clock directly, so it must be set first.
 */
package dyna.logix.bookmarkbubbles.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.bubbles.ui.BubbleLayouts;
import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;

import dyna.logix.bookmarkbubbles.AdPromptActivity;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** class to separate out clock components */
public class ClockEditor extends BubbleLayouts {
    PackageManager packageManager;
    public ClockStyleAdapter panel;
    public boolean showing = false;
    private TreeSet<String> customClocks = null;
    public boolean existing = true;
    /**
     * Three slots, one per file pattern index 0 to 2. A slot is null when its file was missing or
     * could not be decoded.
     */
    public Bitmap [] bitmaps = null;
    /**
     * Pack names searched by computeMissing. A pack matches when its name contains an icon name.
     */
    public List<String> activePacks = new LinkedList<>();
    List<String> pendingPacks = new LinkedList<>();
    int selectedIndex = 0;
    public String selectedName = null;
    boolean enabled = true;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * -1 until setVisible first runs. After that it holds the show time in milliseconds, or 0
     * while hidden.
     */
    public long shownAt = -1;
    public int borderSize = -1;
    /**
     * Missing-component counts, index 0 for the day layout and 1 for night. computeMissing fills
     * them and clearMissing resets them.
     */
    public int[] missingCounts = {0,0};
    public int borderColor;
    public RecyclerView list;
    View view;
    Runnable callback;
    boolean isWidget;
    int clockId;
    PrefsWrapper prefs;
    Context context;
    final protected File filesDir;
    /**
     * 500 is neutral for all three: tint maps it to no hue rotation and to a factor of 1.0 for
     * saturation and brightness.
     */
    int hue = 500;
    int saturation = 500;
    int brightness = 500;

    /** edit a clock, or create one if not existing */
    public ClockEditor(Context context, boolean existing, RecyclerView list, View view, boolean isWidget, int clockId, Runnable callback)
    {
        this.context = context;
        this.existing = existing;
        this.isWidget = isWidget;
        this.list = list;
        // Makes the list a horizontal grid with a single row.
        list.setLayoutManager(new GridLayoutManager(context, 1, LinearLayoutManager.HORIZONTAL, false));
        this.view = view;
        this.callback = callback;
        this.clockId = clockId;
        prefs = PrefsWrapper.defaultPrefs(this.context);
        // Border size and colour come from prefs, defaulting to 20 and grey.
        borderSize = prefs.getInt("clockBorderSize", 20);
        borderColor = prefs.getInt("clockBorderColor", Color.GRAY);
        filesDir = this.context.getFilesDir();
    }

    /** update complex clock link */
    public void setPart(int index, Object value)
    {
        // Splits the link, replaces the piece at index and joins the pieces with ':' again. For
        // example, link a:b:c with setPart(1, 7) becomes a:7:c. An index past the pieces throws.
        String [] existing = clock.link.split(":");
        String repl = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(clock.link.length() - existing[index].length() + repl.length());
        existing[index] = repl;
        for(String piece : existing)
        {
            if(sb.length() > 0)
                sb.append(":");
            sb.append(piece);
        }
        clock.link = sb.toString();
    }
    public void showBitmap(ImageView target, final int index)
    {
        // Loads the slots only when no array exists yet. A null slot clears the view rather than
        // leaving the old picture.
        ensureBitmaps(false);
        if(bitmaps[index] == null)
            target.setImageDrawable(null);
        else
            target.setImageBitmap(bitmaps[index]);
    }
    public void setVisible(boolean visible)
    {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        shownAt = visible ? System.currentTimeMillis() : 0;
    }
    public void showTinted(ImageView target, final int index)
    {
        ensureBitmaps(false);
        if(bitmaps[index] == null)
            target.setImageDrawable(null);
        else
            target.setImageBitmap(tint(bitmaps[index], false));
    }
    public void saveClock()
    {
        // Opens a fresh database connection for the single update and closes it right after.
        BookmarkDatabase db = new BookmarkDatabase(context);
        db.updateBookmark(clock);
        db.close();
    }
    public void addCustomClock()
    {
        if(clock == null)
            return;
        // getCustomClocks loads the customClocks field first, so the next line writes a set that
        // exists. The set's comparator decides what counts as already present.
        getCustomClocks().add(clock.link);
        prefs.edit().putStringSet("custom_clocks", customClocks).apply();
    }

    /**
     * Apply a filter to a Bitmap
     * @param bmpSrc - bitmap to transform
     * @param filter - filter to apply
     * @param recycleSource - should source bitmap be recycled
     * @return transformed bitmap
     */
    Bitmap applyFilter(Bitmap bmpSrc, ColorMatrix filter, boolean recycleSource)
    {
        // Draws the source through the colour matrix onto a new ARGB_8888 bitmap of the same size.
        final Bitmap bmOut = Bitmap.createBitmap(bmpSrc.getWidth(), bmpSrc.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOut);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(filter);
        paint.setColorFilter(f);
        canvas.drawBitmap(bmpSrc, 0, 0, paint);
        // Recycling comes after drawing, since the draw reads the source.
        if(recycleSource)
            bmpSrc.recycle();
        return bmOut;
    }

    public void recycleBitmaps()
    {
        // Frees and clears each slot, or creates an empty array when there is none, so bitmaps is
        // non-null afterwards.
        if(bitmaps != null)
        {
            for(int i = 0; i < 3; ++i)
            {
                if(bitmaps[i] != null)
                    bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
        else
            bitmaps = new Bitmap[3];
    }
    public void newClock(boolean silly)
    {
        // Keeps the first four characters of part 1 and appends the current time in milliseconds,
        // which gives the clock a new reference. Part 1 needs at least four characters, or
        // substring throws.
        setPart(1, getPart(1).substring(0, 4) + System.currentTimeMillis());
        if(silly)
            setPart(3, "N");
        // Saved at once, so the database holds the new link.
        saveClock();
    }

    /**
     * Build complex clock file name
     * @param packageName - package
     * @param linkName - link
     * @return file name
     */
    public String buildFileName(String packageName, String linkName)
    {
        // pkg is the link's first part, or packageName when there is no link.
        String pkg = (linkName == null ? packageName : linkName.split(":")[0]);
        // With a null packageName the name is part 1 of the link minus its first four characters,
        // so link x:abcd42 gives clock_42.png. Otherwise a link adds a prefix and an s suffix
        // outside widgets. The prefix is L_ for this app's own package, or else the package name
        // minus its first 31 characters plus _. For example, own package, link w:…, not a widget
        // gives clock_L_ws.png.
        return String.format(
                "clock_%s.png",
                packageName == null ? linkName.split(":")[1].substring(4) :
                        (
                                (linkName == null ? "" : (packageName.equals(context.getPackageName()) ? "L_" : packageName.substring(31) + "_")) + pkg + (linkName == null || isWidget ? "" : "s"))
                );
    }

    /**
     * Get the special chars in a complex clock link
     */
    public char getCodeChar(int which)
    {
        // A link too short for the position gives '@', which computeMissing turns into index 0,
        // meaning nothing to check.
        return (clock.link.length() > 6 + which ? clock.link.charAt(6 + which) : '@');
    }

    public Set<String> getCustomClocks()
    {
        if(customClocks == null) {
            // Links compare only by characters 10 to 22, in reverse order. If either link has 23
            // characters or fewer they count as equal, so such links collapse into one entry.
            customClocks = new TreeSet<String>(new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    if (t1.length() > 23 && s.length() > 23)
                        for (int i = 10; i < 23; ++i) {
                            char ch = t1.charAt(i);
                            char ch2 = s.charAt(i);
                            if (ch != ch2)
                                return ch - ch2;
                        }
                    return 0;
                }
            });
            // Loaded from prefs once; later reads and writes go through this cached set.
            customClocks.addAll(prefs.getStringSet("custom_clocks", new HashSet<String>()));
        }
        return customClocks;
    }
    public void loadBitmap(int which)
    {
        if(bitmaps == null)
            bitmaps = new Bitmap[3];
        // The old bitmap is recycled before it is replaced, so it must not be drawn again
        // afterwards.
        if(bitmaps[which] != null)
            bitmaps[which].recycle();
        // decodeFile returns null for a missing or undecodable file, which leaves the slot empty.
        bitmaps[which] = BitmapFactory.decodeFile(filesDir.getPath()  + "/" +  String.format(LAYOUT_FILE_PATTERNS[which], clock.id));
    }
    public void loadAllBitmaps(String name)
    {
        if(bitmaps == null)
            bitmaps = new Bitmap[3];
        for(int i = 0; i < 3; ++i)
        {
            if(bitmaps[i] != null)
                bitmaps[i].recycle();
            // Same as loadBitmap, except the file names are formatted with name instead of
            // clock.id.
            bitmaps[i] = BitmapFactory.decodeFile(filesDir.getPath()  + "/" +  String.format(LAYOUT_FILE_PATTERNS[i], name));
        }
    }
    public void ensureBitmaps(boolean reload)
    {
        if(clock == null)
            return;
        // Without reload, an existing array is kept even when its slots are empty. Pass true after
        // the files change.
        if(reload || bitmaps == null)
        {
            if(bitmaps == null)
                bitmaps = new Bitmap[3];
            for (int i = 0; i < 3; ++i)
            {
                loadBitmap(i);
            }
        }
    }
    public int computeMissing(int which)
    {
        // The code character minus 64 is a table index: 'A' gives 1, and '@' gives 0, which
        // returns 0 without touching missingCounts.
        int index = this.getCodeChar(which) - 64;
        if(index == 0)
            return 0;
        // Starts from the full count in ICON_GROUPS. It drops to zero if some active pack covers
        // the same layout.
        missingCounts[which] = ICON_GROUPS[index];
        int codeLayout = (which == 0 ? ICON_LAYOUTS_DAY[index] : ICON_LAYOUTS_NIGHT[index]);
        // Any icon entry from 1 up that shares this layout counts. One active pack whose name
        // contains that entry's name sets the count to 0 and returns.
        for(int i = 1; i < ICON_NAMES.length; ++i)
        {
            if(codeLayout == (which == 0 ? ICON_LAYOUTS_DAY[i] : ICON_LAYOUTS_NIGHT[i]))
            {
                for (String pack : activePacks) { // searching
                    if (pack != null && pack.contains(ICON_NAMES[i])) { // found
                        missingCounts[which] = 0;
                        return 0;
                    }
                }
            }
        }
        return missingCounts[which];
    }
    public boolean showMissingDialog(int which) {
        boolean missing = false;
        // which selects day (0), night (1) or both (2). The dialog appears only when a selected
        // count is above zero.
        if(
                (which == 0 || which == 2) && missingCounts[0] > 0
            ||
                (which == 1 || which == 2) && missingCounts[1] > 0
        ) {
            // which source, read before the counts are cleared below
            final String source = (missingCounts[0] > 0 ? "" + missingCounts[0] : "" + missingCounts[1]);
            // The message has one line per non-zero count, and the night line appears only when it
            // differs from the day count. So counts {3,3} give one line and {3,5} give two.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.v965_missing_components)
                    .setIcon(R.drawable.google_play_store)
                    .setMessage(
                            ((missingCounts[0] == 0 ? "" : context.getString(R.string.v975_theme_pack, missingCounts[0]))
                                    + ((missingCounts[0] > 0 && missingCounts[1] > 0 && missingCounts[1] != missingCounts[0] ? "\n" : ""))
                                    + (missingCounts[1] == 0 || missingCounts[1] == missingCounts[0] ? "" : context.getString(R.string.v975_theme_pack, missingCounts[1]))
                            ))
                    .setPositiveButton(R.string.purchase_install,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Passes the day count if it is non-zero, else the night
                                    // count. The id is the clock's own, or minus the absolute
                                    // clockId when editing an existing clock or when no clock is
                                    // set.
                                    WidgetBubbleUtils.openThemePackPage(
                                            AdPromptActivity.activeInstance,
                                            source,
                                            (existing || clock == null ? (-Math.abs(clockId)) : clock.id) // clock or widget
                                    );
                                }
                            }
                    )
                    .setNegativeButton(R.string.replace, null)
                    .show();
            // show returns without waiting, so the counts are cleared while the dialog is still
            // up. The message is already built, and the listener uses the captured source.
            clearMissing();
            missing = true;
        }
        return missing;
    }

    /**
     * Apply conversion to clock
     * @param src - source bitmap to base modifications on
     * @param recycle - should source be recycled
     * @return transformed clone of source
     */
    Bitmap tint(Bitmap src, boolean recycle)
    {
        {
            //defining hue rotation matrix
            double hueValue = -1.0f * ((hue - 500)*1.0f / 500.0f * 180.0f) / 180.0f * (float)Math.PI;
            // hueValue maps hue 0 to 1000 onto +π down to -π radians, and 500 gives 0. At 0, cos
            // is 1 and sin is 0, so the matrix below is the identity. The coefficients weight red,
            // green and blue by 0.213, 0.715 and 0.072.
            float mat00 = (float)Math.cos(hueValue) + (1.0f - (float)Math.cos(hueValue))*0.213f + (float)Math.sin(hueValue)*(-0.213f);
            float mat01 = (1.0f-(float)Math.cos(hueValue))*0.715f + (float)Math.sin(hueValue)*(-0.715f);
            float mat02 = (1.0f - (float)Math.cos(hueValue))*0.072f + (float)Math.sin(hueValue)*0.928f;
            float mat10 = (1.0f-(float)Math.cos(hueValue))*0.213f + (float)Math.sin(hueValue) * 0.143f;
            float mat11 = (1.0f - (float)Math.cos(hueValue))*0.715f + (float)Math.cos(hueValue) + (float)Math.sin(hueValue)*0.140f;
            float mat12 = (1.0f-(float)Math.cos(hueValue))*0.072f + (float)Math.sin(hueValue)*(-0.283f);
            float mat20 = (1.0f - (float)Math.cos(hueValue))*0.213f + ((float)Math.sin(hueValue)*(-0.787f));
            float mat21 = (1.0f-(float)Math.cos(hueValue))*0.715f + ((float)Math.sin(hueValue)*0.715f);
            float mat22 = (1.0f-(float)Math.cos(hueValue))*0.072f + (float)Math.cos(hueValue) + ((float)Math.sin(hueValue)*0.072f);
            float mat00n = mat00, mat01n = mat01, mat02n = mat02;
            float mat10n = mat10, mat11n = mat11, mat12n = mat12;
            float mat20n = mat20, mat21n = mat21, mat22n = mat22;

            final ColorMatrix matrix = new ColorMatrix(new float[] {
                    mat00n, mat01n, mat02n, 0f, 0f,
                    mat10n, mat11n, mat12n, 0f, 0f,
                    mat20n, mat21n, mat22n, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
            });
            // Scales red, green and blue by brightness/500 and leaves alpha unchanged, so 250
            // halves them.
            final float value = brightness*1.0f / 500.0f;
            ColorMatrix brightnessMatrix = new ColorMatrix();
            {
                brightnessMatrix.setScale(value, value, value, 1.0f);
            }
            ColorMatrix saturationMatrix = new ColorMatrix();
            // setSaturation with 1 keeps colours as they are, and 0 turns them grey.
            saturationMatrix.setSaturation(saturation*1.0f / 500.0f);
            ColorMatrix matrixTint = new ColorMatrix();
            // Each postConcat applies its matrix after the earlier ones, so a colour is
            // hue-rotated first, then saturated, then scaled.
            matrixTint.postConcat(matrix);
            matrixTint.postConcat(saturationMatrix);
            matrixTint.postConcat(brightnessMatrix);
            return applyFilter(src, matrixTint, recycle);
        }
    }

    /**
     * Delete all on disk components
     */
    public void deleteClock() {
        // Removal goes through the set's comparator.
        getCustomClocks().remove(clock.link);
        prefs.edit().putStringSet("custom_clocks", customClocks).apply();

        // The layer files are named from part 1 minus its first four characters. Files that don't
        // exist are simply not deleted.
        String clockRef = getPart(1).substring(4);
        for(String pattern : LAYOUT_FILE_PATTERNS) {
            (new File(filesDir, String.format(pattern, clockRef))).delete();
        }
    }

    /**
     * Save clock to file with image transform if possible
     * @param clockBandIndex - which bitmap to save
     * @return success
     */
    public boolean saveBitmap(int clockBandIndex)
    {
        try
        {
            // An empty slot writes nothing but still returns true. false means an IOException
            // while writing.
            if(bitmaps != null && bitmaps[clockBandIndex] != null) {
                FileOutputStream out = new FileOutputStream(getBitmapFile(clockBandIndex));
                try {
                    // PNG is lossless, so the quality value 85 has no effect.
                    bitmaps[clockBandIndex].compress(Bitmap.CompressFormat.PNG, 85, out);
                    out.flush();
                } finally {
                    // Closed in finally so the file is released even when compress or flush
                    // throws.
                    out.close();
                }
            }
            return true;
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        return false;
    }
    public boolean saveBitmapAs(Bitmap bitmap, int clockBandIndex)
    {
        try
        {
            // A null bitmap counts as success with nothing written.
            if(bitmap == null) {
                return true;
            }
            FileOutputStream out = new FileOutputStream(getBitmapFile(clockBandIndex));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.flush();
            } finally {
                out.close();
            }
            // Reloads the slot from the written file, so bitmaps matches what is on disk.
            loadBitmap(clockBandIndex);
            return true;
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        return false;
    }
    public void setCodeChar(int index, char ch)
    {
        if(clock == null)
            return;
        // Changes the link only when the position exists in it; otherwise nothing happens.
        int myIndex = index + 6;
        if(clock.link.length() > myIndex)
        {
            // For example, index 0 replaces character 6, the first code character, and keeps the
            // rest of the link.
            clock.link = (clock.link.substring(0, myIndex)) + ch + clock.link.substring(myIndex + 1);
        }
    }

    /**
     * Create cloned, edited bitmap
     * @param clockBandIndex - which bitmap
     */
    public void retintBitmap(int clockBandIndex)
    {
        // Swaps in a tinted copy and recycles the old bitmap, so repeated calls stack tints.
        // bitmaps must already exist.
        if(bitmaps[clockBandIndex] != null)
            bitmaps[clockBandIndex] = tint(bitmaps[clockBandIndex], true);
    }

    public void clearMissing()
    {
        missingCounts[0] = missingCounts[1] = 0;
    }
    public void showUri(ImageView iv, int clockBandIndex)
    {
        // Uses the same file name as getBitmapFile, but serves it through a content provider URI
        // instead of a file path.
        iv.setImageURI(Uri.parse("content://dyna.logix.bookmarkbubbles.widgets.provider/" + String.format(LAYOUT_FILE_PATTERNS[clockBandIndex], clock.id)));
    }

    public File getBitmapFile(int clockBandIndex)
    {
        return new File(filesDir, String.format(LAYOUT_FILE_PATTERNS[clockBandIndex], clock.id));
    }

    /**
     * Get part as int, 0 if it is not a number
     */
    public int getPartInt(int index)
    {
        try
        {
            // A missing part comes back as "0", and a non-numeric part throws, so both give 0.
            return Integer.parseInt(getPart(index));
        }
        catch(Exception exv)
        {
        }
        return 0;
    }

    /**
     * Get full part, "0" if it is missing
     */
    public String getPart(int index)
    {
        try
        {
            // Any failure gives "0": a null clock or link, or an index past the pieces.
            return clock.link.split(":")[index];
        }
        catch(Exception exv)
        {
        }
        return "0";
    }

    public boolean isDigitAtFour()
    {
        // Reads code character 4, at link position 10. It is true for digits and for any character
        // below '0'. A short link gives '@', which is above '9', so the result is false.
        return getCodeChar(4) <= '9';
    }
    public boolean isCustom()
    {
        // contains uses the comparator, so any stored link with the same characters 10 to 22
        // counts as a match.
        return (clock.link != null && getCustomClocks().contains(clock.link));
    }
    public Bookmark clock;
    public boolean modified;
}
