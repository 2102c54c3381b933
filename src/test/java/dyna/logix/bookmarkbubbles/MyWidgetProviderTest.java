/*
 * Drives the home-screen widget providers under Robolectric the way a launcher and Android would.
 * Each test binds widget ids in the shadow AppWidgetManager, stores bubbles in BookmarkDatabase
 * and sends APPWIDGET_UPDATE. It then reads the views the host holds and clicks them so that their
 * PendingIntents reach the provider. Static provider state and BillingStandIn are reset before
 * each test. settle() follows every step that queues work, so the serial executor and any retried
 * redraw finish before assertions run. Started activities are found by draining the shadow
 * application's started-activity queue, and intents that do not match are discarded on the way.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertArrayEquals;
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
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.util.FloatlessWidgetEdit;
import dyna.logix.bookmarkbubbles.util.FolderDialog;
import dyna.logix.bookmarkbubbles.util.HelpMeasure;
import dyna.logix.bookmarkbubbles.widgets.R;

/**
 * The home-screen widgets as the launcher and Android drive them: widgets bound in the
 * AppWidgetManager, drawn on APPWIDGET_UPDATE, tapped through the click PendingIntents of the views
 * drawn, resized, edited and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {
	/**
	 * Prefix of the content URIs that drawn bubble images point at; uriOf results are compared
	 * against PROVIDER plus a file name such as icon12.png.
	 */
	static final String PROVIDER = "content://dyna.logix.bookmarkbubbles.widgets.provider/";
	Application context;
	PrefsWrapper prefs;
	ShadowAppWidgetManager host;
	/**
	 * Smaller display side in pixels. Size prefs are keyed "h"/"w" + minSide + widget id, the same
	 * keys resizeStoresTheSizeAndRedraws sees the resize handler write, so sizes stored here are
	 * read for this screen.
	 */
	int minSide;
	/**
	 * Bookmark ids set by standardCloud: the installed app's bubble, the web link and the folder
	 * link.
	 */
	long app1, web, folder;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PrefsWrapper.defaultPrefs(context);
		host = shadowOf(AppWidgetManager.getInstance(context));
		minSide = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
		BillingStandIn.reset();
		// Static fields of MyWidgetProvider outlive a test inside one JVM, so each is put back to
		// its starting value before any broadcast is sent.
		MyWidgetProvider.lastFolderTap = 0;
		MyWidgetProvider.swapWidgetId = -1;
		MyWidgetProvider.setupPendingIds.clear();
		// Only com.example.one gets a MAIN/LAUNCHER activity; com.example.gone is never installed,
		// which gives the gone-app path in the tap tests.
		installApp("com.example.one", "com.example.one.Main");
		deliverBroadcastsAsAndroid(context);
	}

	/**
	 * Robolectric hands an explicit broadcast to every receiver whose filter matches its action, and
	 * to every receiver of the same class name in any package; Android hands it to the named
	 * component alone. So the widget providers, which only get explicit broadcasts here, lose their
	 * filters, and this app's State is taken off the list, since the State named in the handshake
	 * answers is the companion app's. A redraw that an earlier test class left unfinished (its
	 * looper is gone, static state stays) would hold the next redraws back, so it is dropped.
	 */
	public static void deliverBroadcastsAsAndroid(Application context) {
		// Clearing updateTask lets the first redraw of this test run instead of waiting on one
		// that can never finish.
		MyWidgetProvider.updateTask = null;
		// An empty IntentFilter matches no action, so the providers are reached only by broadcasts
		// that name their component, as every broadcast in these tests does.
		for (org.robolectric.shadows.ShadowApplication.Wrapper registered : new ArrayList<>(shadowOf(context).getRegisteredReceivers()))
			if (registered.broadcastReceiver instanceof MyWidgetProvider)
				ReflectionHelpers.setField(registered, "intentFilter", new IntentFilter());
		TestHost.keepStateFromAnswering(context);
	}

	@After
	public void tearDown() {
		// Lets work the test queued finish here, so it cannot run into the next test's static
		// state.
		settle();
		BillingStandIn.reset();
	}

	/**
	 * Waits until the app's serial executor ran what was queued (taps sleep there) and no redraw runs. A redraw asked
	 * for while another ran is retried on the main looper up to 900 ms later, so each round lets that time pass.
	 */
	void settle() {
		// Each round queues a marker and waits up to 600 ms for it and for updateTask to clear,
		// then moves the main looper 1 s, past the 900 ms retry. Three rounds cover a retried
		// redraw that queues further work.
		for (int round = 0; round < 3; round++) {
			java.util.concurrent.atomic.AtomicBoolean ran = new java.util.concurrent.atomic.AtomicBoolean();
			// SERIAL_EXECUTOR runs tasks one at a time in order, so once the marker has run,
			// everything queued before it has run too.
			android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> ran.set(true));
			TestHost.waitFor(() -> ran.get() && MyWidgetProvider.updateTask == null, 600);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	void installApp(String pkg, String cls) {
		ComponentName component = new ComponentName(pkg, cls);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** Binds widget id to the provider, with a size stored as a resize would and the given bubbles. */
	long[] addWidget(int id, Class<? extends MyWidgetProvider> provider, String... links) {
		host.bindAppWidgetId(id, new ComponentName(context, provider));
		// Both sides are set to 300 px, so drawing does not depend on an options broadcast having
		// stored a size.
		prefs.edit().putFloat("h" + minSide + id, 300f).putFloat("w" + minSide + id, 300f).apply();
		BookmarkDatabase db = new BookmarkDatabase(context);
		long[] ids = new long[links.length];
		for (int i = 0; i < links.length; i++)
			ids[i] = db.addBookmark(links[i], provider == MyContactsWidgetProvider.class ? -id : provider == MyWidgetProvider.class ? 0 : id, false);
		db.close();
		return ids;
	}

	/** The standard cloud: two app bubbles, a web link and a folder, widget 5 on the apps provider. */
	void standardCloud() throws Exception {
		long[] ids = addWidget(5, MyAppsWidgetProvider.class, "app:com.example.one:com.example.one.Main",
				"app:com.example.gone:com.example.gone.Main", "http://x.y/", "folder:100000");
		app1 = ids[0];
		web = ids[2];
		folder = ids[3];
		// The app bubble gets a three-byte icon file, so its bubble shows icon<id>.png and the
		// provider test can read exactly those bytes back; the other bubbles show link<id>.png.
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "icon" + app1 + ".png"))) {
			out.write(new byte[]{1, 2, 3});
		}
		draw(MyAppsWidgetProvider.class, 5);
	}

	/** Android's APPWIDGET_UPDATE for the widget, then waits until its bubbles are drawn. */
	void draw(Class<? extends MyWidgetProvider> provider, int id) {
		// The component is named explicitly because the providers have no filters left after
		// deliverBroadcastsAsAndroid.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
		// idle() runs onReceive on the main looper; settle() then waits for the redraw it starts.
		shadowOf(Looper.getMainLooper()).idle();
		settle();
	}

	List<View> bubbles(int id) {
		// Children of the bubbles container in drawing order; the last child is the edit button
		// that editModeAndToolbar taps.
		ViewGroup group = host.getViewFor(id).findViewById(R.id.bubbles);
		List<View> list = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++)
			list.add(group.getChildAt(i));
		return list;
	}

	static String uriOf(View bubble) {
		ImageView image = bubble.findViewById(R.id.bubble);
		// Reads the ImageView's private mUri. The cast selects String.valueOf(Object), so a view
		// without a URI gives "null" and simply fails to match instead of throwing.
		return String.valueOf((Object) ReflectionHelpers.getField(image, "mUri"));
	}

	View bubbleShowing(int id, String file) {
		for (View bubble : bubbles(id))
			if (uriOf(bubble).equals(PROVIDER + file))
				return bubble;
		// Fails the test when no drawn bubble points at PROVIDER + file.
		throw new AssertionError("no bubble shows " + file);
	}

	/** A tap as the launcher does it: the view's click PendingIntent is sent to the provider. */
	void tap(View view) {
		// The click PendingIntent sits on the inner R.id.bubble view, so a bubble wrapper is
		// narrowed to it; other views are clicked as they are.
		if (view.findViewById(R.id.bubble) != null)
			view = view.findViewById(R.id.bubble);
		// Set to 0 before each click, as setUp does, so a value left by an earlier tap or
		// broadcast is not carried into this one.
		MyWidgetProvider.lastFolderTap = 0;
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads a bookmark's stored size back from the database; aTapOpensTheBubblesTarget expects 2
	 * after one tap.
	 */
	int size(long bookmark) {
		BookmarkDatabase db = new BookmarkDatabase(context);
		int size = db.readBookmark(bookmark).getSize();
		db.close();
		return size;
	}

	/** The next activity started of that class (an implicit intent for null), waiting for it. */
	Intent nextStarted(String className) {
		Intent[] found = new Intent[1];
		// Polls for up to 600 ms. Each pass pops started intents until one matches, and any intent
		// popped on the way is gone for later calls.
		TestHost.waitFor(() -> {
			for (Intent next; found[0] == null && (next = shadowOf(context).getNextStartedActivity()) != null; )
				if (className == null ? next.getComponent() == null
						: next.getComponent() != null && next.getComponent().getClassName().equals(className))
					found[0] = next;
			return found[0] != null;
		}, 600);
		assertNotNull("started " + className, found[0]);
		return found[0];
	}

	@Test
	public void updateDrawsTheBubblesAndTheProviderServesTheirImages() throws Exception {
		standardCloud();
		List<View> bubbles = bubbles(5);
		// Four bubbles plus the edit button make five children.
		assertEquals("4 bubbles and the edit button", 5, bubbles.size());
		bubbleShowing(5, "icon" + app1 + ".png");
		bubbleShowing(5, "link" + web + ".png");
		// Drawing records the widget id in the "widgets" string set.
		assertTrue(new HashSet<>(prefs.getStringSet("widgets", new HashSet<String>())).contains("5"));

		android.content.ContentResolver resolver = context.getContentResolver();
		try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(Uri.parse(PROVIDER + "icon" + app1 + ".png"), "r");
			 FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
			assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
		}
		// Asking for blank.48.40.8.png creates that file on demand, and its first two numbers
		// become the image width and height, 48 by 40.
		resolver.openFileDescriptor(Uri.parse(PROVIDER + "blank.48.40.8.png"), "r").close();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(context.getFilesDir(), "blank.48.40.8.png").getPath(), bounds);
		assertEquals(48, bounds.outWidth);
		assertEquals(40, bounds.outHeight);
		// The link file for the web bubble was never written, so opening it leaves
		// missing_pic.webp behind.
		resolver.openFileDescriptor(Uri.parse(PROVIDER + "link" + web + ".png"), "r").close();
		assertTrue("missing picture made", new File(context.getFilesDir(), "missing_pic.webp").exists());
		// Only badges0.png exists when badges7.png is asked for, and that request sets
		// usingBadgeFallback.
		new File(context.getFilesDir(), "badges0.png").createNewFile();
		resolver.openFileDescriptor(Uri.parse(PROVIDER + "badges7.png"), "r").close();
		assertTrue(BubbleImageProvider.usingBadgeFallback);
		// %2F decodes to a slash, so the name points outside the files directory; the provider
		// answers null.
		assertNull(resolver.openFileDescriptor(Uri.parse(PROVIDER + "..%2Fshared_prefs"), "r"));
	}

	@Test
	public void aBlankImageThatCannotBeDrawnIsNotServedNorKept() throws Exception {
		// A width of 0 cannot be drawn, so the provider answers null and leaves no file behind.
		assertNull(context.getContentResolver().openFileDescriptor(Uri.parse(PROVIDER + "blank.0.40.8.png"), "r"));
		assertFalse(new File(context.getFilesDir(), "blank.0.40.8.png").exists());
	}

	@Test
	public void theSweepDropsAGoneWidgetWhileANewOneIsDrawn() {
		// Widget 7 sits in the set without being bound; after widget 5 is drawn the set holds
		// exactly "5".
		prefs.edit().putStringSet("widgets", new HashSet<>(java.util.Collections.singleton("7"))).apply();
		addWidget(5, MyAppsWidgetProvider.class, "http://x.y/");
		draw(MyAppsWidgetProvider.class, 5);
		assertEquals(java.util.Collections.singleton("5"), prefs.getStringSet("widgets", null));
	}

	@Test
	public void aTapOpensTheBubblesTarget() throws Exception {
		standardCloud();
		tap(bubbleShowing(5, "icon" + app1 + ".png"));
		// An app bubble starts its launcher activity with ACTION_MAIN, and the tap grows the
		// bubble from its first size to 2.
		Intent app = nextStarted("com.example.one.Main");
		assertEquals(Intent.ACTION_MAIN, app.getAction());
		settle();
		assertEquals("tapped bubble grows", 2, size(app1));

		tap(bubbleShowing(5, "link" + web + ".png"));
		Intent view = nextStarted(null);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://x.y/", view.getDataString());
		settle();

		// A folder bubble opens FolderDialog for the cloud its link names.
		tap(bubbleShowing(5, "link" + folder + ".png"));
		assertEquals(100000, nextStarted(FolderDialog.class.getName()).getIntExtra("widget", 0));
	}

	@Test
	public void paths_emptyCloudGoneAppAndBrokenLink() throws Exception {
		addWidget(6, MyAppsWidgetProvider.class);
		draw(MyAppsWidgetProvider.class, 6);
		// A cloud with no bubbles still draws an R.id.bubble view, and tapping it opens the app
		// picker for that widget.
		tap(host.getViewFor(6).findViewById(R.id.bubble));
		assertEquals("an empty cloud opens the app picker", 6,
				nextStarted(ListAppsActivity.class.getName()).getIntExtra("widget", 0));

		long[] ids = addWidget(7, MyAppsWidgetProvider.class, "app:com.example.gone:com.example.gone.Main", "folder:none");
		draw(MyAppsWidgetProvider.class, 7);
		// From here, starting an intent that no installed activity resolves throws in Robolectric,
		// so the gone app and folder:none reach the provider's error toast.
		shadowOf(context).checkActivities(true);
		tap(bubbleShowing(7, "link" + ids[1] + ".png"));
		settle();
		assertEquals("a broken folder link is reported", context.getString(R.string.open_error) + " foldernone", ShadowToast.getTextOfLatestToast());
		tap(bubbleShowing(7, "link" + ids[0] + ".png"));
		settle();
		assertEquals(context.getString(R.string.open_error) + " com.example.gone.Main", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w360dp-h780dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editModeAndToolbar() throws Exception {
		standardCloud();
		// The prefs hold this platform's SDK level before the edit button is tapped.
		prefs.edit().putInt("sdk_int", android.os.Build.VERSION.SDK_INT).apply();
		// The last child is the edit button; tapping it stores the widget id in "wedit".
		tap(bubbles(5).get(bubbles(5).size() - 1).findViewById(R.id.bubble));
		assertEquals("the edit button puts the widget in edit mode", 5, prefs.getInt("wedit", -1));
		settle();
		// In edit mode the tools view opens FloatlessWidgetEdit for widget 5 with who_am_i 1.
		tap(host.getViewFor(5).findViewById(R.id.tools));
		Intent edit = nextStarted(FloatlessWidgetEdit.class.getName());
		assertEquals(5, edit.getIntExtra("widget_id", 0));
		assertEquals(1, edit.getIntExtra("who_am_i", -1));

		org.robolectric.android.controller.ActivityController<FloatlessWidgetEdit> shown = Robolectric.buildActivity(FloatlessWidgetEdit.class, edit).setup();
		FloatlessWidgetEdit editor = shown.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// On the 360 by 780 dp screen set by @Config, each toolbar control must lie fully on
		// screen: its visible rect is as wide and tall as the view.
		for (int id : new int[]{R.id.add, R.id.done, R.id.down, R.id.rotateLeft, R.id.rotateRight, R.id.sbGap, R.id.settings, R.id.swap}) {
			View control = editor.findViewById(id);
			Rect seen = new Rect();
			assertTrue("the whole control shows in the bar: " + control, control.getGlobalVisibleRect(seen) && seen.height() > 0
					&& seen.width() == control.getWidth() && seen.height() == control.getHeight());
		}
		for (int id : new int[]{R.id.done, R.id.rotateLeft, R.id.rotateRight})
			TestHost.assertReads(editor.findViewById(id));
		// The layout is read from the per-widget key, falling back to the global "layout" and then
		// to 2; the settings button must change it.
		int layout = prefs.getInt("layout5", prefs.getInt("layout", 2));
		editor.findViewById(R.id.settings).performClick();
		assertFalse("the layout changes", layout == prefs.getInt("layout5", prefs.getInt("layout", 2)));
		float angle = prefs.getFloat("rad5", 0);
		editor.findViewById(R.id.rotateRight).performClick();
		assertTrue(angle != prefs.getFloat("rad5", 0));
		editor.findViewById(R.id.done).performClick();
		assertEquals("done leaves edit mode", -1, prefs.getInt("wedit", 5));
		assertTrue(editor.isFinishing());
		shown.pause().stop().destroy();

		// A width of 600 dp, stored in pixels, makes the widget wide enough that its own drawn
		// toolbar carries rotateRight and cbAnimated.
		prefs.edit().putFloat("w" + minSide + 5, 600 * context.getResources().getDisplayMetrics().density).apply();
		tap(bubbles(5).get(bubbles(5).size() - 1).findViewById(R.id.bubble));
		settle();
		angle = prefs.getFloat("rad5", 0);
		tap(host.getViewFor(5).findViewById(R.id.rotateRight));
		assertTrue("a wide widget's toolbar rotates", angle != prefs.getFloat("rad5", 0));
		tap(host.getViewFor(5).findViewById(R.id.cbAnimated));
		// The widget's cbAnimated view opens HelpMeasure for widget 5.
		assertEquals(5, nextStarted(HelpMeasure.class.getName()).getIntExtra("widget_id", 0));
		// a redraw may still show its wait placeholder, which has no toolbar
		settle();
		tap(host.getViewFor(5).findViewById(R.id.tools));
		assertEquals(5, nextStarted(FloatlessWidgetEdit.class.getName()).getIntExtra("widget_id", 0));
	}

	@Test
	public void resizeStoresTheSizeAndRedraws() throws Exception {
		// Bound without addWidget, so no size keys exist until the options broadcast has been
		// handled, which the waitFor below relies on.
		host.bindAppWidgetId(5, new ComponentName(context, MyAppsWidgetProvider.class));
		new BookmarkDatabase(context).addBookmark("http://x.y/", 5, false);
		Bundle options = new Bundle();
		// At density 1 these give h = 300 (max height), w = 200 (min width) and the "l" height =
		// 200 (min height), as the assertions below check.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.setComponent(new ComponentName(context, MyAppsWidgetProvider.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
		float density = context.getResources().getDisplayMetrics().density;
		TestHost.waitFor(() -> prefs.contains("h" + minSide + 5), 600);
		assertEquals(300 * density, prefs.getFloat("h" + minSide + 5, 0), 0.01);
		assertEquals(200 * density, prefs.getFloat("w" + minSide + 5, 0), 0.01);
		assertEquals(200 * density, prefs.getFloat("h" + minSide + "l5", 0), 0.01);
		settle();
		assertEquals("redrawn with its bubble and the edit button", 2, bubbles(5).size());

		// The Samsung resize action carries the id as widgetId and the size as spans, here 3 by 2.
		context.sendBroadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").setComponent(new ComponentName(context, MyAppsWidgetProvider.class))
				.putExtra("widgetId", 5).putExtra("widgetspanx", 3).putExtra("widgetspany", 2));
		shadowOf(Looper.getMainLooper()).idle();
		// The stored value is min(48, 16 * density): 16 at density 1, and it is capped at 48 from
		// density 3 upward.
		assertEquals((int) Math.min(48f, 16 * density), prefs.getInt("samsung5", 0));
	}

	@Test
	public void removedWidgetContentIsDeletedKeptOrMerged() throws Exception {
		addWidget(5, MyAppsWidgetProvider.class, "http://a.b/");
		addWidget(6, MyAppsWidgetProvider.class, "http://c.d/");
		// Widget 7 gets two links so that the merge can be checked to move both of them.
		addWidget(7, MyAppsWidgetProvider.class, "http://e.f/", "http://g.h/");
		BookmarkDatabase db = new BookmarkDatabase(context);

		// The negative button deletes the widget's bubbles and takes its id off "orphans".
		removeAndChoose(5, DialogInterface.BUTTON_NEGATIVE, "android.appwidget.action.APPWIDGET_DELETED");
		assertEquals("delete", 0, db.countWidgetItems(5));
		assertFalse(prefs.getStringSet("orphans", new HashSet<String>()).contains("5"));

		// The neutral button keeps the bubbles and leaves the id in "orphans"; the Samsung delete
		// action is exercised here.
		removeAndChoose(6, DialogInterface.BUTTON_NEUTRAL, "com.sec.android.widgetapp.APPWIDGET_DELETED");
		assertEquals("keep", 1, db.countWidgetItems(6));
		assertTrue(prefs.getStringSet("orphans", new HashSet<String>()).contains("6"));

		// The positive button moves the bubbles into a new folder cloud above 99999 and opens
		// FolderDialog on it.
		removeAndChoose(7, DialogInterface.BUTTON_POSITIVE, "android.appwidget.action.APPWIDGET_DELETED");
		int newFolder = nextStarted(FolderDialog.class.getName()).getIntExtra("widget", 0);
		assertTrue("merged into a new folder cloud", newFolder > 99999);
		assertEquals(0, db.countWidgetItems(7));
		assertEquals(2, db.countWidgetItems(newFolder));
		assertFalse(prefs.getStringSet("orphans", new HashSet<String>()).contains("7"));
		db.close();

		GoProActivity shop = Robolectric.buildActivity(GoProActivity.class).setup().get();
		// Buying the widget licence through GoProActivity sets the flag that isDeleteExpired
		// reads, after which keeping a removed widget offers a list of clouds.
		BillingStandIn.recordPurchase(shop.widgetSku, Purchase.PurchaseState.PURCHASED);
		TestHost.waitFor(() -> MyWidgetProvider.isDeleteExpired(prefs), 600);
		// Widget 8 is stored under cloud -8 by addWidget, and the list must still name it as the
		// contacts cloud with widget number 8.
		addWidget(8, MyContactsWidgetProvider.class, "http://i.j/");
		addWidget(9, MyAppsWidgetProvider.class, "http://k.l/");
		removeAndChoose(9, DialogInterface.BUTTON_NEUTRAL, "android.appwidget.action.APPWIDGET_DELETED");
		android.widget.ListAdapter clouds = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter();
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < clouds.getCount(); i++)
			titles.add(clouds.getItem(i));
		assertTrue("the contacts cloud is named as one: " + titles, titles.contains("Widget Contacts 8 (1)"));
	}

	void removeAndChoose(int id, int button, String action) {
		// The host drops the widget, then Android tells the provider.
		((java.util.Map<?, ?>) ReflectionHelpers.getField(host, "widgetInfos")).remove(id);
		Intent removed = new Intent(action).setComponent(new ComponentName(context, MyAppsWidgetProvider.class));
		// The Samsung delete action carries the id as widgetId; Android's carries it as
		// EXTRA_APPWIDGET_ID.
		if (action.startsWith("com.sec"))
			removed.putExtra("widgetId", id);
		else
			removed.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		MyWidgetProvider.lastFolderTap = 0;
		context.sendBroadcast(removed);
		// Deleting starts DeleteWidgetContent with iam 1 and the removed ids, and the id stays in
		// "orphans" until a choice is made.
		Intent start = nextStarted(DeleteWidgetContent.class.getName());
		assertEquals(1, start.getIntExtra("iam", -1));
		assertArrayEquals(new int[]{id}, start.getIntArrayExtra("ids"));
		assertTrue(prefs.getStringSet("orphans", new HashSet<String>()).contains("" + id));
		org.robolectric.android.controller.ActivityController<DeleteWidgetContent> shown = Robolectric.buildActivity(DeleteWidgetContent.class, start).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tears the activity down so its dialog does not remain the latest one for the next
		// removal.
		shown.pause().stop().destroy();
	}

	@Test
	public void contactsWidgetIsPremiumUntilBought() throws Exception {
		addWidget(8, MyContactsWidgetProvider.class);
		draw(MyContactsWidgetProvider.class, 8);
		// Before a purchase, the contacts widget's tap leads to GoProActivity with the
		// contact-bubbles feature.
		tap(host.getViewFor(8).findViewById(R.id.bubble));
		Intent pro = nextStarted(GoProActivity.class.getName());
		assertEquals(R.string.feature_contact_bubbles, pro.getIntExtra("feature", 0));

		GoProActivity shop = Robolectric.buildActivity(GoProActivity.class, pro).setup().get();
		BillingStandIn.recordPurchase(shop.widgetSku, Purchase.PurchaseState.PURCHASED);
		TestHost.waitFor(() -> MyWidgetProvider.isDeleteExpired(prefs), 600);
		assertTrue("the app's restore flow stored the purchase", MyWidgetProvider.isDeleteExpired(prefs));

		// Redrawn after the purchase, so the tap goes through the view drawn with the licence
		// stored.
		draw(MyContactsWidgetProvider.class, 8);
		tap(host.getViewFor(8).findViewById(R.id.bubble));
		assertEquals(8, nextStarted(ListContactsActivity.class.getName()).getIntExtra("widget", 0));
	}
}
