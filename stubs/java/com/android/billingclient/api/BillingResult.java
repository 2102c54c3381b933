package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing (com.android.billingclient.api): the outcome of a billing call,
 * a response code of BillingClient.BillingResponseCode.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
