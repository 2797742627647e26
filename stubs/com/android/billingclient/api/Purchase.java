// Stand-in for the Play Billing library's Purchase: a plain stand-in (local replacement). The
// billing stand-in reports no purchases; only test code makes one (public constructor) and puts it
// in BillingClient.testPurchases.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean autoRenewing;
    private boolean acknowledged;

    public Purchase(String sku, String purchaseToken, int purchaseState, boolean autoRenewing,
            boolean acknowledged) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.autoRenewing = autoRenewing;
        this.acknowledged = acknowledged;
    }

    /** The purchase state, see PurchaseState. */
    public int b() {
        return purchaseState;
    }

    /** The purchase token. */
    public String c() {
        return purchaseToken;
    }

    /** The SKU bought. */
    public String e() {
        return sku;
    }

    /** Whether the purchase is acknowledged. */
    public boolean f() {
        return acknowledged;
    }

    /** Whether the subscription renews itself. */
    public boolean g() {
        return autoRenewing;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    /** The answer to BillingClient.queryPurchases: c() is the response code, b() the purchases. */
    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public List<Purchase> b() {
            return purchases;
        }

        public int c() {
            return responseCode;
        }
    }
}
