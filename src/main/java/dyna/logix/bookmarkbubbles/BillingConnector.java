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
        activity.setupHandler = null;
        activity.billingClient = com.android.billingclient.api.a_2.e(activity.context).c(new PurchaseQueryListener(this)).b().a();
        activity.billingClient.h(new BillingReadyListener(this));
    }
}
