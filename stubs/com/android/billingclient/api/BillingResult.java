// Stand-in for the Play Billing library's BillingResult: a plain stand-in (local replacement) that
// carries only the response code, read through a().
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code, one of BillingClient.BillingResponseCode. */
    public int a() {
        return responseCode;
    }
}
