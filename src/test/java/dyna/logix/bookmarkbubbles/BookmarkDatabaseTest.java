package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.util.PickShortcut;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

/** The data layer's rules that the jobs rest on: clouds of bubbles, preferences, shortcut intents. */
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
	public void preferencesWrittenThroughTheEditorAreReadBackThroughNewWrappers() {
		assertTrue(PrefsWrapper.defaultPrefs(context).edit().putInt("max5", 12).putBoolean("freeze5", true)
				.putLong("delete", 7L).putFloat("w5", 1.5f).putString("name5", "Games")
				.putStringSet("orphans", Collections.singleton("5")).commit());
		PrefsWrapper prefs = PrefsWrapper.defaultPrefs(context);
		assertEquals(12, prefs.getInt("max5", 30));
		assertEquals(30, prefs.getInt("max6", 30));
		assertTrue(prefs.getBoolean("freeze5", false));
		assertEquals(7L, prefs.getLong("delete", 0));
		assertEquals(1.5f, prefs.getFloat("w5", 0), 0);
		assertEquals("Games", prefs.getString("name5", null));
		assertEquals(Collections.singleton("5"), prefs.getStringSet("orphans", null));
		// the watch settings are a file of their own
		PrefsWrapper.wearPrefs(context).edit().putInt("title]1", 3).apply();
		assertFalse(PrefsWrapper.wearPrefs(context).contains("max5"));
		assertFalse(PrefsWrapper.defaultPrefs(context).contains("title]1"));
		assertEquals(3, PrefsWrapper.wearPrefs(context).getInt("title]1", 0));

		prefs.edit().remove("max5").apply();
		assertFalse(PrefsWrapper.defaultPrefs(context).contains("max5"));
		prefs.edit().clear().apply();
		assertTrue(PrefsWrapper.defaultPrefs(context).getAll().isEmpty());
	}

	@Test
	public void aShortcutPickedThroughPickShortcutComesBackThroughCallUrl() throws Exception {
		ComponentName maker = new ComponentName("com.example.notes", "com.example.notes.MakeShortcut");
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		packages.addActivityIfNotPresent(maker);
		packages.addIntentFilterForActivity(maker, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
		PickShortcut picker = Robolectric.buildActivity(PickShortcut.class).setup().get();
		RecyclerView list = findList(picker.getWindow().getDecorView());
		for (int i = 0; i < 300 && list.getAdapter().getItemCount() == 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		((View) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.app).getParent()).performClick();

		ShadowActivity shadow = shadowOf(picker);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(713, request.requestCode);
		assertEquals(maker, request.intent.getComponent());
		Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.notes/list/3"))
				.setClassName("com.example.notes", "com.example.notes.ListActivity").putExtra("list", 3);
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Groceries")
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		assertNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		String encoded = result.getStringExtra("intent64");
		assertNotNull(encoded);
		// the link keeps it between ':' fields: no ':' and no padding
		assertFalse(encoded.contains(":") || encoded.contains("="));
		Intent back = CallURL.intentFromBase64(encoded);
		assertTrue(back.filterEquals(target));
		assertEquals(3, back.getIntExtra("list", 0));
	}

	private static RecyclerView findList(View view) {
		if (view instanceof RecyclerView) return (RecyclerView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				RecyclerView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}
}
