/*
 * Drives the broadcast receivers that other apps talk to and checks their visible effects. Badge
 * broadcasts go to BadgeReceiver; the test then waits until the stored badge map and the rendered
 * widget view both change. Blacklist broadcasts are checked against the phone or wear preferences.
 * The State receiver is called directly and must answer with a broadcast or hide components.
 * Widget updates run on a background task held in a static field, so teardown waits for that task
 * before the next test.
 */
package dyna.logix.bookmarkbubbles.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.TestHost;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.MyWidgetProvider;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

/**
 * The receivers other apps talk to: badge counts from the notification
 * plug-in, its blacklist, and the handshake with the companion launcher app.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	/**
	 * These fields are set in setUp before every test and shared by the helpers.
	 */
	Application context;
	PrefsWrapper prefs;
	/**
	 * The shadow widget manager hosts the widget views, which badgeOf inspects.
	 */
	ShadowAppWidgetManager host;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PrefsWrapper.defaultPrefs(context);
		host = shadowOf(AppWidgetManager.getInstance(context));
		// Broadcast delivery is set up by MyWidgetProviderTest's helper before any test sends one.
		dyna.logix.bookmarkbubbles.MyWidgetProviderTest.deliverBroadcastsAsAndroid(context);
	}

	@After
	public void tearDown() {
		// Waits for MyWidgetProvider's static updateTask to clear, so an update still running
		// cannot spill into the next test.
		TestHost.waitFor(() -> ReflectionHelpers.getStaticField(MyWidgetProvider.class, "updateTask") == null, 400);
	}

	/** The badge image of the widget's one app bubble, or null when it shows none. */
	String badgeOf(int widget) {
		View view = host.getViewFor(widget);
		ImageView badge = view == null ? null : view.findViewById(R.id.badge);
		// The cast picks String.valueOf(Object), so an unset URI gives the text "null". A plain
		// null comes only when the widget view or its badge view is absent.
		return badge == null ? null : String.valueOf((Object) ReflectionHelpers.getField(badge, "mUri"));
	}

	/**
	 * Builds the badge broadcast from alternating id and value arguments into two parallel lists.
	 * For example ("a","3","b","1") gives badges [a,b] and values [3,1]. An odd count throws on
	 * the missing value.
	 */
	Intent badges(String... idsAndValues) {
		ArrayList<String> ids = new ArrayList<>(), values = new ArrayList<>();
		for (int i = 0; i < idsAndValues.length; i += 2) {
			ids.add(idsAndValues[i]);
			values.add(idsAndValues[i + 1]);
		}
		return new Intent("dynalogix.badges").putStringArrayListExtra("badges", ids).putStringArrayListExtra("values", values);
	}

	@Test
	public void badgesAreStoredAndTheirWidgetsRedrawn() {
		// Preference keys join a letter, the shorter screen side and the widget id. For example, a
		// side of 320 and widget 5 give "h3205" and "w3205".
		int side = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
		host.bindAppWidgetId(5, new ComponentName(context, MyAppsWidgetProvider.class));
		prefs.edit().putFloat("h" + side + 5, 300f).putFloat("w" + side + 5, 300f).apply();
		new BookmarkDatabase(context).addBookmark("app:com.example.one:com.example.one.Main", 5, false);

		// The second package has no bubble, yet its count is still expected in the stored map.
		context.sendBroadcast(badges("com.example.one", "3", "com.example.nobubble", "1").putExtra("ongoing_widget", false));
		// the widget first: reading the badges file while the receiver writes it would drop the file
		TestHost.waitFor(() -> badgeOf(5) != null && BadgeReceiver.getBadges(context) != null, 400);
		HashMap<String, String> expected = new HashMap<>();
		expected.put("com.example.one", "3");
		expected.put("com.example.nobubble", "1");
		assertEquals(expected, BadgeReceiver.getBadges(context));
		assertFalse(prefs.getBoolean("ongoing_widget", true));
		// The badge image URI carries the count, here 3 in badges3.png.
		assertEquals("content://dyna.logix.bookmarkbubbles.widgets.provider/badges3.png", badgeOf(5));
		List<ComponentName> redrawn = new ArrayList<>();
		for (Intent sent : shadowOf(context).getBroadcastIntents())
			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction()))
				redrawn.add(sent.getComponent());
		// Only the apps widget holding the badged app gets an update broadcast.
		assertEquals("only the widget with the badged app", Collections.singletonList(new ComponentName(context, MyAppsWidgetProvider.class)), redrawn);

		// An empty badge list, sent without values, clears the map and removes the badge view.
		context.sendBroadcast(new Intent("dynalogix.badges").putStringArrayListExtra("badges", new ArrayList<String>()));
		TestHost.waitFor(() -> badgeOf(5) == null && BadgeReceiver.getBadges(context).isEmpty(), 400);
		assertTrue(BadgeReceiver.getBadges(context).isEmpty());
		assertNull("badge gone", badgeOf(5));
	}

	@Test
	public void aCorruptBadgesFileIsReplacedByTheNextBroadcast() throws Exception {
		int side = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
		host.bindAppWidgetId(5, new ComponentName(context, MyAppsWidgetProvider.class));
		prefs.edit().putFloat("h" + side + 5, 300f).putFloat("w" + side + 5, 300f).apply();
		new BookmarkDatabase(context).addBookmark("app:com.example.one:com.example.one.Main", 5, false);
		// Seeds the badges file with text that is not a stored map.
		java.nio.file.Files.write(new java.io.File(context.getFilesDir(), "badges").toPath(), "not a map".getBytes());

		context.sendBroadcast(badges("com.example.one", "3"));
		// only the receiver reads the file until the widget is redrawn
		TestHost.waitFor(() -> badgeOf(5) != null, 400);
		// The broadcast's map replaces the unreadable contents completely.
		assertEquals(Collections.singletonMap("com.example.one", "3"), BadgeReceiver.getBadges(context));
		assertEquals("content://dyna.logix.bookmarkbubbles.widgets.provider/badges3.png", badgeOf(5));
	}

	@Test
	public void blacklistGoesToThePhoneOrWatchPrefs() {
		Intent lists = new Intent("dynalogix.blacklist")
				.putStringArrayListExtra("blacklist", new ArrayList<>(Arrays.asList("a", "b")))
				.putStringArrayListExtra("blackphrase", new ArrayList<>(Collections.singletonList("spam")))
				.putStringArrayListExtra("whitephrase", new ArrayList<String>());
		// With wear false, the lists land in the phone's default preferences.
		context.sendBroadcast(new Intent(lists).putExtra("wear", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), prefs.getStringSet("blacklist", null));
		assertEquals(Collections.singleton("spam"), prefs.getStringSet("blackphrase", null));
		assertTrue(prefs.getStringSet("whitephrase", null).isEmpty());
		// The toast ends with 2, matching the two blacklist entries.
		assertEquals(context.getString(R.string.notification_filter) + " 2", ShadowToast.getTextOfLatestToast());

		// Without the wear extra, the same lists go to the wear preferences instead.
		context.sendBroadcast(lists);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), PrefsWrapper.wearPrefs(context).getStringSet("blacklist", null));

		// This broadcast carries only the blacklist, without the phrase lists, so the receiver
		// drops it and the phone blacklist keeps its two entries.
		context.sendBroadcast(new Intent("dynalogix.blacklist").putExtra("wear", false)
				.putStringArrayListExtra("blacklist", new ArrayList<>(Collections.singletonList("c"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("incomplete lists are ignored", 2, prefs.getStringSet("blacklist", null).size());
	}

	@Test
	public void handshakeHidesWidgetsOrAnswersWithTheState() {
		prefs.edit().putStringSet("widgets", new HashSet<>(Collections.singletonList("5"))).apply();
		// An empty intent asks State for its state, and it answers with a broadcast to the
		// companion app's State component.
		new State().onReceive(context, new Intent());
		Intent answer = shadowOf(context).getBroadcastIntents().get(0);
		assertEquals(new ComponentName("dyna.logix.bookmarkbubbles", State.class.getName()), answer.getComponent());
		assertFalse(answer.getBooleanExtra("widgetIAP", true));
		// The "widgets" set holding "5" makes widgetWidgets true.
		assertTrue(answer.getBooleanExtra("widgetWidgets", false));

		// With hide_widgets, the flag is stored and both the welcome activity and the widget
		// provider are disabled.
		new State().onReceive(context, new Intent().putExtra("hide_widgets", true));
		assertTrue(prefs.getBoolean("hide_widgets", false));
		PackageManager pm = context.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(new ComponentName(context, WelcomeActivity.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(new ComponentName(context, MyWidgetProvider.class)));
	}
}
