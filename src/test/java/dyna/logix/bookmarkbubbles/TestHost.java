package dyna.logix.bookmarkbubbles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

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
}
