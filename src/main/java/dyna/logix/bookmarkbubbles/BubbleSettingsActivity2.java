package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import app.cloud.AppConfig;
import app.cloud.PrefsWrapper;
import app.ui.WelcomeStepFragment;
import dyna.logix.bookmarkbubbles.shared.BitmapUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.HashSet;

public class BubbleSettingsActivity2 extends Activity
{
    public static Activity activityRef;
    public static int maxCount =10;
    public static int selectedCount;
    /**
     * Computed once when the class loads, as 13; later changes to maxCount do not update it.
     */
    public static int extendedLimit = maxCount + 3;

    /**
     * These static arrays are shared by every caller and stay null until assigned.
     */
    public static int[] fontSizes, borderValues, colorValues, checkedFlags, iconIds;
    public static boolean[] enabledFlags, visibleFlags;

    /**
     * The style buttons of the auto layout dialog: the favourites first (fav1 opens the editor
     * and stands for the manual layout 1), the archive styles from firstArcIndex on. The tables
     * below are indexed the same way; a negative archive style is paged.
     */
    public static final int[] layoutButtonIds = {R.id.fav1, R.id.fav2, R.id.fav3, R.id.fav4, R.id.fav5, R.id.fav6, R.id.arc1, R.id.arc2, R.id.arc3};
    public static final int[] layoutStyles = {1, 2, 18, 19, 20, 21, 9, 10, -10};
    public static final int firstArcIndex = 6, firstSortableIndex = 7;
    public static final int[] layoutHints = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final boolean[] labelsSupported = {false, false, false, false, false, false, false, true, true};
    public static final int[] varianceLabels = {0, R.string.v999_bubble_size, 0, 0, 0, 0, R.string.v999_bubble_size, 0, 0};
    public static final boolean[] showsFields = {false, true, false, false, false, false, false, false, false};
    /** Upsell views of the dialog, hidden with wear premium: the crown of the paged archive style. */
    public static final int[] premiumHiddenIds = {R.id.crown3};

    /** Picking a favourites style turns the auto layout on. */
    public static void handleClick(int id, PrefsWrapper prefs, Context context)
    {
        for (int i = 1; i < firstArcIndex; i++)
            if (layoutButtonIds[i] == id)
                prefs.edit().putBoolean("auto_layout", true).apply();
    }

    /** Shows the number of pages: one when the clouds are merged, else one per cloud. */
    public static void updatePageCount(PrefsWrapper prefs, PrefsWrapper cloudPrefs, TextView textView, String label)
    {
        int clouds = Math.max(1, prefs.getStringSet("widgets", new HashSet<String>()).size());
        textView.setText((cloudPrefs.getInt("cf_merge_pages", 1) == 1 ? 1 : clouds) + " " + label);
    }

    /** Shows (opaque) or hides (transparent) info field 1 or 2 as its box is now checked. */
    public static void toggleInfoField(Context context, PrefsWrapper prefs, CheckBox checkBox, int field, int cloudIndex, int layout, WelcomeStepFragment self)
    {
        int color = prefs.getInt("info_color" + field, AppConfig.infoColors[field - 1]);
        prefs.edit().putInt("info_color" + field, checkBox.isChecked() ? color | 0xff000000 : color & 0xffffff).apply();
    }

    public static void bindLabel(PrefsWrapper config, PrefsWrapper activityConfig, TextView textView, String Fallback)
    {

    }

    public static void applyBorder(int id, PrefsWrapper defaultPreference, Context context)
    {

    }

    public static void bindCheckBox(Context Context, PrefsWrapper prefs, CheckBox CheckBox, int year, BitmapUtils bitmapUtils, int resId, WelcomeStepFragment self)
    {

    }
}
