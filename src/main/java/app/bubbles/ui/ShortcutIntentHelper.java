package app.bubbles.ui;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

/**
 * Builds shortcut result intents through the platform ShortcutManager.
 */
public final class ShortcutIntentHelper {

	/**
	 * ShortcutManager.createShortcutResultIntent exists only from API 26, so callers must check
	 * the API level first.
	 */
	public static Intent createResultIntent(ShortcutManager manager, ShortcutInfo info) {
		return manager.createShortcutResultIntent(info);
	}
}
