/*
 * Receives the acknowledgement result for purchases found during a restore.
 * PurchaseRestoreListener sets the flags itself without waiting for it.
 */
package dyna.logix.bookmarkbubbles;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;

class RestoreAcknowledgeListener implements AcknowledgePurchaseResponseListener {
    final PurchaseRestoreListener restoreListener;

    RestoreAcknowledgeListener(final PurchaseRestoreListener restoreListener) {
        this.restoreListener = restoreListener;
    }

    @Override
    public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {



    }
}
