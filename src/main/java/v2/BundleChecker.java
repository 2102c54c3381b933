package v2;

import android.os.Bundle;

/**
 * Tells whether a bundle handed back by the host is one the plug-in wrote: it names a task and
 * holds the type, size and refresh settings.
 */
public class BundleChecker {

	public static boolean isValid(Bundle bundle) {
		if (bundle == null)
			return false;
		Object task = bundle.get("dyna.logix.bookmarkbubbles.STRING_TASK");
		return task instanceof String && !((String) task).trim().isEmpty()
				&& bundle.get("dyna.logix.bookmarkbubbles.INT_TYPE") instanceof Integer
				&& bundle.get("dyna.logix.bookmarkbubbles.INT_SIZE") instanceof Integer
				&& bundle.get("dyna.logix.bookmarkbubbles.BOOL_REFRESH") instanceof Boolean;
	}
}
