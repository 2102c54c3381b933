package v2;

import android.content.Intent;
import android.os.Bundle;

/**
 * Guards the plug-in against extras that cannot be read in this app (e.g. a class unknown here
 * sent by another app): such extras are dropped before the screen reads them.
 */
public class TaskerIntents {

	/**
	 * Returns true when the intent's extras could not be read and were removed.
	 */
	public static boolean scrubIntent(Intent intent) {
		if (intent == null)
			return false;
		try {
			intent.hasExtra("");
			return scrubBundle(intent.getExtras());
		} catch (RuntimeException e) {
			intent.replaceExtras((Bundle) null);
			return true;
		}
	}

	/**
	 * Returns true when the bundle could not be read and was emptied.
	 */
	public static boolean scrubBundle(Bundle bundle) {
		if (bundle == null)
			return false;
		try {
			for (String key : bundle.keySet())
				bundle.get(key);
			return false;
		} catch (RuntimeException e) {
			bundle.clear();
			return true;
		}
	}
}
