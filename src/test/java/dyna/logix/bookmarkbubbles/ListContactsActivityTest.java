/*
 * Robolectric tests drive the contacts widget configuration screen and the watch contacts screen
 * against an in-memory SQLite content provider registered under the contacts authority. setUp
 * resets the billing and watch-link helpers and registers the provider. It then seeds three
 * contacts, two of them members of group 7, titled "Family" with a summary count of 2. Each test
 * grants permissions, builds an activity from an intent and waits for the background load by
 * polling the grid adapter's count. It then taps or clicks as a user would and checks the bookmark
 * database, preferences, result intent, started services and watch messages.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

import app.bubbles.ui.CachedItem;
import app.bubbles.ui.ContactAdapter;
import app.bubbles.ui.ContactMatcher;
import app.cloud.PrefsWrapper;
import com.android.billingclient.api.BillingStandIn;
import dyna.logix.bookmarkbubbles.widgets.R;
import watchlink.standin.WatchLink;

/**
 * ListContactsActivity configuring a contacts widget and
 * ListWearContactsActivity editing the watch contacts, on contacts from a provider the test
 * registers for the contacts authority.
 */
@RunWith(RobolectricTestRunner.class)
public class ListContactsActivityTest {
	/**
	 * Widget id given to ListWearContactsActivity as the "widget" extra; the bookmarks it adds are
	 * looked up under cloud -WATCH, while assertShapesAct takes it positive.
	 */
	private static final int WATCH = 2147483547;
	/**
	 * The Robolectric application, fetched again before each test and used for the resolver,
	 * preferences and file paths.
	 */
	private Context context;

