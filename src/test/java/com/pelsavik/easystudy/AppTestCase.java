package com.pelsavik.easystudy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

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
}
