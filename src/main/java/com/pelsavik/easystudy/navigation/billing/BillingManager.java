/*
 * Keeps the subscription state stored in preferences in step with the billing service, without
 * needing any screen. connect builds a static client. Once setup returns OK, it queries
 * subscriptions and passes them to handleSubscriptionQuery. Purchase updates arrive through
 * purchasesListener into handlePurchases, which applies the same rules to the first purchased
 * item. Every path ends by writing the next billing check date: 1 or 2 days ahead after a good
 * result, or 3 hours ahead through setFallbackBillingDate after any failure. The static
 * billingClient is shared state, so connect must run before acknowledgePurchase can be reached.
 */
package com.pelsavik.easystudy.navigation.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.pelsavik.easystudy.EasyStudyApplication;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;

import java.util.Date;
import java.util.List;

public final class BillingManager {

    private static String tag = "[BILLING]";
    /**
     * Replaced by each call to connect; acknowledgePurchase always uses the most recently built
     * client.
     */
    private static BillingClient billingClient;

    /**
     * Receives purchase updates from the client built in connect. Any code other than OK only
     * reschedules the check 3 hours ahead and leaves the stored premium, sku and renewal values
     * untouched.
     */
    private static PurchasesUpdatedListener purchasesListener = (billingResult, purchases) -> {
        switch (billingResult.a()) {
            case BillingClient.BillingResponseCode.OK:
                handlePurchases(purchases);
                break;
            default:
                setFallbackBillingDate();
                break;
        }
    };

    /**
     * Answers acknowledgePurchase. On OK the next check moves to 1 day after getToday; on any
     * other code it falls back to 3 hours, so a failed acknowledgement is retried sooner.
     */
    private static AcknowledgePurchaseResponseListener acknowledgeListener = billingResult -> {
        switch (billingResult.a()) {
            case BillingClient.BillingResponseCode.OK:
                Date newBillingDate = DateUtils.addDays(DateUtils.getToday(), 1);
                PreferencesHelper.setBillingDate(BillingManager.getContext(), newBillingDate);
                break;
            default:
                setFallbackBillingDate();
                break;
        }
    };

    /**
     * Package-private entry point with the same effect as setFallbackBillingDate, used by the
     * connection callbacks in connect.
     */
    static void onBillingFailed() {
        setFallbackBillingDate();
    }

    /**
     * Sends the purchase's c() value to the shared client, with acknowledgeListener as the
     * callback; billingClient is null until connect has run.
     */
    private static void acknowledgePurchase(Purchase purchase) {

        // Acknowledge the purchase with its token
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.b()
                        .b(purchase.c())
                        .a();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
    }

    /**
     * Shorter than the 1 or 2 day interval used after a good result, so failures are retried
     * within the same day.
     */
    private static void setFallbackBillingDate() {
        // Refresh 3 hours from now
        Date newBillingDate = DateUtils.addHours(DateUtils.getToday(), 3);
        PreferencesHelper.setBillingDate(BillingManager.getContext(), newBillingDate);
    }

    /**
     * The application context is used because this class is static and its callbacks are not tied
     * to any Activity.
     */
    private static Context getContext() {
        return EasyStudyApplication.getAppContext();
    }


