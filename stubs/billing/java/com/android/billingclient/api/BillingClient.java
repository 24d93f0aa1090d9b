// Stand-in for Google Play Billing 2.x (com.android.billingclient:billing), which is not rebuilt here.
// It answers unpaid: it knows no product and no purchase, and a purchase flow ends without a purchase
// (USER_CANCELED). Only a test's own call to registerProduct/registerPurchase puts one in its store.
// Every answer arrives on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    // The store: empty unless a test registers something.
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    /** Test-facing: the store knows this product (type "inapp" or "subs") at this price. */
    public static synchronized SkuDetails registerProduct(String sku, String price, String type) {
        SkuDetails details = new SkuDetails(sku, price, type);
        products.put(sku, details);
        return details;
    }

    /**
     * Test-facing: the user pays for this registered product; a purchase flow for it ends with this
     * purchase until it is consumed, and the history of its type shows it.
     */
    public static synchronized Purchase registerPurchase(String sku, String purchaseToken) {
        SkuDetails details = products.get(sku);
        if (details == null) {
            throw new IllegalStateException("Register the product " + sku + " first");
        }
        Purchase purchase = new Purchase(sku, purchaseToken, details.type);
        purchases.add(purchase);
        return purchase;
    }

    /** Test-facing: whether the purchase with this token was consumed. */
    public static synchronized boolean isConsumed(String purchaseToken) {
        Purchase purchase = find(purchaseToken);
        return purchase != null && purchase.consumed;
    }

    /** Test-facing: the store knows nothing again. */
    public static synchronized void clearRegistry() {
        products.clear();
        purchases.clear();
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even without enablePendingPurchases or a listener, unlike Billing 2.x, whose
         * build throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds and onBillingServiceDisconnected is never called, whereas the
        // library can fail to connect or later lose the service.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        // Only SUBSCRIPTIONS is known, and it is always supported; the library knows more feature
        // types and answers FEATURE_NOT_SUPPORTED (-2), a code this stub lacks, when one is
        // unavailable.
        return FeatureType.SUBSCRIPTIONS.equals(feature)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.DEVELOPER_ERROR, "Unknown feature " + feature);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        BillingResult result;
        List<SkuDetails> found = new ArrayList<>();
        if (!ready) {
            result = disconnected();
            found = null;
        } else {
            result = result(BillingResponseCode.OK, "");
            synchronized (BillingClient.class) {
                for (String sku : params.getSkusList()) {
                    SkuDetails details = products.get(sku);
                    if (details != null && details.type.equals(params.skuType)) {
                        found.add(details);
                    }
                }
            }
        }
        List<SkuDetails> answer = found;
        main.post(() -> responseListener.onSkuDetailsResponse(result, answer));
    }

    /** The flow's outcome goes to the client's PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launch;
        BillingResult outcome;
        List<Purchase> bought = null;
        if (!ready) {
            launch = outcome = disconnected();
        } else if (params.skuDetails == null) {
            launch = outcome = result(BillingResponseCode.DEVELOPER_ERROR, "No SKU details");
        } else {
            // Unlike the library, no purchase screen is shown and the activity is ignored; the
            // outcome is fixed at launch from the last registered unconsumed purchase of this SKU.
            launch = result(BillingResponseCode.OK, "");
            Purchase paid = null;
            synchronized (BillingClient.class) {
                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals(params.skuDetails.getSku()) && !purchase.consumed) {
                        paid = purchase;
                    }
                }
            }
            if (paid != null) {
                outcome = launch;
                bought = Collections.singletonList(paid);
            } else {
                outcome = result(BillingResponseCode.USER_CANCELED, "No payment made");
            }
        }
        List<Purchase> answer = bought;
        main.post(() -> listener.onPurchasesUpdated(outcome, answer));
        return launch;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = settle(params.purchaseToken, purchase -> purchase.consumed = true);
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    /** Settles the owned, unconsumed purchase behind the token; ITEM_NOT_OWNED for any other. */
    private BillingResult settle(String token, java.util.function.Consumer<Purchase> settle) {
        if (!ready) {
            return disconnected();
        }
        synchronized (BillingClient.class) {
            Purchase purchase = find(token);
            if (purchase == null || purchase.consumed) {
                return result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
            }
            settle.accept(purchase);
            return result(BillingResponseCode.OK, "");
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = settle(params.purchaseToken, purchase -> purchase.acknowledged = true);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** The held purchases of this type ("inapp" or "subs"), consumed ones included. */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        BillingResult result;
        List<PurchaseHistoryRecord> records = null;
        if (!ready) {
            result = disconnected();
        } else {
            result = result(BillingResponseCode.OK, "");
            records = new ArrayList<>();
            synchronized (BillingClient.class) {
                // Every registered purchase of the type is listed, several per SKU when several
                // were registered, while the library gives only the most recent purchase for each
                // SKU.
                for (Purchase purchase : purchases) {
                    if (purchase.type.equals(skuType)) {
                        records.add(new PurchaseHistoryRecord(purchase));
                    }
                }
            }
        }
        List<PurchaseHistoryRecord> answer = records;
        main.post(() -> responseListener.onPurchaseHistoryResponse(result, answer));
    }
}
