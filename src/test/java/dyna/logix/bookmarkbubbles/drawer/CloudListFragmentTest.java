/*
 * Drives the cloud list page under Robolectric on a phone-sized screen. Each test seeds
 * BookmarkDatabase and the default prefs, opens the page through WelcomeActivity's "go" extra and
 * waits for the page's background load. It then checks the rows, the folder clouds made as pinned
 * shortcuts, and the deletion of selected clouds. The helpers row and text read views inside a
 * listed row; text returns "" for a view that is not visible, so an expected "" means that badge
 * is hidden.
 */
package dyna.logix.bookmarkbubbles.drawer;

import dyna.logix.bookmarkbubbles.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.util.FolderDialog;
import dyna.logix.bookmarkbubbles.widgets.R;

/** The cloud list page lists the stored clouds, makes folder clouds and deletes orphans. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class CloudListFragmentTest {
	private Application app;
	private PrefsWrapper prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PrefsWrapper.defaultPrefs(app);
		// cardList is static on WelcomeActivity, so it is emptied here rather than left to each
		// new activity.
		WelcomeActivity.cardList.clear();
		TestHost.giveSignature(app);
		// Both keys are stored before any activity starts. Without primary_wear the launcher hands
		// over to the picker, and a fresh install opens on the premium page (see
		// WelcomeActivityTest).
		prefs.edit().putBoolean("primary_wear", false).putLong("last_premium", System.currentTimeMillis()).apply();
	}

	/** Apps widget 5 with two apps and a link, and the removed folder cloud 100001 "Trips" with one link. */
	private void storeClouds() {
		BookmarkDatabase db = new BookmarkDatabase(app);
		// Widget 5 gets two "app:" entries and one link; its row later shows apps "2" and
		// bookmarks "1". Cloud 100001 is listed only under orphans, with its name in "name100001".
		db.addBookmark("app:com.example.mail:com.example.mail.Main", 5, false);
		db.addBookmark("app:com.example.maps:com.example.maps.Main", 5, false);
		db.addBookmark("https://example.com/", 5, false);
		db.addBookmark("https://example.org/trip", 100001, false);
		db.close();
		prefs.edit().putStringSet("widgets", new HashSet<>(Collections.singleton("5")))
				.putStringSet("orphans", new HashSet<>(Collections.singleton("100001")))
				.putString("name100001", "Trips").apply();
	}

	/** Opens the page from the drawer and waits for its load task to list the clouds. */
	private CloudListFragment openPage() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class,
				new Intent(app, WelcomeActivity.class).putExtra("go", R.id.nav_cloud_list)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		CloudListFragment page = (CloudListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		// The load task does not finish on the main looper alone. This polls up to 250 times with
		// a 20 ms sleep, about 5 s of real time, and idles after each sleep until loadTask is
		// null.
		for (int i = 0; i < 250 && page.loadTask != null; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This fails the test if the load has not finished within the polling limit.
		assertEquals(null, page.loadTask);
		// The extra 100 ms of looper clock lets work posted after the load run before the rows are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return page;
	}

	private static View row(CloudListFragment page, int position) {
		// Only laid-out rows have view holders, so the position must be on the 780dp-high screen.
		return page.recyclerView.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void listsStoredCloudsWithTheirBubbles() {
		// No clouds yet: an empty list, and the add menu opens by itself with its hints.
		CloudListFragment empty = openPage();
		assertEquals(0, empty.recyclerView.getAdapter().getItemCount());
		// The add menu opens on a delay, so 3 s of looper clock pass before its hint text is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, empty.rootView.findViewById(R.id.text_apps).getVisibility());

		storeClouds();
		CloudListFragment page = openPage();
		// There are two rows: widget 5 and the orphaned folder 100001.
		assertEquals(2, page.recyclerView.getAdapter().getItemCount());
		View widget = row(page, 0);
		// A card reads on a phone: its name on one line and its type label inside the card.
		assertEquals(1, ((TextView) widget.findViewById(R.id.name)).getLineCount());
		assertTrue(widget.findViewById(R.id.type).getGlobalVisibleRect(new Rect()));
		assertEquals("2", text(widget, R.id.apps_text));
		assertEquals("1", text(widget, R.id.bookmark_text));
		// Widget 5 stores no contacts, so the contacts badge is hidden.
		assertEquals("", text(widget, R.id.contacts_text));
		View folder = row(page, 1);
		assertEquals("Trips", text(folder, R.id.name));
		assertEquals("", text(folder, R.id.apps_text));
		assertEquals("1", text(folder, R.id.bookmark_text));

		// The folder's open icon shows its bubbles in FolderDialog.
		folder.findViewById(R.id.config).performClick();
		// The config icon starts FolderDialog with the cloud's id as the "widget" extra, here
		// 100001.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(FolderDialog.class.getName(), open.getComponent().getClassName());
		assertEquals(100001, open.getIntExtra("widget", 0));
	}

	@Test
	public void orphanAtTheTopOfTheFolderRangeGetsOneCard() {
		BookmarkDatabase db = new BookmarkDatabase(app);
		// 199998 is treated as the top of the folder numbers; the page must list this orphan
		// exactly once.
		db.addBookmark("https://example.org/edge", 199998, false);
		db.close();
		prefs.edit().putStringSet("orphans", new HashSet<>(Collections.singleton("199998"))).apply();
		assertEquals(1, openPage().recyclerView.getAdapter().getItemCount());
	}

	private static void addFolder(CloudListFragment page, int fab, String name) {
		// The FAB opens a name dialog. Its positive button creates the folder, and the idle runs
		// the work that click posts.
		page.rootView.findViewById(fab).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.pop_name)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShortcutInfo pinned(String id) {
		// This returns null when no pinned shortcut has the id, so a missing shortcut fails at the
		// caller's dereference.
		for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getPinnedShortcuts())
			if (info.getId().equals(id)) return info;
		return null;
	}

	@Test
	public void createsAFolderCloudAsShortcut() {
		CloudListFragment page = openPage();
		addFolder(page, R.id.fab_apps, "Games");
		Intent folder = shadowOf(app).getNextStartedActivity();
		assertEquals(FolderDialog.class.getName(), folder.getComponent().getClassName());
		// The first folder cloud gets number 100000.
		assertEquals(100000, folder.getIntExtra("widget", 0));

		// A contacts folder of the same number is pinned beside the apps folder, not in its place.
		addFolder(page, R.id.fab_contacts, "Friends");
		assertEquals("Games", pinned("folder100000").getShortLabel().toString());
		assertEquals(100000, pinned("folder100000").getIntent().getIntExtra("widget", 0));
		// Contacts folders use the negated number (-100000) and a "folder-" id, so both folders
		// share 100000 without clashing.
		assertEquals("Friends", pinned("folder-100000").getShortLabel().toString());
		assertEquals(-100000, pinned("folder-100000").getIntent().getIntExtra("widget", 0));
	}

	@Test
	public void deletesSelectedOrphanedCloudsButKeepsWidgetsWithBubbles() {
		storeClouds();
		CloudListFragment page = openPage();
		View deleteButton = page.rootView.findViewById(R.id.cloud_delete);
		// The delete button stays hidden until at least one row is selected; both rows are
		// selected here.
		assertEquals(View.GONE, deleteButton.getVisibility());
		row(page, 0).performClick();
		row(page, 1).performClick();
		assertEquals(View.VISIBLE, deleteButton.getVisibility());

		deleteButton.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.delete_clouds_widgets), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		BookmarkDatabase db = new BookmarkDatabase(app);
		assertEquals(0, db.countWidgetItems(100001));
		// After the confirm, only the orphan's bookmark is gone; widget 5 keeps its 3 items and
		// stays in "widgets". The list drops to one row.
		assertEquals(3, db.countWidgetItems(5));
		db.close();
		assertTrue(prefs.getStringSet("orphans", null).isEmpty());
		assertEquals(Arrays.asList("5"), Arrays.asList(prefs.getStringSet("widgets", null).toArray()));
		assertEquals(1, page.recyclerView.getAdapter().getItemCount());
	}
}
