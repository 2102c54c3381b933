/*
 * Builds the billing client for a PremiumActivity and starts its connection. The startup flag
 * travels with this object to every listener in the billing chain.
 */
package dyna.logix.bookmarkbubbles;

class BillingConnector implements Runnable {
    final PremiumActivity activity;
    final boolean startup;

    BillingConnector(final PremiumActivity activity, final boolean startup) {
        this.activity = activity;
        this.startup = startup;
    }

    @Override
    public void run() {
        // Clearing setupHandler marks the delayed setup posted in onCreate as started.
        activity.setupHandler = null;
        activity.billingClient = com.android.billingclient.api.BillingClient.newBuilder(activity.context).setListener(new PurchaseQueryListener(this)).enablePendingPurchases().build();
        activity.billingClient.startConnection(new BillingReadyListener(this));
    }
}
