// Stand-in for the Play Billing library's SkuDetails: a plain stand-in (local replacement) for one
// plan that the billing stand-in offers. It is the `k` type that AppUtils.formatPrice takes; c()
// is its SKU.
package com.android.billingclient.api;

public class SkuDetails extends k {
    private final String sku;

    SkuDetails(String sku, String price, long priceAmountMicros) {
        super(price, priceAmountMicros);
        this.sku = sku;
    }

    public String c() {
        return sku;
    }
}
