package app.bubbles.ui;

import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

/**
 * Requests pinning of a shortcut through the platform ShortcutManager.
 */
public final class PinShortcutHelper {

	/**
	 * requestPinShortcut exists only from API 26. The return value only says whether the request
	 * was accepted; pinning is confirmed later through callback.
	 */
	public static boolean requestPin(ShortcutManager manager, ShortcutInfo info, IntentSender callback) {
		return manager.requestPinShortcut(info, callback);
	}
}
