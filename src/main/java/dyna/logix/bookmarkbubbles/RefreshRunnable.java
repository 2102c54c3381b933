/*
 * Posted to the UI thread once billing connects, so refreshBilling updates the go-pro menu item
 * there.
 */
package dyna.logix.bookmarkbubbles;

class RefreshRunnable implements Runnable {
    final BillingReadyListener billingReady;

    RefreshRunnable(BillingReadyListener billingReady) {
        this.billingReady = billingReady;
    }

    @Override
    public void run() {
        billingReady.connector.activity.refreshBilling();
    }
}
