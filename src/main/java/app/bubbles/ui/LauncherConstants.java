/*
 * Gathers shared constants and two launch helpers for the launcher UI: intent actions used to find
 * icon packs and themes, content URIs, id and drawable tables, badge defaults, and SDK-dependent
 * values fixed when the class loads. startActivitySafely starts an intent in a fresh task and
 * falls back to a foreground service. isSamsungLauncher compares the default launcher with one
 * fixed package name.
 */
package app.bubbles.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

public class LauncherConstants {
	/**
	 * These three are mutable statics. defaultCorner and defaultMargin start at 0 and are not
	 * assigned in this class.
	 */
	public static int defaultAnimMillis = 700;
	public static int defaultCorner;
	public static int defaultMargin;
	/**
	 * IconPackLoader queries these as plain intent actions, while ICON_PACK_ACTIONS below are
	 * added as categories to ACTION_MAIN.
	 */
	public static final String[] THEME_ACTIVITY_ACTIONS = new String[]{
			"ginlemon.smartlauncher.THEMES",
			"org.adw.launcher.THEMES",
			"com.gau.go.launcherex.theme"
	};
	public static final String[] ICON_PACK_ACTIONS = new String[]{
			"com.anddoes.launcher.THEME",
			"com.fede.launcher.THEME_ICONPACK",
	};

	/**
	 * True from API 26 on, because N_MR1 is API 25.
	 */
	public static final boolean isSdkAbove25=Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1;
	/**
	 * TYPE_APPLICATION_OVERLAY is required for overlay windows from API 26; older releases use
	 * TYPE_PHONE.
	 */
	public static final int OVERLAY_WINDOW_TYPE = isSdkAbove25?WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_PHONE;
	public static final Uri LOG_URI=Uri.parse("content://dyna.logix.summary.log/log");
	public static final Uri SMS_URI=Uri.parse("content://dyna.logix.summary.sms/smsprovider");

	/**
	 * DEFAULT_SHAPES, FAV_DRAWABLES and FAV_IDS each hold six entries.
	 */
	public static final int [] DEFAULT_SHAPES= new int[]{2,3,5,14,21,6};
	public static final int [] FAV_DRAWABLES= new int[]{
			R.drawable.fav2,
			R.drawable.fav3,
			R.drawable.fav_grid,
			R.drawable.fav_galaxy,
			R.drawable.fav10,
			R.drawable.fav_diagrid,
	};
	public static final int[] FAV_IDS =new int[]{R.id.fav1,R.id.fav2,R.id.fav3
			,R.id.fav4,R.id.fav5,R.id.fav6
	};
	/**
	 * Repeats the last three entries of FAV_IDS.
	 */
	public static final int[] FAV_ROW_IDS=new int[]{R.id.fav4,R.id.fav5,R.id.fav6};
	public static final int[] CROWN_IDS=new int[]{R.id.crown1,R.id.crown2,R.id.crown3};

	public static final Integer[] BADGE_SIZES=new Integer[]{5,6};

	/**
	 * The image extension is fixed once by SDK level, png below API 23 and webp from API 23. The
	 * three %d placeholders each take an integer.
	 */
	public static final String BLANK_URI_FORMAT = "content://dyna.logix.bookmarkbubbles.widgets.provider/blank." + (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? "%d.%d.%d.png" : "%d.%d.%d.webp");
	public static final int BLANK_COUNT = 6;
	/** Where the digit stands in a badge image name such as "badges1.png". */
	public static final int badgeDigitIndex = "badges".length();

	/**
	 * BADGE_ATTRIBUTE_NAMES and BADGE_COLORS hold three entries each.
	 */
	public static final String[] BADGE_ATTRIBUTE_NAMES = new String[]{
			"badgeColor",
			"badgeOutlineColor",
			"badgeContentColor",
	};
	public static final int[] BADGE_COLORS = new int[]{
			Color.RED,
			Color.BLACK,
			Color.WHITE,
	};

	public static final String[] BADGE_SHAPE_ATTRS = new String[]{
			"badgeShape",
			"badgeContent",
			"badgePosition"
	};

	public static void startActivitySafely(Context c, Intent i) {
		try {
			// CLEAR_TASK takes effect only together with NEW_TASK, so any existing task for the
			// target is cleared and the activity starts fresh above the home screen.
			c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME));
		} catch (Exception e) {
			e.printStackTrace();
			// Fall back to starting the intent as a foreground service
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
				// startForegroundService exists only from API 26, hence the check; on older
				// releases a failed start is only printed. An exception thrown here is not caught.
				c.startForegroundService(i.putExtra("foreground", true));
			}
		}
	}

	public static boolean isSamsungLauncher(Context context) {
		// TIRAMISU is API 33; below it this returns false without looking up the default launcher.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && "com.sec.android.app.launcher".equalsIgnoreCase(WidgetBubbleUtils.getDefaultLauncherPackage(context));
	}
}
