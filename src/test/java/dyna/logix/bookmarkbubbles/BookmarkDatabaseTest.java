package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;

/** The data layer's rules that the jobs rest on: clouds of bubbles. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkDatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void bubblesAreAddedMovedCountedAgainstFreeSlotsAndDeletedWithTheirCloud() throws Exception {
		BookmarkDatabase db = new BookmarkDatabase(context);
		PrefsWrapper prefs = PrefsWrapper.defaultPrefs(context);
		String calcLink = "app:com.example.calc:com.example.calc.Main";
		long calc = db.addBookmark(calcLink, 5, true);
		long mail = db.addBookmark("app:com.example.mail:com.example.mail.Main", 5, true);
		db.addBookmark("contact:ann:Ann", -7, true);
		// adding a link the cloud already holds grows that bubble instead of adding a row
		assertEquals(calc, db.addBookmark(calcLink, 5, true));
		assertEquals(2, db.readBookmark(calc).getSize());
		assertEquals(2, db.countWidgetItems(5));
		// a contact cloud keeps its rows under -id and is counted by its id
		assertEquals(1, db.countWidgetItems(7));

		// unlimited while the smallest bubbles give way; else the cloud's max less all its bubbles, pinned ones too
		assertEquals(9999, db.getFreeSlots(prefs, 5));
		WidgetBubbleUtils.putBoolOrDefault(5, prefs, "del_dwarfs", true, false);
		WidgetBubbleUtils.putIntOrDefault(5, prefs, "max", 30, 3);
		assertEquals(1, db.getFreeSlots(prefs, 5));
		db.insertBookmark(new Bookmark("clock:0", 1, Integer.MAX_VALUE, 5));
		assertEquals(0, db.getFreeSlots(prefs, 5));
		assertEquals(9999, db.getFreeSlots(prefs, 6));

		// moved to another cloud (as the app list moves a bubble to an orphan), then merged back
		db.moveWidgetLinks("app:com.example.mail", 5, 6);
		assertEquals(2, db.countWidgetItems(5));
		assertEquals(6, db.readBookmark(mail).getWeight());
		db.replaceWidget(5, 6);
		assertEquals(0, db.countWidgetItems(6));
		assertEquals(5, db.readBookmark(mail).getWeight());
		assertEquals(3, db.getItems(5).size());

		// deleted with the widget: rows of both signs and the bubble images
		File icon = new File(context.getFilesDir(), "icon" + calc + ".png");
		assertTrue(icon.createNewFile());
		db.deleteWidgetItems(new int[]{5, 7});
		assertEquals(0, db.countWidgetItems(5));
		assertEquals(0, db.countWidgetItems(7));
		assertNull(db.readBookmark(calc));
		assertFalse(icon.exists());
		db.close();
	}

	@Test
	public void aCloudWhosePinnedBubblesAloneExceedItsMaxIsLaidOut() throws Exception {
		BookmarkDatabase db = new BookmarkDatabase(context);
		db.insertBookmark(new Bookmark("clock:0", 1, Integer.MAX_VALUE, 9));
		db.insertBookmark(new Bookmark("clock:1", 1, Integer.MAX_VALUE, 9));
		// no unpinned bubble can give way, so the trimming stops with both pinned ones kept
		FutureTask<Integer> layout = new FutureTask<>(() -> db.buildLayoutItems(9, true, 4, 1, false).size());
		Thread thread = new Thread(layout);
		thread.setDaemon(true);
		thread.start();
		assertEquals(3, (int) layout.get(20, TimeUnit.SECONDS));
		db.close();
	}

	@Test
	public void aHomeLabelOf16CharactersIsListed() {
		BookmarkDatabase db = new BookmarkDatabase(context);
		db.addBookmark("home:Name:abcdefghijklmnop:1:2", 5, true);
		ArrayAdapter<CharSequence> labels = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
		db.addHomeLabels(new ArrayList<String>(), labels);
		assertEquals(1, labels.getCount());
		assertEquals("abcdefghijklmno…", labels.getItem(0).toString());
		db.close();
	}
}
