// Stand-in for the Play Billing library's BillingClientStateListener: a plain stand-in (local
// replacement) with the two callbacks the app implements.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    /** The connection to the billing service was lost. */
    void b();
}
