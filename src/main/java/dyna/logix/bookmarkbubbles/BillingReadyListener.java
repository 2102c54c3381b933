package dyna.logix.bookmarkbubbles;

import app.billing.BillingSetupListener;

import java.util.LinkedList;
import java.util.List;

class BillingReadyListener implements BillingSetupListener {
    final BillingConnector connector;

    BillingReadyListener(BillingConnector connector) {
        this.connector = connector;
    }

    @Override
    public void onBillingSetupFinished(com.android.billingclient.api.d_2 result) {
        if (result.b() != 0) {
            connector.activity.onBillingUnavailable(connector.startup);
            return;
        }
        if (connector.startup) {
            connector.activity.billingClient.f("inapp", new PurchaseRestoreListener(this));
        }


        List<String> skuList = new LinkedList<>();
        skuList.add(connector.activity.proSku);
        skuList.add(connector.activity.upgradeSku);
        skuList.add(connector.activity.wearSku);
        skuList.add(connector.activity.widgetSku);

        for(int i = 1; i < 6; i++)
          skuList.add(connector.activity.skuPrefix +i);
            connector.activity.billingClient.g(com.android.billingclient.api.e_2.c()
                        .c("inapp").b(skuList).a(),
                    new SkuDetailsListener(this));

          connector.activity.runOnUiThread(new RefreshRunnable(this));

    }

    @Override
    public void onBillingServiceDisconnected() {
        connector.activity.onBillingUnavailable(connector.startup);
    }
}
