package com.pelsavik.easystudy.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * Shared steps of the agenda tests: a plan of Maths and History (one session a day, Maths today),
 * the main screen opened from the launcher, the screens the app starts followed with the intents
 * it sent, results handed back, and what a screen shows read as text.
 */
public abstract class AgendaTestCase extends AppTestCase {

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static String string(int id, Object... args) {
        return app().getString(id, args);
    }

    /** The plan of the tests: Maths and History take turns, one session a day from today. */
    protected static void createPlan() {
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
    }

    /** The plan as if made the given number of days ago, with nothing studied since. */
    protected static void createPlanDaysAgo(int days) {
        createPlan();
        realm().executeTransaction(r -> {
            for (StudySessionModel session : r.where(StudySessionModel.class).findAll()) {
                session.setDate(DateUtils.addDays(session.getDate(), -days));
            }
        });
    }

    protected static Realm realm() {
        return Realm.getDefaultInstance();
    }

    protected static StudySessionModel sessionOn(int daysFromToday) {
        return realm().where(StudySessionModel.class).equalTo("isReview", false)
                .equalTo("date", DateUtils.addDays(DateUtils.getToday(), daysFromToday)).findFirst();
    }

    protected static StudySessionModel session(String id) {
        return realm().where(StudySessionModel.class).equalTo("id", id).findFirst();
    }

    /** The launcher, then the screen it opens (the main screen once a plan exists). */
    protected static MainActivity openMainScreen() {
        PreIntroActivity launcher = Robolectric.buildActivity(PreIntroActivity.class).setup().get();
        return open(launcher, MainActivity.class);
    }

    /** Builds and shows the screen that the given one started last, checking its class. */
    protected static <T extends Activity> T open(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, next).setup().visible().get();
        idle();
        return screen;
    }

    /** Like open, for a screen started for a result, which can hand its result back. */
    protected static <T extends Activity> Opened<T> openForResult(Activity from, Class<T> expected) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no screen was started for a result", next);
        assertEquals(expected.getName(), next.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, next.intent).setup().visible().get();
        idle();
        return new Opened<>(from, next.intent, screen);
    }

    /** A screen started for a result, with the screen that started it. */
    protected static final class Opened<T extends Activity> {
        final Activity parent;
        final Intent intent;
        final T screen;

        Opened(Activity parent, Intent intent, T screen) {
            this.parent = parent;
            this.intent = intent;
            this.screen = screen;
        }

        /** Hands the finished screen's result back to the screen that started it. */
        void returnResult() {
            shadowOf(parent).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            idle();
        }
    }

    /** The class name of the screen the activity started last, or null. */
    protected static String nextScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Pays on the paywall the activity has just opened: the billing service reports a
     * subscription, the paywall's restore button finds it, and its message is closed with OK.
     */
    protected static void payThroughPaywall(Activity opener) {
        PaymentActivity paywall = open(opener, PaymentActivity.class);
        restorePurchase(paywall);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(paywall.isFinishing());
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible texts under the view, one per line. */
    protected static String shownText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected static String shownText(Activity activity) {
        return shownText(activity.getWindow().getDecorView());
    }

    /** Lays the list out and returns its row at the position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    protected static View row(Activity screen, int listId, int position) {
        return row((RecyclerView) screen.findViewById(listId), position);
    }

    /** The alarms set for the receiver. */
    protected static List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** The intent an alarm delivers when it goes off. */
    protected static Intent alarmIntent(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }
}
