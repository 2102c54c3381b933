/*
 * Stores the queried product details on the activity and fills the tip labels with prices. At
 * startup it passes the four product prices to setPurchaseState, which also enables purchases.
 * Otherwise it reopens the tip dialog that was waiting for the connection.
 */
package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.SkuDetails;

import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class SkuDetailsListener implements SkuDetailsResponseListener {
    final BillingReadyListener billingReady;

    SkuDetailsListener(BillingReadyListener billingReady) {
        this.billingReady = billingReady;
    }

    @Override
    public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result, List<SkuDetails> skuDetailsList) {
        // A failed query is handled like a failed connection.
        if (result.getResponseCode() != 0) {
            billingReady.connector.activity.onBillingUnavailable(billingReady.connector.startup);
            return;
        }

        PremiumActivity myActivity = billingReady.connector.activity;
        // The map is cleared first so details from an earlier query do not linger.
        myActivity.skuDetailsMap.clear();
        for (SkuDetails skudetails : skuDetailsList) {

            myActivity.skuDetailsMap.put(skudetails.getSku(), skudetails);
        }

        if(billingReady.connector.startup) {
            // Prices lose a ".00" part, so "$2.00" becomes "$2" while "$2.50" stays. A product
            // missing from the result gives null.
            String proPrice = myActivity.skuDetailsMap.containsKey(myActivity.proSku) ? myActivity.skuDetailsMap.get(myActivity.proSku).getPrice().replace(".00", "") : null;
            String upPrice = myActivity.skuDetailsMap.containsKey(myActivity.upgradeSku) ? myActivity.skuDetailsMap.get(myActivity.upgradeSku).getPrice().replace(".00", "") : null;
            String wearPrice = myActivity.skuDetailsMap.containsKey(myActivity.wearSku) ? myActivity.skuDetailsMap.get(myActivity.wearSku).getPrice().replace(".00", "") : null;
            String widgetPrice = myActivity.skuDetailsMap.containsKey(myActivity.widgetSku) ? myActivity.skuDetailsMap.get(myActivity.widgetSku).getPrice().replace(".00", "") : null;
            myActivity.setPurchaseState(true, proPrice, upPrice, wearPrice, widgetPrice);
        }

        try {
            // Tip label i-1 gets the price of skuPrefix + i, or an empty string when that tip was
            // not returned.
            for (int i = 1; i < 6; i++)
                myActivity.tipLabels[i-1] =
                        myActivity.skuDetailsMap.containsKey(myActivity.skuPrefix + i) ?
                                myActivity.skuDetailsMap.get(myActivity.skuPrefix + i).getPrice().replace(".00", "")
                                : "";
            // Non-startup connections come from showUpgradeDialog, which is shown again now that
            // the prices are in.
            if(!billingReady.connector.startup)
                myActivity.runOnUiThread(new SkuDetailsRunnable(this));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
