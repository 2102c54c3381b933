package dyna.logix.bookmarkbubbles;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import app.cloud.PrefsWrapper;
import app.ui.WelcomeStepFragment;
import dyna.logix.bookmarkbubbles.shared.BitmapUtils;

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
