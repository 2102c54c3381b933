/*
 * Exercises the permission relay screen, the location request in BaseActivity and the two explain
 * screens, all under Robolectric. The relay helper starts GetPermission with a request code,
 * checks which permissions it asked for, and feeds back answers. The tests then read the started
 * activity, the last toast or the stored preferences that each answer leaves behind. Cancelled
 * requests are modelled as empty answer arrays.
 */
package dyna.logix.bookmarkbubbles.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.widgets.R;
import helpers.BaseActivity;

/** The permission relay (GetPermission) and the explain screens (looksOK, enableFloat). */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {
	/**
	 * Each test reads and writes this application's default preferences and started-activity
	 * queue.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the relay as the app does and answers its request (no answers: the dialog was cancelled). */
	private GetPermission relay(int code, String[] asked, int... answers) {
		// The phone and text extras are the data a granted call or message request acts on; here
		// the call test expects "tel:123" back.
		GetPermission activity = Robolectric.buildActivity(GetPermission.class, new Intent(app, GetPermission.class)
				.putExtra("permission", code).putExtra("phone", "tel:123").putExtra("text", "hi")).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Robolectric records the permission request as a started activity with this action;
		// taking it here empties the queue so callers see only the launch that follows the answer.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(code, request.requestCode);
		assertArrayEquals(asked, request.requestedPermissions);
		// The answers go straight to the result callback; an empty array stands for a dismissed
		// dialog.
		activity.onRequestPermissionsResult(code, request.requestedPermissions, answers);
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void relayAsksForThePermissionAndActsOnTheGrant() {
		// Code 19713 asks for CALL_PHONE, and its grant places the call to the phone extra.
		GetPermission call = relay(19713, new String[]{Manifest.permission.CALL_PHONE}, PackageManager.PERMISSION_GRANTED);
		Intent dial = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals(Uri.parse("tel:123"), dial.getData());

		// The contacts code asks for read and write together; once both are granted, the toast is
		// the try-again text formatted with 3.
		relay(19711, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		assertEquals(app.getString(R.string.try_again, 3), ShadowToast.getTextOfLatestToast());

		relay(19717, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PackageManager.PERMISSION_GRANTED);
		assertEquals(app.getString(R.string.btBubble) + ": " + app.getString(R.string.enabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deniedOrCancelledRequestsDoNothing() {
		// A refused call starts nothing at all.
		assertNull(shadowOf(relay(19713, new String[]{Manifest.permission.CALL_PHONE}, PackageManager.PERMISSION_DENIED))
				.getNextStartedActivity());
		// 19714 (send an SMS) asks for SEND_SMS; refused, the message fails.
		relay(19714, new String[]{Manifest.permission.SEND_SMS}, PackageManager.PERMISSION_DENIED);
		assertEquals(app.getString(R.string.message_failed), ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes the null check below prove that the cancelled request shows no
		// toast, rather than passing on an earlier one.
		ShadowToast.reset();
		assertNull(shadowOf(relay(19713, new String[]{Manifest.permission.CALL_PHONE})).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}

	/** The sunrise brightness prompt's location request (helpers.BaseActivity), as the main screen starts it. */
	@Test
	public void locationRequestAsksBackgroundApartAndACancelIsNoRefusal() {
		PrefsWrapper prefs = PrefsWrapper.defaultPrefs(app);
		String[] foreground = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		// A cancelled request (no answers) finishes without storing a refusal.
		BaseActivity ask = Robolectric.buildActivity(BaseActivity.class, new Intent(app, BaseActivity.class)).setup().get();
		// Request code 1 with empty arrays is a cancel, so the activity finishes and no
		// "denied_location" key is written.
		ask.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertTrue(ask.isFinishing());
		assertFalse(prefs.contains("denied_location"));
		// With "request all" on Android 11+, foreground comes first and background is asked after its grant.
		ask = Robolectric.buildActivity(BaseActivity.class, new Intent(app, BaseActivity.class).putExtra("invalidate_all", true)).setup().get();
		// The invalidate_all extra makes the first request cover fine and coarse location only.
		assertArrayEquals(foreground, shadowOf(ask).getLastRequestedPermission().requestedPermissions);
		ask.onRequestPermissionsResult(1, foreground, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// The default of true means the assertion holds only if false was actually stored after
		// the grant.
		assertFalse(prefs.getBoolean("denied_location", true));
		ShadowActivity.PermissionsRequest background = shadowOf(ask).getLastRequestedPermission();
		// Background location follows as a separate request with code 2, sent only after the
		// foreground grant.
		assertEquals(2, background.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, background.requestedPermissions);
	}

	@Test
	public void looksOkExplainsANewAndroidAndRemembersTheVisit() {
		PrefsWrapper prefs = PrefsWrapper.defaultPrefs(app);
		// Storing 28 as the last seen SDK makes the running Android count as new, so the
		// new-Android title and message are chosen.
		prefs.edit().putInt("sdk_int", 28).apply();
		ActivityController<looksOK> controller = Robolectric.buildActivity(looksOK.class).setup();
		looksOK screen = controller.get();
		assertEquals(app.getString(R.string.v997_new_android), screen.getTitle().toString());
		assertEquals(app.getString(R.string.v997_looks_ok_new_android), ((TextView) screen.findViewById(R.id.message)).getText().toString());
		// Above Android 11 the info note shows; the One UI 5 note only with Samsung's launcher.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.info).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.oneui5).getVisibility());
		// Pausing saves the visit: the first-visit flag, and the current SDK in place of 28.
		controller.pause();
		assertTrue(prefs.getBoolean("looks_ok_first", false));
		assertEquals(Build.VERSION.SDK_INT, prefs.getInt("sdk_int", 0));

		// The tweak button leads to the tweaks card of the main screen.
		((ViewGroup) screen.findViewById(R.id.message).getParent()).getChildAt(3).performClick();
		Intent tweaks = shadowOf(screen).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), tweaks.getComponent().getClassName());
		// The "go" extra names the tweaks card for the main screen to open, and the explain screen
		// finishes itself.
		assertEquals(R.id.card_tweaks, tweaks.getIntExtra("go", 0));
		assertTrue(screen.isFinishing());

		// Seen on the same Android: the plain text stays.
		looksOK again = Robolectric.buildActivity(looksOK.class).setup().get();
		// The saved SDK now matches the running one, so the new-Android message is not shown
		// again.
		assertFalse(app.getString(R.string.v997_looks_ok_new_android).equals(((TextView) again.findViewById(R.id.message)).getText().toString()));
	}

	@Test
	public void enableFloatClosesAtOnce() {
		enableFloat screen = Robolectric.buildActivity(enableFloat.class).setup().get();
		// The float screen finishes during setup without starting any activity.
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
