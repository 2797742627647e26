// Stand-in for the Play Billing library's plan details type as AppUtils.formatPrice names it (`k`):
// a plain stand-in (local replacement) with the formatted price a() and the price in micro-units
// b(). SkuDetails is this type (it extends it), so PaymentActivity can pass SkuDetails to
// formatPrice.
package com.android.billingclient.api;

public class k {
    private final String price;
    private final long priceAmountMicros;

    k(String price, long priceAmountMicros) {
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
    }

    /** The formatted price, currency symbol first, for example "$12.00". */
    public String a() {
        return price;
    }

    /** The price in micro-units: 1,000,000 micro-units are one unit of the currency. */
    public long b() {
        return priceAmountMicros;
    }
}
