// Stand-in for Google Play Billing 2.x (com.android.billingclient:billing), which is not rebuilt here.
package com.android.billingclient.api;

import java.util.List;

/**
 * Carries SKUs and type to query; the library's public getSkuType is absent here.
 */
public final class SkuDetailsParams {
    private List<String> skusList;
    String skuType;

    public List<String> getSkusList() {
        return skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
