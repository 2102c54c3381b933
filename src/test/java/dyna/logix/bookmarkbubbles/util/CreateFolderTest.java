/*
 * Checks two folder flows under Robolectric. createShortcut starts a folder activity with
 * ACTION_CREATE_SHORTCUT, types a name and presses create, and the test reads the shortcut intent,
 * name and icon from the result. restore puts two app bookmarks in cloud 3, marks it orphaned,
 * opens RestoreOrphansActivity and picks the orphan from its list. The tests then check where the
 * bookmarks, colour and orphan set end up, which broadcast or offer follows, and which pinned
 * shortcut gets disabled.
 */
package dyna.logix.bookmarkbubbles.util;

import dyna.logix.bookmarkbubbles.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.util.ReflectionHelpers;

import app.cloud.PrefsWrapper;
import com.android.billingclient.api.BillingStandIn;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.GoProActivity;
import dyna.logix.bookmarkbubbles.ListAppsActivityTest;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.widgets.R;

/**
 * Folder clouds made as home-screen shortcuts (CREATE_SHORTCUT), and an
 * orphaned cloud restored onto a new widget.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateFolderTest {
	private Context context;
	private PrefsWrapper prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PrefsWrapper.defaultPrefs(context);
		// Reset here and in tearDown so no purchase is recorded when a test starts.
		BillingStandIn.reset();
		TestHost.giveSignature(context);
	}

	@After
	public void tearDown() {
		BillingStandIn.reset();
	}

	private Activity createShortcut(Class<? extends Activity> type, String name) {
		Activity activity = Robolectric.buildActivity(type,
				new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(context, type)).setup().get();
		((EditText) activity.findViewById(R.id.pop_name)).setText(name);
		activity.findViewById(R.id.pop_create).performClick();
		// Pressing create must finish the activity with RESULT_OK for the result intent to be
		// read.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return activity;
	}

	@Test
	public void createShortcutReturnsFolderIntentNameAndIcon() {
		BookmarkDatabase db = new BookmarkDatabase(context);
		// The apps folder is expected to use the next low widget id and the contacts folder its
		// negative; the bookmark folder uses FOLDER_BASE instead.
		int next = db.nextLowWidgetId();
		db.close();
		// Each row holds the activity class, the expected widget extra of the open intent and the
		// expected icon resource.
		Object[][] types = {{CreateAppsFolder.class, next, R.drawable.ic_apps},
				{CreateBookmarkFolder.class, WidgetBubbleUtils.FOLDER_BASE, R.drawable.ic_http_bubble},
				{CreateContactsFolder.class, -next, R.drawable.ic_contacts}};
		for (Object[] type : types) {
			@SuppressWarnings("unchecked")
			Intent result = shadowOf(createShortcut((Class<? extends Activity>) type[0], "Games")).getResultIntent();
			assertEquals("Games", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			Intent open = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			assertEquals(FolderDialog.class.getName(), open.getComponent().getClassName());
			assertEquals(type[1], open.getIntExtra("widget", 0));
			Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			// Compared by resource name, the form ShortcutIconResource carries.
			assertEquals(context.getResources().getResourceName((Integer) type[2]), icon.resourceName);
		}
	}

	private AlertDialog restore(int widgetId) {
		BookmarkDatabase db = new BookmarkDatabase(context);
		db.addBookmark("app:com.example.maps:com.example.maps.Main", 3, true);
		db.addBookmark("app:com.example.mail:com.example.mail.Main", 3, true);
		db.close();
		// Cloud 3 becomes the only orphan, with its colour stored as color3.
		prefs.edit().putStringSet("orphans", new HashSet<>(Collections.singleton("3"))).putInt("color3", 0xFF123456).apply();
		// as MyWidgetProvider.tryRestoreOrphans starts it for a new apps widget
		Robolectric.buildActivity(RestoreOrphansActivity.class, new Intent(context, RestoreOrphansActivity.class)
				.putExtra("widget", widgetId).putExtra("iam", 1)).setup();
		// The first list entry is the picker, so index 1 is orphan 3.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount()); // the picker entry and orphan 3
		shadowOf(dialog).clickOnItem(1);
		// Runs the work posted by the choice before the caller checks the database.
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void restoreOrphanOntoNewWidget() {
		// Widget 5 is bound to the apps provider, so the restore has a widget to redraw.
		shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(5, new ComponentName(context, MyAppsWidgetProvider.class));
		restore(5);
		BookmarkDatabase db = new BookmarkDatabase(context);
		// Both bookmarks move from cloud 3 to 5, and none stay behind.
		assertEquals(2, db.countWidgetItems(5));
		assertEquals(0, db.countWidgetItems(3));
		db.close();
		assertTrue(prefs.getStringSet("orphans", null).isEmpty());
		assertEquals(0xFF123456, prefs.getInt("color5", 0)); // the restored cloud keeps its colour
		boolean redrawn = false;
		// Scans every broadcast for an update addressed to MyAppsWidgetProvider; any one is
		// enough.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			redrawn |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
					&& MyAppsWidgetProvider.class.getName().equals(sent.getComponent().getClassName());
		assertTrue(redrawn);
	}

	@Test
	public void restoreIntoFolderIsLockedUnpaid() {
		// Id 100005 is not bound to any provider here.
		restore(100005);
		BookmarkDatabase db = new BookmarkDatabase(context);
		// Unpaid, the bookmarks stay in cloud 3 and 3 stays an orphan; the premium offer opens
		// with a nonzero feature extra.
		assertEquals(2, db.countWidgetItems(3));
		assertEquals(0, db.countWidgetItems(100005));
		db.close();
		Set<String> orphans = prefs.getStringSet("orphans", null);
		assertTrue(orphans.contains("3"));
		Intent pro = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GoProActivity.class.getName(), pro.getComponent().getClassName());
		assertFalse(pro.getIntExtra("feature", 0) == 0);
	}

	@Test
	public void contactsFolderOrphanIsListedOnceAndRestoredWithItsSign() {
		BookmarkDatabase db = new BookmarkDatabase(context);
		// Two orphans: -100005 holding a contact and 199998 holding an app.
		db.addBookmark("contact:Ann", -100005, true);
		db.addBookmark("app:com.example.maps:com.example.maps.Main", 199998, true);
		db.close();
		prefs.edit().putStringSet("orphans", new HashSet<>(java.util.Arrays.asList("-100005", "199998"))).apply();
		// the contacts folder was pinned as a shortcut when it was made
		WidgetBubbleUtils.createFolderIntentWithIcon(true, context, -100005, "Friends", 2, null);
		ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
		assertEquals("folder-100005", shortcuts.getPinnedShortcuts().get(0).getId());

		// as MyWidgetProvider.tryRestoreOrphans starts it for a new contacts widget
		Robolectric.buildActivity(RestoreOrphansActivity.class, new Intent(context, RestoreOrphansActivity.class)
				.putExtra("widget", -7).putExtra("iam", 2)).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, dialog.getListView().getAdapter().getCount()); // the picker entry, -100005 and 199998 once
		// With widget -7 passed in, the restored contact is counted under 7.
		shadowOf(dialog).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		db = new BookmarkDatabase(context);
		assertEquals(1, db.countWidgetItems(7));
		db.close();
		// the restored folder's own shortcut is the one disabled
		Map<String, ShortcutInfo> disabled = ReflectionHelpers.getStaticField(ShadowShortcutManager.class, "disabledPinnedShortcuts");
		assertEquals(Collections.singleton("folder-100005"), disabled.keySet());
		// 199998 is left as the only orphan.
		assertEquals(Collections.singleton("199998"), prefs.getStringSet("orphans", null));
	}
}
