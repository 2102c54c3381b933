/*
 * Handles the consume result for a tip bought in this session: thanks the user on the UI thread
 * and logs the tip number.
 */
package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.ConsumeResponseListener;

class CoffeeConsumeListener  implements ConsumeResponseListener {
    final PurchaseQueryListener queryListener;
    final String sku;

    CoffeeConsumeListener(final PurchaseQueryListener queryListener, final String sku) {
        this.queryListener = queryListener;
        this.sku = sku;
    }

    @Override
    public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String outToken) {
        queryListener.connector.activity.runOnUiThread(new CoffeeThankYouRunnable(this));
        // Appends the tip number (the SKU with skuPrefix removed) to "coffee", so tips 1 then 3
        // give "13". This runs whatever the result code is.
        queryListener.connector.activity.prefs.edit().putString("coffee", queryListener.connector.activity.prefs.getString("coffee","") + sku.substring(queryListener.connector.activity.skuPrefix.length())).apply();
    }

}
