/*
 * Holds inert placeholders: createEmptyIntent always returns null, sendNoop does nothing, and
 * DRAWABLES holds ten entries, of which only positions 5 and 7 are non-zero.
 */
package app.bubbles.ui;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import dyna.logix.bookmarkbubbles.widgets.R;

public class LegacyShortcutStub {

	public static final int[] EMPTY_IDS = new int[0];
	public static final int[] DRAWABLES = new int[]{
			0,
			0,
			0,
			0,
			0,
			R.drawable.ic_analog,
			0,
			R.drawable.bubble_phone,
			0,
			0,
	};

	public static Intent createEmptyIntent() {
		return null;
	}

	public static void sendNoop(Context context, Intent intent, ResultReceiver resultReceiver) {
	}
}
