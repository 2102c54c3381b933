package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing (com.android.billingclient.api): the answer of
 * acknowledgePurchase.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
