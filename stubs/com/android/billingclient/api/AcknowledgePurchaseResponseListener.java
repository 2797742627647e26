// Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener: a plain stand-in
// (local replacement).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
