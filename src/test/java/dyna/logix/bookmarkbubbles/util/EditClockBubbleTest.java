package dyna.logix.bookmarkbubbles.util;

import static dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest.addBubble;
import static dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest.redrawn;
import static dyna.logix.bookmarkbubbles.util.EditBubbleTaskTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.cloud.Bookmark;
import dyna.logix.bookmarkbubbles.BookmarkDatabase;
import dyna.logix.bookmarkbubbles.MyAppsWidgetProvider;
import dyna.logix.bookmarkbubbles.widgets.R;

/** EditClockBubble chooses a clock style and its fields for a clock bubble of apps widget 5. */
@RunWith(RobolectricTestRunner.class)
public class EditClockBubbleTest {
	private Context context;

	@Before
	public void setUp() {
		context = EditBubbleTaskTest.prepare(MyAppsWidgetProvider.class, 5);
	}

	/** Started as the cloud editor's clock button (widget_id only) or a clock bubble's tap (widget_id, id) start it. */
	private ActivityController<EditClockBubble> start(Long id) throws InterruptedException {
		Intent intent = new Intent(context, EditClockBubble.class).putExtra("widget_id", 5);
		if (id != null) intent.putExtra("id", (long) id);
		ActivityController<EditClockBubble> controller = Robolectric.buildActivity(EditClockBubble.class, intent).setup();
		RecyclerView styles = controller.get().findViewById(R.id.font_list);
		// the styles are listed once the wait cover goes
		View cover = controller.get().findViewById(R.id.theme_wait_cover);
		waitUntil(() -> cover.getVisibility() == View.GONE && styles.getChildCount() > 0);
		return controller;
	}

	private Bookmark storedClock() {
		BookmarkDatabase db = new BookmarkDatabase(context);
		Bookmark clock = db.getClockItem(5);
		db.close();
		return clock;
	}

	@Test
	public void chosenStyleIsStoredAndDrawnAndANewClockCanBeCancelled() throws Exception {
		// a new clock: nothing to delete, so the button cancels and nothing is stored
		EditClockBubble editor = start(null).get();
		Button delete = editor.findViewById(R.id.delete);
		assertEquals(context.getString(R.string.button_cancel), delete.getText().toString());
		// nothing else offers Move on a new clock
		for (TextView view : EditBubbleTaskTest.find(editor.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
			assertTrue(!view.isShown() || !"Move".contentEquals(view.getText()));
		delete.performClick();
		assertTrue(editor.isFinishing());
		assertNull(storedClock());

		ActivityController<EditClockBubble> controller = start(null);
		EditClockBubble clockEditor = controller.get();
		// the app's own styles come first: the analog "c12", then the digital "d"
		View style = ((RecyclerView) clockEditor.findViewById(R.id.font_list)).getChildAt(1).findViewById(R.id.image);
		assertEquals(context.getPackageName() + ",d:0", style.getTag());
		style.performClick();
		waitUntil(() -> storedClock() != null && clockEditor.findViewById(R.id.save).getVisibility() == View.VISIBLE);
		Bookmark clock = storedClock();
		// a digital widget clock of this app: code "~A~R" (one row, layout A, round), the style, no background, then
		// the border colour and size and the rows' sizes, colours and offsets
		assertTrue(clock.link, clock.link.startsWith("clock:~A~Rd:0:N:"));
		assertEquals(15, clock.link.split(":").length);
		assertEquals(Integer.MAX_VALUE, clock.getOrder());
		assertTrue(new File(context.getFilesDir(), "icon" + clock.id + ".png").exists());
		// the preview draws the style's row: layout "A" in the centre, in the row's colour
		ViewGroup preview = clockEditor.findViewById(R.id.group_clock);
		assertEquals(1, preview.getChildCount());
		TextClock row = (TextClock) preview.getChildAt(0);
		assertEquals(R.id.clock_center, row.getId());
		assertEquals(Integer.parseInt(clock.link.split(":")[10]), row.getCurrentTextColor());
		// its custom hour button opens the row format dialog
		clockEditor.findViewById(R.id.custom_hour).performClick();
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.long0) instanceof RecyclerView);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();

		clockEditor.findViewById(R.id.save).performClick();
		assertTrue(clockEditor.isFinishing());
		controller.pause();
		ShadowLooper.idleMainLooper();
		assertTrue(redrawn(MyAppsWidgetProvider.class, 5));
	}

	@Test
	public void sizeBorderColourAndCloudOfAClockAreStored() throws Exception {
		long id = addBubble("clock:~A~Rc12:0:N:-7829368:20:12:20:12:-1:-1:-1:0:0:0", 2, 5);
		addBubble("http://example.com", 1, 6);
		// Move can't be tapped before its targets are loaded
		assertFalse(Robolectric.buildActivity(EditClockBubble.class, new Intent(context, EditClockBubble.class)
				.putExtra("widget_id", 5).putExtra("id", id)).create().get().findViewById(R.id.cbMove).isEnabled());
		ActivityController<EditClockBubble> controller = start(id);
		EditClockBubble editor = controller.get();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.cbMove).getVisibility());

		editor.findViewById(R.id.plus).performClick();
		editor.findViewById(R.id.plus).performClick();
		editor.findViewById(R.id.minus).performClick();
		assertEquals("3", ((TextView) editor.findViewById(R.id.size)).getText().toString());
		assertEquals(3, storedClock().size);

		editor.findViewById(R.id.foreground_color).performClick();
		EditBubbleTaskTest.pickDarker();
		int border = WidgetBubbleUtils.getBoxColor(editor.findViewById(R.id.foreground_color));
		assertTrue(border != -7829368);
		waitUntil(() -> storedClock().link.split(":")[4].equals("" + border));
		assertEquals(3, storedClock().size);
		// Move offers the other cloud, 6, and takes the clock there
		editor.findViewById(R.id.cbMove).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(id, new BookmarkDatabase(context).getClockItem(6).id);

		editor.findViewById(R.id.save).performClick();
		controller.pause();
		ShadowLooper.idleMainLooper();
		assertTrue(redrawn(MyAppsWidgetProvider.class, 5));
	}

	@Test
	public void movingAClockRedrawsTheWidgetsWhenLeft() throws Exception {
		long id = addBubble("clock:~A~Rc12:0:N:-7829368:20:12:20:12:-1:-1:-1:0:0:0", 2, 5);
		addBubble("http://example.com", 1, 6);
		ActivityController<EditClockBubble> controller = start(id);
		EditClockBubble editor = controller.get();
		editor.findViewById(R.id.cbMove).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		controller.pause();
		ShadowLooper.idleMainLooper();
		assertTrue(redrawn(MyAppsWidgetProvider.class, 5));
	}

	@Test
	public void afterAPreviewColourTheRowMoveButtonsStillMoveTheCentreRow() throws Exception {
		long id = addBubble("clock:~A~Rd:0:N:-7829368:20:12:20:12:-1:-1:-1:0:0:0", 2, 5);
		EditClockBubble editor = start(id).get();
		editor.findViewById(R.id.foreground_color).performClick();
		EditBubbleTaskTest.pickDarker();
		editor.findViewById(R.id.custom_hour).performClick();
		View down = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.move_down);
		down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		down.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// the centre row (offset part 13), remembered from the start, moves one step down
		assertEquals(1, editor.themeModel.getPartInt(13));
	}
}
