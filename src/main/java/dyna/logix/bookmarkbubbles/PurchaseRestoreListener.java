package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.Purchase;

import app.billing.PurchaseInfo;
import app.billing.PurchaseRestoreResponseListener;
import app.billing.PurchaseTokenParams;
import dyna.logix.bookmarkbubbles.util.State;
import dyna.logix.bookmarkbubbles.widgets.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PurchaseRestoreListener implements PurchaseRestoreResponseListener {

    @Override
    public void onPurchaseRestoreResponse(com.android.billingclient.api.d_2 billingResult, List<Purchase> list) {
        if (billingResult.b() != 0) {
            billingReady.connector.activity.onBillingUnavailable(billingReady.connector.startup);
            return;
        }
        PremiumActivity myActivity = billingReady.connector.activity;
        Set<String> purchasedLookup = new HashSet<>();
        for(Purchase newPurchase : list) {
            if(newPurchase.b() == Purchase.PurchaseState.PURCHASED && newPurchase.e() != null) {
                for (String sku : newPurchase.e()) {
                    purchasedLookup.add(sku);

                    boolean premium = false;
                    for(int i = 1; i < 6; i++) if(sku.equals(myActivity.skuPrefix +i)) {
                        premium = true;
                        break;
                    }
                    if(premium) {
                        myActivity.billingClient.b(PurchaseTokenParams.newBuilder().setPurchaseToken(newPurchase.c()).build(),new RestoreConsumeListener(this, sku));
                    } else
                    if (!newPurchase.f()) {
                        // Acknowledge purchase and grant the item to the user
                        myActivity.billingClient.a(PurchaseInfo.newBuilder().setPurchaseToken(newPurchase.c()).build(), new RestoreAcknowledgeListener(this));
                    }
                }
            }
        }

        myActivity.flags = (purchasedLookup.contains(myActivity.wearSku) ? 2 : 0) |
                           (purchasedLookup.contains(myActivity.widgetSku) ? 1 : 0) |
                           (purchasedLookup.contains(myActivity.proSku) ? 1|2 : 0) |
                           (purchasedLookup.contains(myActivity.upgradeSku) ? 1|2 : 0);
        myActivity.prefs.edit().putLong("net", System.currentTimeMillis()).putInt("iap", myActivity.flags).apply();
        myActivity.flags |= 0;
        myActivity.onPurchasesRestored();
        boolean ownershipChanged = myActivity.prefs.getInt("fajta", 0) != myActivity.flags;
        if(myActivity.flags != 0)
            myActivity.applyPurchaseState(R.string.ownership_confirmed,myActivity.flags);
        else {
            myActivity.prefs.edit().putLong("delete", 0).apply();
            myActivity.prefs.edit().putBoolean("pro", false).apply();
            myActivity.restoreGoProItem();
        }

        if((myActivity.flags & 2) == 0) {
            myActivity.bubbleResizeValue = -1;
            myActivity.onOwnershipChanged();
        }
        if(ownershipChanged) {
            State.broadcastState(myActivity.context, myActivity.prefs);
            if(myActivity.finishAfterBuy)
            myActivity.finish();
        }
    }

    final BillingReadyListener billingReady;

    PurchaseRestoreListener(BillingReadyListener billingReadyListener) {
        this.billingReady = billingReadyListener;
    }
}
