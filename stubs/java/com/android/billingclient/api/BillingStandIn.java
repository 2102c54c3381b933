package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Play Billing stand-in's store. It starts unpaid and stays so: for tests only, recordPurchase
 * puts a purchase on record (found by queryPurchasesAsync and told to connected clients'
 * PurchasesUpdatedListener), offerSkuDetails offers a product, setBillingAvailable(false) makes
 * connections fail with BILLING_UNAVAILABLE, and reset forgets all of it.
 */
public final class BillingStandIn {

    private static final String IN_APP = "inapp";
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final Map<String, SkuDetails> offers = new LinkedHashMap<>();
    private static final List<BillingClient> clients = new ArrayList<>();
    private static boolean available = true;
    private static int tokens;

    private BillingStandIn() {
    }

    /** For tests: records an in-app purchase of the sku in the given Purchase.PurchaseState. */
    public static Purchase recordPurchase(String sku, int purchaseState) {
        Purchase purchase;
        List<BillingClient> connected;
        synchronized (BillingStandIn.class) {
            purchase = new Purchase(sku, "stand-in-token-" + (++tokens), purchaseState);
            purchases.add(purchase);
            connected = new ArrayList<>(clients);
        }
        for (BillingClient client : connected) client.purchaseUpdated(Collections.singletonList(purchase));
        return purchase;
    }

    /** For tests: offers an in-app product with its formatted price (e.g. "$1.99"). */
    public static synchronized void offerSkuDetails(String sku, String price) {
        offers.put(sku, new SkuDetails(sku, price));
    }

    /** For tests: whether a connection succeeds (true unless set otherwise). */
    public static synchronized void setBillingAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** For tests: the purchases on record (consumed ones are gone). */
    public static synchronized List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }

    /** For tests: back to the start, unpaid with nothing offered. */
    public static synchronized void reset() {
        purchases.clear();
        offers.clear();
        clients.clear();
        available = true;
    }

    static synchronized boolean connect(BillingClient client) {
        if (available && !clients.contains(client)) clients.add(client);
        return available;
    }

    static synchronized void disconnect(BillingClient client) {
        clients.remove(client);
    }

    static synchronized List<Purchase> purchases(String skuType) {
        return IN_APP.equals(skuType) ? new ArrayList<>(purchases) : new ArrayList<Purchase>();
    }

    static synchronized List<SkuDetails> skuDetails(String skuType, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        if (!IN_APP.equals(skuType)) return found;
        for (String sku : skus) {
            if (offers.containsKey(sku)) found.add(offers.get(sku));
        }
        return found;
    }

    static synchronized boolean consume(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchases.remove(purchase);
                return true;
            }
        }
        return false;
    }

    static synchronized boolean acknowledge(String token) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchase.acknowledge();
                return true;
            }
        }
        return false;
    }
}
