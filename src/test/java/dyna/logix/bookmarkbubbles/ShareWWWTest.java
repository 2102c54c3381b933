/*
 * Starts ShareWWW with an ACTION_SEND text intent and follows it through loading the page, picking
 * a cloud, framing the preview and saving. The results are checked in BookmarkDatabase, in the
 * icon files and in the activity that follows. Every test runs with EngineWebView, so the WebView
 * receives real bounds from layout. Part of the work runs off the main thread, so the tests poll:
 * idle() sleeps briefly and then advances the main looper, and the loops repeat it until the
 * expected state is reached or 100 rounds have passed.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.util.FolderDialog;
import dyna.logix.bookmarkbubbles.widgets.R;

/** ShareWWW started as Android does for a shared text: a link becomes a bookmark bubble in the picked cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareWWWTest.EngineWebView.class)
public class ShareWWWTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestHost.giveSignature(app);
	}

	@Test
	public void sharedLinkIsSavedInPickedCloud() throws Exception {
		BookmarkDatabase db = new BookmarkDatabase(app);
		db.addBookmark("http://a.example/", 7, false);
		db.addBookmark("http://b.example/", 8, false);
		db.close();

		ShareWWW share = start("see https://example.com/x y");
		// the page came back empty: it is tried again with www.
		WebView page = share.findViewById(R.id.webview);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertEquals("https://www.example.com/x", shadowOf(page).getLastLoadedUrl());
		Spinner clouds = share.findViewById(R.id.cloud);
		// The spinner is filled off the main thread; it is polled for up to 100 rounds until it
		// lists clouds 7 and 8.
		for (int i = 0; i < 100 && clouds.getAdapter() == null; i++) idle(50);
		assertEquals(2, clouds.getAdapter().getCount());
		// Picking position 1, cloud 8, stores it as bookmark_target once the looper runs.
		clouds.setSelection(1);
		idle(0);
		assertEquals(8, PrefsWrapper.defaultPrefs(app).getInt("bookmark_target", 0));

		// no network, so no favicon: the preview is taken once the user has touched the page
		touchPage(share);
		share.findViewById(R.id.save).performClick();
		for (int i = 0; i < 100 && !share.isFinishing(); i++) idle(50);

		List<Bookmark> saved = new BookmarkDatabase(app).getItems(8);
		assertEquals(2, saved.size());
		// The test does not rely on the order of the two items, so the new bubble is picked out by
		// its link.
		Bookmark bubble = saved.get(saved.get(0).getLink().equals("https://example.com/x") ? 0 : 1);
		assertEquals("https://example.com/x", bubble.getLink());
		// Saving writes non-empty icon, link and raw_ files named after the new bookmark's id.
		for (String file : new String[]{"icon", "link", "raw_"})
			assertTrue(file, new File(app.getFilesDir(), file + bubble.getId() + ".png").length() > 0);
		assertTrue(share.isFinishing());
		// With a cloud picked, saving finishes without starting a follow-up screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutCloudTapShowsFolderAndLongPressSavesDirectly() throws Exception {
		ShareWWW share = start("https://example.org/a");
		touchPage(share);
		share.findViewById(R.id.save).performClick();
		for (int i = 0; i < 100 && !share.isFinishing(); i++) idle(50);
		// With no cloud picked, a tap saves into cloud 0 and opens FolderDialog with widget 99999.
		assertEquals("https://example.org/a", new BookmarkDatabase(app).getItems(0).get(0).getLink());
		Intent folder = shadowOf(app).getNextStartedActivity();
		assertEquals(FolderDialog.class.getName(), folder.getComponent().getClassName());
		assertEquals(99999, folder.getIntExtra("widget", 0));

		share = start("https://example.org/b");
		touchPage(share);
		// A long press saves directly without opening any screen, and it adds "wwwlong," to the
		// warnings pref.
		share.findViewById(R.id.save).performLongClick();
		for (int i = 0; i < 100 && !share.isFinishing(); i++) idle(50);
		assertEquals(2, new BookmarkDatabase(app).getItems(0).size());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(PrefsWrapper.defaultPrefs(app).getString("warnings", "").contains("wwwlong,"));
	}

	@Test
	public void aSaveThatCannotWriteTheIconStaysOpenAndSaysSo() throws Exception {
		BookmarkDatabase db = new BookmarkDatabase(app);
		long last = db.addBookmark("http://a.example/", 7, false);
		db.close();
		// the next bubble's icon file cannot be written
		File blocked = new File(app.getFilesDir(), "icon" + (last + 1) + ".png");
		assertTrue(blocked.mkdirs() && new File(blocked, "x").createNewFile());

		ShareWWW share = start("https://example.org/c");
		touchPage(share);
		int toasts = ShadowToast.shownToastCount();
		share.findViewById(R.id.save).performClick();
		// Polls until a toast appears or the activity finishes; exactly one toast must appear and
		// the screen must stay open.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts && !share.isFinishing(); i++) idle(50);
		assertFalse(share.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void textWithoutLinkIsRefused() {
		ShareWWW share = start("just some words");
		assertTrue(share.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("not a link"));
		// Refused text leaves cloud 0 empty.
		assertEquals(0, new BookmarkDatabase(app).getItems(0).size());
	}

	private ShareWWW start(String text) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setClass(app, ShareWWW.class);
		return Robolectric.buildActivity(ShareWWW.class, send).setup().get();
	}

	/** Robolectric's WebView has no engine, which on a device lets the layout size the view: this shadow does. */
	@Implements(WebView.class)
	public static class EngineWebView extends ShadowWebView {
		@RealObject WebView page;

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			// Calls View.setFrame directly through the reflector, skipping the shadow, so that
			// layout sets the WebView's bounds.
			return reflector(ViewFrame.class, page).setFrame(left, top, right, bottom);
		}
	}

	@ForType(View.class)
	interface ViewFrame {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	/** The user touches the page to frame it. */
	private void touchPage(ShareWWW share) throws InterruptedException {
		View page = share.findViewById(R.id.webview);
		// One ACTION_DOWN at (5, 5). After 600 ms the thumbnail checkbox must be checked, which
		// marks the preview as framed.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(600);
		assertTrue(((CheckBox) share.findViewById(R.id.cbThumbnail)).isChecked());
	}

	private void idle(long millis) throws InterruptedException {
		// The sleep gives background threads time to run: 10 ms when millis is 0, otherwise 20 ms.
		// The main looper is then moved on by millis.
		Thread.sleep(millis == 0 ? 10 : 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
