package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client (com.android.billingclient.api). It connects and
 * answers unpaid: no purchases, no SKU details, and a purchase flow ends with USER_CANCELED. Only
 * what a test records on BillingStandIn is found. Answers come on the main thread, as Play's do.
 */
public class BillingClient {

    /**
     * Only five of Play Billing's response codes, with the same values; the others, such as
     * ITEM_ALREADY_OWNED or ERROR, are missing here.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; in Play Billing this call is required, and build throws
         * IllegalArgumentException without it.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with a null listener too, where Play Billing's build throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode) {
        String message = responseCode == BillingResponseCode.OK ? "" : "billing stand-in: " + responseCode;
        return new BillingResult(responseCode, message);
    }

    /**
     * onBillingServiceDisconnected is never called here, while Play Billing calls it when the
     * service connection drops.
     */
    public void startConnection(final BillingClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = BillingStandIn.connect(BillingClient.this);
                int code = ready ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE;
                listener.onBillingSetupFinished(result(code));
            }
        });
    }

    public void endConnection() {
        ready = false;
        BillingStandIn.disconnect(this);
    }

    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED),
                            new ArrayList<Purchase>());
                } else {
                    listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), BillingStandIn.purchases(skuType));
                }
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED),
                            new ArrayList<SkuDetails>());
                } else {
                    listener.onSkuDetailsResponse(result(BillingResponseCode.OK),
                            BillingStandIn.skuDetails(params.skuType, params.skusList));
                }
            }
        });
    }

    /** Starts the purchase flow, which ends unpaid: the PurchasesUpdatedListener hears USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                        : BillingStandIn.consume(params.purchaseToken) ? BillingResponseCode.OK
                        : BillingResponseCode.ITEM_NOT_OWNED;
                listener.onConsumeResponse(result(code), params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int code = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                        : BillingStandIn.acknowledge(params.purchaseToken) ? BillingResponseCode.OK
                        : BillingResponseCode.ITEM_NOT_OWNED;
                listener.onAcknowledgePurchaseResponse(result(code));
            }
        });
    }

    /** Tells this client's PurchasesUpdatedListener of a purchase that a test recorded. */
    void purchaseUpdated(final List<Purchase> purchases) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ready && purchasesUpdatedListener != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
                }
            }
        });
    }
}
