/*
 * After a new non-tip purchase is acknowledged, adds its bits to the activity's flags, saves them,
 * redraws widgets if needed and thanks the user. A failed acknowledgement shows a billing warning
 * instead.
 */
package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import dyna.logix.bookmarkbubbles.util.WidgetBubbleUtils;

class PurchaseAcknowledgeListener implements AcknowledgePurchaseResponseListener {
    final PurchaseQueryListener queryListener;
    final String sku;

    PurchaseAcknowledgeListener(final PurchaseQueryListener queryListener, final String sku) {
        this.queryListener = queryListener;
        this.sku = sku;
    }

    @Override
    public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            PremiumActivity activity = queryListener.connector.activity;
            // Wear gives 2, widgets 1, and pro or upgrade 3. For example, flags 1 plus a wear
            // purchase becomes 3.
            int purchaseMask = (sku.equals(activity.wearSku) ? 2  : 0 )
                    | (sku.equals(activity.widgetSku) ? 1  : 0 )
                    | (sku.equals( activity.proSku) ? 1  |2 : 0 )
                    | (sku.equals( activity.upgradeSku) ? 1  |2 : 0 );
            (activity).flags |= purchaseMask;
            if((purchaseMask & 2) > 0) {
                // A wear purchase picks a new positive resize value between 16 and 1015 and calls
                // onOwnershipChanged.
                activity.bubbleResizeValue = (int)(Math.random() * 1000) + 16;
                activity.onOwnershipChanged();
            }
            try {
                // Saving the merged flags under "fajta" keeps PurchaseRestoreListener's change
                // check in step with this purchase.
                activity
                        .prefs
                        .edit()
                        .putLong("delete", System.currentTimeMillis())
                        .putInt("fajta", activity.flags) .apply();

                // Widgets are redrawn only when the widget bit was granted.
                if((purchaseMask & 1) > 0 )
                    WidgetBubbleUtils.refreshWidgets(activity.getApplicationContext(), -1, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.showThanks();
        } else {
            queryListener.connector.activity.showBillingWarning(billingResult);
        }
    }
}
