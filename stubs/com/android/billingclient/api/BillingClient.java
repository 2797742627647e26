// Stand-in for the Play Billing library's BillingClient: a plain stand-in (local replacement) for
// the billing service that answers UNPAID. It connects at once; it offers the plans asked for, each
// at the one plain price PLAN_PRICE; it reports the purchases in testPurchases, which is empty, so
// it reports none; a purchase flow always ends as canceled by the user (USER_CANCELED), so nothing
// is ever bought. After b() (end of connection) every call answers SERVICE_DISCONNECTED until
// startConnection runs again. Callbacks are posted to the main looper, as the library does.
//
// Test hook: testPurchases. Only test code may add a Purchase to it to make the service answer
// paid (queryPurchases then reports it); no code of the app sets it. Tests clear it when done.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Purchases the stand-in reports. Empty: the service answers unpaid. For tests only. */
    public static final List<Purchase> testPurchases = new ArrayList<>();

    /** The price of every plan offered: "$12.00", that is 12,000,000 micro-units. */
    private static final String PLAN_PRICE = "$12.00";
    private static final long PLAN_PRICE_MICROS = 12_000_000L;

    /** The library's code for a call made while not connected. */
    private static final int SERVICE_DISCONNECTED = -1;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(
                new BillingResult(BillingResponseCode.OK)));
    }

    /** Ends the connection. */
    public void b() {
        connected = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(testPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!connected) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(
                    new BillingResult(SERVICE_DISCONNECTED), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, PLAN_PRICE, PLAN_PRICE_MICROS));
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK), details));
    }

    /** Starts the purchase flow, which the stand-in ends as canceled by the user: nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(
                connected ? BillingResponseCode.USER_CANCELED : SERVICE_DISCONNECTED);
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        if (!connected) {
            mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(
                    new BillingResult(SERVICE_DISCONNECTED)));
            return;
        }
        for (Purchase purchase : testPurchases) {
            if (purchase.c() != null && purchase.c().equals(params.purchaseToken)) {
                purchase.acknowledge();
            }
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.OK)));
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Enables pending purchases (nothing to do here). */
        public Builder b() {
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }
}
