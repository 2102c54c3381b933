package dyna.logix.bookmarkbubbles.util;

import static dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest.find;
import static dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest.read;
import static dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContextWrapper;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.cloud.Bookmark;
import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.ListAppsActivity;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.shared.CallURL;
import dyna.logix.bookmarkbubbles.widgets.R;

/**
 * The cloud editor picks a launcher shortcut through PickShortcut (request 713), stores it as a
 * shortcut bubble, and the bubble launches the shortcut's intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PickShortcutTest {
	private static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.NewNote");
	private Context context;

	@Before
	public void setUp() {
		context = EditBubbleTaskTest.prepare(MyAppsWidgetProvider.class, 5);
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(NOTES).nonLocalizedLabel = "New note";
	}

	private void offerShortcuts() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(NOTES, filter);
	}

	private static PickShortcut startPicker(Intent intent) throws InterruptedException {
		PickShortcut picker = Robolectric.buildActivity(PickShortcut.class, intent).setup().get();
		waitUntil(() -> list(picker).getChildCount() > 0);
		return picker;
	}

	private static RecyclerView list(Activity picker) {
		return find(picker.getWindow().getDecorView(), RecyclerView.class, new ArrayList<>()).get(0);
	}

	/** The notes app's row, null when it is not listed (the app's own folder shortcuts are listed too). */
	private static View notesRow(PickShortcut picker) {
		for (int i = 0; i < list(picker).getChildCount(); i++)
			if ("New note".contentEquals(((TextView) list(picker).getChildAt(i).findViewById(R.id.act)).getText()))
				return list(picker).getChildAt(i);
		return null;
	}

	/** Taps the notes row and checks that the app's shortcut activity is asked for its shortcut (713). */
	private static Intent chooseNotes(PickShortcut picker) {
		notesRow(picker).performClick();
		ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(713, request.requestCode);
		assertEquals(NOTES, request.intent.getComponent());
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.getAction());
		return request.intent;
	}

	/** A tap on the bubble runs LaunchTask with the bubble's link, as a folder does. */
	private Intent launch(Bookmark bubble) {
		shadowOf((android.app.Application) context).clearNextStartedActivities();
		new LaunchTask(context, PrefsWrapper.defaultPrefs(context), bubble.id, 5, bubble.link + "<>" + bubble.id + "<>5", 0, 1,
				null, null, null);
		return shadowOf((android.app.Application) context).getNextStartedActivity();
	}

	@Test
	public void chosenShortcutIsStoredAsABubbleThatLaunchesItEvenWithAnEmptiedLabel() throws Exception {
		offerShortcuts();
		// the cloud editor of apps widget 5 asks for a shortcut from its shortcut button
		ListAppsActivity cloud = Robolectric.buildActivity(ListAppsActivity.class,
				new Intent(context, ListAppsActivity.class).putExtra("widget", 5)).setup().get();
		ShadowLooper.idleMainLooper();
		cloud.findViewById(R.id.fab_shortcut).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(cloud).getNextStartedActivityForResult();
		assertEquals(713, pick.requestCode);

		PickShortcut picker = startPicker(pick.intent);
		Intent request = chooseNotes(picker);
		Intent note = new Intent(Intent.ACTION_VIEW, Uri.parse("notes://note/7")).setPackage("com.example.notes").putExtra("note", 7);
		shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, note).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Note: 7"));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("Note: 7", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		// no icon came with it: the shortcut activity's own icon is used
		assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		// the link keeps the intent between ':' fields: no ':' and no padding, and its extras come back
		assertFalse(result.getStringExtra("intent64").matches(".*[:=].*"));
		Intent back = CallURL.intentFromBase64(result.getStringExtra("intent64"));
		assertTrue(note.filterEquals(back));
		assertEquals(7, back.getIntExtra("note", 0));

		shadowOf(cloud).receiveResult(pick.intent, Activity.RESULT_OK, result);
		BookmarkDatabase db = new BookmarkDatabase(context);
		Bookmark bubble = null;
		for (Bookmark b : db.getItems(5))
			if (b.link.startsWith("shortcut:")) bubble = b;
		db.close();
		assertEquals("shortcut:Note= 7:" + result.getStringExtra("intent64"), bubble.link);
		assertTrue(new File(context.getFilesDir(), "icon" + bubble.id + ".png").exists());
		assertEquals(note.getData(), launch(bubble).getData());

		// its label emptied in the bubble editor, it still launches
		EditBubbleTaskTest.start(bubble.id);
		AlertDialog editor = EditBubbleTaskTest.editor();
		EditText name = editor.findViewById(R.id.editName);
		assertEquals("Note= 7", name.getText().toString());
		name.setText("");
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("shortcut::" + result.getStringExtra("intent64"), read(bubble.id).link);
		assertEquals(note.getData(), launch(read(bubble.id)).getData());
	}

	@Test
	public void nothingIsReturnedWithoutAUsableShortcut() throws Exception {
		// an app that offers no shortcuts is not listed
		PickShortcut picker = startPicker(new Intent(context, PickShortcut.class));
		assertNull(notesRow(picker));

		offerShortcuts();
		picker = startPicker(new Intent(context, PickShortcut.class));
		// the app's shortcut screen is left without choosing
		shadowOf(picker).receiveResult(chooseNotes(picker), Activity.RESULT_CANCELED, null);
		assertFalse(picker.isFinishing());
		// or it answers with neither a launch intent nor a pin request
		shadowOf(picker).receiveResult(chooseNotes(picker), Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Note"));
		assertFalse(picker.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.open_error)));
	}

	/** An Android 8 app answers with a pinned shortcut that names only its activity (no intent at all). */
	@Test
	public void pinnedShortcutWithoutIntentsLaunchesItsActivity() throws Exception {
		offerShortcuts();
		PickShortcut picker = startPicker(new Intent(context, PickShortcut.class));
		Context notes = new ContextWrapper(context) {
			@Override
			public String getPackageName() {
				return NOTES.getPackageName();
			}
		};
		ShortcutInfo info = new ShortcutInfo.Builder(notes, "note7").setShortLabel("Note 7").setActivity(NOTES).build();
		Class<?> inner = Class.forName("android.content.pm.IPinItemRequest");
		Object request = java.lang.reflect.Proxy.newProxyInstance(inner.getClassLoader(), new Class<?>[]{inner},
				(proxy, method, args) -> method.getName().equals("getShortcutInfo") ? info : null);
		LauncherApps.PinItemRequest pin = ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest.class,
				ClassParameter.from(inner, request), ClassParameter.from(int.class, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
		shadowOf(picker).receiveResult(chooseNotes(picker), Activity.RESULT_OK, new Intent().putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, pin));
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("Note 7", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(NOTES, CallURL.intentFromBase64(result.getStringExtra("intent64")).getComponent());
	}
}
