// Stand-in for the Play Billing library's SkuDetailsResponseListener (the callback of
// BillingClient.querySkuDetailsAsync): a plain stand-in (local replacement).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
