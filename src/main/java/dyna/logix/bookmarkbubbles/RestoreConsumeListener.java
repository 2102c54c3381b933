/*
 * The restore-path counterpart of CoffeeConsumeListener. For a tip consumed during the startup
 * restore, it posts the thank-you. It also appends the tip number to the "coffee" log whatever the
 * result code, for example "2" for skuPrefix + "2".
 */
package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.ConsumeResponseListener;

class RestoreConsumeListener  implements ConsumeResponseListener {
    final PurchaseRestoreListener restoreListener;

    final String sku;

    RestoreConsumeListener(final PurchaseRestoreListener restoreListener, final String sku) {
        this.restoreListener = restoreListener;
        this.sku = sku;
    }

    @Override
    public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String outToken) {
        restoreListener.billingReady.connector.activity.runOnUiThread(new RestoreThankYouRunnable(this));
        restoreListener.billingReady.connector.activity.prefs.edit().putString("coffee", restoreListener.billingReady.connector.activity.prefs.getString("coffee","") + sku.substring(restoreListener.billingReady.connector.activity.skuPrefix.length())).apply();
    }

}
