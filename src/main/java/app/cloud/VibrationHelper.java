package app.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

/**
 * Small helpers of the app: a short vibration, starting the app's own services, and the names of
 * the per-folder watch settings and files.
 */
public class VibrationHelper {
	/** Prefixes of the per-folder watch settings (the folder name follows): bg_ is an int colour, cf_ the cloud config. */
	public static final String[] cachedNames = {"bg_", "cf_"};
	/** Icon file names of the watch launcher's bubbles; no caller names one. */
	public static final String[] cbIconNames = new String[0];
	/** A shared empty list of bubble keys (parallel to LegacyShortcutStub.EMPTY_IDS). */
	public static final String[] emptyStrings = new String[0];
	/** The key of the "more" folder bubble. */
	public static final String label = "more";

	/** Vibrates for the given milliseconds when the device can. */
	public static void vibrate(Context context, long millis) {
		try {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Starts one of the app's services; a refused start is reported, not thrown. */
	public static void startServiceCompat(Context context, Intent intent) {
		try {
			context.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The config key of the margin for a favourites layout style. */
	public static String marginKey(int layoutStyle) {
		return "cf_margin_" + layoutStyle;
	}

	/** The layout an info field is placed for: 1 when the pages are hidden, else the favourites layout. */
	public static int effectiveLayout(boolean hidePages, int favLayout) {
		return hidePages ? 1 : favLayout;
	}
}
