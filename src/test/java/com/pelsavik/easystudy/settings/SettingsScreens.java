package com.pelsavik.easystudy.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsCategory;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Walks the app's own joins between the settings screens and reads what they show. */
final class SettingsScreens {

    private SettingsScreens() {
    }

    /** The main screen with its settings page selected. */
    static MainActivity settingsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_settings);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Opens the plan configuration category from the settings page, then its row {@code rowId}. */
    static <T extends Activity> T planScreen(MainActivity main, int rowId, Class<T> screen) {
        main.findViewById(R.id.settings_category_plan_configuration).performClick();
        MainSettingsCategory category = next(main, MainSettingsCategory.class);
        category.findViewById(rowId).performClick();
        return next(category, screen);
    }

    /** The save item of a screen whose toolbar holds menu_save. */
    static MenuItem saveItem(Activity activity) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save);
    }

    /** Makes the billing stand-in answer paid and restores the purchase on the paywall screen. */
    static void restorePurchase(PaymentActivity paywall) {
        BillingClient.testPurchases.add(new Purchase("easystudy.mensal3", "token", Purchase.PurchaseState.PURCHASED, true, true));
        paywall.findViewById(R.id.payment_restore_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts, as the next screen, the activity that {@code from} asked for, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Hands the result that the finished {@code child} set back to {@code parent}. */
    static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadowChild = shadowOf(child);
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(request.intent, shadowChild.getResultCode(), shadowChild.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps row {@code position} of the list the latest dialog shows. */
    static void pick(int position) {
        Dialog dialog = dialog();
        ListView list = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        shadowOf(list).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    static void press(int which) {
        Dialog dialog = dialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts shown in the latest dialog. */
    static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    static void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The texts shown under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

}
