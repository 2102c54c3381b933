package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.Purchase;

import app.billing.PurchaseInfo;
import app.billing.PurchaseTokenParams;
import app.billing.PurchasesResponseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PurchaseQueryListener implements PurchasesResponseListener {
    final BillingConnector connector;

    PurchaseQueryListener(final BillingConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onPurchasesResponse(com.android.billingclient.api.d_2 result, List<Purchase> purchasesList) {
        Map<String, Purchase> purchasedLookup = new HashMap<>();

        if(purchasesList != null)
        for( Purchase purchase : purchasesList) {
            if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
                for (String sku : purchase.e()) {
                    purchasedLookup.put(sku, purchase);
                }
            }
        }
        PremiumActivity activity = connector.activity;
        if (result.b() != 0 || purchasedLookup.isEmpty()) {
            activity.showBillingWarning(result);
            return;
        }


        for (String sku : purchasedLookup.keySet()) {
            {
                boolean premium = false;
                for(int i = 1; i < 6; i++) if(sku.equals(activity.skuPrefix +i)) {
                    premium = true;
                    break;
                }
                if(premium) {
                    activity.billingClient.b(PurchaseTokenParams.newBuilder().setPurchaseToken(purchasedLookup.get(sku).c()).build(),new CoffeeConsumeListener(this, sku));
                } else
                if (!purchasedLookup.get(sku).f()) {
                    // Acknowledge purchase and grant the item to the user
                    activity.billingClient.a(PurchaseInfo.newBuilder().setPurchaseToken(purchasedLookup.get(sku).c()).build(), new PurchaseAcknowledgeListener(this, sku));
                } else {
                    activity.showBillingWarning(result);
                }
            }
        }
    }
}
