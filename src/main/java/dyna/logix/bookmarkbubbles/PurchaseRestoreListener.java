/*
 * Rebuilds ownership from the store's purchase list at startup. It consumes leftover tips,
 * acknowledges unacknowledged products, computes flags afresh and saves them. It then either
 * confirms ownership through applyPurchaseState or clears the stored pro state. When the result
 * differs from the previously saved mask, it broadcasts the new state and may finish the activity.
 */
package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.Purchase;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesResponseListener;
import dyna.logix.bookmarkbubbles.util.State;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PurchaseRestoreListener implements PurchasesResponseListener {

    @Override
    public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> list) {
        // A failed query is handled like a failed connection.
        if (billingResult.getResponseCode() != 0) {
            billingReady.connector.activity.onBillingUnavailable(billingReady.connector.startup);
            return;
        }
        PremiumActivity myActivity = billingReady.connector.activity;
        Set<String> purchasedLookup = new HashSet<>();
        for(Purchase newPurchase : list) {
            // Pending purchases and purchases without SKUs are skipped.
            if(newPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && newPurchase.getSkus() != null) {
                for (String sku : newPurchase.getSkus()) {
                    purchasedLookup.add(sku);

                    boolean premium = false;
                    // Tips found here are consumed too, and RestoreConsumeListener logs them and
                    // thanks the user.
                    for(int i = 1; i < 6; i++) if(sku.equals(myActivity.skuPrefix +i)) {
                        premium = true;
                        break;
                    }
                    if(premium) {
                        myActivity.billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(newPurchase.getPurchaseToken()).build(),new RestoreConsumeListener(this, sku));
                    } else
                    if (!newPurchase.isAcknowledged()) {
                        // Acknowledge purchase and grant the item to the user
                        myActivity.billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(newPurchase.getPurchaseToken()).build(), new RestoreAcknowledgeListener(this));
                    }
                }
            }
        }

        // Flags are rebuilt from scratch, so a product absent from the list loses its bit. Wear
        // plus widgets gives 2 | 1 = 3, pro alone gives 3, and nothing gives 0.
        myActivity.flags = (purchasedLookup.contains(myActivity.wearSku) ? 2 : 0) |
                           (purchasedLookup.contains(myActivity.widgetSku) ? 1 : 0) |
                           (purchasedLookup.contains(myActivity.proSku) ? 1|2 : 0) |
                           (purchasedLookup.contains(myActivity.upgradeSku) ? 1|2 : 0);
        myActivity.prefs.edit().putLong("net", System.currentTimeMillis()).putInt("iap", myActivity.flags).apply();
        myActivity.flags |= 0;
        myActivity.onPurchasesRestored();
        // This reads "fajta" before applyPurchaseState overwrites it with the new flags, which is
        // what makes the comparison meaningful.
        boolean ownershipChanged = myActivity.prefs.getInt("fajta", 0) != myActivity.flags;
        // Owning nothing clears the "delete" stamp and the "pro" flag and shows the go-pro item
        // again.
        if(myActivity.flags != 0)
            myActivity.applyPurchaseState(R.string.ownership_confirmed,myActivity.flags);
        else {
            myActivity.prefs.edit().putLong("delete", 0).apply();
            myActivity.prefs.edit().putBoolean("pro", false).apply();
            myActivity.restoreGoProItem();
        }

        // Without the wear bit, the resize value is set to -1.
        if((myActivity.flags & 2) == 0) {
            myActivity.bubbleResizeValue = -1;
            myActivity.onOwnershipChanged();
        }
        // Only a change in ownership broadcasts the state and, when finishAfterBuy is set,
        // finishes the activity.
        if(ownershipChanged) {
            State.broadcastState(myActivity.context, myActivity.prefs);
            if(myActivity.finishAfterBuy)
            myActivity.finish();
        }
    }

    /**
     * Link back to the connector, and through it to the activity.
     */
    final BillingReadyListener billingReady;

    PurchaseRestoreListener(BillingReadyListener billingReadyListener) {
        this.billingReady = billingReadyListener;
    }
}
