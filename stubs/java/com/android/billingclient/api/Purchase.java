package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Stand-in for Google Play Billing (com.android.billingclient.api): a purchase; only a test's call
 * on BillingStandIn makes one.
 */
public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private boolean acknowledged;

    Purchase(String sku, String purchaseToken, int purchaseState) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public synchronized boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Flags this same object, which a Play Billing Purchase, fixed by its JSON, never shows until
     * queried again.
     */
    synchronized void acknowledge() {
        acknowledged = true;
    }
}