	/** Stands in for the phone's contacts: contacts, data rows (group memberships) and group summaries. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * In-memory database from SQLiteDatabase.create(null); setUp registers a new provider
		 * before each test, so rows inserted in one test are not read in another.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Column names are the ones the ContactsContract constants resolve to (lookup,
			// display_name, mimetype, data1, title, summ_count), so queries built from those
			// constants work against these tables unchanged.
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_id INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0)");
			// The data table repeats the contact columns so that a group membership row carries
			// its contact's lookup key and display name alongside mimetype and data1.
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, photo_id INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0, mimetype TEXT, data1 TEXT, is_primary INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE groups_summary (_id INTEGER PRIMARY KEY, title TEXT, summ_count INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String table = uri.getPathSegments().get(0);
			// Only the first path segment picks the table, so a URI such as .../data/5 still reads
			// the whole data table; any other table name yields a null cursor rather than an
			// exception.
			if (!table.matches("contacts|data|groups_summary")) return null;
			// Projection, selection and arguments pass straight to SQLite; the sort order loses
			// its "COLLATE LOCALIZED " part, so "display_name COLLATE LOCALIZED ASC" reaches
			// SQLite as "display_name ASC".
			return db.query(table, projection, selection, args, null, null, sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED ", ""));
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the request URI: the first contact inserted comes back
			// as .../contacts/1. SQLiteDatabase.insert returns -1 on failure, which would give
			// .../contacts/-1.
			return Uri.withAppendedPath(uri, "" + db.insert(uri.getPathSegments().get(0), null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Reports that no rows changed; the tests never update or delete through the resolver.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		BillingStandIn.reset();
		WatchLink.reset();
		TestHost.giveSignature(context);
		// A static field outlives a single test in the same JVM, so it is cleared here to keep an
		// update task from an earlier test from being seen.
		MyWidgetProvider.updateTask = null;
		// Must come before the inserts below, which go through the content resolver to this
		// provider.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// Émile and Bob join group 7; Anna's 0 skips the membership row, so a filter on group 7
		// lists two of the three.
		addContact("k1", "Émile Zola", 7);
		addContact("k2", "Anna Lee", 0);
		addContact("k3", "Bob Stone", 7);
		ContentValues group = new ContentValues();
		group.put(ContactsContract.Groups._ID, 7);
		group.put(ContactsContract.Groups.TITLE, "Family");
		group.put(ContactsContract.Groups.SUMMARY_COUNT, 2);
		// CONTENT_SUMMARY_URI's first path segment is groups_summary, so this row lands in the
		// summary table that holds group titles and counts.
		context.getContentResolver().insert(ContactsContract.Groups.CONTENT_SUMMARY_URI, group);
	}

	@After
	public void tearDown() {
		BillingStandIn.reset();
		WatchLink.reset();
	}

	/**
	 * Inserts the contact row, then, unless group is 0, a data row copying the lookup key and name
	 * with the GroupMembership mimetype and the group id as text in data1.
	 */
	private void addContact(String lookup, String name, int group) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.LOOKUP_KEY, lookup);
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
		if (group == 0) return;
		ContentValues member = new ContentValues(contact);
		member.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
		member.put(ContactsContract.Data.DATA1, "" + group);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, member);
	}

	private static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/**
	 * Linear scan comparing each CachedItem's url with the name; a missing entry fails with an
	 * AssertionError naming it instead of returning -1.
	 */
	private static int positionOf(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (name.equals(((CachedItem) grid.getAdapter().getItem(i)).url)) return i;
		throw new AssertionError(name + " is not listed");
	}

	private static void tap(GridView grid, String name) {
		int position = positionOf(grid, name);
		// A real row view is built through getView so the click listener receives a view; the
		// position doubles as the item id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** Clicks the button with this text, as the user does. */
	static void clickButton(View view, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Matches by displayed text, case-insensitively; the first match is clicked, and an empty
		// result fails with the text as the message.
		view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertFalse(text, found.isEmpty());
		found.get(0).performClick();
	}

	/**
	 * Opens its own BookmarkDatabase for the lookup by cloud and link and closes it before
	 * returning the id.
	 */
	private static long bubbleId(Context context, int cloud, String link) {
		BookmarkDatabase db = new BookmarkDatabase(context);
		long id = db.findBookmarkId(cloud, link);
		db.close();
		return id;
	}

	private static GridView listed(Activity activity, int count) throws InterruptedException {
		GridView grid = activity.findViewById(R.id.gridView);
		// Loading happens off the main thread, so this polls until an adapter is set and holds
		// exactly count items; a count that never matches ends in waitUntil's failure.
		ListAppsActivityTest.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		return grid;
	}

	/** A contact without a photo: a disc in its colour with the initials only, no second line. */
	private static void assertInitialsDisc(File file) {
		Bitmap icon = BitmapFactory.decodeFile(file.getPath());
		assertEquals(icon.getWidth(), icon.getHeight());
		assertTrue(icon.getWidth() >= 96);
		// Shifting right by 24 without sign extension leaves the alpha byte, which must be 0 in
		// the corner outside the disc.
		assertEquals(0, icon.getPixel(0, 0) >>> 24);
		assertEquals(0xFF388E3C, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 8)); // "Zola": green
		int top = icon.getHeight(), bottom = 0;
		for (int y = 0; y < icon.getHeight(); y++)
			for (int x = 0; x < icon.getWidth(); x++)
				if ((icon.getPixel(x, y) & 0xFFFFFF) == 0xFFFFFF) {
					top = Math.min(top, y);
					bottom = y;
				}
		// A second line of text would push the white rows apart by 24 px or more.
		assertTrue(bottom - top < 24); // one line of text
	}

	@Test
	@Config(qualifiers = "w360dp-h780dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void configureContactsWidgetFiltersMatchesAndStoresCloud() throws Exception {
		grant(Manifest.permission.READ_CONTACTS);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		shadowOf(manager).bindAppWidgetId(9, new ComponentName(context, MyContactsWidgetProvider.class));
		// "categ9" holds the group filter for widget 9; "7" is the Family group id inserted in
		// setUp.
		PrefsWrapper.defaultPrefs(context).edit().putString("categ9", "7").apply(); // the Family group
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, ListContactsActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
		ActivityController<ListContactsActivity> controller = Robolectric.buildActivity(ListContactsActivity.class, intent).setup();
		ListContactsActivity activity = controller.get();
		GridView grid = listed(activity, 2); // Émile and Bob, not Anna
		positionOf(grid, "Bob Stone");
		// Runs UI work posted to the main looper so the grid's row views are laid out before the
		// layout assertions.
		ShadowLooper.idleMainLooper();
		ListAppsActivityTest.assertNameUnderImage(grid);
		assertFalse(activity.findViewById(R.id.textWait).isShown());

		((EditText) activity.findViewById(R.id.tSearch)).setText("emile"); // matches without the accent
		// Advances the main looper's clock by 600 ms so work posted with a delay after the text
		// change runs before the grid is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		grid = listed(activity, 1);
		tap(grid, "Émile Zola");
		// Contacts are stored under the negated widget id as cloud, with the link "contact:" +
		// lookup key + ":" + display name.
		long id = bubbleId(context, -9, "contact:k1:Émile Zola");
		assertTrue(id > 0);
		// The bubble's icon file is named from the new bookmark id, e.g. id 4 gives
		// files/icon4.png.
		assertInitialsDisc(new File(context.getFilesDir(), "icon" + id + ".png"));
		ListAppsActivityTest.assertShapesAct(activity, -9);

		ListAppsActivityTest.clickDone(activity);
		assertTrue(activity.isFinishing());
		// The result is read after pausing, once the finishing activity has gone through its
		// lifecycle.
		controller.pause();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(9, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The widget is drawn asynchronously, so the test waits until the manager holds views for
		// id 9.
		ListAppsActivityTest.waitUntil(() -> shadowOf(manager).getViewFor(9) != null);
	}

	@Test
	public void recycledRowOfAContactWithoutPhotoShowsTheContactsIcon() {
		// The two rows differ in group (7 and 0); neither has a photo set.
		ContactAdapter adapter = new ContactAdapter(context, Arrays.asList(new CachedItem("k1", "Émile Zola", 7), new CachedItem("k2", "Anna Lee", 0)));
		View row = adapter.getView(0, null, null);
		// scrolled before Émile's photo has loaded: the row is reused for Anna
		adapter.getView(1, row, null);
		TestHost.waitFor(() -> false, 10);
		ImageView image = row.findViewById(R.id.imageView);
		assertNotNull(image.getDrawable());
		// getCreatedFromResId shows the reused row's drawable came from ic_contacts, not a photo
		// loaded for Émile.
		assertEquals(R.drawable.ic_contacts, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void chosenGroupsListEachOfTheirContactsOnce() {
		ContentValues member = new ContentValues(); // Bob is in the Friends group (8) too
		member.put(ContactsContract.Data.LOOKUP_KEY, "k3");
		member.put(ContactsContract.Data.DISPLAY_NAME, "Bob Stone");
		member.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
		member.put(ContactsContract.Data.DATA1, "8");
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, member);
		// A task that does nothing, passed to the ContactMatcher constructor.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		};
		for (String groups : new String[]{"7|8", "7|-2"}) { // both groups; Family and the incoming calls
			List<String> listed = new ArrayList<>();
			// Each result's title carries the lookup key, so the list compares keys; the empty
			// third argument is the search text.
			for (CachedItem item : new ContactMatcher(null, context, "", groups, "All", 1, 9, null, null, 99, task, false, false).getResults())
				listed.add(item.title);
			// Bob (k3) is in groups 7 and 8 yet must appear once, and before Émile (k1); Anna, in
			// no group, is absent.
			assertEquals(groups, Arrays.asList("k3", "k1"), listed);
		}
	}

	@Test
	public void leavingWhileTheCompanionAppIsMissingStopsWaitingForInstalls() throws Exception {
		grant(Manifest.permission.READ_CONTACTS);
		// "categ12" holds the group filter for widget 12; the test asserts nothing about the
		// screen itself, only about what happens after it is gone.
		PrefsWrapper.defaultPrefs(context).edit().putString("categ12", "-2|7").apply(); // recent incoming needs the call log
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, ListContactsActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 12);
		ActivityController<ListContactsActivity> controller = Robolectric.buildActivity(ListContactsActivity.class, intent).setup();
		// Told that the companion app is missing, the user leaves; a later install does not bring the screen back.
		controller.pause().stop().destroy();
		while (shadowOf((Application) context).getNextStartedActivity() != null) ;
		// The added package is another app's, and it arrives after the activity was destroyed.
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf((Application) context).getNextStartedActivity());
	}

	@Test
	public void contactsPermissionDeniedLeavesForSettingsGrantedLoads() throws Exception {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, ListContactsActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 11);
		ActivityController<ListContactsActivity> controller = Robolectric.buildActivity(ListContactsActivity.class, intent).setup();
		ListContactsActivity activity = controller.get();
		// Without READ_CONTACTS granted, the screen opens with an explanation dialog.
		AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(explain);
		assertFalse(activity.findViewById(R.id.spinCategories).isShown()); // no groups read yet
		explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button must lead to a runtime request for READ_CONTACTS as its first
		// permission.
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Robolectric does not answer permission requests, so the test delivers the denial by
		// calling the callback itself.
		activity.onRequestPermissionsResult(19711, new String[]{Manifest.permission.READ_CONTACTS},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(activity.isFinishing());
		// A denial both finishes the screen and opens the app's details page in system settings.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		GridView grid = activity.findViewById(R.id.gridView);
		assertTrue(grid.getAdapter() == null || grid.getAdapter().getCount() == 0);
		controller.pause();
		// Pausing the denied screen must leave widget 11 with no stored items.
		assertEquals(0, new BookmarkDatabase(context).countWidgetItems(11));

		// started again, the user grants it: the contacts load
		activity = Robolectric.buildActivity(ListContactsActivity.class, intent).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Granted in the shadow before the result is delivered, so the contacts query that follows
		// is allowed.
		grant(Manifest.permission.READ_CONTACTS);
		activity.onRequestPermissionsResult(19711, new String[]{Manifest.permission.READ_CONTACTS},
				new int[]{PackageManager.PERMISSION_GRANTED});
		// Advances the main looper by 1100 ms so delayed loading work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// No "categ11" filter is stored, so all three contacts are listed.
		listed(activity, 3);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void watchContactsAddResyncAndRemoveAll() throws Exception {
		grant(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		// Connects a watch in WatchLink before the activity starts.
		WatchLink.connectWatch("watch");
		ActivityController<ListWearContactsActivity> controller = Robolectric.buildActivity(ListWearContactsActivity.class,
				new Intent(context, ListWearContactsActivity.class).putExtra("widget", WATCH)).setup();
		ListWearContactsActivity activity = controller.get();
		tap(listed(activity, 3), "Anna Lee");
		// The watch list stores its contacts under cloud -WATCH with the same link format as the
		// widget.
		assertTrue(bubbleId(context, -WATCH, "contact:k2:Anna Lee") > 0);
		ListAppsActivityTest.assertShapesAct(activity, WATCH);

		ListAppsActivityTest.clickDone(activity); // the watch screen resyncs instead of closing
		assertFalse(activity.isFinishing());
		// Done on the watch screen sets "invalidate_all" in the default preferences.
		assertTrue(PrefsWrapper.defaultPrefs(context).getBoolean("invalidate_all", false));
		// The next service started must be Marker, carrying "/dial_send" as its message extra.
		Intent marker = shadowOf(activity).getNextStartedService();
		assertEquals(Marker.class.getName(), marker.getComponent().getClassName());
		assertEquals("/dial_send", marker.getStringExtra("message"));
		boolean asked = false;
		// ORs over every message sent to the watch; one with the "/start_contacts" path is enough.
		for (WatchLink.Message message : WatchLink.getSentMessages()) asked |= message.path.equals("/start_contacts");
		assertTrue(asked);

		clickButton(activity.getWindow().getDecorView(), "Remove All");
		(ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, new BookmarkDatabase(context).countWidgetItems(WATCH));
	}
}
