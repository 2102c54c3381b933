/*
 * Covers WelcomeActivity's start paths: the launcher forwarding to the first-run picker or the
 * watch splash, the drawer pages and the "go" extra, the SETTINGS action, the action bar and
 * editor menus, the watch settings page, and HouseAd's picture rotation. setUp and tearDown both
 * reset WatchLink and BillingStandIn and clear the static card list, so sent messages, connected
 * watches and cards do not carry between tests. start builds an activity and runs one second of
 * looper clock. page also asserts that the holder's fragment shows from its top. tapDrawerItem
 * opens the drawer without animation, then fires the menu item.
 */
package dyna.logix.bookmarkbubbles.drawer;

import dyna.logix.bookmarkbubbles.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingStandIn;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.cloud.PrefsWrapper;
import app.ui.PremiumFragment;
import app.ui.WelcomeStepFragment;
import dyna.logix.bookmarkbubbles.ListAppsActivity;
import dyna.logix.bookmarkbubbles.PickPrimaryActivity;
import dyna.logix.bookmarkbubbles.util.HouseAd;
import dyna.logix.bookmarkbubbles.widgets.R;
import watchlink.standin.WatchLink;

/** The launcher start, the first-run picker, the drawer pages, the action bar and the watch page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class WelcomeActivityTest {
	private Application app;
	private PrefsWrapper prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PrefsWrapper.defaultPrefs(app);
		// These static resets clear messages and watches left by an earlier test.
		WatchLink.reset();
		BillingStandIn.reset();
		WelcomeActivity.cardList.clear();
		TestHost.giveSignature(app);
	}

	@After
	public void tearDown() {
		WatchLink.reset();
		BillingStandIn.reset();
	}

	private static void idle() {
		// This advances the main looper's clock by one second, without any real waiting, so
		// delayed posts up to that point run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private WelcomeActivity start(Intent intent) {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** The page in the holder, which must show from its top on the phone-sized screen as it opens. */
	private static Fragment page(WelcomeActivity activity) {
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		Rect shown = new Rect();
		int[] at = new int[2];
		// getGlobalVisibleRect is false when nothing of the view shows. The visible top equals the
		// window top only when the page's first row is on screen, not scrolled or covered.
		assertTrue(page.getView().getGlobalVisibleRect(shown));
		page.getView().getLocationInWindow(at);
		assertEquals(at[1], shown.top);
		return page;
	}

	private void tapDrawerItem(WelcomeActivity activity, int itemId) {
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
		idle();
	}

	@Test
	public void launcherOpensPickerOnFreshInstallThenMainScreenWithDrawer() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		// With primary_wear not yet stored, WelcomeActivity finishes at once and hands over to
		// PickPrimaryActivity.
		assertTrue(first.isFinishing());
		Intent toPicker = shadowOf(first).getNextStartedActivity();
		assertEquals(PickPrimaryActivity.class.getName(), toPicker.getComponent().getClassName());

		// Back on the picker's first page leaves without a choice: nothing is stored, the main screen stays closed.
		PickPrimaryActivity cancelled = Robolectric.buildActivity(PickPrimaryActivity.class, toPicker).setup().get();
		cancelled.onBackPressed();
		assertTrue(cancelled.isFinishing());
		assertNull(shadowOf(cancelled).getNextStartedActivity());
		assertFalse(prefs.contains("primary_wear"));

		// The picker's Next button walks its pages; on the last one the choice is stored and the main screen opens.
		PickPrimaryActivity picker = Robolectric.buildActivity(PickPrimaryActivity.class, toPicker).setup().get();
		ViewPager pager = picker.findViewById(R.id.pager);
		int pages = pager.getAdapter().getCount();
		assertTrue(pages > 2);
		// Next is pressed pages − 1 times, each moving exactly one page. With 3 pages the current
		// item goes 1, then 2, and the extra press on the last page finishes the picker.
		for (int i = 1; i < pages; i++) {
			picker.findViewById(R.id.next).performClick();
			assertEquals(i, pager.getCurrentItem());
		}
		picker.findViewById(R.id.next).performClick();
		assertTrue(picker.isFinishing());
		// The default of true makes this pass only if false was actually stored, not merely
		// absent.
		assertFalse(prefs.getBoolean("primary_wear", true));
		assertTrue(prefs.getBoolean("easy", false));
		Intent toMain = shadowOf(picker).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), toMain.getComponent().getClassName());

		WelcomeActivity main = start(toMain);
		assertFalse(main.isFinishing());
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		NavigationView nav = main.findViewById(R.id.nav_view);
		Menu menu = nav.getMenu();
		assertTrue(menu.findItem(R.id.nav_widget).isVisible());
		assertTrue(menu.findItem(R.id.nav_cloud_list).isVisible());
		// nav_widget2 belongs to the SETTINGS screen's menu and is hidden on the launcher's main
		// screen.
		assertFalse(menu.findItem(R.id.nav_widget2).isVisible());
		// A fresh install is unpaid: the main screen opens on the premium page.
		assertEquals(R.id.nav_premium, nav.getCheckedItem().getItemId());
		assertTrue(page(main) instanceof PremiumFragment);
	}

	@Test
	public void backOnTheWatchSplashAddsNoIntroTime() {
		// With primary_wear true, the launch forwards to PickPrimaryActivity with "splash_new".
		// Backing out there must leave intro_seconds at 0.
		prefs.edit().putBoolean("primary_wear", true).putLong("last_premium", System.currentTimeMillis()).apply();
		WelcomeActivity first = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Intent toSplash = shadowOf(first).getNextStartedActivity();
		assertTrue(toSplash.hasExtra("splash_new"));
		PickPrimaryActivity splash = Robolectric.buildActivity(PickPrimaryActivity.class, toSplash).setup().get();
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
		assertEquals(0, prefs.getInt("intro_seconds", 0));
	}

	@Test
	public void drawerItemsGoExtraAndSettingsActionOpenTheirPages() {
		prefs.edit().putBoolean("primary_wear", false).putLong("last_premium", System.currentTimeMillis()).apply();
		WelcomeActivity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertTrue(page(activity) instanceof CloudListFragment);

		tapDrawerItem(activity, R.id.nav_widget);
		assertTrue(page(activity) instanceof WidgetSettingsFragment);
		// The widget page stores last_nav 2, and the cloud list stores 1 further down.
		assertEquals(2, prefs.getInt("last_nav", 0));
		// The page's Categories button offers the download, which starts behind a disabled button.
		PausedExecutorService downloads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		activity.findViewById(R.id.bCategories).performClick();
		assertEquals(app.getString(R.string.download_categories_title), latestDialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(activity.findViewById(R.id.bCategories).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressLoad).getVisibility());
		assertTrue(downloads.hasQueuedTasks());
		ShadowPausedAsyncTask.reset();
		// Scrolled to its end, the page gives way to the next one, which shows from its top.
		ViewGroup column = (ViewGroup) ((ViewGroup) page(activity).getView()).getChildAt(0);
		View end = column.getChildAt(column.getChildCount() - 1);
		end.requestRectangleOnScreen(new Rect(0, 0, end.getWidth(), end.getHeight()), true);
		tapDrawerItem(activity, R.id.nav_premium);
		assertTrue(page(activity) instanceof PremiumFragment);
		// lastOptionsMenu is WelcomeActivity's static handle on its latest options menu. On the
		// premium page, share and delete are hidden.
		assertFalse(WelcomeActivity.lastOptionsMenu.findItem(R.id.share).isVisible());
		assertFalse(WelcomeActivity.lastOptionsMenu.findItem(R.id.delete).isVisible());
		tapDrawerItem(activity, R.id.nav_cloud_list);
		assertTrue(page(activity) instanceof CloudListFragment);
		assertEquals(1, prefs.getInt("last_nav", 0));

		// The go extra picks the page over the remembered one; -1 is the premium card.
		prefs.edit().putInt("last_nav", 2).apply();
		assertTrue(page(start(new Intent(app, WelcomeActivity.class).putExtra("go", R.id.nav_cloud_list))) instanceof CloudListFragment);
		assertTrue(page(start(new Intent(app, WelcomeActivity.class).putExtra("go", -1))) instanceof PremiumFragment);

		// The SETTINGS action opens the watch-first screen: its own copies of the widget and cloud items.
		WelcomeActivity settings = start(new Intent("dyna.logix.bookmarkbubbles.SETTINGS"));
		NavigationView nav = settings.findViewById(R.id.nav_view);
		assertTrue(nav.getMenu().findItem(R.id.nav_widget2).isVisible());
		assertFalse(nav.getMenu().findItem(R.id.nav_widget).isVisible());
		assertEquals(R.id.nav_cloud_list2, nav.getCheckedItem().getItemId());
		assertTrue(page(settings) instanceof CloudListFragment);
	}

	@Test
	public void goMinusTwoOpensTheWearCard() {
		// The wear card opens in place of the remembered card, and stays open when it is the remembered one.
		prefs.edit().putBoolean("primary_wear", false).putLong("last_premium", System.currentTimeMillis())
				.putInt("show_card", R.id.title_global).apply();
		assertEquals(R.id.title_wear, start(new Intent(app, WelcomeActivity.class).putExtra("go", -2)).visibleCardId);
		assertEquals(R.id.title_wear, start(new Intent(app, WelcomeActivity.class).putExtra("go", -2)).visibleCardId);
	}

	@Test
	public void watchPageShowsNoWatchUntilAWatchConnects() {
		prefs.edit().putBoolean("primary_wear", false).putLong("last_premium", System.currentTimeMillis()).apply();
		Intent settingsIntent = new Intent("dyna.logix.bookmarkbubbles.SETTINGS");
		WelcomeActivity activity = start(settingsIntent);
		// In this state the SETTINGS screen opens on WelcomeStepFragment. Its watch settings
		// button stays hidden while no watch is connected.
		assertTrue(page(activity) instanceof WelcomeStepFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.bWearSettings).getVisibility());

		// A setting tapped without a watch is stored and handed to the watch link, which has no watch to take it.
		activity.findViewById(R.id.long1).performClick();
		// The last sent message is the tap: path "/setting/<key>" and data "1". The same key holds
		// 1 in the wear prefs, so the choice is kept locally.
		WatchLink.Message sent = WatchLink.getSentMessages().get(WatchLink.getSentMessages().size() - 1);
		assertTrue(sent.path.startsWith("/setting/"));
		assertEquals("1", new String(sent.data));
		assertEquals(1, PrefsWrapper.wearPrefs(app).getInt(sent.path.substring("/setting/".length()), -1));

		// The ambient choice is a setting of its own: the long-press choice reopens as tapped.
		activity.findViewById(R.id.ambient_clock_only).performClick();

		// After a watch connects, a new start restores both radio choices from the stored prefs,
		// shows the watch settings button, and sends "/fetch_settings".
		WatchLink.connectWatch("watch-1");
		WelcomeActivity connected = start(settingsIntent);
		assertTrue(((RadioButton) connected.findViewById(R.id.long1)).isChecked());
		assertTrue(((RadioButton) connected.findViewById(R.id.ambient_clock_only)).isChecked());
		assertEquals(View.VISIBLE, connected.findViewById(R.id.bWearSettings).getVisibility());
		boolean fetched = false;
		for (WatchLink.Message message : WatchLink.getSentMessages()) fetched |= message.path.equals("/fetch_settings");
		assertTrue(fetched);
	}

	private static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void actionBarItemsActThroughTheirHandlers() {
		prefs.edit().putBoolean("primary_wear", false).putLong("last_premium", System.currentTimeMillis()).apply();
		WelcomeActivity main = start(new Intent(app, WelcomeActivity.class).putExtra("go", R.id.nav_cloud_list));
		Menu menu = WelcomeActivity.lastOptionsMenu;
		// Share acts on the cloud list; Delete waits for a selection.
		assertTrue(menu.findItem(R.id.share).isVisible());
		assertFalse(menu.findItem(R.id.delete).isVisible());
		// Each pair is a menu item id and the string resource expected as the title of the dialog
		// it shows. performIdentifierAction returning true means the item was handled.
		int[][] dialogs = {{R.id.share, R.string.export}, {R.id.delete, R.string.delete},
				{R.id.disconnected, R.string.no_wear_device}, {R.id.action_email, R.string.email_dev_title}};
		for (int[] item : dialogs) {
			assertTrue(menu.performIdentifierAction(item[0], 0));
			assertEquals(app.getString(item[1]), latestDialogTitle());
		}
		// Go Pro finishes the screen and restarts it with "go" set to card_premium.
		menu.performIdentifierAction(R.id.action_go_pro, 0);
		assertTrue(main.isFinishing());
		assertEquals(R.id.card_premium, shadowOf(main).getNextStartedActivity().getIntExtra("go", 0));

		// The editors' menu: help with translating, and the choice of primary device.
		ListAppsActivity editor = Robolectric.buildActivity(ListAppsActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, ListAppsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup().get();
		Menu editorMenu = new MenuBuilder(editor);
		editor.onCreateOptionsMenu(editorMenu);
		// The editor's menu has none of the cloud list's share, delete or disconnected items.
		for (int none : new int[] {R.id.share, R.id.delete, R.id.disconnected}) assertNull(editorMenu.findItem(none));
		editorMenu.performIdentifierAction(R.id.action_translate, 0);
		assertEquals(app.getString(R.string.local_new_title), latestDialogTitle());
		editorMenu.performIdentifierAction(R.id.action_primary, 0);
		assertTrue(editor.isFinishing());
		Intent picker;
		while (!(picker = shadowOf(editor).getNextStartedActivity()).getComponent().getClassName().equals(PickPrimaryActivity.class.getName()));
		assertTrue(picker.getBooleanExtra("primary_wear", false));
	}

	/** The house ad that the main screen shows, attached while visible (both its hooks fire), turns one picture per 5 s. */
	@Test
	public void houseAdTurnsOnePicturePerFiveSeconds() {
		// A plain Activity hosts the HouseAd, so only the ad's own timing drives the picture
		// changes.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		HouseAd ad = new HouseAd(screen, null);
		screen.setContentView(ad);
		ImageView top = ad.findViewById(R.id.top);
		int[] dogs = {R.drawable.en_dog1, R.drawable.en_dog2, R.drawable.en_dog3};
		int shown = 0;
		while (dogs[shown] != shadowOf(top.getDrawable()).getCreatedFromResId()) shown++;
		for (int turn = 1; turn <= 3; turn++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// Each 5 s of looper clock advances one picture, wrapping modulo 3. Starting at index
			// 2, turn 1 expects (2+1)%3 = 0 and turn 2 expects 1.
			assertEquals(dogs[(shown + turn) % 3], shadowOf(top.getDrawable()).getCreatedFromResId());
		}
	}
}
