/*
 * Drives taps on an apps widget through the same broadcast its PendingIntent sends, then runs the
 * overlay-free activity that the broadcast starts, all under Robolectric on the main looper.
 * tapWidget delivers the broadcast to MyAppsWidgetProvider, idles the looper so the receiver runs,
 * and returns the started activity's intent. The measure test checks the panel layout and a marker
 * drag against the measured_W and measured_H prefs, then reads the stored size back through
 * BookmarkDatabase.getMeasured. The animation test checks that the tapped app is launched and that
 * its bubble has grown. Both tests and the activities share the default prefs.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.util.AnimationFloatlessActivity;
import dyna.logix.bookmarkbubbles.widgets.R;

/**
 * The overlay-free screens a widget starts: the measuring screen stores the size measured for the
 * widget, and the opening animation runs the tapped bubble's action.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatlessMeasureActivityTest {
	/**
	 * The application that both the broadcast and the started activities run in; prefs are its
	 * default prefs, which the screens under test write to.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	private final PrefsWrapper prefs = PrefsWrapper.defaultPrefs(context);

	/** Sends what the widget's own PendingIntent sends, and returns the activity it starts. */
	private Intent tapWidget(String action, long bubble, Intent extras) {
		// The extras intent is copied first so the caller's extras (x, y, r) travel with the tap.
		// The action joins the action, the bubble id and widget id 5 with "<>", the same form as
		// "editbuy<>-100<>5" in GoProActivityTest.
		context.sendBroadcast(new Intent(extras).setComponent(new ComponentName(context, MyAppsWidgetProvider.class))
				.setAction(action + "<>" + bubble + "<>5").putExtra("myid", bubble).putExtra("widgetId", 5));
		// Without idling, the broadcast has not been handled yet, and getNextStartedActivity would
		// find nothing.
		ShadowLooper.idleMainLooper();
		return shadowOf(context).getNextStartedActivity();
	}

	@Test
	@Config(qualifiers = "w360dp-h780dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMeasuredSizeIsStoredForTheWidget() {
		// Registers id 5 as a widget bound to MyAppsWidgetProvider, so AppWidgetManager can report
		// it when the tap is handled.
		AppWidgetProviderInfo apps = new AppWidgetProviderInfo();
		apps.provider = new ComponentName(context, MyAppsWidgetProvider.class);
		shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(5, apps);
		prefs.edit().putBoolean("measure_help", false).apply();
		Intent start = tapWidget("editmeasure", 5, new Intent());
		assertEquals(FloatlessMeasureActivity.class.getName(), start.getComponent().getClassName());
		ActivityController<FloatlessMeasureActivity> controller = Robolectric.buildActivity(FloatlessMeasureActivity.class, start).setup();
		Activity measure = controller.get();
		// the markers glide to their first places, and that is stored
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Both reads default to -1, so the check on the next line that both values are positive
		// proves both were written.
		int width = prefs.getInt("measured_W", -1), height = prefs.getInt("measured_H", -1);
		assertTrue(width > 0 && height > 0);

		// on a phone every control of the panel shows within the panel's height
		ViewGroup root = (ViewGroup) ((ViewGroup) measure.findViewById(android.R.id.content)).getChildAt(0);
		View panel = root.getChildAt(0);
		int[] at = new int[2], panelAt = new int[2];
		panel.getLocationInWindow(panelAt);
		for (int id : new int[]{R.id.cancel, R.id.cbLauncherSafe, R.id.help, R.id.up, R.id.right, R.id.down, R.id.left, R.id.ok}) {
			View control = panel.findViewById(id);
			control.getLocationInWindow(at);
			// at[1] is the control's top in the window, so its top plus its height must not pass
			// the panel's bottom edge.
			assertTrue(control.isShown() && control.getHeight() > 0 && at[1] + control.getHeight() <= panelAt[1] + panel.getHeight());
			TestHost.assertReads((TextView) control);
		}

		// the user drags the red marker (top right) 10 px right and 5 px up
		View red = root.getChildAt(1);
		long now = SystemClock.uptimeMillis();
		// Down at (100,100) and up at (110,95) moves the marker by +10 in x and -5 in y. Because
		// the marker sits at the top right, the stored width grows by 10 and the stored height
		// grows by 5.
		red.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		red.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 110, 95, 0));
		assertEquals(width + 10, prefs.getInt("measured_W", -1));
		assertEquals(height + 5, prefs.getInt("measured_H", -1));

		panel.findViewById(R.id.ok).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(measure.isFinishing());
		// closed, the screen redraws the widget
		shadowOf(context).clearBroadcastIntents();
		controller.destroy();
		boolean redrawn = false;
		// The results are ORed together, so any one update broadcast aimed at MyAppsWidgetProvider
		// is enough.
		for (Intent sent : shadowOf(context).getBroadcastIntents())
			redrawn |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
					&& MyAppsWidgetProvider.class.getName().equals(sent.getComponent().getClassName());
		assertTrue(redrawn);
		// the widget keeps the measurement: its size against the unmeasured one, and its centre
		int minScreen = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
		String orientation = context.getResources().getDisplayMetrics().widthPixels > context.getResources().getDisplayMetrics().heightPixels ? "l" : "";
		BookmarkDatabase db = new BookmarkDatabase(context);
		assertEquals(width + 10, db.getMeasured("w" + orientation, -5, minScreen));
		assertEquals(height + 5, db.getMeasured("h" + orientation, -5, minScreen));
		db.close();
		// The two defaults differ (-2 and -1), so the check cannot pass because both keys are
		// missing.
		assertEquals(prefs.getInt("measured_X", -2), prefs.getInt("centerX" + minScreen + orientation + 5, -1));
	}

	@Test
	public void theOpeningAnimationRunsTheBubblesAction() {
		// Two bubbles are stored in cloud 5, and the database is closed before the tap so that the
		// provider's own database opens see them.
		BookmarkDatabase db = new BookmarkDatabase(context);
		long calc = db.addBookmark("app:com.example.calc:com.example.calc.Main", 5, false);
		db.addBookmark("https://example.com", 5, false);
		db.close();
		prefs.edit().putInt("anim5", 400).apply();
		// This is a static field, so it is reset to keep a value left by another test from
		// changing how this tap is handled.
		MyWidgetProvider.lastFolderTap = 0;
		Intent start = tapWidget("app:com.example.calc:com.example.calc.Main", calc,
				new Intent().putExtra("x", 10).putExtra("y", 20).putExtra("r", 30));
		assertEquals(AnimationFloatlessActivity.class.getName(), start.getComponent().getClassName());
		// The stored anim5 of 400 reaches the animation as a duration of 200, half the stored
		// value.
		assertEquals(200, start.getIntExtra("duration", 0));

		Activity animation = Robolectric.buildActivity(AnimationFloatlessActivity.class, start).setup().get();
		// One second of looper time is enough for the 200 ms animation to end and start the app.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent launched = shadowOf(context).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.calc", "com.example.calc.Main"), launched.getComponent());
		assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(animation.isFinishing());
		db = new BookmarkDatabase(context);
		// The bubble was added once, so a size of 2 shows that the tap counted as a use.
		assertEquals(2, db.readBookmark(calc).getSize());
		db.close();
	}
}
