package com.pelsavik.easystudy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.realm.RealmList;

/**
 * Base of the tests: each test starts the real Application; what the app keeps in static fields
 * for one process (the analytics tracker, the per-weekday subject limits, the billing stand-in's
 * test purchases) is cleared after each test, since Robolectric runs all tests in one process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void clearProcessState() throws Exception {
        Field tracker = AnalyticsHelper.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
        StudyPlanHelper.setSubjectsPerDay(null);
        BillingClient.testPurchases.clear();
    }

    /** Runs what the main looper has queued (async transactions post their callbacks there). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes a review-cycle plan of the named subjects (each studied once per cycle) with the given
     * number of subjects per weekday (Sunday first), through the plan code the wizard calls.
     */
    protected static void createCyclePlan(int[] subjectsPerDay, String... names) {
        Activity activity = Robolectric.buildActivity(PreIntroActivity.class).get();
        RealmList<SubjectModel> subjects = new RealmList<>();
        String[] colors = {"#E53935", "#43A047", "#1E88E5", "#FDD835"};
        for (int i = 0; i < names.length; i++) {
            subjects.add(new SubjectModel(names[i], new ColorModel("c" + i, colors[i % colors.length]), ReviewCycle.ONCE));
        }
        StudyPlanHelper.createStudyPlan(activity, subjectsPerDay,
                StudyPlanHelper.buildStudyCycle(activity, subjects), null);
        idle();
    }

    /**
     * On the paywall: the billing stand-in is made to report a subscription (test code only) and
     * the user restores it through the screen's own restore button.
     */
    public static void restorePurchase(PaymentActivity paywall) {
        BillingClient.testPurchases.add(new Purchase("easystudy.mensal3", "token", Purchase.PurchaseState.PURCHASED, true, true));
        paywall.findViewById(R.id.payment_restore_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts, as the next screen, the activity that {@code from} asked for, checking its class. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Hands the result that the finished {@code child} set back to {@code parent}. */
    public static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadowChild = shadowOf(child);
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(request.intent, shadowChild.getResultCode(), shadowChild.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    public static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps row {@code position} of the list the latest dialog shows. */
    public static void pick(int position) {
        Dialog dialog = dialog();
        ListView list = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        shadowOf(list).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    public static void press(int which) {
        Dialog dialog = dialog();
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts shown in the latest dialog. */
    public static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    public static void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        ShadowLooper.idleMainLooper();
    }

    public static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The texts shown under a view, in layout order. */
    public static List<String> texts(View view) {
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
