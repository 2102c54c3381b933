/*
 * Drives the drawer screen under Robolectric to check the widget settings page. Each test opens
 * the page through the launcher intent and the drawer menu, acts on its views or dialogs, then
 * checks the default preferences, the broadcasts sent and the component states. setUp clears the
 * static card list and redraw flag of WelcomeActivity and writes a last_premium time of now before
 * any page opens. The helpers idle, tapDrawerItem and collect move the main looper forward and
 * walk the view tree, and broadcasts filters what the application sent. Two tests run the badge
 * tasks directly with native graphics and read the PNG files they write.
 */
package dyna.logix.bookmarkbubbles.drawer;

import dyna.logix.bookmarkbubbles.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bubbles.ui.BadgeImageTask;
import app.bubbles.ui.BadgeRenderTask;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.io.CloudZipReceiver;
import dyna.logix.bookmarkbubbles.io.CloudZipReceiver2;
import dyna.logix.bookmarkbubbles.widgets.R;

/** The widget settings page stores the global look, the badges switch and the importer choice. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsFragmentTest {
	/**
	 * Package name of the badge plug-in; the tests install it, point the notification listener
	 * setting at it and expect broadcasts addressed to it.
	 */
	private static final String PLUGIN = "dynalogix.bubblecloud.themepack11";
	private Application app;
	private PrefsWrapper prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PrefsWrapper.defaultPrefs(app);
		// cardList and redrawNeeded are reached through the class, so they are static and would
		// keep values from an earlier test in the same process unless cleared here.
		WelcomeActivity.cardList.clear();
		WelcomeActivity.redrawNeeded = false;
		TestHost.giveSignature(app);
		prefs.edit().putBoolean("primary_wear", false).putLong("last_premium", System.currentTimeMillis()).apply();
	}

	private static void idle() {
		// Runs every main-looper task due within one second of virtual time, so fragment changes
		// and delayed posts started by a click have run before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Opens the drawer without animation before firing the menu action, then idles so the fragment
	 * swap is complete when the caller looks up views.
	 */
	private static void tapDrawerItem(WelcomeActivity activity, int itemId) {
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
		idle();
	}

	/** Starts the drawer screen from the launcher and opens the widget settings page from the drawer. */
	private ActivityController<WelcomeActivity> openPage() {
		// setup() carries the activity through create, start and resume with the launcher intent,
		// as a tap on the app icon would.
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		idle();
		tapDrawerItem(controller.get(), R.id.nav_widget);
		// Fails early if the drawer item did not put WidgetSettingsFragment into fragment_holder,
		// so later view lookups cannot hit another page.
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof WidgetSettingsFragment);
		return controller;
	}

	/**
	 * Depth-first with the parent before its children, so the list follows layout order; the
	 * colour test relies on that order when it takes the third SeekBar.
	 */
	private static void collect(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) found.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		// Keeps every broadcast sent since the last clearBroadcastIntents whose action matches, in
		// sending order; an empty list means none was sent.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction())) found.add(intent);
		return found;
	}

	@Test
	public void colourAndGapChangesAreStoredAndRedrawTheWidgets() {
		// Binds one widget, id 5, to MyAppsWidgetProvider, so a redraw must address exactly that
		// id.
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(5, new ComponentName(app, MyAppsWidgetProvider.class));
		ActivityController<WelcomeActivity> controller = openPage();
		WelcomeActivity activity = controller.get();

		// Leaving the page unchanged redraws nothing.
		shadowOf(app).clearBroadcastIntents();
		// Broadcasts were cleared just before, so moving to the cloud list and pausing then
		// resuming must add no widget update when nothing was changed.
		tapDrawerItem(activity, R.id.nav_cloud_list);
		controller.pause().resume();
		idle();
		assertTrue(broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE).isEmpty());
		// Returning to the settings page so the views looked up below belong to the page now
		// shown.
		tapDrawerItem(activity, R.id.nav_widget);

		// A colour made brighter in the colour picker is stored and shown in the colour box.
		ImageView colorBox = activity.findViewById(R.id.colorBox);
		colorBox.performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		List<View> bars = new ArrayList<>();
		collect(picker.getWindow().getDecorView(), SeekBar.class, bars);
		// Index 2 is the third SeekBar found in the picker dialog in layout order; ten right-arrow
		// key presses raise it by ten key steps.
		SeekBar brightness = (SeekBar) bars.get(2);
		for (int i = 0; i < 10; i++)
			brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Confirming the picker is what stores the colour; idle lets any posted update of the
		// colour box run.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		int colour = prefs.getInt("color", 0);
		// Masking with 0xFFFFFF drops the alpha byte, so 0xFF000000 passes the first check but
		// fails the second: the RGB part itself must be nonzero.
		assertTrue(colour != 0 && (colour & 0xFFFFFF) != 0);
		assertEquals(colour, ((GradientDrawable) colorBox.getDrawable()).getColor().getDefaultColor());

		// The gap is dragged to the end of its bar.
		DiscreteSeekBar gap = activity.findViewById(R.id.sbGap);
		// A zero width would mean the bar was never laid out and the touch below would land
		// nowhere.
		assertTrue(gap.getWidth() > 0);
		long now = SystemClock.uptimeMillis();
		// A press and release at x = width - 1, the last pixel of the bar, sets it to its maximum
		// value.
		gap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, gap.getWidth() - 1, 5, 0));
		gap.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, gap.getWidth() - 1, 5, 0));
		// The cast applies to getDimension before the multiplication, so a 6.5 px dimension gives
		// 6 * 4 = 24, not 26.
		int maxGap = (int) app.getResources().getDimension(R.dimen.circle_gap) * 4;
		assertEquals(maxGap, prefs.getInt("gap", -1));

		// Leaving the page and then the screen redraws every widget.
		tapDrawerItem(activity, R.id.nav_cloud_list);
		// The check follows both leaving the page and pausing the activity; exactly one update
		// broadcast is expected, aimed at MyAppsWidgetProvider and naming only widget 5.
		controller.pause();
		idle();
		List<Intent> updates = broadcasts(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals(1, updates.size());
		assertEquals(MyAppsWidgetProvider.class.getName(), updates.get(0).getComponent().getClassName());
		assertTrue(Arrays.equals(new int[]{5}, updates.get(0).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)));
	}

	@Test
	public void badgesSwitchNeedsThePluginAndItsNotificationAccess() {
		WelcomeActivity activity = openPage().get();
		// switch_t11 is the badges switch; each click below runs against a different install and
		// permission state.
		View badges = activity.findViewById(R.id.switch_t11);

		// Without the plug-in its store page opens and the switch stays off.
		badges.performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		// Without the plug-in installed, the click starts an activity for this market URI built
		// from the plug-in package.
		assertEquals("market://details?id=" + PLUGIN, store.getDataString());
		assertFalse(prefs.getBoolean("showbadges", false));

		// With the plug-in but no notification access, the plug-in's own screen opens.
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = PLUGIN;
		plugin.versionCode = 4000;
		// Registering the package with the shadow package manager is what makes the plug-in count
		// as installed for the next click.
		shadowOf(app.getPackageManager()).installPackage(plugin);
		badges.performClick();
		assertEquals(PLUGIN, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		assertFalse(prefs.getBoolean("showbadges", false));

		// With access granted the badges go on, and the plug-in is told to serve this app.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", PLUGIN + "/.Listener");
		// Cleared before each click so get(0) below finds the broadcast from that click, not an
		// earlier one.
		shadowOf(app).clearBroadcastIntents();
		badges.performClick();
		assertTrue(prefs.getBoolean("showbadges", false));
		Intent activate = broadcasts("dynalogix.activate.widget").get(0);
		assertEquals(PLUGIN, activate.getPackage());
		assertEquals(app.getPackageName(), activate.getStringExtra("package_name"));

		// Off again: the badges are cleared and the plug-in is told to drop this app.
		shadowOf(app).clearBroadcastIntents();
		// Turning off sends an empty badges list to this app's own package and an activate.widget
		// broadcast that carries remove_package instead of package_name.
		badges.performClick();
		assertFalse(prefs.getBoolean("showbadges", true));
		Intent cleared = broadcasts("dynalogix.badges").get(0);
		assertEquals(app.getPackageName(), cleared.getPackage());
		assertTrue(cleared.getStringArrayListExtra("badges").isEmpty());
		assertEquals(app.getPackageName(), broadcasts("dynalogix.activate.widget").get(0).getStringExtra("remove_package"));
		assertNull(broadcasts("dynalogix.activate.widget").get(0).getStringExtra("package_name"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void importedBadgeStripTallerThanABadgeIsScaledAndCut() throws Exception {
		// two square frames of 240 px, taller than the 160 px badge and within the 320 px limit
		File strip = new File(app.getFilesDir(), "strip.png");
		// Width 480 over height 240 is what yields two frames; bringing each to 160 px high means
		// a factor of 160 / 240 = 2/3.
		Bitmap picked = Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888);
		picked.eraseColor(0x80FF0000);
		try (FileOutputStream out = new FileOutputStream(strip)) {
			picked.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Starts as "pending"; onBadgeReady sets null and onBadgeError sets the reason, so the
		// wait ends on either callback and the assertion tells them apart.
		String[] error = {"pending"};
		new BadgeImageTask(app, new BadgeImageTask.BadgeCallback() {
			@Override
			public void onBadgeReady(Bitmap badge) {
				error[0] = null;
			}

			@Override
			public void onBadgeError(String reason) {
				error[0] = reason;
			}
		}).execute(Uri.fromFile(strip));
		TestHost.waitFor(() -> !"pending".equals(error[0]), 100);
		assertNull(error[0]);
		// The task is expected to write one file per frame, badges0.png and badges1.png, in the
		// files directory.
		for (int frame = 0; frame < 2; frame++)
			assertEquals(160, BitmapFactory.decodeFile(new File(app.getFilesDir(), "badges" + frame + ".png").getPath()).getHeight());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void numberedBadgeFramesAreEachDrawnOnAnEmptyCanvas() {
		prefs.edit().putInt("badgeShape", 0).putInt("badgeContent", 3).apply(); // a circle with numbers
		BadgeRenderTask render = new BadgeRenderTask(app, null, prefs);
		render.execute();
		TestHost.waitFor(() -> render.getStatus() == AsyncTask.Status.FINISHED, 200);
		// frames differ only by their digit, inside the shape: the shape itself covers the same pixels in each
		Bitmap first = BitmapFactory.decodeFile(new File(app.getFilesDir(), "badges1.png").getPath());
		Bitmap last = BitmapFactory.decodeFile(new File(app.getFilesDir(), "badges9.png").getPath());
		// Shifting by 24 without sign keeps only the alpha byte, 0 to 255, so a digit drawn in
		// another colour inside the shape is no difference, but shape pixels left over from an
		// earlier frame would be.
		for (int y = 0; y < first.getHeight(); y++)
			for (int x = 0; x < first.getWidth(); x++)
				assertEquals(x + "," + y, first.getPixel(x, y) >>> 24, last.getPixel(x, y) >>> 24);
	}

	@Test
	public void widgetLockBoxIsRedOnlyWhileLocked() {
		CheckBox lock = openPage().get().findViewById(R.id.widget_lock);
		int plain = lock.getCurrentTextColor();
		// Locking asks for confirmation first; the pref and the red text follow only after the
		// positive button.
		lock.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs.getBoolean("widget_lock", false));
		// 0xFFFF0000 is opaque red.
		assertEquals(0xFFFF0000, lock.getCurrentTextColor());
		// Unlocking takes effect on the click itself, with no dialog, and restores the colour read
		// before locking.
		lock.performClick();
		assertFalse(prefs.getBoolean("widget_lock", true));
		assertEquals(plain, lock.getCurrentTextColor());
	}

	@Test
	public void strictImporterSwitchesTheZipReceivers() {
		WelcomeActivity activity = openPage().get();
		PackageManager pm = app.getPackageManager();
		ComponentName relaxed = new ComponentName(app, CloudZipReceiver.class);
		ComponentName strict = new ComponentName(app, CloudZipReceiver2.class);
		View box = activity.findViewById(R.id.cbRelaxedImporter);

		// Each click flips strictImporter and swaps which zip receiver is enabled:
		// CloudZipReceiver2 when strict, CloudZipReceiver when not.
		box.performClick();
		assertTrue(prefs.getBoolean("strictImporter", false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(strict));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(relaxed));

		box.performClick();
		assertFalse(prefs.getBoolean("strictImporter", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(strict));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(relaxed));
		// Once the relaxed receiver is back, an ACTION_SEND of application/zip must still resolve
		// to some activity.
		assertNotNull(pm.resolveActivity(new Intent(Intent.ACTION_SEND).setType("application/zip"), 0));
	}
}
