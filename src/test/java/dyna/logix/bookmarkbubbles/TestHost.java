package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.text.Layout;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowApplication;

import dyna.logix.bookmarkbubbles.util.State;

/** What an installed app has on a device and Robolectric's host leaves out, set up for the tests. */
public class TestHost {
	/** The app's own package gets a signing certificate, as an installed app has (PremiumActivity's StartupTask reads it). */
	public static void giveSignature(Context context) {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[]{new Signature(new byte[64])};
	}

	/**
	 * State's answers are addressed to the companion package's State; Robolectric matches explicit
	 * components by class name only and would hand them back to this app's State, which answers again.
	 */
	public static void keepStateFromAnswering(Application app) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			if (wrapper.broadcastReceiver instanceof State) app.unregisterReceiver(wrapper.broadcastReceiver);
	}

	/** Runs the main looper, 20 ms of its clock and of real time a step, until done or after the given steps. */
	public static void waitFor(BooleanSupplier done, int steps) {
		for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A laid-out label reads: all its text, no word split over lines, nothing ellipsized, its lines within its height. */
	public static void assertReads(TextView label) {
		Layout layout = label.getLayout();
		String text = layout.getText().toString();
		assertTrue(text, text.equalsIgnoreCase(label.getText().toString()));
		for (int line = 0; line < layout.getLineCount(); line++) {
			assertEquals(text, 0, layout.getEllipsisCount(line));
			int end = layout.getLineEnd(line);
			assertTrue(text + " splits a word", end == text.length() || !Character.isLetterOrDigit(text.charAt(end - 1)));
		}
		assertTrue(text + " is cut", layout.getHeight() <= label.getHeight() - label.getCompoundPaddingTop() - label.getCompoundPaddingBottom());
	}
}
