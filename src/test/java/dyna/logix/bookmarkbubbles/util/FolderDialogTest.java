/*
 * Opens a folder cloud the way its home-screen shortcut does, then checks what it shows and what a
 * tap does. The test seeds the bookmark database and the package manager, builds the shortcut
 * intent, starts FolderDialog with it and reads the dialog's window. It then finds the grid of
 * bubbles and taps one. Last, it checks the launched intent, the bubble's stored size and that the
 * folder finishes.
 */
package dyna.logix.bookmarkbubbles.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;

/** A folder cloud opened from its home-screen shortcut: its bubbles show, and a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class FolderDialogTest {
	@Test
	public void aFolderListsItsBubblesAndATapLaunchesOne() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// A shadow-installed package gives the app bubble the label "Calculator", which the labels
		// check below expects.
		PackageInfo calc = new PackageInfo();
		calc.packageName = "com.example.calc";
		calc.applicationInfo = new ApplicationInfo();
		calc.applicationInfo.packageName = calc.packageName;
		calc.applicationInfo.nonLocalizedLabel = "Calculator";
		shadowOf(context.getPackageManager()).installPackage(calc);
		BookmarkDatabase db = new BookmarkDatabase(context);
		// Two bubbles go into folder 100003 and one into widget 5, so the grid must show exactly
		// two labels.
		long news = db.addBookmark("https://news.example.com/today", 100003, false);
		db.addBookmark("app:com.example.calc:com.example.calc.Main", 100003, false);
		db.addBookmark("https://elsewhere.example.org", 5, false);
		db.close();
		PrefsWrapper prefs = PrefsWrapper.defaultPrefs(context);
		WidgetBubbleUtils.putBoolOrDefault(100003, prefs, "close_folder", false, true);

		// The folder is launched from the EXTRA_SHORTCUT_INTENT inside the install-shortcut
		// intent, the same intent a launcher would fire.
		Intent shortcut = WidgetBubbleUtils.createFolderIntentWithIcon(true, context, 100003, "Work", 11, null)
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		FolderDialog folder = Robolectric.buildActivity(FolderDialog.class, shortcut).setup().get();
		// Idling the main looper runs the posted work that shows the dialog before its window is
		// read.
		ShadowLooper.idleMainLooper();
		Window window = ShadowDialog.getLatestDialog().getWindow();
		// the dim setting left on auto: the folder's dark bubble colour keeps the screen behind undimmed
		assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		GridView grid = findGrid(window.getDecorView());
		Set<String> labels = new HashSet<>();
		// The tap needs the news bubble's grid position; -1 stays if the bubble is not found, and
		// the click below would then fail.
		int newsPosition = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			labels.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
			if (((app.cloud.Bookmark) grid.getAdapter().getItem(i)).getId() == news) newsPosition = i;
		}
		// Labels are compared as a set, so the grid's order does not matter; the widget-5 bookmark
		// must not appear.
		assertEquals(new HashSet<>(Arrays.asList("news.example.com", "Calculator")), labels);

		grid.performItemClick(grid.getAdapter().getView(newsPosition, null, grid), newsPosition, news);
		// The polling allows up to 500 rounds of 10 ms, about 5 s, and idles the main looper each
		// round so posted results are delivered; it stops as soon as the folder finishes.
		for (int i = 0; i < 500 && !folder.isFinishing(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		Intent opened = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("https://news.example.com/today"), opened.getData());
		// the bubble grows with its use, and this folder asks to close after a launch
		db = new BookmarkDatabase(context);
		// The test expects a size of 2 after this one launch.
		assertEquals(2, db.readBookmark(news).getSize());
		db.close();
		assertTrue(folder.isFinishing());
	}

	/**
	 * Depth-first search in child order that returns the first GridView found, or null if the tree
	 * has none.
	 */
	private static GridView findGrid(View view) {
		if (view instanceof GridView) return (GridView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView found = findGrid(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}
}
