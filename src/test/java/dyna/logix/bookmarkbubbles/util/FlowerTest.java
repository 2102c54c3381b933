/*
 * Robolectric tests send bubble taps of contacts widget 5 to MyContactsWidgetProvider and then
 * build the activity it starts. A contact link starts Flower, whose petals each start one intent
 * for the contact served by the Contacts provider; other links start AnimationFloatlessActivity,
 * which launches the link after its animation. Before any tap, setUp binds the widget, installs
 * Contacts under the contacts authority with one phone and one e-mail, grants READ_CONTACTS and
 * stores the widget's centre and contact action preferences. tap() keeps taps apart in time
 * through the static lastTap.
 */
package dyna.logix.bookmarkbubbles.util;

import static dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest.addBubble;
import static dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest.read;
import static dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest.redrawn;
import static dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.MyContactsWidgetProvider;

/**
 * A tap on a contact bubble of contacts widget 5 opens its flower; each petal runs its action for
 * that contact. Other bubbles open with AnimationFloatlessActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowerTest {
	private Application context;
	private PrefsWrapper prefs;
	/**
	 * Static, so the spacing also holds between tests in one run; it starts at 0, so the first tap
	 * doesn't wait.
	 */
	private static long lastTap;

	/** The contacts: "key7" (Ann Lee) with the phones and e-mails each test sets. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so tests set them without a provider reference; setUp resets them before each
		 * test.
		 */
		static String[] phones, emails;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Rows exist only when the first selection argument is "key7"; the Phone content URI
			// returns the phones and any other URI the e-mails.
			for (String value : !"key7".equals(args[0]) ? new String[0]
					: uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? phones : emails) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++)
					row[i] = projection[i].equals(ContactsContract.Data.DATA1) ? value : projection[i].equals(ContactsContract.Data.IS_PRIMARY) ? 0 : 2;
				cursor.addRow(row);
			}
			return cursor;
		}
	}

	@Before
	public void setUp() {
		context = (Application) EditBubbleTaskTest.prepare(MyContactsWidgetProvider.class, 5);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Contacts.phones = new String[]{"+1 555 0100"};
		Contacts.emails = new String[]{"ann@example.com"};
		shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
		prefs = PrefsWrapper.defaultPrefs(context);
		// the widget was measured, and its contact bubbles open the flower
		int smallEdge = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
		prefs.edit().putInt("centerX" + smallEdge + "5", 160).putInt("centerY" + smallEdge + "5", 240)
				.putInt("revised_contact_action", 8).commit();
	}

	/** The bubble's tap as the widget sends it (createPositionedIntent), handled by the contacts widget. */
	private Intent tap(long id, String link) throws InterruptedException {
		// the widget ignores a second tap within 800 ms
		Thread.sleep(Math.max(0, lastTap + 810 - System.currentTimeMillis()));
		lastTap = System.currentTimeMillis();
		// The action joins the link, the id, widget 5 and a fixed last part with "<>", with the
		// tap position and radius as extras, as the widget sends a tap.
		new MyContactsWidgetProvider().onReceive(context, new Intent(context, MyContactsWidgetProvider.class)
				.setAction(link + "<>" + id + "<>5<>0-4030").putExtra("x", 0).putExtra("y", -40).putExtra("r", 30)
				.putExtra("myid", id).putExtra("widgetId", 5));
		// The activity the provider started, or null if it started none.
		return shadowOf(context).getNextStartedActivity();
	}

	private Flower openFlower(long id) throws InterruptedException {
		Intent started = tap(id, "contact:key7:Ann Lee");
		assertEquals(Flower.class.getName(), started.getComponent().getClassName());
		Flower flower = Robolectric.buildActivity(Flower.class, started).setup().get();
		// Waits until the activity has added the view with id 1000 before any petal is looked up.
		waitUntil(() -> flower.findViewById(1000) != null);
		return flower;
	}

	/** Taps the petal with the given label (a petal's id is its place in the flower's lists). */
	private Intent tapPetal(Flower flower, String label) throws InterruptedException {
		flower.findViewById(flower.petalLabels.indexOf(label)).performClick();
		// A petal finishes the flower after starting its action, so the started intent is read
		// only after that.
		waitUntil(flower::isFinishing);
		return shadowOf(context).getNextStartedActivity();
	}

	@Test
	public void eachPetalRunsItsActionForTheContact() throws Exception {
		// Installing com.whatsapp is what adds the WhatsApp petal, "5".
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(context.getPackageManager()).installPackage(whatsapp);
		// Stored under widget -5 while the tap names widget 5.
		long id = addBubble("contact:key7:Ann Lee", 2, -5);
		Flower flower = openFlower(id);
		// contact card, dial, call, e-mail, message and WhatsApp: the only number and address need no choice
		assertEquals(Arrays.asList("9", "1", "2", "3", "4", "5"), flower.petalLabels);
		// each action's icon, drawn white on its petal, has its own shape
		List<Bitmap> shown = new ArrayList<>();
		// Six petals, ids 0 to 5, one per label.
		for (int petal = 0; petal < 6; petal++) {
			View view = flower.findViewById(petal);
			Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(shot));
			for (Bitmap other : shown) {
				int differ = 0;
				for (int x = 0; x < shot.getWidth(); x++)
					for (int y = 0; y < shot.getHeight(); y++)
						if ((shot.getPixel(x, y) == Color.WHITE) != (other.getPixel(x, y) == Color.WHITE)) differ++;
				// Over a twentieth of the pixels must differ, e.g. more than 500 for a 100x100
				// petal.
				assertTrue(differ > shot.getWidth() * shot.getHeight() / 20);
			}
			shown.add(shot);
		}
		Intent dial = tapPetal(flower, "1");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + Uri.encode("+1 555 0100"), dial.getDataString());
		// Launching from the flower raised the stored size from 2 to 3.
		assertEquals(3, read(id).size);
		// The redraw is awaited because it arrives after the flower has finished.
		waitUntil(() -> redrawn(MyContactsWidgetProvider.class, 5));

		assertEquals(Intent.ACTION_CALL, tapPetal(openFlower(id), "2").getAction());
		assertEquals("mailto:ann@example.com", tapPetal(openFlower(id), "3").getDataString());
		assertEquals("smsto:" + Uri.encode("+1 555 0100"), tapPetal(openFlower(id), "4").getDataString());
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "key7"), tapPetal(openFlower(id), "9").getData());
	}

	@Test
	public void withoutContactsPermissionTheFlowerAsksForIt() throws Exception {
		shadowOf(context).denyPermissions(Manifest.permission.READ_CONTACTS);
		Flower flower = Robolectric.buildActivity(Flower.class, tap(addBubble("contact:key7:Ann Lee", 2, -5), "contact:key7:Ann Lee"))
				.setup().get();
		waitUntil(flower::isFinishing);
		Intent permission = shadowOf(context).getNextStartedActivity();
		assertEquals(GetPermission.class.getName(), permission.getComponent().getClassName());
		assertEquals(19711, permission.getIntExtra("permission", 0));
	}

	@Test
	public void otherBubblesOpenAnimatedAndThenLaunch() throws Exception {
		long id = addBubble("http://example.com", 2, -5);
		// An anim5 of 400 gives a duration extra of 200, half of it.
		prefs.edit().putInt("anim5", 400).commit();
		Intent started = tap(id, "http://example.com");
		assertEquals(AnimationFloatlessActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(200, started.getIntExtra("duration", 0));
		AnimationFloatlessActivity open = Robolectric.buildActivity(AnimationFloatlessActivity.class, started).setup().get();
		// 500 ms passes the 200 ms animation, after which the activity launches the link and
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(open.isFinishing());
		Intent view = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com", view.getDataString());
		assertEquals(3, read(id).size);
	}

	@Test
	public void aChoiceGroupAtTheEndOfTheCommandsGetsThePickedKey() throws Exception {
		// The link ends in the choice group "[on|off]"; the flower is built straight from an
		// intent carrying the tap's extras.
		String link = "home:Lamp:http\u2591//lamp/[on|off]:0:-16776961";
		long id = addBubble(link, 2, -5);
		Flower flower = Robolectric.buildActivity(Flower.class, new Intent(context, Flower.class).putExtra("x", 0)
				.putExtra("y", -40).putExtra("r", 30).putExtra("action", link + "<>" + id + "<>5<>0-4030")
				.putExtra("widgetid", 5).putExtra("id", id).putExtra("widget", "5")).setup().get();
		waitUntil(() -> flower.findViewById(1000) != null);
		flower.findViewById(flower.petalLabels.indexOf("on")).performClick();
		// The service receives the command with the choice group replaced by the picked key.
		assertEquals("http\u2591//lamp/on", shadowOf(context).getNextStartedService().getStringExtra("url_link"));
	}
}
