package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.SkuDetails;

import app.billing.SkuDetailsCallback;

import java.util.List;

class SkuDetailsListener implements SkuDetailsCallback {
    final BillingReadyListener billingReady;

    SkuDetailsListener(BillingReadyListener billingReady) {
        this.billingReady = billingReady;
    }

    @Override
    public void onSkuDetailsResponse(com.android.billingclient.api.d_2 result, List<SkuDetails> skuDetailsList) {
        if (result.b() != 0) {
            billingReady.connector.activity.onBillingUnavailable(billingReady.connector.startup);
            return;
        }

        PremiumActivity myActivity = billingReady.connector.activity;
        myActivity.skuDetailsMap.clear();
        for (SkuDetails skudetails : skuDetailsList) {

            myActivity.skuDetailsMap.put(skudetails.b(), skudetails);
        }

        if(billingReady.connector.startup) {
            String proPrice = myActivity.skuDetailsMap.containsKey(myActivity.proSku) ? myActivity.skuDetailsMap.get(myActivity.proSku).a().replace(".00", "") : null;
            String upPrice = myActivity.skuDetailsMap.containsKey(myActivity.upgradeSku) ? myActivity.skuDetailsMap.get(myActivity.upgradeSku).a().replace(".00", "") : null;
            String wearPrice = myActivity.skuDetailsMap.containsKey(myActivity.wearSku) ? myActivity.skuDetailsMap.get(myActivity.wearSku).a().replace(".00", "") : null;
            String widgetPrice = myActivity.skuDetailsMap.containsKey(myActivity.widgetSku) ? myActivity.skuDetailsMap.get(myActivity.widgetSku).a().replace(".00", "") : null;
            myActivity.setPurchaseState(true, proPrice, upPrice, wearPrice, widgetPrice);
        }

        try {
            for (int i = 1; i < 6; i++)
                myActivity.tipLabels[i-1] =
                        myActivity.skuDetailsMap.containsKey(myActivity.skuPrefix + i) ?
                                myActivity.skuDetailsMap.get(myActivity.skuPrefix + i).a().replace(".00", "")
                                : "";
            if(!billingReady.connector.startup)
                myActivity.runOnUiThread(new SkuDetailsRunnable(this));
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
