package dyna.logix.bookmarkbubbles.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.widgets.R;

/** The rules of WidgetBubbleUtils that the jobs rest on, through its members as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetBubbleUtilsTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final PrefsWrapper prefs = PrefsWrapper.defaultPrefs(context);

	@Test
	public void linksOfEachKindAreFormedAndParsedAlike() {
		// a home link's fields keep ':' as '░'; an unlabelled one shows its host
		assertEquals("example.com", WidgetBubbleUtils.shortenUrl("https\u2591//www.example.com/api/on\u2592POST\u2592x=1"));

		// a contact link "contact:<lookupKey>:<name>" with the bubble id: each action, and the bubble grows
		BookmarkDatabase db = new BookmarkDatabase(context);
		long id = db.addBookmark("contact:ann42:Ann", -7, false);
		String[] tap = {"contact:ann42:Ann", "" + id, "7"};
		assertEquals(-7, WidgetBubbleUtils.runContactAction(db, tap, 0, prefs, context, 1, "+1 555 0100"));
		Intent dial = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+1 555 0100", dial.getData().getSchemeSpecificPart());
		WidgetBubbleUtils.runContactAction(db, tap, 0, prefs, context, 3, "ann@example.com");
		assertEquals(Uri.parse("mailto:ann@example.com"), shadowOf(context).getNextStartedActivity().getData());
		// no number to be found (no contact data here), or the plain action: the contact's card
		WidgetBubbleUtils.runContactAction(db, tap, 0, prefs, context, 2, null);
		Intent card = shadowOf(context).getNextStartedActivity();
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "ann42"), card.getData());
		assertTrue(db.readBookmark(id).getSize() > 1);
		db.close();
	}

	@Test
	public void sizeAndFolderAreEncodedSoThatDecodeFolderAndAbsModTenReadThemBack() {
		int[] folders = {3, 0, -1, -12};
		for (int folder : folders)
			for (int weight = 1; weight <= 9; weight++) {
				int value = WidgetBubbleUtils.encodeSize(folder, weight);
				assertEquals(folder, WidgetBubbleUtils.decodeFolder(value));
				assertEquals(weight, Math.abs(value) % 10);
			}
		prefs.edit().putString("title]12", "Games").apply();
		assertEquals(context.getString(R.string.wf_favorites), WidgetBubbleUtils.describeCloud(WidgetBubbleUtils.encodeSize(3, 5), context, prefs));
		assertEquals(context.getString(R.string.hidden), WidgetBubbleUtils.describeCloud(WidgetBubbleUtils.encodeSize(0, 5), context, prefs));
		assertEquals(context.getString(R.string.wf_archive), WidgetBubbleUtils.describeCloud(WidgetBubbleUtils.encodeSize(-1, 5), context, prefs));
		assertTrue(WidgetBubbleUtils.describeCloud(WidgetBubbleUtils.encodeSize(-12, 5), context, prefs).endsWith("Games"));
	}

	@Test
	public void cloudIdsOfAppsContactsFoldersAndTheWatchFollowTheirConventions() {
		assertTrue(WidgetBubbleUtils.isSentinelId(2147483547));
		assertTrue(WidgetBubbleUtils.isSentinelId(-2147483547));
		assertFalse(WidgetBubbleUtils.isSentinelId(2147483546));

		// per-cloud settings: key + abs(id), falling back to the global key, then the default
		assertEquals(30, WidgetBubbleUtils.getIntForId(-7, prefs, "max", 30));
		WidgetBubbleUtils.putIntOrDefault(0, prefs, "max", 30, 20);
		assertEquals(20, WidgetBubbleUtils.getIntForId(5, prefs, "max", 30));
		WidgetBubbleUtils.putIntOrDefault(-7, prefs, "max", 30, 10);
		assertEquals(10, prefs.getInt("max7", 0));
		assertEquals(10, WidgetBubbleUtils.getIntForId(7, prefs, "max", 30));
		// set back to what it would read anyway, the cloud's own value goes and it follows the global one again
		WidgetBubbleUtils.putIntOrDefault(-7, prefs, "max", 30, 20);
		assertFalse(prefs.contains("max7"));

		// folder clouds fall back to the default folder's colour, other clouds to the global colour
		prefs.edit().putInt("color", 0xFF0000FF).putInt("color99999", 0xFF00FF00).apply();
		assertEquals(0xFF00FF00, WidgetBubbleUtils.getBubbleColor(prefs, 100003));
		assertEquals(0xFF0000FF, WidgetBubbleUtils.getBubbleColor(prefs, -7));
		assertEquals(0xFF0000FF, WidgetBubbleUtils.getBubbleColor(prefs, 2147483547));

		// names: widget, folder and high folder clouds by type, numbered; a stored name wins
		String apps = context.getString(R.string.type_name_apps), contacts = context.getString(R.string.type_name_contacts);
		assertEquals(String.format(context.getString(R.string.type_label_widget), apps) + " 5", WidgetBubbleUtils.buildWidgetLabel(context, 5, 1));
		assertEquals(String.format(context.getString(R.string.type_label_folder), contacts) + " 4", WidgetBubbleUtils.buildWidgetLabel(context, -100003, 2));
		assertEquals(String.format(context.getString(R.string.type_label_cloud), apps) + " 1", WidgetBubbleUtils.buildWidgetLabel(context, 199999, 1));
		assertEquals(WidgetBubbleUtils.buildWidgetLabel(context, 7, 2) + " (3)", WidgetBubbleUtils.buildItemTitle(context, prefs, -7, 7, 3));
		prefs.edit().putString("name7", "Friends").apply();
		assertEquals("Friends (3)", WidgetBubbleUtils.buildItemTitle(context, prefs, -7, 7, 3));
	}

	@Test
	public void freeSlotsCountAgainstTheCloudsMaximumCappedByTheHardLimit() {
		assertEquals(WidgetBubbleUtils.MAX_BUBBLES, WidgetBubbleUtils.getMaxSize(5, null));
		assertEquals(30, WidgetBubbleUtils.getMaxSize(5, prefs));
		WidgetBubbleUtils.putIntOrDefault(5, prefs, "max", 30, 99);
		assertEquals(WidgetBubbleUtils.MAX_BUBBLES, WidgetBubbleUtils.getMaxSize(5, prefs));
		assertTrue(WidgetBubbleUtils.shouldDeleteDwarfs(5, prefs));
		WidgetBubbleUtils.putBoolOrDefault(0, prefs, "del_dwarfs", true, false);
		assertFalse(WidgetBubbleUtils.shouldDeleteDwarfs(5, prefs));

		BookmarkDatabase db = new BookmarkDatabase(context);
		db.addBookmark("http://example.com", 5, false);
		assertEquals(WidgetBubbleUtils.MAX_BUBBLES - 1, db.getFreeSlots(prefs, 5));
		db.close();
	}
}
