// Stand-in for Google Play Billing 2.x (com.android.billingclient:billing), which is not rebuilt here.
package com.android.billingclient.api;

/** A product the store knows: only BillingClient.registerProduct (a test's call) makes one. */
public final class SkuDetails {
    private final String sku;
    private final String price;
    final String type;

    SkuDetails(String sku, String price, String type) {
        this.sku = sku;
        this.price = price;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
