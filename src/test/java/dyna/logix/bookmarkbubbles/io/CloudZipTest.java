/*
 * Exports clouds and settings through the app's content provider under CLOUD_URI, copies the
 * served zip to a cache file, wipes or changes local state, then feeds the file back to
 * CloudZipReceiver as a share intent would. runImport builds the receiver with that intent and
 * spins the main looper until it finishes; links and blacklistSentToThePlugin read the outcome
 * from the database and the recorded broadcasts. BillingStandIn is reset before and after each
 * test, so an import starts unpaid unless the test records a purchase itself.
 */
package dyna.logix.bookmarkbubbles.io;

import dyna.logix.bookmarkbubbles.TestHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.GoProActivity;
import dyna.logix.bookmarkbubbles.PremiumActivity;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.util.State;
import dyna.logix.bookmarkbubbles.widgets.R;

/** Export of a cloud through CloudZipProvider and its import through CloudZipReceiver, as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class CloudZipTest {
	/**
	 * Ends in a space: appending "7 Work.zip" gives "BubbleCloud 7 Work.zip", and "Settings.zip"
	 * or "WearLauncher.zip" request the other archives.
	 */
	static final String CLOUD_URI = "content://dyna.logix.bookmarkbubbles.widgets.cloud/BubbleCloud ";
	/**
	 * Field initialisers run per test, since JUnit makes a new instance for every test method.
	 */
	Application app = RuntimeEnvironment.getApplication();
	PrefsWrapper prefs = PrefsWrapper.defaultPrefs(app);

	@Before
	public void setUp() {
		BillingStandIn.reset();
		TestHost.giveSignature(app);
		TestHost.keepStateFromAnswering(app);
	}

	@After
	public void tearDown() {
		BillingStandIn.reset();
	}

	@Test
	public void exportedCloudComesBackInFreshInstallOnceBought() throws Exception {
		BookmarkDatabase db = new BookmarkDatabase(app);
		// addBookmark returns the new row id; the icon file name below is built from it, so the
		// export must carry the icon under that id.
		long first = db.addBookmark("http://a.example/", 7, false);
		db.addBookmark("app:com.x:com.x.Main", 7, false);
		db.close();
		Files.write(new File(app.getFilesDir(), "icon" + first + ".png").toPath(), new byte[]{1, 2, 3});
		// The cloud's name and colour live in prefs keyed by the cloud number, name7 and color7.
		prefs.edit().putString("name7", "Work").putInt("color7", 0xff336699).apply();
		// Snapshot of link and size for each item of cloud 7, compared with the imported cloud at
		// the end.
		List<String> links = links(7);

		// the share hands out the provider's URI; the receiving side opens it
		File zip = new File(app.getCacheDir(), "shared.zip");
		// Opening through the content resolver makes the provider serve the archive; mode "r" asks
		// for a read-only descriptor.
		try (ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(Uri.parse(CLOUD_URI + "7 Work.zip"), "r")) {
			Files.copy(new FileInputStream(pfd.getFileDescriptor()), zip.toPath());
		}

		// a fresh install: no database, no prefs, no files
		assertTrue(app.deleteDatabase("BookmarkDB.db"));
		// commit rather than apply, so the prefs are cleared synchronously before the receiver
		// starts.
		prefs.edit().clear().commit();
		for (File f : app.getFilesDir().listFiles()) f.delete();

		// unpaid, a cloud archive stays locked and the premium offer opens
		Intent send = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip));
		CloudZipReceiver locked = runImport(send);
		// Nothing lands under 199999, the id the paid import below uses.
		assertEquals(0, new BookmarkDatabase(app).countWidgetItems(199999));
		Intent offer = shadowOf(app).getNextStartedActivity();
		assertEquals(GoProActivity.class.getName(), offer.getComponent().getClassName());
		assertEquals(R.string.feature_import_settings, offer.getIntExtra("feature", 0));

		// the user buys the widget upgrade; the premium screen's purchase flow stores it
		Field widgetSku = PremiumActivity.class.getDeclaredField("widgetSku");
		widgetSku.setAccessible(true);
		BillingStandIn.recordPurchase((String) widgetSku.get(locked), Purchase.PurchaseState.PURCHASED);
		GoProActivity pro = Robolectric.buildActivity(GoProActivity.class, offer).setup().get();
		// Waits up to 20 rounds of 500 ms virtual time for the purchase check to set flags, then
		// expects the value 1.
		for (int i = 0; i < 20 && pro.flags == 0; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, pro.flags);
		// Clears the offer intent so the next getNextStartedActivity returns what the second
		// import starts.
		shadowOf(app).clearNextStartedActivities();

		ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.fromFile(zip)));
		// The second import uses SEND_MULTIPLE with a one-item list, the other intent shape the
		// receiver accepts.
		runImport(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
		assertEquals(links, links(199999));
		// The imported cloud is listed among orphans and keeps its colour under color199999.
		assertTrue(prefs.getStringSet("orphans", null).contains("199999"));
		assertEquals(0xff336699, prefs.getInt("color199999", 0));
		long imported = 0;
		for (Bookmark bookmark : new BookmarkDatabase(app).getItems(199999))
			if (bookmark.getLink().equals("http://a.example/")) imported = bookmark.getId();
		// The icon bytes come back under the new bookmark id, not under first.
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(app.getFilesDir(), "icon" + imported + ".png").toPath()));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(R.id.nav_cloud_list, next.getIntExtra("go", 0));
	}

	@Test
	public void settingsImportUnpaidAndNonCloudZipRefused() throws Exception {
		// These values go into the exported settings and are then changed, so only a successful
		// import can bring them back.
		prefs.edit().putInt("color", 0xff112233).putStringSet("blacklist", new HashSet<>(Arrays.asList("com.example.noisy"))).apply();
		File settings = new File(app.getCacheDir(), "settings.zip");
		try (ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(Uri.parse(CLOUD_URI + "Settings.zip"), "r")) {
			Files.copy(new FileInputStream(pfd.getFileDescriptor()), settings.toPath());
		}
		prefs.edit().putInt("color", 0xff000000).remove("blacklist").apply();

		File other = new File(app.getCacheDir(), "other.zip");
		// An archive with a single photo entry, not one the app wrote, placed first so the
		// report's first line is about it.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(other))) {
			out.putNextEntry(new ZipEntry("photo.png"));
			out.write(new byte[]{1, 2, 3});
		}
		ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.fromFile(other), Uri.fromFile(settings)));
		CloudZipReceiver receiver = runImport(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));

		String report = ((TextView) receiver.findViewById(R.id.pack_list)).getText().toString();
		// The report numbers files from 1; the foreign zip must be the one marked as an import
		// error.
		assertTrue(report, report.startsWith("File 1: " + app.getString(R.string.import_error)));
		// The second file still imports after the first failed: the colour is back and the
		// blacklist reaches the plug-in, while no cloud appears under 199999.
		assertEquals(0xff112233, prefs.getInt("color", 0));
		assertEquals(0, new BookmarkDatabase(app).countWidgetItems(199999));
		assertEquals(Arrays.asList("com.example.noisy"), blacklistSentToThePlugin());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(R.id.nav_widget, next.getIntExtra("go", 0));
	}

	@Test
	public void launcherBackupKeepsAnAppListedTwice() throws Exception {
		// com.x is both a colour key and a member of phone_apps in the wear prefs, two places that
		// could each add its icon to the backup.
		PrefsWrapper.wearPrefs(app).edit().putInt("color.com.x", 0xff00ff00)
				.putStringSet("phone_apps", new HashSet<>(Arrays.asList("com.x"))).apply();
		Files.write(new File(app.getFilesDir(), "iconcom.x.png").toPath(), new byte[]{1, 2, 3});
		List<String> names = new ArrayList<>();
		try (ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(Uri.parse(CLOUD_URI + "WearLauncher.zip"), "r");
			 ZipInputStream in = new ZipInputStream(new FileInputStream(pfd.getFileDescriptor()))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) names.add(entry.getName());
		}
		// Collections.frequency counts duplicate entries; exactly one icon entry is expected.
		assertEquals(1, Collections.frequency(names, "iconcom.x.png"));
	}

	@Test
	public void missingFileIsReportedAndImportedBlacklistGoesToThePlugin() throws Exception {
		File settings = new File(app.getCacheDir(), "blacklist.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(settings))) {
			// An empty readme entry next to a prefs.xml in the platform's shared preferences XML
			// form, holding a blacklist set.
			out.putNextEntry(new ZipEntry("readme_Settings.html"));
			out.putNextEntry(new ZipEntry("prefs.xml"));
			out.write(("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
					+ "<set name=\"blacklist\"><string>com.example.noisy</string></set>\n</map>\n").getBytes("UTF-8"));
		}
		// gone.zip is never written, so the first stream cannot be opened.
		ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.fromFile(new File(app.getCacheDir(), "gone.zip")), Uri.fromFile(settings)));
		CloudZipReceiver receiver = runImport(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));

		String report = ((TextView) receiver.findViewById(R.id.pack_list)).getText().toString();
		assertTrue(report, report.startsWith("File 1: " + app.getString(R.string.import_error)));
		assertEquals(Arrays.asList("com.example.noisy"), blacklistSentToThePlugin());
	}

	/** The blacklist that an import handed to the plugin. */
	private List<String> blacklistSentToThePlugin() {
		Intent toPlugin = null;
		// Keeps the last matching broadcast, so the latest one wins; assertNotNull fails the test
		// if none was sent.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("dynalogix.blacklist".equals(sent.getAction())) toPlugin = sent;
		assertNotNull(toPlugin);
		return toPlugin.getStringArrayListExtra("blacklist");
	}

	/** Starts the receiver as a share does and lets it run until it closes. */
	private CloudZipReceiver runImport(Intent intent) throws InterruptedException {
		// setClass keeps the caller's action, type and extras but targets CloudZipReceiver
		// directly.
		CloudZipReceiver receiver = Robolectric.buildActivity(CloudZipReceiver.class, intent.setClass(app, CloudZipReceiver.class)).setup().get();
		// Up to 100 rounds of 50 ms real sleep, for work on other threads, plus 500 ms of virtual
		// looper time, for posted results; the receiver is expected to finish itself.
		for (int i = 0; i < 100 && !receiver.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertTrue(receiver.isFinishing());
		return receiver;
	}

	private List<String> links(int cloud) {
		BookmarkDatabase db = new BookmarkDatabase(app);
		List<String> links = new ArrayList<>();
		// Each entry is link, a space and size, in the order getItems returns, so equal lists mean
		// the same items, sizes and order.
		for (Bookmark bookmark : db.getItems(cloud)) links.add(bookmark.getLink() + " " + bookmark.getSize());
		db.close();
		return links;
	}
}
