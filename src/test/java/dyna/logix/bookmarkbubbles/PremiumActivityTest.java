/*
 * Checks PremiumActivity, reached through WelcomeActivity's premium card, against BillingStandIn.
 * Products are offered under the SKU names read from the activity's own fields. Purchases recorded
 * in BillingStandIn arrive either through the restore at startup or through the update listener.
 * Results are read from prefs, the activity's flags and the purchases BillingStandIn still holds.
 * Each purchase test ends by probing two gates, the contacts widget setup and a folder orphan
 * restore, to see whether they lead to GoProActivity or to the real screens. BillingStandIn is
 * reset before and after every test because its calls are static.
 */
package dyna.logix.bookmarkbubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import app.cloud.PrefsWrapper;
import dyna.logix.bookmarkbubbles.drawer.WelcomeActivity;
import dyna.logix.bookmarkbubbles.util.RestoreOrphansActivity;
import dyna.logix.bookmarkbubbles.util.State;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;
import dyna.logix.bookmarkbubbles.widgets.R;

/** The premium page unpaid, purchases through the billing stand-in, and the gates. */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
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
	 * Moves the main looper 3 seconds in six 500 ms steps, running what the billing callbacks post
	 * on the way, including tasks posted by other tasks.
	 */
	private static void idle() {
		for (int i = 0; i < 6; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private PremiumActivity openPremiumPage() {
		// setup() runs the full lifecycle. The WelcomeActivity it builds is returned as a
		// PremiumActivity, so WelcomeActivity must extend it.
		return Robolectric.buildActivity(WelcomeActivity.class,
				new Intent(app, WelcomeActivity.class).putExtra("go", R.id.card_premium)).setup().get();
	}

	/** Offers the products under the names the app computes (read from its own fields). */
	private static void offer(PremiumActivity activity) {
		BillingStandIn.offerSkuDetails(activity.proSku, "$4.99");
		BillingStandIn.offerSkuDetails(activity.widgetSku, "$1.99");
		BillingStandIn.offerSkuDetails(activity.wearSku, "$2.99");
		// skuPrefix + 3 is the coffee tip that
		// purchasesComeBackThroughRestoreAndUpdatesAndOpenTheGates buys.
		BillingStandIn.offerSkuDetails(activity.skuPrefix + 3, "$3.00");
	}

	/** The gates: the contacts widget's setup and a folder orphan's restore. Returns the screens they started. */
	private String[] openGates() {
		// The contacts gate: this action with widgetId 7 is handed straight to onReceive, and
		// whatever that starts is read next.
		new MyContactsWidgetProvider().onReceive(app, new Intent("editconfig<>7<>7").putExtra("widgetId", 7));
		Intent contacts = shadowOf(app).getNextStartedActivity();
		// The folder gate: restoring orphan cloud 100002 and picking the first list item starts
		// the next screen.
		RestoreOrphansActivity orphans = Robolectric.buildActivity(RestoreOrphansActivity.class,
				new Intent(app, RestoreOrphansActivity.class).putExtra("iam", 1).putExtra("widget", 100002)).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent folder = shadowOf(orphans).getNextStartedActivity();
		return new String[]{describe(contacts), describe(folder)};
	}

	private String describe(Intent intent) {
		assertNotNull(intent);
		String name = intent.getComponent().getShortClassName();
		// A GoProActivity intent also names its feature, so two gates that lead to the shop can
		// still be told apart.
		return intent.hasExtra("feature") ? name + ":" + app.getString(intent.getIntExtra("feature", 0)) : name;
	}

	@Test
	public void freshInstallIsUnpaidAndACancelledPurchaseStaysUnpaid() {
		PremiumActivity activity = openPremiumPage();
		offer(activity);
		idle();
		View buyWidget = activity.findViewById(R.id.bGoProWidget);
		assertEquals(View.VISIBLE, buyWidget.getVisibility());
		// The buy button shows the price offered for the widget SKU.
		assertTrue(((Button) buyWidget).getText().toString().contains("$1.99"));
		assertEquals(0, activity.flags);

		buyWidget.performClick();
		AlertDialog beforeYouBuy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(beforeYouBuy.isShowing());
		// Confirming the before-you-buy dialog starts the purchase flow, which comes back
		// cancelled.
		beforeYouBuy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The stand-in's purchase flow answers USER_CANCELED: a warning, the premium card again, nothing stored.
		assertTrue(activity.isFinishing());
		assertEquals(R.id.card_premium, shadowOf(activity).getNextStartedActivity().getIntExtra("go", 0));
		assertEquals(0, activity.flags);
		assertEquals(0, WidgetBubbleUtils.getLicenseStatus(prefs));
		assertFalse(prefs.getBoolean("pro", false));

		String[] gates = openGates();
		assertEquals("dyna.logix.bookmarkbubbles.GoProActivity:" + app.getString(R.string.feature_contact_bubbles), gates[0]);
		// While unpaid, both gates lead to GoProActivity, each with its own feature text.
		assertEquals("dyna.logix.bookmarkbubbles.GoProActivity:" + app.getString(R.string.popup_pro_feature), gates[1]);
	}

	@Test
	public void purchasesComeBackThroughRestoreAndUpdatesAndOpenTheGates() {
		// Bought earlier: the startup restore stores and acknowledges the widget licence.
		PremiumActivity activity = openPremiumPage();
		Purchase widgets = BillingStandIn.recordPurchase(activity.widgetSku, Purchase.PurchaseState.PURCHASED);
		BillingStandIn.recordPurchase(activity.skuPrefix + 1, Purchase.PurchaseState.PURCHASED);
		// Both purchases were recorded before the looper ran, so the startup restore sees them
		// together.
		idle();
		assertEquals(1, activity.flags);
		assertEquals(1, WidgetBubbleUtils.getLicenseStatus(prefs));
		assertEquals(1, prefs.getInt("iap", 0));
		assertTrue(prefs.getBoolean("pro", false));
		assertTrue(widgets.isAcknowledged());
		// A tip left unconsumed is consumed at the restore.
		assertEquals("1", prefs.getString("coffee", ""));

		// A purchase made while the screen is connected comes through the update listener.
		Purchase wear = BillingStandIn.recordPurchase(activity.wearSku, Purchase.PurchaseState.PURCHASED);
		idle();
		assertTrue(wear.isAcknowledged());
		// The wear purchase stores 3 under "fajta".
		assertEquals(3, prefs.getInt("fajta", 0));

		// A coffee tip is consumed and thanked for.
		BillingStandIn.recordPurchase(activity.skuPrefix + 3, Purchase.PurchaseState.PURCHASED);
		idle();
		// Two purchases remain, the widget and the wear licences, because the tip has been
		// consumed.
		assertEquals(2, BillingStandIn.getPurchases().size());
		// The second tip appends its number, so "1" becomes "13".
		assertEquals("13", prefs.getString("coffee", ""));
		assertEquals(app.getString(R.string.v967_thank_you), ShadowToast.getTextOfLatestToast());

		String[] gates = openGates();
		assertEquals("dyna.logix.bookmarkbubbles.ListContactsActivity", gates[0]);
		// Once paid, each gate opens its real screen.
		assertEquals("dyna.logix.bookmarkbubbles.ListAppsActivity", gates[1]);
	}

	@Test
	public void aProblemReportThatOpensTheEmailAppIsNotReportedAsFailed() {
		// Starting WelcomeActivity on the email action shows the email toast, and the failure
		// toast must not appear.
		Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class).putExtra("go", R.id.action_email)).setup();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.email)));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.email_fail)));
	}

	@Test
	public void unavailableBillingAndPendingPurchasesLeaveItUnpaid() {
		BillingStandIn.setBillingAvailable(false);
		PremiumActivity activity = openPremiumPage();
		idle();
		// Without billing the buy button is hidden and no billing client is kept.
		assertEquals(View.GONE, activity.findViewById(R.id.bGoProWidget).getVisibility());
		assertNull(activity.billingClient);
		assertFalse(prefs.getBoolean("pro", false));

		BillingStandIn.setBillingAvailable(true);
		activity = openPremiumPage();
		// A pending widget purchase is neither acknowledged nor stored, and it remains the only
		// purchase held.
		Purchase pending = BillingStandIn.recordPurchase(activity.widgetSku, Purchase.PurchaseState.PENDING);
		idle();
		assertEquals(0, activity.flags);
		assertEquals(0, WidgetBubbleUtils.getLicenseStatus(prefs));
		assertFalse(prefs.getBoolean("pro", false));
		assertFalse(pending.isAcknowledged());
		assertEquals(Collections.singletonList(pending), BillingStandIn.getPurchases());
		// One still pending when the store tells of it: a warning and the premium card again, nothing stored.
		BillingStandIn.recordPurchase(activity.wearSku, Purchase.PurchaseState.PENDING);
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(0, activity.flags);
		assertFalse(prefs.contains("fajta"));
	}
}
