/*
 * Runs ListAppsActivity as an apps widget's configure screen, with launchable apps installed in
 * Robolectric's package manager. configure starts it for a widget id and waits until the grid
 * lists apps. tap and iconColour wait for a row's icon to load, which shows as a cleared tag,
 * before clicking or reading it. links reads a cloud's stored links back from BookmarkDatabase.
 * The tests cover adding and removing bubbles and finishing with done, the locked auto-add and
 * cancel, refresh feedback, an opaque colour pick, icon pack mapping during a slow lookup, and the
 * phone layout with categories, shapes and orphans. Several static helpers are visible to other
 * test classes.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import app.bubbles.ui.AppIconAdapter;
import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;
import com.android.billingclient.api.BillingStandIn;
import dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest;
import dyna.logix.bookmarkbubbles.util.RestoreOrphansActivity;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;
import watchlink.standin.WatchLink;

/**
 * ListAppsActivity configuring an apps widget, from APPWIDGET_CONFIGURE to done.
 */
@RunWith(RobolectricTestRunner.class)
public class ListAppsActivityTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Billing and WatchLink are reset before and after each test, so no purchase or watch
		// state leaks between tests.
		BillingStandIn.reset();
		WatchLink.reset();
		TestHost.giveSignature(context);
		// A redraw an earlier test class left unfinished would hold this class's redraws back.
		MyWidgetProvider.updateTask = null;
	}

	@After
	public void tearDown() {
		BillingStandIn.reset();
		WatchLink.reset();
	}

	/** Installs a launchable app pkg with its activity pkg.Main. */
	static void installApp(Context context, String pkg, String label) {
		// The label is set on both the application and the activity. The activity is named
		// pkg.Main, so "com.example.mail" yields the link
		// "app:com.example.mail:com.example.mail.Main" that the tests look for.
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = pkg;
		app.nonLocalizedLabel = label;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = pkg + ".Main";
		activity.processName = pkg;
		activity.applicationInfo = app;
		activity.nonLocalizedLabel = label;
		activity.exported = true;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = app;
		info.activities = new ActivityInfo[]{activity};
		// Installing the package alone does not list it in a launcher query; the ResolveInfo added
		// for MAIN/LAUNCHER is what makes the app list show it.
		shadowOf(context.getPackageManager()).installPackage(info);
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = activity;
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
	}

	/**
	 * Polls up to 3000 times, idling the main looper so results posted from background work are
	 * delivered and sleeping 10 ms so that work can go on. That gives at least about 30 s in all.
	 * The final assert fails the test if the condition never became true.
	 */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Opens its own database, collects the links in the order getItems returns them, and closes it
	 * again.
	 */
	static List<String> links(Context context, int cloud) {
		BookmarkDatabase db = new BookmarkDatabase(context);
		List<String> links = new ArrayList<>();
		for (Bookmark bookmark : db.getItems(cloud)) links.add(bookmark.getLink());
		db.close();
		return links;
	}

	/**
	 * Throws an AssertionError naming the package rather than returning -1, so a missing app fails
	 * the test with a clear message.
	 */
	private static int positionOf(GridView grid, String pkg) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((ResolveInfo) grid.getAdapter().getItem(i)).activityInfo.packageName.equals(pkg)) return i;
		throw new AssertionError(pkg + " is not listed");
	}

	/** Taps the grid row of pkg once its icon has loaded, as the user does. */
	private static void tap(GridView grid, String pkg) throws InterruptedException {
		int position = positionOf(grid, pkg);
		// A new row is built each time (convertView is null); its tag is cleared once the icon
		// load for it finishes.
		View row = grid.getAdapter().getView(position, null, grid);
		waitUntil(() -> row.getTag() == null);
		grid.performItemClick(row, position, position);
	}

	private ActivityController<ListAppsActivity> configure(int widgetId) throws InterruptedException {
		// The intent mirrors what a launcher sends when a widget is placed: the configure action
		// and the widget id.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, ListAppsActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		ActivityController<ListAppsActivity> controller = Robolectric.buildActivity(ListAppsActivity.class, intent).setup();
		GridView grid = controller.get().findViewById(R.id.gridView);
		// The app list fills asynchronously, so the tests wait for at least one row before
		// touching the grid.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return controller;
	}

	/** Clicks the done item of the options menu, which shows once something changed. */
	public static void clickDone(PremiumActivity activity) {
		// Posted work is run first so that the done item is shown before its visibility is
		// checked.
		ShadowLooper.idleMainLooper();
		MenuItem done = activity.optionsMenu.findItem(R.id.done);
		assertTrue(done.isVisible());
		activity.onOptionsItemSelected(done);
	}

	@Test
	public void configureAppsWidgetStoresCloudAndRedrawsIt() throws Exception {
		installApp(context, "com.example.maps", "Maps");
		installApp(context, "com.example.mail", "Mail");
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		shadowOf(manager).bindAppWidgetId(5, new ComponentName(context, MyAppsWidgetProvider.class));

		ActivityController<ListAppsActivity> controller = configure(5);
		ListAppsActivity activity = controller.get();
		GridView grid = activity.findViewById(R.id.gridView);
		tap(grid, "com.example.maps");
		tap(grid, "com.example.mail");
		tap(grid, "com.example.maps"); // a second tap on an added app removes its bubble
		// After maps, mail and maps again, only mail is left. The check uses startsWith because
		// the stored link may carry more after the activity name.
		List<String> stored = links(context, 5);
		assertEquals(1, stored.size());
		assertTrue(stored.get(0), stored.get(0).startsWith("app:com.example.mail:com.example.mail.Main"));
		BookmarkDatabase db = new BookmarkDatabase(context);
		long id = db.findBookmarkId(5, "app:com.example.mail:com.example.mail.Main");
		db.close();
		// A bubble's image is stored as icon<id>.png in the files directory, the same naming
		// BookmarkDatabaseTest uses.
		assertTrue(new File(context.getFilesDir(), "icon" + id + ".png").exists());

		((EditText) activity.findViewById(R.id.editName)).setText("Office");
		clickDone(activity);
		assertTrue(activity.isFinishing());
		controller.pause();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("Office", PrefsWrapper.defaultPrefs(context).getString("name5", null));
		// The widget is redrawn asynchronously, so the test waits until the manager holds views
		// for widget 5.
		waitUntil(() -> shadowOf(manager).getViewFor(5) != null);
	}

	@Test
	public void autoAddIsLockedUnpaidAndCancelLeavesNoCloud() throws Exception {
		installApp(context, "com.example.maps", "Maps");
		ActivityController<ListAppsActivity> controller = configure(6);
		ListAppsActivity activity = controller.get();
		CheckBox autoAdd = activity.findViewById(R.id.addNew);
		// Without a purchase, ticking auto-add is refused: the box stays unticked, "6" is not
		// added to addnew and GoProActivity is started instead.
		autoAdd.performClick();
		assertFalse(autoAdd.isChecked());
		assertFalse(PrefsWrapper.defaultPrefs(context).getStringSet("addnew", new HashSet<String>()).contains("6"));
		Intent pro = shadowOf(activity).getNextStartedActivity();
		assertEquals(GoProActivity.class.getName(), pro.getComponent().getClassName());

		// Backing out cancels the configuration, so widget 6 ends with no stored bubbles and no
		// name.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		controller.pause();
		assertTrue(links(context, 6).isEmpty());
		assertNull(PrefsWrapper.defaultPrefs(context).getString("name6", null));
	}

	@Test
	public void refreshingTheBubblesSaysTheyAreRefreshed() throws Exception {
		installApp(context, "com.example.maps", "Maps");
		BookmarkDatabase db = new BookmarkDatabase(context);
		db.addBookmark("http://a.b/", 8, true); // a link bubble, whose image the app list does not redraw
		db.close();
		ListAppsActivity activity = configure(8).get();
		View refresh = new View(activity);
		refresh.setTag("refresh");
		// resetBubbles chooses what to do from the view's tag, and "refresh" picks the refresh;
		// the confirmation dialog that follows is accepted below.
		activity.resetBubbles(refresh);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// addTask is cleared once the refresh task ends; the looper is idled after that so the
		// feedback text is set.
		waitUntil(() -> activity.addTask == null);
		ShadowLooper.idleMainLooper();
		// Cloud 8 holds only the one link bubble, so the expected feedback is the plural for a
		// count of 1.
		assertEquals(context.getResources().getQuantityString(R.plurals.refresh_feedback, 1, 1),
				((TextView) activity.findViewById(R.id.textWait)).getText().toString());
	}

	@Test
	public void pickingAnOpaqueColourShowsTheBubbleOpaque() throws Exception {
		installApp(context, "com.example.maps", "Maps");
		// With automatic app colours off, adding an app opens the colour dialog that this test
		// accepts.
		PrefsWrapper.defaultPrefs(context).edit().putBoolean("auto_color_apps", false).apply();
		ListAppsActivity activity = configure(8).get();
		tap(activity.findViewById(R.id.gridView), "com.example.maps");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A transparency progress of 0 is what the test expects for an opaque bubble.
		assertEquals(0, ((DiscreteSeekBar) activity.findViewById(R.id.transparency)).getProgress());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iconPackMappingFollowsEachPackChange() throws Exception {
		installApp(context, "com.example.mail", "Mail");
		GridView grid = configure(5).get().findViewById(R.id.gridView);
		AppIconAdapter adapter = (AppIconAdapter) grid.getAdapter();
		int mail = positionOf(grid, "com.example.mail");

		// a pack is chosen, then chosen again while its mapping is still being looked up
		SlowPack slow = new SlowPack(context.getResources());
		// The first choice blocks inside the appfilter lookup. Once that lookup has started, the
		// list is invalidated again, which acts as the second choice. The lookup is then released,
		// and the row must show the pack's mapped icon in green.
		choosePack(adapter, "com.example.pack", slow);
		assertTrue(slow.lookingUp.await(5, TimeUnit.SECONDS));
		adapter.notifyDataSetInvalidated();
		slow.found.countDown();
		assertEquals(Color.GREEN, iconColour(grid, mail));

		// a pack without a mapping file names its icons for the activity
		choosePack(adapter, "com.example.plain", new PlainPack(context.getResources()));
		// The plain pack has no appfilter, so the icon is found by the activity's name and is
		// blue.
		assertEquals(Color.BLUE, iconColour(grid, mail));
	}

	/** Installs an icon pack with the given resources and chooses it, as the pack list does. */
	private void choosePack(AppIconAdapter adapter, String pkg, Resources resources) {
		installApp(context, pkg, "Pack");
		// The pack's resources are registered in Robolectric's package manager under its package
		// name, so loading resources for that package returns them.
		ShadowPackageManager.resources.put(pkg, resources);
		// commit() is used instead of apply() so that the prefs are on disk before the adapter
		// reloads with the new pack.
		PrefsWrapper.defaultPrefs(context).edit().putString("pack5", pkg).putString("pack_def", pkg).commit();
		adapter.notifyDataSetInvalidated();
	}

	/** The colour at the centre of a row's icon once it has loaded. */
	private static int iconColour(GridView grid, int position) throws InterruptedException {
		View row = grid.getAdapter().getView(position, null, grid);
		waitUntil(() -> row.getTag() == null);
		Drawable icon = ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
		// The pixel at (24,24) is read from the loaded bitmap. Any other kind of drawable gives 0,
		// which fails the colour checks.
		return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap().getPixel(24, 24) : 0;
	}

	/** The mail app's pack, whose appfilter lookup waits until the test lets it go on. */
	static class SlowPack extends EditBubbleTaskTest.PackResources {
		/**
		 * lookingUp tells the test that the lookup has begun; found holds the lookup until the
		 * test releases it.
		 */
		final CountDownLatch lookingUp = new CountDownLatch(1), found = new CountDownLatch(1);

		SlowPack(Resources base) throws Exception {
			super(base);
		}

		@Override
		public int getIdentifier(String name, String type, String packageName) {
			// Only the appfilter lookup blocks, and every other identifier resolves at once.
			if ("appfilter".equals(name)) {
				lookingUp.countDown();
				// The loop checks the count again after an interrupt, so cancelling the load does
				// not end the wait early.
				while (found.getCount() > 0)
					try {
						found.await();
					} catch (InterruptedException e) {
						// the cancelled load goes on to its end, as a slow lookup does
					}
			}
			return super.getIdentifier(name, type, packageName);
		}
	}

	/** A pack without a mapping file: the mail app's icon, named for its activity, is blue, and any other id is red. */
	static class PlainPack extends EditBubbleTaskTest.PackResources {
		/**
		 * This is the id the pack hands out for the mail icon, and getDrawable compares against
		 * it.
		 */
		static final int MAIL_ICON = 0x7f990003;

		PlainPack(Resources base) throws Exception {
			super(base);
		}

		@Override
		public int getIdentifier(String name, String type, String packageName) {
			// "com_example_mail_main" is the activity com.example.mail.Main lowercased with its
			// dots turned into underscores; any other name or type gives 0.
			return "com_example_mail_main".equals(name) && "drawable".equals(type) ? MAIL_ICON : 0;
		}

		@Override
		public Drawable getDrawable(int id, Theme theme) {
			return solidIcon(id == MAIL_ICON ? Color.BLUE : Color.RED);
		}
	}

	/** The listed rows on a phone-sized screen: each name is laid out under its image and reads. */
	static void assertNameUnderImage(GridView grid) {
		// Only the rows that are laid out as children are checked.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			TextView name = row.findViewById(R.id.textView);
			assertTrue(name.getWidth() > 0);
			assertTrue(name.getTop() >= row.findViewById(R.id.imageView).getBottom());
			TestHost.assertReads(name);
		}
	}

	/** The shapes: a free one is stored for the cloud, a paid one asks for premium. */
	static void assertShapesAct(Activity activity, int cloud) {
		// fav3 must store 5 as the cloud's layout; the default of 2 would show that nothing was
		// stored. fav4 must start GoProActivity instead.
		activity.findViewById(R.id.fav3).performClick();
		assertEquals(5, WidgetBubbleUtils.getIntForId(cloud, PrefsWrapper.defaultPrefs(activity), "layout", 2));
		activity.findViewById(R.id.fav4).performClick();
		assertEquals(GoProActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w360dp-h780dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void phoneEditorShowsNamesAndItsCategoryShapeAndOrphanControlsAct() throws Exception {
		installApp(context, "com.example.chess", "Chess");
		installApp(context, "com.example.mail", "Mail");
		BookmarkDatabase db = new BookmarkDatabase(context);
		// Categories are saved for both apps and for this app itself. A mail bubble is placed in
		// cloud 3, and orphans lists "3", so an orphaned cloud exists.
		db.saveCategory("com.example.chess", "GAME");
		db.saveCategory("com.example.mail", "COMMUNICATION");
		db.saveCategory(context.getPackageName(), "TOOLS");
		db.addBookmark("app:com.example.mail:com.example.mail.Main", 3, true); // an orphaned cloud
		db.close();
		PrefsWrapper.defaultPrefs(context).edit().putStringSet("orphans", Collections.singleton("3")).apply();

		ListAppsActivity activity = configure(7).get();
		ShadowLooper.idleMainLooper();
		GridView grid = activity.findViewById(R.id.gridView);
		assertNameUnderImage(grid);
		assertFalse(activity.findViewById(R.id.textWait).isShown());
		View spinner = activity.findViewById(R.id.spinCategories);
		assertFalse(spinner.isShown()); // no categories yet: the download button instead
		// The download button asks first. After it is accepted, the reload is posted and the test
		// waits until the category spinner replaces the button.
		activity.findViewById(R.id.bCategories).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the reload is posted
		waitUntil(spinner::isShown);
		// The spinner opens a multiple-choice dialog. After All is unticked, the dialog is read
		// again as the latest one, GAME is ticked, and cancelling applies the choice.
		spinner.performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // unticks All
		ShadowLooper.idleMainLooper();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(pick).clickOnItem(1); // GAME
		pick.cancel();
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// Once the filter applies, only the GAME app is left, and positionOf confirms that it is
		// chess.
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		positionOf(grid, "com.example.chess");

		assertShapesAct(activity, 7);
		// An orphaned cloud exists, so the restore button shows and starts RestoreOrphansActivity.
		View orphans = activity.findViewById(R.id.restore_orphans);
		assertEquals(View.VISIBLE, orphans.getVisibility());
		orphans.performClick();
		assertEquals(RestoreOrphansActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
