/*
 * Shows three subscription plans, loads their prices from the billing service, and buys or
 * restores a subscription, recording it in preferences. onCreate builds the views and, when Play
 * services are available, connects. A successful connection triggers queryProductDetails, which
 * fills the productDetails slots and reveals each price. Tapping a plan sets selectedPlan, and
 * launchBillingFlow maps it to a sku and slot. Results return through onPurchasesUpdated to
 * handlePurchase, which acknowledges if needed before onPurchaseSuccess stores the plan and shows
 * a dialog. Restoring reaches the same final step through onPurchaseQueryResult, with isRestoring
 * choosing the message.
 */
package com.pelsavik.easystudy.navigation.billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.dialog.ProgressAnimator;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the purchase update callback so the client built in startBillingConnection reports
 * purchase results straight to onPurchasesUpdated.
 */
public class PaymentActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private ProgressBar oneMonthProgress;
    private ProgressBar sixMonthsProgress;
    private ProgressBar oneYearProgress;
    private TextView oneMonthPrice;
    private TextView sixMonthsPrice;
    private TextView oneYearPrice;
    private TextView sixMonthsPopularBadge;
    private LinearLayout oneMonthLayout;
    private LinearLayout sixMonthsLayout;
    private LinearLayout oneYearLayout;
    private TextView oneMonthText;
    private TextView sixMonthsText;
    private TextView sixMonthsText2;
    private TextView oneYearText;
    private Button continueButton;
    /**
     * 0 is monthly, 1 is six months and 2 is yearly. The same index picks the productDetails slot
     * in launchBillingFlow and the highlight in selectPlan.
     */
    private int selectedPlan;
    private BillingClient billingClient;
    /**
     * Set by launchBillingFlow, then overwritten with the e() value of a returned or restored
     * purchase. onPurchaseSuccess switches on it to pick the stored plan and message.
     */
    private String selectedSku;
    private boolean isAutoRenewing;
    /**
     * Slots 0, 1 and 2 hold the monthly, six-month and yearly details. Each stays null until
     * queryProductDetails receives that sku.
     */
    private SkuDetails[] productDetails = new SkuDetails[3];
    /**
     * Only ever set to true in this class. Once a purchase has been seen, launchBillingFlow shows
     * the already-subscribed dialog instead of starting a new purchase.
     */
    private boolean isPremium = false;
    /**
     * Set to true by restorePurchase and back to false by launchBillingFlow. onPurchaseSuccess
     * reads it to choose the restored message over the thanks message.
     */
    private boolean isRestoring;

    /** Monthly plan sku */
    private static final String SKU_1_MONTH = "easystudy.mensal3";

    /** Six months plan sku */
    private static final String SKU_6_MONTHS = "semestral.easystudy";

    /** Annual plan sku */
    private static final String SKU_1_YEAR = "easystudy.anual3";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_intro);

        // Init views
        initViews();

        // Start billing client connection
        if (AppUtils.checkGooglePlayServices(this))
            startBillingConnection();
    }

    /**
     * Called after handlePurchase acknowledges a new purchase. handlePurchase has already stored
     * selectedSku and isAutoRenewing, which onPurchaseSuccess then records.
     */
    private AcknowledgePurchaseResponseListener purchaseListener = billingResult -> {
        if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
            onPurchaseSuccess();
        } else {
            AppUtils.logBillingError(PaymentActivity.this,
                    getString(R.string.billing_error_on_purchase_payload));
        }
    };

    /**
     * isRestoring must be set before the query, because onPurchaseQueryResult may call
     * onPurchaseSuccess, which reads it to pick the restored message.
     */
    private void restorePurchase() {
        isRestoring = true;
        onPurchaseQueryResult(billingClient.queryPurchases(BillingClient.SkuType.SUBS));
    }

    /**
     * Writes sku, auto renew and premium, sets the next billing check 1 day after getToday, then
     * maps the sku to plan 0, 1 or 2. Example: "semestral.easystudy" stores 1 and shows the
     * semestral thanks, or the restored message while restoring. A sku matching none of the three,
     * such as one of the extra skus queried, still gets its preferences and RESULT_OK written but
     * no plan and no dialog.
     */
    private void onPurchaseSuccess() {

        PreferencesHelper.setProductSku(PaymentActivity.this, selectedSku);
        PreferencesHelper.setAutoRenew(PaymentActivity.this, isAutoRenewing);
        PreferencesHelper.setPremium(PaymentActivity.this, isPremium);

        // Refresh 24h from now
        Date newBillingDate = DateUtils.addDays(DateUtils.getToday(), 1);
        PreferencesHelper.setBillingDate(PaymentActivity.this, newBillingDate);
        // Set before the sku switch, so the caller receives RESULT_OK even when the default branch
        // returns early.
        setResult(RESULT_OK);

        String billingSuccessMessage = null;
        switch (selectedSku) {
            case SKU_1_MONTH:
                // Set plan to monthly
                PreferencesHelper.setMonthSemesterAnnual(PaymentActivity.this, 0);
                if (!isRestoring)
                    billingSuccessMessage = getString(R.string.billing_thanks_for_subscribing_monthly);
                else
                    billingSuccessMessage = getString(R.string.billing_restored_subscription_success);
                break;
            case SKU_6_MONTHS:
                // Set plan to semestral
                PreferencesHelper.setMonthSemesterAnnual(PaymentActivity.this, 1);
                if (!isRestoring)
                    billingSuccessMessage = getString(R.string.billing_thanks_for_subscribing_semestral);
                else
                    billingSuccessMessage = getString(R.string.billing_restored_subscription_success);
                break;
            case SKU_1_YEAR:
                // Set plan to annual
                PreferencesHelper.setMonthSemesterAnnual(PaymentActivity.this, 2);
                if (!isRestoring)
                    billingSuccessMessage = getString(R.string.billing_thanks_for_subscribing_annual);
                else
                    billingSuccessMessage = getString(R.string.billing_restored_subscription_success);
                break;
            default:
                // Unknown sku: no message is shown
                return;
        }

        AppUtils.showFinishingAlertDialog(PaymentActivity.this,
                billingSuccessMessage);
    }

    /**
     * Each call builds a new client with this activity as the purchase listener. When setup
     * returns OK the prices are loaded; any other result only logs an error.
     */
    private void startBillingConnection() {

        // set up the billing client
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(PaymentActivity.this);
        builder.b();
        billingClient = builder.a();

        // Connect to the billing service
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.a() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                } else {
                    AppUtils.logBillingError(PaymentActivity.this,
                            getString(R.string.billing_error_on_query_subcriptions));
                }
            }
            @Override
            public void b() {
                // The activity finishes whenever the client calls b() on this listener, so the
                // screen does not outlive its billing connection.
                finish();
            }
        });
    }

    /**
     * Looks up every view once and keeps it in a field for selectPlan and the price callback. It
     * also sets the default selection to the six-month plan and wires all click listeners.
     */
    private void initViews() {
        ImageView closeButton = findViewById(R.id.payment_close_btn);

        // By default, six month should be selected
        selectedPlan = 1;

        // Feature text (prettier by using html span)
        TextView featureText2 = findViewById(R.id.payment_feature_text_2);
        featureText2.setText(HtmlCompat.fromHtml(getString(R.string.payment_intro_text_2), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Restore subscription button
        TextView restoreBtn = findViewById(R.id.payment_restore_btn);
        restoreBtn.setOnClickListener(view -> restorePurchase());

        // See more button
        TextView seeMoreLayout = findViewById(R.id.payment_see_more);

        // Handle see more intent
        seeMoreLayout.setOnClickListener(v -> {
            // Start details activity
            Intent intent = new Intent(PaymentActivity.this, PaymentDetailsActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        });

        // Plan layouts
        oneMonthLayout = findViewById(R.id.payment_one_month_layout);
        sixMonthsLayout = findViewById(R.id.payment_six_months_layout);

        // 6 months popular badge
        sixMonthsPopularBadge = findViewById(R.id.payment_six_months_more_popular);

        // 1 year plan
        oneYearLayout = findViewById(R.id.payment_one_year_layout);

        // Prices
        oneMonthPrice = findViewById(R.id.payment_one_month_price);
        sixMonthsPrice = findViewById(R.id.payment_six_months_price);
        oneYearPrice = findViewById(R.id.payment_one_year_price);

        // Connection progress
        oneMonthProgress = findViewById(R.id.payment_one_month_progress);
        sixMonthsProgress = findViewById(R.id.payment_six_months_progress);
        oneYearProgress = findViewById(R.id.payment_one_year_progress);

        // Main texts
        oneMonthText = findViewById(R.id.payment_one_month_text);
        sixMonthsText = findViewById(R.id.payment_six_months_text);
        sixMonthsText2 = findViewById(R.id.payment_six_months_text2);
        oneYearText = findViewById(R.id.payment_one_year_text);
        continueButton = findViewById(R.id.payment_continue_btn);

        // Hide prices
        oneMonthPrice.setVisibility(View.GONE);
        sixMonthsPrice.setVisibility(View.GONE);
        oneYearPrice.setVisibility(View.GONE);

        // Animate loading progress until prices are loaded
        ProgressAnimator.animate(oneMonthProgress);
        ProgressAnimator.animate(sixMonthsProgress);
        ProgressAnimator.animate(oneYearProgress);

        // Handle layout click
        oneMonthLayout.setOnClickListener(v -> selectPlan(0));
        sixMonthsLayout.setOnClickListener(v -> selectPlan(1));
        oneYearLayout.setOnClickListener(v -> selectPlan(2));

        // Continue button click
        continueButton.setOnClickListener(v -> launchBillingFlow());

        // Close button click
        closeButton.setOnClickListener(v -> onBackPressed());
    }

    /**
     * Gives the chosen plan a blue border and gray_46 text, and the other two gray borders and
     * gray_text_2 text. The popular badge turns blue only for plan 1. Values other than 0, 1 or 2
     * change nothing, not even selectedPlan.
     */
    private void selectPlan(int plan) {
        switch (plan) {
            case 0:
                selectedPlan = 0;

                // Monthly plan
                oneMonthLayout.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.border_blue_rounded));
                sixMonthsLayout.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.border_gray_rounded_strong));
                sixMonthsPopularBadge.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.rounded_bg_gray_small));
                oneYearLayout.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.border_gray_rounded));

                oneMonthText.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_46));
                sixMonthsText.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_text_2));
                sixMonthsText2.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_text_2));
                oneYearText.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_text_2));
                break;
            case 1:
                selectedPlan = 1;

                // Six months plan
                oneMonthLayout.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.border_gray_rounded));
                sixMonthsLayout.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.border_blue_rounded_strong));
                sixMonthsPopularBadge.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.rounded_bg_blue_small));
                oneYearLayout.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.border_gray_rounded));

                oneMonthText.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_text_2));
                sixMonthsText.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_46));
                sixMonthsText2.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_46));
                oneYearText.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_text_2));
                break;
            case 2:
                selectedPlan = 2;

                // Yearly plan
                oneMonthLayout.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.border_gray_rounded));
                sixMonthsLayout.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.border_gray_rounded_strong));
                sixMonthsPopularBadge.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.rounded_bg_gray_small));
                oneYearLayout.setBackground(ContextCompat.getDrawable(PaymentActivity.this,
                        R.drawable.border_blue_rounded));

                oneMonthText.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_text_2));
                sixMonthsText.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_text_2));
                sixMonthsText2.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_text_2));
                oneYearText.setTextColor(ContextCompat.getColor(PaymentActivity.this,
                        R.color.gray_46));

                break;
        }
    }

    /**
     * Asks for seven subscription skus, but the switch below only reacts to the three plan
     * constants, so details for the other four are received and dropped.
     */
    private void queryProductDetails() {
        List<String> productIds = new ArrayList<>();
        // Skus that are queried but not shown on this screen
        productIds.add("pro.version.monthly");
        productIds.add("easystudy.mensal2");
        productIds.add("pro.version.annual");
        productIds.add("easystudy.anual2");
        // Skus shown on this screen
        productIds.add(SKU_1_MONTH);
        productIds.add(SKU_6_MONTHS);
        productIds.add(SKU_1_YEAR);

        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.setSkusList(productIds);
        params.setType(BillingClient.SkuType.SUBS);

        // On an error or a null list the callback returns without touching the UI, leaving the
        // progress animations running and the productDetails slots null.
        billingClient.querySkuDetailsAsync(params.a(), (billingResult, productDetailsList) -> {
            if (billingResult.a() != BillingClient.BillingResponseCode.OK || productDetailsList == null) {
                return;
            }
            for (SkuDetails productDetails : productDetailsList) {
                String sku = productDetails.c();
                switch (sku) {
                    case SKU_1_MONTH:
                        // Update UI
                        oneMonthPrice.setVisibility(View.VISIBLE);
                        oneMonthProgress.setVisibility(View.GONE);

                        // Format price
                        String oneMonthFormattedPrice = AppUtils.formatPrice(productDetails,1);
                        oneMonthPrice.setText(String.format(Locale.getDefault(),
                                getString(R.string.payment_text_then_monthly), oneMonthFormattedPrice));

                        // Update records
                        PaymentActivity.this.productDetails[0] = productDetails;
                        break;
                    case SKU_6_MONTHS:
                        // Update UI
                        sixMonthsPrice.setVisibility(View.VISIBLE);
                        sixMonthsProgress.setVisibility(View.GONE);

                        // Format price
                        String sixMonthsFormattedPrice = AppUtils.formatPrice(productDetails,6);
                        sixMonthsPrice.setText(String.format(Locale.getDefault(),
                                getString(R.string.payment_text_then_monthly), sixMonthsFormattedPrice));

                        // Update records
                        PaymentActivity.this.productDetails[1] = productDetails;
                        break;
                    case SKU_1_YEAR:
                        // Update UI
                        oneYearPrice.setVisibility(View.VISIBLE);
                        oneYearProgress.setVisibility(View.GONE);

                        // Format price
                        String oneYearFormattedPrice = AppUtils.formatPrice(productDetails,12);
                        oneYearPrice.setText(String.format(Locale.getDefault(),
                                getString(R.string.payment_text_then_monthly), oneYearFormattedPrice));

                        // Update records
                        PaymentActivity.this.productDetails[2] = productDetails;
                        break;
                }
            }
        });
    }

    /**
     * Invoked by the continue button. When no purchase is known, it maps selectedPlan to a sku and
     * productDetails slot. The default branch covers 2 and any other value, so every selection
     * yields the yearly sku unless it is 0 or 1.
     */
    public void launchBillingFlow() {
        if (isPremium) {
            // Cancel purchase and inform user
            AppUtils.showAlertDialog(PaymentActivity.this,
                    getString(R.string.billing_error_already_subscribed));
        } else {
            // Not restoring
            isRestoring = false;

            String productId;
            // Add details to pass to the flow
            BillingFlowParams billingFlowParams = null;
            switch (selectedPlan) {
                // One month subscription
                case 0:
                    productId = SKU_1_MONTH;
                    billingFlowParams = BillingFlowParams.e()
                            .setSkuDetails(productDetails[0])
                            .a();
                    break;
                // Six month subscription
                case 1:
                    productId = SKU_6_MONTHS;
                    billingFlowParams = BillingFlowParams.e()
                            .setSkuDetails(productDetails[1])
                            .a();
                    break;
                // One year subscription
                default:
                    productId = SKU_1_YEAR;
                    billingFlowParams = BillingFlowParams.e()
                            .setSkuDetails(productDetails[2])
                            .a();
                    break;
            }
            // Stored before the flow starts; handlePurchase later replaces it with the sku of the
            // purchase that actually comes back.
            selectedSku = productId;

            // Launch the billing flow
            billingClient.launchBillingFlow(this, billingFlowParams);
        }
    }

    /**
     * Only the first purchase in state PURCHASED is used. Because isPremium is never reset, a
     * purchase seen earlier in this activity still makes this call succeed. A non-OK query shows
     * an alert dialog, while an OK query with nothing purchased only logs an error.
     */
    public void onPurchaseQueryResult(Purchase.PurchasesResult result) {

        if (result.c() == BillingClient.BillingResponseCode.OK) {

            // Handle the result.
            List<Purchase> purchases = result.b();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
                        isPremium = true;
                        isAutoRenewing = purchase.g();
                        selectedSku = purchase.e();
                        break;
                    }
                }
            }

            String userInfo = "User isPremium: + " + isPremium + " isAutoRenewing: " +
                    isAutoRenewing + " Product SKU: " + selectedSku;


            if (isPremium) {
                onPurchaseSuccess();
            } else {
                AppUtils.logBillingError(PaymentActivity.this,
                        getString(R.string.billing_error_no_subscription_to_restore));
            }
        } else {
            AppUtils.showAlertDialog(PaymentActivity.this,
                    getString(R.string.billing_error_on_query_subcriptions));
        }

    }

    /**
     * OK with a list hands each purchase to handlePurchase. Cancellation and unrecognised codes
     * only log an error, while an already owned item shows the already-subscribed dialog.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

        if (billingResult.a() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.a() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            AppUtils.logBillingError(PaymentActivity.this,
                    getString(R.string.billing_error_on_purchase));
        } else if (billingResult.a() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            AppUtils.showAlertDialog(PaymentActivity.this,
                    getString(R.string.billing_error_already_subscribed));
        } else {
            // Handle any other error codes.
            AppUtils.logBillingError(PaymentActivity.this,
                    getString(R.string.billing_failed_to_load_inventory));
        }
    }

    /**
     * Purchases in other states are ignored. isPremium is set before any acknowledgement, so a
     * second tap on continue is blocked even while the acknowledgement is pending.
     */
    private void handlePurchase(Purchase purchase) {

        if (purchase.b() == Purchase.PurchaseState.PURCHASED) {

            isPremium = true;

            if (!purchase.f()) {
                // Acknowledge first, the entitlement is granted once it succeeds
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.b()
                                .b(purchase.c())
                                .a();

                // Stored before the acknowledgement is sent, because purchaseListener calls
                // onPurchaseSuccess, which reads these fields instead of the purchase.
                selectedSku = purchase.e();
                isAutoRenewing = purchase.g();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, purchaseListener);
            } else {
                Log.i("dev", "successful purchase...");
                String sku = purchase.e();
                Log.i("dev", "Purchased SKU: " + sku);
                String purchaseToken = purchase.c();

                selectedSku = sku;
                isAutoRenewing = purchase.g();

                // Already acknowledged purchases skip the acknowledgement and are recorded
                // immediately.
                onPurchaseSuccess();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The client exists only if startBillingConnection ran, which depends on the Play services
        // check in onCreate.
        if (billingClient != null)
            billingClient.b();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_payment, menu);

        // Tint menu items
        AppUtils.tintMenu(PaymentActivity.this, menu, null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar home button goes through onBackPressed so it gets the same exit animation.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the back handling so the screen leaves by sliding toward the bottom instead
        // of using the default transition.
        overridePendingTransition(0, R.anim.slide_from_bottom);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Log analytic event for this screen
        AnalyticsHelper.setCurrentScreen(this, "Payment");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
