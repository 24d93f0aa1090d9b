// Stand-in for Google Play Billing 2.x (com.android.billingclient:billing), which is not rebuilt here.
package com.android.billingclient.api;

/**
 * Carries the token to consume; build, unlike the library's, accepts none.
 */
public final class ConsumeParams {
    String purchaseToken;
    String developerPayload;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
