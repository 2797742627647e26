/*
 * Covers the paywall in the user's order of steps. The upgrade row and the gated backup row both
 * open it. It lists the plans, and purchase and restore fail while no purchase is on record. A
 * restore after adding a purchased subscription unlocks backup and hides the upgrade row. The
 * billing re-check on start is also tested: when the stored billing date is past, it either grants
 * premium or revokes it, depending on what the billing client reports.
 */
package com.pelsavik.easystudy.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.backup.BackupActivity;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.billing.PaymentDetailsActivity;
import com.pelsavik.easystudy.navigation.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** The paywall (upgrade row, plans, purchase, restore, details) and the billing re-check on start. */
public class PaywallTest extends DriveTestCase {

    @Before
    public void makePlan() {
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
    }

    private static String latestAlert() {
        // The message of the most recent alert dialog, which is where payment outcomes are
        // reported.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Clicks the row and returns the request it started from the main screen. */
    private static ShadowActivity.IntentForResult click(MainActivity main, int rowId) {
        main.findViewById(rowId).performClick();
        // The click must start its screen for a result, and the next such request is returned.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static ActivityController<PaymentActivity> openPaywall(Intent intent) {
        // The request must target the paywall before it is built. The idle lets its billing
        // queries finish.
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PaymentActivity> controller =
                Robolectric.buildActivity(PaymentActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void unpaidPaywallListsThePlansButBuysAndRestoresNothing() {
        MainActivity main = openSettings();
        // The gated backup row opens the paywall too.
        assertEquals(PaymentActivity.class.getName(),
                click(main, R.id.settings_category_backup).intent.getComponent().getClassName());
        PaymentActivity paywall = openPaywall(click(main, R.id.settings_upgrade_to_pro).intent).get();

        for (int price : new int[]{R.id.payment_one_month_price, R.id.payment_six_months_price,
                R.id.payment_one_year_price}) {
            assertEquals(View.VISIBLE, paywall.findViewById(price).getVisibility());
        }
        // The six-month plan's price is shown per month.
        assertEquals("$2.00 per month",
                ((TextView) paywall.findViewById(R.id.payment_six_months_price)).getText().toString());

        paywall.findViewById(R.id.payment_continue_btn).performClick();
        idle();
        // With no purchase on record, buying fails with a payment error.
        assertEquals("Payment error: The purchase could not be completed.", latestAlert());

        paywall.findViewById(R.id.payment_restore_btn).performClick();
        idle();
        assertEquals("Payment error: No subscription to restore was found.", latestAlert());
        // The failed restore leaves premium off.
        assertFalse(PreferencesHelper.isPremium(paywall));

        paywall.findViewById(R.id.payment_see_more).performClick();
        Intent details = shadowOf(paywall).getNextStartedActivity();
        assertEquals(PaymentDetailsActivity.class.getName(), details.getComponent().getClassName());
        PaymentDetailsActivity detailsPage =
                Robolectric.buildActivity(PaymentDetailsActivity.class, details).setup().get();
        detailsPage.findViewById(R.id.payment_details_back_btn).performClick();
        assertTrue(detailsPage.isFinishing());

        paywall.findViewById(R.id.payment_close_btn).performClick();
        assertTrue(paywall.isFinishing());
    }

    @Test
    public void paidRestoreAfterSeeMoreUnlocksBackupAndHidesTheUpgradeRow() {
        MainActivity main = openSettings();
        // The request is kept so that the paywall's result can be handed back to the main screen
        // later.
        ShadowActivity.IntentForResult request = click(main, R.id.settings_upgrade_to_pro);
        ActivityController<PaymentActivity> controller = openPaywall(request.intent);
        PaymentActivity paywall = controller.get();

        // "See more" stops the paywall; the restore made on return must still reach the service.
        paywall.findViewById(R.id.payment_see_more).performClick();
        // Leaving for the details page and coming back stops and restarts the paywall. The restore
        // after this must still reach the billing service.
        controller.pause().stop().restart().resume();

        // A purchased subscription is added to the billing client's test list, so the restore
        // finds it.
        BillingClient.testPurchases.add(new Purchase("easystudy.anual3", "token",
                Purchase.PurchaseState.PURCHASED, true, true));
        paywall.findViewById(R.id.payment_restore_btn).performClick();
        idle();
        assertEquals("Your subscription was restored.", latestAlert());
        // The alert's neutral button closes it and finishes the paywall.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(paywall.isFinishing());
        assertTrue(PreferencesHelper.isPremium(paywall));

        // Delivers the paywall's result code and intent to the main screen, as finishing it would.
        shadowOf(main).receiveResult(request.intent, shadowOf(paywall).getResultCode(),
                shadowOf(paywall).getResultIntent());
        assertEquals(View.GONE, main.findViewById(R.id.settings_upgrade_to_pro).getVisibility());
        // Once paid, the backup row opens the backup screen directly.
        assertEquals(BackupActivity.class.getName(),
                click(main, R.id.settings_category_backup).intent.getComponent().getClassName());
    }

    @Test
    public void billingRecheckOnStartGrantsAccessFromThePaidService() {
        // A billing date three days in the past makes a re-check due when the main screen starts.
        PreferencesHelper.setBillingDate(context(), DateUtils.addDays(DateUtils.getToday(), -3));
        BillingClient.testPurchases.add(new Purchase("easystudy.anual3", "token",
                Purchase.PurchaseState.PURCHASED, true, true));

        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        assertTrue(PreferencesHelper.isPremium(context()));
        // After a successful re-check the next billing date is set to two days from today.
        assertEquals(DateUtils.addDays(DateUtils.getToday(), 2),
                PreferencesHelper.getBillingDateAsDate(context()));
    }

    @Test
    public void billingRecheckRevokesAccessWhenTheServiceAnswersUnpaid() {
        // Premium is on locally, but this test adds no purchase, so the re-check must turn it off.
        PreferencesHelper.setPremium(context(), true);
        PreferencesHelper.setBillingDate(context(), DateUtils.addDays(DateUtils.getToday(), -3));

        MainActivity main = openSettings();

        assertFalse(PreferencesHelper.isPremium(context()));
        // With premium revoked, settings shows the upgrade row again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_upgrade_to_pro).getVisibility());
    }
}
