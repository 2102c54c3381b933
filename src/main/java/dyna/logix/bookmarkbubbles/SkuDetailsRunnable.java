/*
 * Posted to the UI thread by SkuDetailsListener to reopen the tip dialog once a non-startup
 * connection has loaded prices.
 */
package dyna.logix.bookmarkbubbles;

class SkuDetailsRunnable implements Runnable {
    final SkuDetailsListener skuListener;

    SkuDetailsRunnable(final SkuDetailsListener skuListener) {
        this.skuListener = skuListener;
    }

    @Override
    public void run() {
        skuListener.billingReady.connector.activity.showUpgradeDialog();
    }
}
