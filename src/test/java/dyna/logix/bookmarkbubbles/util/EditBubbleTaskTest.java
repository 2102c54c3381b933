/*
 * Robolectric tests drive the edit dialog that EditBubbleTask opens for one bubble of apps widget
 * 5. Each test stores a bookmark through BookmarkDatabase, starts the activity with its id and
 * clicks views of the latest AlertDialog. It then reads the row back and checks the saved PNG
 * files, the widget update broadcast and that the activity finishes. The static helpers are also
 * imported by EditClockBubbleTest and FlowerTest, so changing their behaviour changes those tests
 * too. setUp must run before any activity starts, so that the signature exists and widget 5 is
 * bound; PackResources acts as an icon pack's resources for the icon pack tests.
 */
package dyna.logix.bookmarkbubbles.util;

import dyna.logix.bookmarkbubbles.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.widgets.R;
import eu.janmuller.android.simplecropimage.CropImage;

/** EditBubbleTask with BubbleEditor edits one bubble of an apps widget and stores it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditBubbleTaskTest {
	/**
	 * The application from prepare(); its files dir is where the tests write raw_<id>.png and then
	 * look for raw_<id>.png and icon<id>.png after a save.
	 */
	private Context context;
	/**
	 * Set by pickPhoto to the editor itself, because editor() returns whatever dialog opened last,
	 * and after the icon tap that is the chooser, not the editor.
	 */
	private AlertDialog editDialog;

	@Before
	public void setUp() {
		// Widget 5 matches the "widget" extra that start() sends and the default of the
		// two-argument addBubble.
		context = prepare(MyAppsWidgetProvider.class, 5);
	}

	/** The app with a signature (PremiumActivity's StartupTask reads it) and the widget bound to its provider. */
	static Context prepare(Class<?> provider, int widget) {
		Context context = RuntimeEnvironment.getApplication();
		TestHost.giveSignature(context);
		// Binds the id in Robolectric's AppWidgetManager to the given provider class, so the
		// widget exists for that provider when the app looks it up.
		shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(widget, new ComponentName(context, provider));
		return context;
	}

	/**
	 * Inserts a row and returns its new id; clock links get order Integer.MAX_VALUE, which
	 * EditClockBubbleTest expects of a stored clock, and every other link order 1. FlowerTest
	 * passes a negative widget here.
	 */
	static long addBubble(String link, int size, int widget) {
		BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
		long id = db.insertBookmark(new Bookmark(link, size, link.startsWith("clock:") ? Integer.MAX_VALUE : 1, widget));
		db.close();
		return id;
	}

	private long addBubble(String link, int size) {
		return addBubble(link, size, 5);
	}

	/**
	 * Opens its own database and closes it per call, so each assertion sees the row as stored at
	 * that moment, and null after the trash test deletes it.
	 */
	static Bookmark read(long id) {
		BookmarkDatabase db = new BookmarkDatabase(RuntimeEnvironment.getApplication());
		Bookmark bookmark = db.readBookmark(id);
		db.close();
		return bookmark;
	}

	/** Whether the provider was asked to redraw the widget. */
	static boolean redrawn(Class<?> provider, int widget) {
		// Scans every broadcast sent so far in the test, not just recent ones, and compares only
		// the first id of EXTRA_APPWIDGET_IDS by absolute value, so an update naming -5 also
		// counts for widget 5.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
					&& provider.getName().equals(sent.getComponent().getClassName())
					&& Math.abs(sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]) == widget)
				return true;
		return false;
	}

	/** Idles the main looper until the app's background tasks have done (bounded). */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of a 10 ms sleep plus a run of all posted UI tasks, about three
		// seconds before the final assert fails; the sleep gives background threads time, the
		// looper run delivers their results.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Depth-first with the parent before its children, so list indices follow layout order;
	 * pickDarker relies on this to take the third SeekBar.
	 */
	static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				find(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	/** In the colour picker that is showing, one step down on the value bar, then OK. */
	static void pickDarker() {
		AlertDialog picker = editor();
		// Index 2, the third SeekBar in layout order, is taken as the value bar; a layout change
		// that reorders the bars breaks this.
		SeekBar value = find(picker.getWindow().getDecorView(), SeekBar.class, new ArrayList<>()).get(2);
		// One DPAD_LEFT press moves the bar down by one key step, a small darkening: this is why
		// the home test expects blue above 200 but below 0xFF.
		value.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the picker's OK handler so the swatch that opened it holds the new colour before
		// the caller continues.
		ShadowLooper.idleMainLooper();
	}

	/** The plain icon image that the app keeps for each bubble. */
	private File writeImage(String name, int width, int height) throws Exception {
		// Writes a solid red PNG; tests name it raw_<id>.png to give the bubble an existing icon,
		// or photo.png for a gallery pick whose odd size shows whether a crop happened.
		File file = new File(context.getFilesDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Started as LaunchTask starts it for a "link" tap in edit mode. */
	static EditBubbleTask start(long id) {
		// setup() runs create, start and resume, and the idle then lets the dialog the activity
		// posts appear; an id missing or 0 makes it finish instead, as the last test shows.
		EditBubbleTask activity = Robolectric.buildActivity(EditBubbleTask.class, new Intent(RuntimeEnvironment.getApplication(),
				EditBubbleTask.class).putExtra("id", id).putExtra("widget", 5).putExtra("amI", 1)).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	static AlertDialog editor() {
		// The latest AlertDialog shown anywhere, so after a sub-dialog opens this returns the
		// sub-dialog rather than the editor.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void editsLabelSizeAndColourOfAHomeBubble() throws Exception {
		// The fifth colon field, -16776961, is 0xFF0000FF, opaque blue; the size starts at 2.
		long id = addBubble("home:Lamp:http\u2591//lamp/[on|off]\u2592\u2592\u2592y:0:-16776961", 2);
		// A raw icon for the id exists before the editor opens, as for a bubble already drawn
		// once.
		writeImage("raw_" + id + ".png", 32, 32);
		EditBubbleTask activity = start(id);
		AlertDialog dialog = editor();
		EditText name = dialog.findViewById(R.id.editName);
		assertEquals("Lamp", name.getText().toString());
		// The address row shows for a home bubble; the link bubble test checks that it is hidden
		// there.
		assertTrue(dialog.findViewById(R.id.address).isShown());
		name.setText("Lamp: hall");
		// One tap on plus takes size 2 to the 3 asserted below.
		dialog.findViewById(R.id.plus).performClick();
		// the background swatch opens the colour picker; a step on its value bar darkens the blue
		dialog.findViewById(R.id.background_color).performClick();
		pickDarker();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(3, read(id).size);
		String[] fields = read(id).link.split(":");
		// The colon typed into the name is stored as another character, so a split on ":" still
		// finds the colour at fields[4].
		assertTrue(read(id).link.startsWith("home:Lamp\u2593 hall:http\u2591//lamp/[on|off]\u2592\u2592\u2592y:"));
		int colour = Integer.parseInt(fields[4]);
		// Red and green stay 0 while blue falls from 0xFF, so the picker darkened the same hue.
		assertEquals(0, Color.red(colour) + Color.green(colour));
		assertTrue(Color.blue(colour) > 200 && Color.blue(colour) < 0xFF);
		assertTrue(redrawn(MyAppsWidgetProvider.class, 5));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void galleryImageIsCroppedAndAnUncroppedOneKeptWhenTheCropIsCancelled() throws Exception {
		long id = addBubble("http://example.com", 2);
		writeImage("raw_" + id + ".png", 32, 32);
		// A 40x20 photo is not square, so the stored raw size tells an uncropped pick (40x20) from
		// a square crop.
		File photo = writeImage("photo.png", 40, 20);

		// the crop is cancelled: until a crop has once worked the picked photo is used as it is
		EditBubbleTask activity = pickPhoto(id, photo);
		// a link bubble's editor shows none of the HTTP, folder, Tile or Live-info options
		for (int option : new int[]{R.id.address, R.id.put, R.id.folder_background, R.id.mode_bubbles_arc, R.id.opener, R.id.tile, R.id.live_info_hint})
			assertTrue(!editDialog.findViewById(option).isShown());
		// The crop request is the next request after the gallery one that pickPhoto already took.
		Intent crop = request(activity, 7172);
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
		((EditText) editDialog.findViewById(R.id.editName)).setText("http://example.org");
		editDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("http://example.org", read(id).link);
		// 40x20 means the raw icon is the photo unchanged, yet icon<id>.png is still written.
		assertEquals("40x20", rawSize(id));
		assertTrue(new File(context.getFilesDir(), "icon" + id + ".png").exists());

		// the crop stand-in answers: the square crop is what is stored
		activity = pickPhoto(id, photo);
		crop = request(activity, 7172);
		// Creating CropImage with the request intent makes it set a result, whose code and data
		// are handed back to the editor as the crop's answer.
		Activity cropper = Robolectric.buildActivity(CropImage.class, crop).create().get();
		shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		editDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// 20x20 is a square whose side is the photo's shorter edge.
		assertEquals("20x20", rawSize(id));
		// the bubble the widget shows is the cropped image cut round, not an empty ring
		Bitmap icon = BitmapFactory.decodeFile(new File(context.getFilesDir(), "icon" + id + ".png").getPath());
		// A fully opaque centre pixel shows the cut-round icon kept the image inside the ring.
		assertEquals(0xFF, Color.alpha(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)));
		assertTrue(activity.isFinishing());
	}

	private String rawSize(long id) {
		// Returns the stored raw icon's size as "WxH" for comparison with the photo's.
		Bitmap raw = BitmapFactory.decodeFile(new File(context.getFilesDir(), "raw_" + id + ".png").getPath());
		return raw.getWidth() + "x" + raw.getHeight();
	}

	/** Opens the editor, taps the icon and picks the photo from the gallery (request 7171). */
	private EditBubbleTask pickPhoto(long id, File photo) {
		EditBubbleTask activity = start(id);
		editDialog = editor();
		editDialog.findViewById(R.id.icon).performClick();
		// The icon tap opens a chooser dialog, which editor() now returns; its OK starts the
		// gallery request.
		editor().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Answers the gallery request with the photo's file Uri; the activity then starts the crop
		// request that the caller reads next.
		shadowOf(activity).receiveResult(request(activity, 7171), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		return activity;
	}

	/** A mail app, and an icon pack that was chosen before and so is the default. */
	private void installMailAndDefaultIconPack() throws Exception {
		installApp("com.example.mail", "com.example.mail.Main", Intent.CATEGORY_LAUNCHER);
		installApp("com.example.pack", "com.example.pack.Icons", "com.anddoes.launcher.THEME");
		// Robolectric's PackageManager hands out these resources for the pack's package.
		ShadowPackageManager.resources.put("com.example.pack", new PackResources(context.getResources()));
		// The pack_def preference names the pack chosen before, which the spinner then preselects.
		PrefsWrapper.defaultPrefs(context).edit().putString("pack_def", "com.example.pack").commit();
	}

	private static Intent request(Activity activity, int code) {
		// Takes the oldest unread started-for-result and fails unless its request code matches, so
		// callers must read requests in the order the activity made them.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(code, request.requestCode);
		return request.intent;
	}

	@Test
	public void iconComesFromTheChosenIconPack() throws Exception {
		installMailAndDefaultIconPack();
		long id = addBubble("app:com.example.mail:com.example.mail.Main", 3);
		EditBubbleTask activity = start(id);
		AlertDialog dialog = editor();
		assertEquals("Mail", ((EditText) dialog.findViewById(R.id.editName)).getText().toString());

		dialog.findViewById(R.id.icon).performClick();
		Spinner packs = editor().findViewById(R.id.pack_list);
		// The pack list fills in the background, so the test waits for its adapter.
		waitUntil(() -> packs.getAdapter() != null);
		assertEquals("Pack", packs.getSelectedItem());
		GridView grid = editor().findViewById(R.id.gridView);
		// The appfilter has one item, so exactly one icon matches the mail app.
		assertEquals(1, grid.getAdapter().getCount());
		View icon = grid.getAdapter().getView(0, null, grid);
		assertEquals(PackResources.MAIL, icon.getTag());
		icon.performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Green at pixel (24, 24), the centre of the 48-pixel icon, shows the pack's drawable was
		// saved as the raw icon.
		assertEquals(Color.GREEN, BitmapFactory.decodeFile(new File(context.getFilesDir(), "raw_" + id + ".png").getPath()).getPixel(24, 24));
		assertEquals(3, read(id).size);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void iconPackSearchTakesTypedCharactersLiterally() throws Exception {
		installMailAndDefaultIconPack();
		start(addBubble("app:com.example.mail:com.example.mail.Main", 3));
		editor().findViewById(R.id.icon).performClick();
		AlertDialog icons = editor();
		waitUntil(() -> ((Spinner) icons.findViewById(R.id.pack_list)).getAdapter() != null);
		GridView grid = icons.findViewById(R.id.gridView);
		// "|" joins words as in the search the editor fills in; other characters are typed text
		String[] searches = {"mail", "mail(", "note|mail", "mail+"};
		int[] found = {1, 0, 1, 0};
		for (int i = 0; i < searches.length; i++) {
			((EditText) icons.findViewById(R.id.tSearch)).setText(searches[i]);
			// Idles 600 ms of main-looper time so that a delayed search also runs before the count
			// is read.
			ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
			assertEquals(searches[i], found[i], grid.getAdapter().getCount());
		}
	}

	private void installApp(String packageName, String activityName, String category) {
		ComponentName component = new ComponentName(packageName, activityName);
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		// The label is "Mail" for the mail package and "Pack" otherwise; the tests assert both.
		packages.addActivityIfNotPresent(component).nonLocalizedLabel = packageName.endsWith("mail") ? "Mail" : "Pack";
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(category);
		packages.addIntentFilterForActivity(component, filter);
	}

	/** An icon pack's resources: res/xml/appfilter.xml maps the mail app to a green icon. */
	public static class PackResources extends Resources {
		/**
		 * getIdentifier hands out these two ids; getXml ignores its id, and getDrawable accepts
		 * only ICON.
		 */
		static final int APPFILTER = 0x7f990001, ICON = 0x7f990002;
		static final String MAIL = "ComponentInfo{com.example.mail/com.example.mail.Main}";

		public PackResources(Resources base) throws Exception {
			// Builds a bare AssetManager by reflection, with the app's metrics and configuration,
			// so the superclass can be constructed; the lookups the tests reach go through the
			// overrides below.
			super(AssetManager.class.getDeclaredConstructor().newInstance(), base.getDisplayMetrics(), base.getConfiguration());
		}

		@Override
		public int getIdentifier(String name, String type, String packageName) {
			// 0 is what Resources returns for a name it can't find.
			if (!"com.example.pack".equals(packageName)) return 0;
			if ("appfilter".equals(name) && "xml".equals(type)) return APPFILTER;
			return "mail_icon".equals(name) && "drawable".equals(type) ? ICON : 0;
		}

		@Override
		public XmlResourceParser getXml(int id) {
			// A fresh parser over the same one-item appfilter is made on each call.
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(new StringReader("<resources><item component=\"" + MAIL + "\" drawable=\"mail_icon\"/></resources>"));
			} catch (XmlPullParserException e) {
				throw new NotFoundException(e.toString());
			}
			// XmlResourceParser is an interface, so a Proxy forwards each call to the pull parser
			// except close, which returns null and does nothing.
			return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{XmlResourceParser.class},
					(proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(parser, args));
		}

		@Override
		public Drawable getDrawable(int id, Theme theme) {
			// Any other id throws NotFoundException, as a missing resource does.
			if (id != ICON) throw new NotFoundException("" + id);
			return solidIcon(Color.GREEN);
		}

		/** A 48-pixel icon of one colour. */
		protected Drawable solidIcon(int colour) {
			// 48 pixels square, so the centre pixel read at (24, 24) lies inside it.
			Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colour);
			return new BitmapDrawable(this, bitmap);
		}
	}

	@Test
	public void trashCanDeletesTheBubble() {
		// The mail app must be installed for the delete dialog to offer its remove-or-uninstall
		// choice.
		installApp("com.example.mail", "com.example.mail.Main", Intent.CATEGORY_LAUNCHER);
		long id = addBubble("app:com.example.mail:com.example.mail.Main", 3);
		EditBubbleTask activity = start(id);
		editor().findViewById(R.id.delete).performClick();
		// app bubbles ask first: remove the bubble or uninstall the app
		editor().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After deletion readBookmark yields null for the id.
		assertNull(read(id));
		assertTrue(redrawn(MyAppsWidgetProvider.class, 5));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutABubbleTheEditorJustCloses() {
		// a start without an id (or id 0) has nothing to edit
		EditBubbleTask activity = Robolectric.buildActivity(EditBubbleTask.class, new Intent(context, EditBubbleTask.class)
				.putExtra("widget", 5)).setup().get();
		// It finishes at once, with no dialog to click.
		assertTrue(activity.isFinishing());
	}
}
