/*
 * Reacts to the result of the billing connection. On failure it reports billing as unavailable. On
 * success it restores purchases (startup only), asks for details of the four products and five tip
 * SKUs, and refreshes the menu.
 */
package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.BillingClientStateListener;

import java.util.LinkedList;
import java.util.List;

class BillingReadyListener implements BillingClientStateListener {
    final BillingConnector connector;

    BillingReadyListener(BillingConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
        // Any non-zero code is treated as failure, the same as a later disconnect, and both go to
        // onBillingUnavailable.
        if (result.getResponseCode() != 0) {
            connector.activity.onBillingUnavailable(connector.startup);
            return;
        }
        if (connector.startup) {
            // Purchases are restored only for the startup connection; a connection opened from
            // showUpgradeDialog skips this.
            connector.activity.billingClient.queryPurchasesAsync("inapp", new PurchaseRestoreListener(this));
        }


        // Nine SKUs in all: the four product ids, then skuPrefix + 1 to 5 for the tips.
        List<String> skuList = new LinkedList<>();
        skuList.add(connector.activity.proSku);
        skuList.add(connector.activity.upgradeSku);
        skuList.add(connector.activity.wearSku);
        skuList.add(connector.activity.widgetSku);

        for(int i = 1; i < 6; i++)
          skuList.add(connector.activity.skuPrefix +i);
            connector.activity.billingClient.querySkuDetailsAsync(com.android.billingclient.api.SkuDetailsParams.newBuilder()
                        .setType("inapp").setSkusList(skuList).build(),
                    new SkuDetailsListener(this));

          // Posted right after the queries are sent, without waiting for their answers.
          connector.activity.runOnUiThread(new RefreshRunnable(this));

    }

    @Override
    public void onBillingServiceDisconnected() {
        connector.activity.onBillingUnavailable(connector.startup);
    }
}
