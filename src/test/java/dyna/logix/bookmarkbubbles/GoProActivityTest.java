/*
 * Checks GoProActivity, whose "feature" extra names a string resource that the prompt shows. setUp
 * resets BillingStandIn, gives the app a signature and keeps State from answering through
 * TestHost. tearDown resets billing again, so no purchase carries over into another test. The
 * first test follows the positive button to WelcomeActivity's premium card and the negative button
 * to a plain finish. The second starts from a widget's "editbuy" broadcast, takes the one-week
 * hide and checks both stored times, then records a licence purchase and checks that the same
 * start offers only premium.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.util.State;
import dyna.logix.bookmarkbubbles.widgets.R;

/** The "go pro" prompt and the hide-the-reminder-for-a-week offer. */
@RunWith(RobolectricTestRunner.class)
public class GoProActivityTest {
	/**
	 * Both are set again in setUp for each test.
	 */
	private Application app;
	private PrefsWrapper prefs;

	@Before
	public void setUp() {
		BillingStandIn.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = PrefsWrapper.defaultPrefs(app);
		TestHost.giveSignature(app);
		TestHost.keepStateFromAnswering(app);
	}

	@After
	public void tearDown() {
		BillingStandIn.reset();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its dialog is already
	 * showing when this returns.
	 */
	private GoProActivity open(int feature) {
		return Robolectric.buildActivity(GoProActivity.class,
				new Intent(app, GoProActivity.class).putExtra("feature", feature)).setup().get();
	}

	@Test
	public void featurePromptLeadsToThePremiumCard() {
		GoProActivity prompt = open(R.string.feature_contact_bubbles);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(app.getString(R.string.feature_contact_bubbles)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's handling is posted, so the looper is idled before the started activity and
		// finishing state are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent card = shadowOf(prompt).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(R.id.card_premium, card.getIntExtra("go", 0));
		assertTrue(prompt.isFinishing());

		prompt = open(R.string.feature_autopopulate);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prompt.isFinishing());
		assertNull(shadowOf(prompt).getNextStartedActivity());
	}

	@Test
	public void hideForAWeekStoresItsDateUnlessPaid() {
		// The reminder bubble on a link widget ("editbuy") opens the prompt.
		new MyWidgetProvider().onReceive(app, new Intent("editbuy<>-100<>5").putExtra("widgetId", 5));
		Intent reminder = shadowOf(app).getNextStartedActivity();
		assertEquals(R.string.v9778_hide_reminder_intro, reminder.getIntExtra("feature", 0));
		GoProActivity prompt = Robolectric.buildActivity(GoProActivity.class, reminder).setup().get();
		AlertDialog hide7 = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.v9778_hide_reminder), shadowOf(hide7).getTitle().toString());
		// The week option lives in the dialog's own view; clicking it closes hide7 and shows a new
		// dialog, which is read next as the latest one.
		shadowOf(hide7).getView().findViewById(R.id.week).performClick();
		assertFalse(hide7.isShowing());
		// The time is taken just before confirming, and each stored value is then allowed 5000 ms
		// of slack around what is expected from it.
		long now = System.currentTimeMillis();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// This is 604,800,000 ms, so djfilter must hold roughly now plus one week.
		long week = 7 * 24 * 3600 * 1000L;
		assertTrue(Math.abs(prefs.getLong("djfilter", 0) - (now + week)) < 5000);
		// hideYellow is expected to hold a seventh of the current time, so multiplying it by 7
		// gives back now to within 5 s.
		assertTrue(Math.abs(prefs.getLong("hideYellow", 0) * 7 - now) < 5000);
		assertEquals(Intent.ACTION_VIEW, shadowOf(prompt).getNextStartedActivity().getAction());
		assertTrue(prompt.isFinishing());

		// Once the widget licence is bought (through the billing flow), the same start only offers premium.
		GoProActivity first = open(R.string.feature_contact_bubbles);
		// A purchase of the prompt's widgetSku is recorded. One second of looper time lets it be
		// handled, which sets fajta to 1.
		BillingStandIn.recordPurchase(first.widgetSku, Purchase.PurchaseState.PURCHASED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, prefs.getInt("fajta", 0));
		open(R.string.v9778_hide_reminder_intro);
		assertEquals(app.getString(R.string.action_go_pro), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
