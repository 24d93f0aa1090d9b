// Stand-in for Google Play Billing 2.x (com.android.billingclient:billing), which is not rebuilt here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
