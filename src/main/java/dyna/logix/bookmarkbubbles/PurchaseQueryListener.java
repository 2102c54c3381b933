/*
 * Receives purchase updates from the billing flow started by startPurchase. Purchased items are
 * grouped by SKU. Tips are consumed so they can be bought again, unacknowledged products are
 * acknowledged, and each case hands off to its own listener. An error code, an empty result, or an
 * already-acknowledged product shows a billing warning.
 */
package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.Purchase;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PurchaseQueryListener implements PurchasesUpdatedListener {
    final BillingConnector connector;

    PurchaseQueryListener(final BillingConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchasesList) {
        // Only purchases in the PURCHASED state are kept, so pending ones are ignored. A purchase
        // that lists several SKUs appears under each of them.
        Map<String, Purchase> purchasedLookup = new HashMap<>();

        if(purchasesList != null)
        for( Purchase purchase : purchasesList) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                for (String sku : purchase.getSkus()) {
                    purchasedLookup.put(sku, purchase);
                }
            }
        }
        PremiumActivity activity = connector.activity;
        // A failed or cancelled flow, or an update holding only pending purchases, lands here and
        // shows the warning with a restart.
        if (result.getResponseCode() != 0 || purchasedLookup.isEmpty()) {
            activity.showBillingWarning(result);
            return;
        }


        for (String sku : purchasedLookup.keySet()) {
            {
                boolean premium = false;
                // Tip SKUs are skuPrefix + 1 to 5; skuPrefix + "4", for instance, is consumed.
                for(int i = 1; i < 6; i++) if(sku.equals(activity.skuPrefix +i)) {
                    premium = true;
                    break;
                }
                if(premium) {
                    activity.billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchasedLookup.get(sku).getPurchaseToken()).build(),new CoffeeConsumeListener(this, sku));
                } else
                if (!purchasedLookup.get(sku).isAcknowledged()) {
                    // Acknowledge purchase and grant the item to the user
                    activity.billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchasedLookup.get(sku).getPurchaseToken()).build(), new PurchaseAcknowledgeListener(this, sku));
                } else {
                    activity.showBillingWarning(result);
                }
            }
        }
    }
}