    /**
     * Builds a new client on every call and overwrites the static one. The activity is used only
     * to build it; later preference writes go through getContext.
     */
    public static void connect(Activity activity) {

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.setListener(purchasesListener);
        builder.b();
        billingClient = builder.a();

        // Connect to the billing service
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                switch (billingResult.a()) {
                    case BillingClient.BillingResponseCode.OK:
                        // The query result is returned directly inside the setup callback, so it
                        // is handled before this callback returns.
                        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                        // Handle query
                        handleSubscriptionQuery(result);
                        break;
                    default:
                        // handle query failed
                        onBillingFailed();
                        break;
                }
            }
            @Override
            public void b() {
                // handle lost connection
                onBillingFailed();
            }
        });
    }

    /**
     * Example: one purchase in state PURCHASED with g() true and f() true gives premium, auto
     * renew, its sku, and a check 2 days after getToday. If f() is false, it is acknowledged here,
     * the interval stays 1 day, and acknowledgeListener writes its own date when it answers. A
     * result code other than OK only reschedules 3 hours ahead.
     */
    private static void handleSubscriptionQuery(Purchase.PurchasesResult result) {
        if (result.c() == BillingClient.BillingResponseCode.OK) {

            boolean isPremium = false;
            boolean isAcknowledged = false;
            boolean isAutoRenewing = false;
            String sku = "";
            int refreshIntervalDays = 1;

            // Next billing check is counted from today
            Date newBillingDate = DateUtils.getToday();

            List<Purchase> purchases = result.b();

            // A null list clears the sku, sets the plan to -1 and turns off auto renew. setPremium
            // is not called in this branch, so the stored premium flag keeps its earlier value.
            if (purchases != null) {

                for (Purchase purchase : purchases) {

                    // Overwritten for each purchase visited, so after the loop it holds the value
                    // from the matched purchase, or from the last one when none is PURCHASED.
                    isAcknowledged = purchase.f();

                    if (purchase.b() == Purchase.PurchaseState.PURCHASED) {

                        isPremium = true;
                        isAutoRenewing = purchase.g();
                        sku = purchase.e();

                        if (!isAcknowledged) {
                            acknowledgePurchase(purchase);
                        }
                        // Only the first purchase in state PURCHASED is used; any later ones are
                        // ignored.
                        break;
                    }
                }

                // Written even when no purchase matched: premium false, auto renew false and an
                // empty sku.
                PreferencesHelper.setPremium(getContext(), isPremium);
                PreferencesHelper.setAutoRenew(getContext(), isAutoRenewing);
                PreferencesHelper.setProductSku(getContext(), sku);

                // Both must hold for the longer 2-day interval; a purchase acknowledged during
                // this pass still counts as unacknowledged and gets 1 day.
                if (isAutoRenewing && isAcknowledged) {
                    // Refresh 2 days from now
                    refreshIntervalDays = 2;
                }
            } else {
                // Handle default case
                PreferencesHelper.clearProductSku(getContext());
                // -1 marks no plan, apart from the 0, 1 and 2 that PaymentActivity stores for
                // monthly, six-month and annual.
                PreferencesHelper.setMonthSemesterAnnual(getContext(), -1);
                PreferencesHelper.setAutoRenew(getContext(), false);
                isPremium = false;
                isAutoRenewing = false;
                isAcknowledged = false;
                refreshIntervalDays = 1;
            }

            String userInfo = "User isPremium: + " + isPremium + " isAutoRenewing: " +
                    isAutoRenewing + " Product SKU: " + sku + " isAcknowledge: " + isAcknowledged;

            // Schedule the next billing check
            newBillingDate = DateUtils.addDays(newBillingDate, refreshIntervalDays);
            PreferencesHelper.setBillingDate(getContext(), newBillingDate);
        } else {
            // Retry later
            setFallbackBillingDate();
        }
    }

    /**
     * Applies the same rules as handleSubscriptionQuery to the list delivered by
     * purchasesListener. The result code is checked there, so this only handles the null and
     * non-null list cases.
     */
    private static void handlePurchases(List<Purchase> purchases) {

        boolean isPremium = false;
        boolean isAcknowledged = false;
        boolean isAutoRenewing = false;
        String sku = "";
        int refreshIntervalDays = 1;

        // Next billing check is counted from today
        Date newBillingDate = DateUtils.getToday();

        if (purchases != null) {

            for (Purchase purchase : purchases) {

                isAcknowledged = purchase.f();

                if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
                    isPremium = true;
                    isAutoRenewing = purchase.g();
                    sku = purchase.e();

                    if (!isAcknowledged) {
                        acknowledgePurchase(purchase);
                    }
                    break;
                }
            }

            PreferencesHelper.setPremium(getContext(), isPremium);
            PreferencesHelper.setAutoRenew(getContext(), isAutoRenewing);
            PreferencesHelper.setProductSku(getContext(), sku);

            if (isAutoRenewing && isAcknowledged) {
                // Refresh 2 days from now
                refreshIntervalDays = 2;
            }
        } else {
            // Handle default case
            PreferencesHelper.clearProductSku(getContext());
            PreferencesHelper.setMonthSemesterAnnual(getContext(), -1);
            PreferencesHelper.setAutoRenew(getContext(), false);
            isPremium = false;
            isAutoRenewing = false;
            isAcknowledged = false;
            refreshIntervalDays = 1;
        }

        String userInfo = "User isPremium: + " + isPremium + " isAutoRenewing: " +
                isAutoRenewing + " Product SKU: " + sku + " isAcknowledge: " + isAcknowledged;

        // Schedule the next billing check
        newBillingDate = DateUtils.addDays(newBillingDate, refreshIntervalDays);
        PreferencesHelper.setBillingDate(getContext(), newBillingDate);
    }
}
