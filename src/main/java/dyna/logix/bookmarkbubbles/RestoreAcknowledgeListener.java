package dyna.logix.bookmarkbubbles;

import app.billing.AcknowledgeResponseListener;

class RestoreAcknowledgeListener implements AcknowledgeResponseListener {
    final PurchaseRestoreListener restoreListener;

    RestoreAcknowledgeListener(final PurchaseRestoreListener restoreListener) {
        this.restoreListener = restoreListener;
    }

    @Override
    public void onAcknowledgeResponse(com.android.billingclient.api.d_2 billingResult) {



    }
}
