/*
 * Starts the plug-in's EditActivity with the edit-setting action, fills in or reloads its fields,
 * finishes it and reads the result code, the returned bundle and the blurb. start waits for the
 * cloud spinner's adapter to appear, and idle sleeps briefly before running the main looper. A
 * bundle returned by one run is fed to the next, to show that editing without changes gives the
 * same keys and blurb back.
 */
package dyna.logix.bookmarkbubbles.tasker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.widgets.R;

/** The Tasker plug-in's edit screen, started as Tasker starts it, and the bundle and blurb it hands back. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
	/**
	 * Action and extra names of the plug-in protocol; KEY is the prefix of the keys in the
	 * returned bundle.
	 */
	static final String EDIT = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
	static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	static final String KEY = "dyna.logix.bookmarkbubbles";
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void chosenActionComesBackAsBundleAndBlurb() throws Exception {
		BookmarkDatabase db = new BookmarkDatabase(app);
		// One task bookmark in cloud 7, which the task picker dialog then lists first.
		db.addBookmark("task:Lights", 7, false);
		db.close();

		EditActivity edit = start(new Intent(EDIT).putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 16));
		edit.findViewById(R.id.getTask).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Lights", ((EditText) edit.findViewById(R.id.taskName)).getText().toString());
		((EditText) edit.findViewById(R.id.bubble_text)).setText("Hi %name");
		Spinner clouds = edit.findViewById(R.id.cloud);
		for (int i = 0; i < clouds.getCount(); i++)
			if (clouds.getItemAtPosition(i).toString().endsWith("[1]")) clouds.setSelection(i);
		// Lets the selection's listener run before finish collects the result.
		idle();
		edit.finish();

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Intent result = shadowOf(edit).getResultIntent();
		Bundle bundle = result.getBundleExtra(BUNDLE);
		assertEquals("Lights", bundle.getString(KEY + ".STRING_TASK"));
		assertEquals(0, bundle.getInt(KEY + ".INT_TYPE"));
		assertTrue(bundle.getBoolean(KEY + "text"));
		assertEquals("Hi %name", bundle.getString(KEY + ".STRING_TEXT"));
		assertTrue(bundle.getBoolean(KEY + "move"));
		assertEquals(7, bundle.getInt(KEY + ".INT_CLOUD"));
		assertFalse(bundle.getBoolean(KEY + "color"));
		// Only the bubble text key is offered for variable replacement, so the %name in it is left
		// for the host to fill in.
		assertEquals(KEY + ".STRING_TEXT", bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));
		String blurb = result.getStringExtra(BLURB);
		// The prefix pins the leading mark, the task name and the text part; what follows is not
		// checked.
		assertTrue(blurb, blurb.startsWith("\uD83D\uDCA4Lights: text=Hi %name \u2192"));

		// Tasker hands the bundle back when the action is edited again: unchanged, it comes back the same
		EditActivity again = start(new Intent(EDIT).putExtra(BUNDLE, bundle).putExtra(BLURB, blurb));
		assertEquals("Hi %name", ((EditText) again.findViewById(R.id.bubble_text)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.cbMove)).isChecked());
		again.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		Bundle same = shadowOf(again).getResultIntent().getBundleExtra(BUNDLE);
		// Keys missing from both bundles compare as null and still pass.
		for (String key : new String[]{".STRING_TASK", ".STRING_TEXT", ".INT_CLOUD", ".INT_SIZE", ".INT_TYPE", "text", "move", ".BOOL_REFRESH"})
			assertEquals(key, bundle.get(KEY + key), same.get(KEY + key));
		assertEquals(blurb, shadowOf(again).getResultIntent().getStringExtra(BLURB));
	}

	@Test
	public void cancelOrNoTaskReturnsNoBundle() throws Exception {
		Bundle bundle = lightsTask();
		EditActivity edit = start(new Intent(EDIT).putExtra(BUNDLE, bundle));
		assertEquals("Lights", ((EditText) edit.findViewById(R.id.taskName)).getText().toString());
		// The close menu item cancels: the activity finishes with RESULT_CANCELED and no result
		// intent, even though a task was loaded.
		shadowOf(edit).clickMenuItem(android.R.id.closeButton);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		assertNull(shadowOf(edit).getResultIntent());

		// With no bundle and no task chosen, finishing alone also cancels.
		EditActivity empty = start(new Intent(EDIT));
		empty.finish();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
		assertNull(shadowOf(empty).getResultIntent());
	}

	@Test
	public void colourStoredOnlyAsIntegerIsKept() throws Exception {
		Bundle bundle = lightsTask();
		bundle.putBoolean(KEY + "color", true);
		bundle.putInt(KEY + ".INT_COLOR", 0xff336699);
		EditActivity edit = start(new Intent(EDIT).putExtra(BUNDLE, bundle));
		edit.finish();
		// 0xff336699 is the int -13408615, so the colour comes back as the string "-13408615"
		// under STRING_COLOR.
		assertEquals("" + 0xff336699, shadowOf(edit).getResultIntent().getBundleExtra(BUNDLE).getString(KEY + ".STRING_COLOR"));
	}

	/** The bundle Tasker hands back for a stored action that runs the task "Lights". */
	private static Bundle lightsTask() {
		Bundle bundle = new Bundle();
		bundle.putString(KEY + ".STRING_TASK", "Lights");
		bundle.putInt(KEY + ".INT_TYPE", 0);
		bundle.putInt(KEY + ".INT_SIZE", -11);
		bundle.putBoolean(KEY + ".BOOL_REFRESH", true);
		return bundle;
	}

	private EditActivity start(Intent intent) throws InterruptedException {
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent.setClass(app, EditActivity.class)).setup().get();
		Spinner clouds = edit.findViewById(R.id.cloud);
		// The adapter appears only after asynchronous work; up to 100 idle rounds, at least 2 s of
		// real sleep, and the method returns either way.
		for (int i = 0; i < 100 && clouds.getAdapter() == null; i++) idle();
		return edit;
	}

	private void idle() throws InterruptedException {
		// The real sleep lets background threads post their results before idle runs everything
		// queued on the main looper.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
