/*
 * Robolectric tests cover the measuring help screen, the tweak screen and the two overlay
 * services, FloatMeasureService and FloatTweakService. setUp binds a MyWidgetProvider widget under
 * id 5 so that redraw broadcasts have a target. Helpers tap the widget by feeding MyWidgetProvider
 * an action string built from an action name and the widget id, and they collect the overlay views
 * held by the shadow window manager. They also report whether an APPWIDGET_UPDATE broadcast
 * reached MyWidgetProvider since the last check. Tests change settings through clicks and read
 * them back from the default PrefsWrapper, which the screens and services share.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.widgets.R;

/** The measuring help, the tweak screen and the two overlay services. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTweakTest {
	/**
	 * Widget id bound in setUp and passed to the screens and services as the "widget_id" extra; it
	 * also ends the per-screen preference keys in the measure test.
	 */
	private static final int WIDGET = 5;
	private Application app;
	private PrefsWrapper prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PrefsWrapper.defaultPrefs(app);
		TestHost.giveSignature(app);
		// A link widget on the home screen, so that redraws have a widget to reach.
		AppWidgetProviderInfo link = new AppWidgetProviderInfo();
		link.provider = new ComponentName(app, MyWidgetProvider.class);
		shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(WIDGET, link);
	}

	private static void idle(long millis) {
		// Advances only the main looper's fake clock, running whatever was posted within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The tweak screens redraw once the last change is 500 ms old by the wall clock, which the app reads. */
	private static void waitForRedraw() throws InterruptedException {
		// The real sleep lets the wall clock pass 500 ms; idle then runs the redraw the main
		// looper holds, so both clocks have moved past the threshold.
		Thread.sleep(510);
		idle(510);
	}

	/** Whether a redraw of the link widget was broadcast since the last call. */
	private boolean widgetRedrawn() {
		// ORs over every broadcast sent; clearing afterwards is why tests call this once before an
		// action, to drain older redraws.
		boolean found = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			found |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
					&& MyWidgetProvider.class.getName().equals(sent.getComponent().getClassName());
		shadowOf(app).clearBroadcastIntents();
		return found;
	}

	/** The views the services put on the window manager (their overlays). */
	private List<View> overlays() {
		// Overlays added by services are held by the shadow window manager, in the order they were
		// added.
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return windows.getViews();
	}

	/** A tap on one of the link widget's edit bubbles; returns the screen it started, if any. */
	private Intent tapWidget(String action) {
		// The action joins the name and the widget id twice with "<>", e.g. "editmeasure<>5<>5";
		// the id also goes in the "widgetId" extra.
		new MyWidgetProvider().onReceive(app, new Intent(action + "<>" + WIDGET + "<>" + WIDGET).putExtra("widgetId", WIDGET));
		// Null when the tap started no activity.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void helpMeasureLeadsToTheMeasuringScreen() {
		Intent fromWidget = tapWidget("editmeasure");
		assertEquals(HelpMeasure.class.getName(), fromWidget.getComponent().getClassName());
		// Built from the very intent the widget produced, so the help screen sees the same extras.
		ActivityController<HelpMeasure> help = Robolectric.buildActivity(HelpMeasure.class, fromWidget).setup();
		assertEquals(app.getString(R.string.launcher_safe), ((TextView) help.get().findViewById(R.id.title)).getText().toString());
		// The tutorial plays through a whole cycle (its taps tint up, right and ok), then Done closes the help.
		idle(23000);
		((CheckBox) help.get().findViewById(R.id.never)).setChecked(true);
		// Done is taken to be the last child of the container holding the title.
		ViewGroup list = (ViewGroup) help.get().findViewById(R.id.title).getParent();
		list.getChildAt(list.getChildCount() - 1).performClick();
		assertTrue(help.get().isFinishing());
		help.pause();
		// Pausing and idling let the choice be saved and the next screen start before they are
		// checked.
		idle(600);
		assertFalse(prefs.getBoolean("measure_help", true));
		Intent measure = shadowOf(help.get()).getNextStartedActivity();
		assertEquals(FloatlessMeasureActivity.class.getName(), measure.getComponent().getClassName());
		assertEquals(WIDGET, measure.getIntExtra("widget_id", 0));
		assertEquals(0, measure.getIntExtra("who_am_i", -1));
		assertEquals(R.string.launcher_safe, measure.getIntExtra("name", 0));
		// The help forwards widget 5, who_am_i 0 and the title resource, and launcher_safe false.
		assertFalse(measure.getBooleanExtra("launcher_safe", true));
		// With the help declined, the widget opens the measuring screen itself.
		assertEquals(FloatlessMeasureActivity.class.getName(), tapWidget("editmeasure").getComponent().getClassName());

		// Opened from the tweak screen (no widget): it only keeps the choice.
		help = Robolectric.buildActivity(HelpMeasure.class, new Intent(app, HelpMeasure.class)).setup().pause();
		idle(600);
		assertTrue(prefs.getBoolean("measure_help", false));
		assertNull(shadowOf(help.get()).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "w360dp-h780dp")
	public void helpMeasureShowsItsBubblesArrowAndHandOverThePanel() {
		HelpMeasure help = Robolectric.buildActivity(HelpMeasure.class).setup().get();
		// Into the up taps: the arrow has come down to green and the hand is on up.
		idle(11000);
		ViewGroup frame = help.findViewById(R.id.frame);
		Rect shown = new Rect();
		assertTrue(frame.getGlobalVisibleRect(shown));
		int[] at = new int[2];
		for (int i = 0; i < frame.getChildCount(); i++) {
			View added = frame.getChildAt(i);
			added.getLocationInWindow(at);
			// Every child added to the frame must lie wholly inside the frame's visible rectangle.
			assertTrue(shown.contains(at[0], at[1], at[0] + added.getWidth(), at[1] + added.getHeight()));
		}
		// The hand (added last) is tens of dp wide; the arrow (third) ends just above green.
		float hand = frame.getChildAt(3).getWidth() / help.getResources().getDisplayMetrics().density;
		assertTrue(hand > 24 && hand < 180);
		View arrow = frame.getChildAt(2);
		arrow.getLocationInWindow(at);
		int[] green = new int[2];
		help.findViewById(R.id.green).getLocationInWindow(green);
		// The arrow's bottom edge, its top plus its height, must equal green's top in window
		// coordinates.
		assertEquals(green[1], at[1] + arrow.getHeight());
	}

	@Test
	public void tweakScreenStoresPaddingAndStretchAndRedrawsTheWidget() throws InterruptedException {
		// A double tap on the widget's tweak bubble opens the tweak screen.
		tapWidget("edittweak");
		// The second tap's intent is the one that starts the tweak screen.
		Activity tweak = Robolectric.buildActivity(FloatlessTweakActivity.class, tapWidget("edittweak")).setup().get();
		// Each click steps a value by 1: pad_x 51 + 1 + 1 = 53, pad_y 51 - 1 = 50, stretch 41 + 1
		// = 42, from the defaults restoreDefaults brings back below.
		for (int id : new int[]{R.id.padx_p, R.id.padx_p, R.id.pady_m, R.id.stretch_p})
			tweak.findViewById(id).performClick();
		assertEquals(53, prefs.getInt("pad_x", 0));
		assertEquals(50, prefs.getInt("pad_y", 0));
		assertEquals(42, prefs.getInt("stretch", 0));
		// The compat label shows pad_x relative to its default, 53 - 51 = +2.
		assertEquals("+2", ((TextView) tweak.findViewById(R.id.compatx)).getText().toString());
		// Drains broadcasts from the clicks above, so only the debounced redraw is counted next.
		widgetRedrawn();
		waitForRedraw();
		assertTrue(widgetRedrawn());

		tweak.findViewById(R.id.restoreDefaults).performClick();
		assertEquals(51, prefs.getInt("pad_x", 0));
		assertEquals(41, prefs.getInt("stretch", 0));

		// The measure bubble opens the help first (measure_help was just dropped).
		tweak.findViewById(R.id.green_bubble).performClick();
		// The screen hands over to the help and finishes itself.
		Intent help = shadowOf(tweak).getNextStartedActivity();
		assertEquals(HelpMeasure.class.getName(), help.getComponent().getClassName());
		assertTrue(tweak.isFinishing());
	}

	@Test
	public void measureServiceShowsMarkersAndStoresTheMeasurement() {
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		// Preference keys join the shorter screen side in pixels with the widget id, e.g. 320 px
		// and widget 5 give "3205".
		String id = Math.min(metrics.widthPixels, metrics.heightPixels) + "" + WIDGET;
		// Stores a box centred at (200, 300), 120 wide and 80 high, for the service to place its
		// markers from.
		prefs.edit().putInt("centerX" + id, 200).putInt("centerY" + id, 300).putFloat("w" + id, 120f).putFloat("h" + id, 80f).apply();
		Intent start = new Intent(app, FloatMeasureService.class).putExtra("widget_id", WIDGET).putExtra("who_am_i", 0)
				.putExtra("launcher_safe", false).putExtra("red_x", 10).putExtra("red_y", 10);
		ServiceController<FloatMeasureService> controller = Robolectric.buildService(FloatMeasureService.class, start).create().startCommand(0, 1);
		// The service adds three overlays, and the first of them is used as the control panel
		// below.
		assertEquals(3, overlays().size());
		assertTrue(prefs.getBoolean("measure_mode", false));
		// Lets the markers' glide to their positions finish before the stored values are read.
		idle(2000);
		// Markers left where they glided: the stored box comes back unchanged.
		assertEquals(120, prefs.getInt("measured_W", 0));
		assertEquals(80, prefs.getInt("measured_H", 0));
		assertEquals(200, prefs.getInt("measured_X", 0));
		assertEquals(300, prefs.getInt("measured_Y", 0));
		assertTrue(prefs.getBoolean("for_animation", false));

		// The arrows nudge the red marker one pixel.
		View panel = overlays().get(0);
		panel.findViewById(R.id.up).performClick();
		// One tap on up grows the measured height from 80 to 81.
		assertEquals(81, prefs.getInt("measured_H", 0));
		// Drains the redraws caused so far, so the next check sees only those caused by cancel.
		widgetRedrawn();
		panel.findViewById(R.id.cancel).performClick();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertTrue(widgetRedrawn());
		// Destroying the service must remove every overlay and clear measure_mode.
		controller.destroy();
		assertTrue(overlays().isEmpty());
		assertFalse(prefs.getBoolean("measure_mode", true));
	}

	@Test
	public void untickingLauncherSafeWhileMeasuringKeepsMeasureMode() {
		// launcher_safe starts ticked so the click below unticks it.
		prefs.edit().putBoolean("launcher_safe", true).apply();
		Robolectric.buildService(FloatMeasureService.class, new Intent(app, FloatMeasureService.class).putExtra("widget_id", WIDGET)
				.putExtra("who_am_i", 0)).create().startCommand(0, 1);
		// The checkbox sits on the first overlay; unticking it must not end measure_mode.
		overlays().get(0).findViewById(R.id.cbLauncherSafe).performClick();
		assertFalse(prefs.getBoolean("launcher_safe", true));
		assertTrue(prefs.getBoolean("measure_mode", false));

		// The measuring screen without an overlay does the same.
		prefs.edit().putBoolean("launcher_safe", true).apply();
		Activity screen = Robolectric.buildActivity(FloatlessMeasureActivity.class, new Intent(app, FloatlessMeasureActivity.class)
				.putExtra("widget_id", WIDGET).putExtra("who_am_i", 0)).setup().get();
		screen.findViewById(R.id.cbLauncherSafe).performClick();
		assertFalse(prefs.getBoolean("launcher_safe", true));
		assertTrue(prefs.getBoolean("measure_mode", false));
	}

	@Test
	public void tweakServiceOpensTheGuideLink() {
		ServiceController<FloatTweakService> controller = Robolectric.buildService(FloatTweakService.class,
				new Intent(app, FloatTweakService.class).putExtra("cardTopX", 0).putExtra("cardTopY", 0)).create().startCommand(0, 1);
		overlays().get(0).findViewById(R.id.guideLauncherTweaks).performClick();
		Intent guide = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		// Opening the guide also stops the service.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void tweakServiceStoresItsChangesAndOpensTheMeasuring() throws InterruptedException {
		Service service = Robolectric.buildService(FloatTweakService.class,
				new Intent(app, FloatTweakService.class).putExtra("cardTopX", 0).putExtra("cardTopY", 0)).create().startCommand(0, 1).get();
		// The tweak service adds a single overlay, its control panel.
		assertEquals(1, overlays().size());
		View panel = overlays().get(0);
		panel.findViewById(R.id.padx_m).performClick();
		panel.findViewById(R.id.stretch_p).performClick();
		// pad_x steps down and stretch up by 1 each: 51 - 1 = 50 and 41 + 1 = 42, from the same
		// defaults the screen test restores.
		assertEquals(50, prefs.getInt("pad_x", 0));
		assertEquals(42, prefs.getInt("stretch", 0));
		widgetRedrawn();
		waitForRedraw();
		assertTrue(widgetRedrawn());

		// With the help declined, the green bubble goes straight to measuring instead of the help
		// screen.
		prefs.edit().putBoolean("measure_help", false).apply();
		panel.findViewById(R.id.green_bubble).performClick();
		Intent measure = shadowOf(app).getNextStartedService();
		assertNotNull(measure);
		assertEquals(FloatMeasureService.class.getName(), measure.getComponent().getClassName());
		// The started measure service receives the red and green marker coordinates as extras, and
		// the tweak service stops itself.
		assertTrue(measure.hasExtra("red_x") && measure.hasExtra("green_y"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
