// Stand-in for Google Play Billing 2.x (com.android.billingclient:billing), which is not rebuilt here.
package com.android.billingclient.api;

/** The history's view of a held purchase. */
public final class PurchaseHistoryRecord {
    private final String sku;
    private final String purchaseToken;
    private final String originalJson;
    private final String developerPayload;

    PurchaseHistoryRecord(Purchase purchase) {
        sku = purchase.getSku();
        purchaseToken = purchase.getPurchaseToken();
        originalJson = purchase.getOriginalJson();
        developerPayload = purchase.getDeveloperPayload();
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
