package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing (com.android.billingclient.api): told when startConnection has
 * set up (or lost) the connection.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
