package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing (com.android.billingclient.api): a product's id and formatted
 * price; only a test's call on BillingStandIn offers one.
 */
public final class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
