/*
 * Robolectric tests of the four plan configuration screens: review intervals, study cycle order,
 * subjects per weekday, and study dates with breaks. Each test builds a plan with createCyclePlan
 * or StudyPlanHelper, drives a screen through its views, dialogs and save menu item, and then
 * reads sessions, reviews and breaks back from Realm. The checks show whether the plan was
 * regenerated or kept. Days are counted from the today field, and subjectsOn and firstDays turn a
 * day's stored sessions into subject names so a plan can be compared as a list. Tests that change
 * the plan also check the result code the screen returns.
 */
package com.pelsavik.easystudy.settings;

import static com.pelsavik.easystudy.settings.SettingsScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.ReviewUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.helpers.TouchCallbackHelper;
import com.pelsavik.easystudy.helpers.TouchCallbackHelperAdapter;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.models.realm.DayModel;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.VacationsModel;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.review.MainReviewAdd;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsReviewCustom;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsStudyCycle;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsStudyDates;
import com.pelsavik.easystudy.navigation.main.settings.MainSettingsSubjectsPerDay;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;

/** The plan configuration screens of the settings. */
public class PlanSettingsTest extends AppTestCase {

    /**
     * Set when the test object is created; every day offset in these tests is counted from it.
     */
    private final Date today = DateUtils.getToday();

    /**
     * The cycle advances one subject per day: with Maths, History and Physics, days 0 to 3 get
     * Maths, History, Physics, Maths.
     */
    private static final int[] ONE_A_DAY = {1, 1, 1, 1, 1, 1, 1};

    /** The subjects of the regular sessions on the given day from today, in store order. */
    private List<String> subjectsOn(int day) {
        List<String> names = new ArrayList<>();
        for (StudySessionModel session : StudyPlanHelper.getSessionsOnDate(DateUtils.addDays(today, day))) {
            // Review sessions fall on the same dates but are skipped, so only the cycle's subjects
            // are listed.
            if (!session.isReview()) names.add(session.getSubject().getName());
        }
        return names;
    }

    /** The one subject of each of the first days of a one-a-day plan. */
    private List<String> firstDays(int count) {
        List<String> names = new ArrayList<>();
        // Each day's names are appended in turn, so with one subject a day the list index matches
        // the day offset; a day without sessions adds nothing and shifts the later entries.
        for (int day = 0; day < count; day++) names.addAll(subjectsOn(day));
        return names;
    }

    private static int weekdayIndex(Date date) {
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives 0 to 6 with
        // Sunday as 0, which the tests use as the row index in the per-weekday list.
        return DateUtils.toCalendar(date).get(Calendar.DAY_OF_WEEK) - 1;
    }

    private static void setDate(DatePicker picker, Date date) {
        Calendar calendar = DateUtils.toCalendar(date);
        // DatePicker months count from 0, like Calendar.MONTH, so the fields pass straight
        // through.
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** Maths studied today through the review screen: its topic "Limits" gets the review dates. */
    private static void studyMathsToday() {
        // The review screen gets the Maths id in the "id" extra; a topic is typed, added and then
        // saved from the menu.
        SubjectModel maths = Realm.getDefaultInstance().where(SubjectModel.class).equalTo("name", "Maths").findFirst();
        MainReviewAdd reviews = Robolectric.buildActivity(MainReviewAdd.class,
                new Intent().putExtra("id", maths.getId())).setup().get();
        ((EditText) reviews.findViewById(R.id.review_add_topic_input)).setText("Limits");
        reviews.findViewById(R.id.review_add_topic_add).performClick();
        clickMenu(reviews, R.id.action_save);
    }

    /** Picks a range in the two date dialogs that the add-break row opens. */
    private static void addBreak(Activity screen, Date from, Date to) {
        // The add-break row opens two dialogs in turn, first for the start and then for the end,
        // and each is confirmed with the positive button.
        screen.findViewById(R.id.vacations_add_dates).performClick();
        setDate(((DatePickerDialog) dialog()).getDatePicker(), from);
        press(DialogInterface.BUTTON_POSITIVE);
        setDate(((DatePickerDialog) dialog()).getDatePicker(), to);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void reviewIntervalsAreEditedAndSetTheDatesOfLaterReviews() {
        createCyclePlan(ONE_A_DAY, "Maths", "History");
        // The defaults are 1, 2 and 3 days, and each one is shown as a label row plus a value row.
        MainSettingsReviewCustom screen = planScreen(settingsPage(), R.id.category_review_custom, MainSettingsReviewCustom.class);
        RecyclerView rows = screen.findViewById(R.id.review_custom_recycler_view);
        assertEquals(Arrays.asList("1st review", "1 days", "2nd review", "2 days", "3rd review", "3 days"), texts(rows));

        // This adds a fourth interval row; idle lets the list lay it out so that getChildAt(3)
        // finds it.
        screen.findViewById(R.id.review_custom_add_topic).performClick();
        idle();
        NumberPicker picker = rows.getChildAt(3).findViewById(R.id.review_custom_number_picker);
        picker.setValue(9);
        // setValue does not notify the listener, so the shadow's listener is called by hand with
        // old value 4 and new value 9, as a scroll would do.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 4, 9);
        // Erasing the first row leaves 2, 3 and 9, the list expected after saving.
        rows.getChildAt(0).findViewById(R.id.review_custom_erase).performClick();
        idle();
        assertTrue(saveItem(screen).isEnabled());
        clickMenu(screen, R.id.action_save);
        assertEquals(Arrays.asList(2, 3, 9), ReviewUtils.getReviewDates(screen));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // After studying Maths today, the topics studied get reviews at those intervals.
        studyMathsToday();
        // Sorted by date, the reviews of "Limits" fall 2, 3 and 9 days after today, one for each
        // saved interval.
        List<Date> dates = new ArrayList<>();
        for (ReviewTopicModel review : Realm.getDefaultInstance().where(ReviewTopicModel.class).findAll().sort("date")) {
            dates.add(review.getDate());
        }
        assertEquals(Arrays.asList(DateUtils.addDays(today, 2), DateUtils.addDays(today, 3), DateUtils.addDays(today, 9)), dates);
    }

    @Test
    public void erasingEveryReviewIntervalSavesAnEmptyListAndTheDefaultsComeBack() {
        createCyclePlan(ONE_A_DAY, "Maths");
        MainSettingsReviewCustom screen = Robolectric.buildActivity(MainSettingsReviewCustom.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.review_custom_recycler_view);
        // Each pass erases the current first row; measuring and laying out after idle brings the
        // next row to index 0, so three passes remove all three defaults.
        for (int i = 0; i < 3; i++) {
            rows.getChildAt(0).findViewById(R.id.review_custom_erase).performClick();
            idle();
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 2000);
        }
        clickMenu(screen, R.id.action_save);
        // Saving an empty list is accepted and the screen closes.
        assertTrue(screen.isFinishing());
        assertEquals(Collections.emptyList(), ReviewUtils.getReviewDates(screen));

        // A fresh screen shows the defaults again rather than an empty list.
        screen = Robolectric.buildActivity(MainSettingsReviewCustom.class).setup().get();
        assertEquals(Arrays.asList("1st review", "1 days", "2nd review", "2 days", "3rd review", "3 days"),
                texts(screen.findViewById(R.id.review_custom_recycler_view)));
    }

    /** Turns a row's picker to the value, as scrolling it does, and lays the rows out again. */
    private static void turnPicker(RecyclerView rows, int position, int value) {
        NumberPicker picker = rows.getChildAt(position).findViewById(R.id.review_custom_number_picker);
        // The value before the change is kept so it can be passed to the listener as the old
        // value.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        idle();
        // A new layout lets the next getChildAt and texts calls see the updated rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 2000);
    }

    @Test
    public void laterIntervalsFollowTheFirstAndAQuickSecondEraseIsIgnored() {
        createCyclePlan(ONE_A_DAY, "Maths");
        // The test starts from two stored intervals, 10 and 65 days.
        ReviewUtils.saveReviewDates(RuntimeEnvironment.getApplication(), Arrays.asList(10, 65));
        MainSettingsReviewCustom screen = Robolectric.buildActivity(MainSettingsReviewCustom.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.review_custom_recycler_view);

        // Lowered to 3, the first leaves the second at most 60 days past it: 63, shown and kept.
        turnPicker(rows, 0, 3);
        assertEquals(Arrays.asList("1st review", "3 days", "2nd review", "63 days"), texts(rows));
        // Raised above the second, the first pushes it up, and the second's picker starts past it.
        turnPicker(rows, 0, 64);
        assertEquals(Arrays.asList("1st review", "64 days", "2nd review", "65 days"), texts(rows));
        // getChildAt(1) is the second row; after the first row is set to 64, its picker cannot go
        // below 65.
        assertEquals(65, ((NumberPicker) rows.getChildAt(1).findViewById(R.id.review_custom_number_picker)).getMinValue());

        View erase = rows.getChildAt(0).findViewById(R.id.review_custom_erase);
        // Two clicks on the same button before idle: only the first counts, so one row goes and 65
        // remains.
        erase.performClick();
        erase.performClick();
        idle();
        clickMenu(screen, R.id.action_save);
        assertEquals(Collections.singletonList(65), ReviewUtils.getReviewDates(screen));
    }

    @Test
    public void aNewCycleOrderRegeneratesThePlan() {
        // Before the change, days 0 to 3 run Maths, History, Physics, Maths.
        createCyclePlan(ONE_A_DAY, "Maths", "History", "Physics");
        assertEquals(Arrays.asList("Maths", "History", "Physics", "Maths"), firstDays(4));
        MainActivity main = settingsPage();
        MainSettingsStudyCycle screen = planScreen(main, R.id.category_study_cycle, MainSettingsStudyCycle.class);
        // Save stays disabled until the order changes.
        assertFalse(saveItem(screen).isEnabled());

        // Physics dragged from the bottom to the top, through the list's own drag callback.
        RecyclerView list = screen.findViewById(R.id.settings_recycler_view);
        // onMove on a helper over the list's own adapter moves position 2 to position 0, as a drag
        // would, without simulated touches.
        new TouchCallbackHelper((TouchCallbackHelperAdapter) list.getAdapter()).onMove(list,
                list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(0));
        assertTrue(saveItem(screen).isEnabled());
        clickMenu(screen, R.id.action_save);

        // 750 is the result code the screen sets after rewriting the plan; the study dates test
        // expects the same code.
        assertEquals(750, shadowOf(screen).getResultCode());
        // The cycle restarts from the new order, so days 0 to 3 become Physics, Maths, History,
        // Physics.
        assertEquals(Arrays.asList("Physics", "Maths", "History", "Physics"), firstDays(4));
    }

    @Test
    public void newCountsPerWeekdayRegenerateThePlan() {
        createCyclePlan(ONE_A_DAY, "Maths", "History", "Physics");
        // The last session date is kept to show that changing a day's count leaves the end of the
        // plan where it was.
        Date last = DateUtils.getLatestSessionDate();
        MainSettingsSubjectsPerDay screen = planScreen(settingsPage(), R.id.category_subjects_per_day, MainSettingsSubjectsPerDay.class);
        ListView days = screen.findViewById(R.id.settings_subjects_per_day_list_view);
        ((Spinner) days.getChildAt(weekdayIndex(today)).findViewById(R.id.setup_list_view_item_spinner)).setSelection(2);
        // Position 2 on today's weekday row gives today two subjects, which shifts the cycle:
        // Maths and History today, Physics tomorrow.
        idle();
        assertTrue(saveItem(screen).isEnabled());
        clickMenu(screen, R.id.action_save);

        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("Maths", "History"), subjectsOn(0));
        assertEquals(Collections.singletonList("Physics"), subjectsOn(1));
        assertEquals(last, DateUtils.getLatestSessionDate());
    }

    @Test
    public void aCountBelowTheWeekdaySubjectsOfADayIsRefused() {
        // Gym is studied on every weekday, outside the cycle.
        Activity activity = Robolectric.buildActivity(PreIntroActivity.class).get();
        // All seven DayModel instances are checked, so Gym is fixed on every weekday.
        RealmList<DayModel> everyDay = new RealmList<>();
        for (int d = 0; d < 7; d++) {
            DayModel day = DayModel.getInstance(activity, d);
            day.setChecked(true);
            everyDay.add(day);
        }
        RealmList<SubjectModel> subjects = new RealmList<>();
        // Maths goes through the cycle; Gym is added to the subjects and is also passed as fixed,
        // and every weekday gets two subjects.
        subjects.add(new SubjectModel("Maths", new ColorModel("c0", "#E53935"), ReviewCycle.ONCE));
        RealmList<SubjectModel> fixed = new RealmList<>();
        fixed.add(new SubjectModel("Gym", new ColorModel("c1", "#43A047"), everyDay));
        subjects.addAll(fixed);
        StudyPlanHelper.createStudyPlan(activity, new int[]{2, 2, 2, 2, 2, 2, 2}, StudyPlanHelper.buildStudyCycle(activity, subjects), fixed);
        idle();
        // Today's names before the refused edit, kept to prove that nothing changed.
        List<String> before = subjectsOn(0);

        MainSettingsSubjectsPerDay screen = Robolectric.buildActivity(MainSettingsSubjectsPerDay.class).setup().get();
        ListView days = screen.findViewById(R.id.settings_subjects_per_day_list_view);
        ((Spinner) days.getChildAt(weekdayIndex(today)).findViewById(R.id.setup_list_view_item_spinner)).setSelection(0);
        // Position 0 asks for fewer subjects on today's weekday than its fixed Gym needs.
        idle();
        clickMenu(screen, R.id.action_save);

        String weekday = DateUtils.getWeekdays(screen).get(weekdayIndex(today));
        // The error text ends with today's weekday name, looked up with the same index as the list
        // rows.
        assertTrue(dialogTexts().contains(screen.getString(R.string.dialog_desc_excessive_subj_number) + " " + weekday + "."));
        // The screen stays open and today's sessions are the same as before.
        assertFalse(screen.isFinishing());
        assertEquals(before, subjectsOn(0));
    }

    @Test
    public void newStudyDatesRebuildTheAgendaAndAnEndBeforeTheStartIsRefused() {
        createCyclePlan(ONE_A_DAY, "Maths", "History");
        MainSettingsStudyDates screen = planScreen(settingsPage(), R.id.category_study_dates, MainSettingsStudyDates.class);
        DatePicker first = screen.findViewById(R.id.vacations_initial_date_picker);
        DatePicker last = screen.findViewById(R.id.vacations_final_date_picker);

        // An end five days before today is refused with an error dialog, which the positive button
        // dismisses.
        setDate(last, DateUtils.addDays(today, -5));
        clickMenu(screen, R.id.action_save);
        assertTrue(dialogTexts().contains(screen.getString(R.string.error_msg_vacations_date_not_greater)));
        press(DialogInterface.BUTTON_POSITIVE);

        setDate(first, DateUtils.addDays(today, 1));
        setDate(last, DateUtils.addDays(today, 10));
        // The end-date label follows the picker even before saving.
        assertEquals(DateUtils.formatDateSlash(DateUtils.addDays(today, 10)), text(screen, R.id.vacations_plan_final_date));
        clickMenu(screen, R.id.action_save);
        // Saving asks about the sessions range; the negative answer still leads to the new dates
        // being applied, as the checks below show.
        assertTrue(dialogTexts().contains(screen.getString(R.string.vacations_alert_msg_sessions_range)));
        press(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(750, shadowOf(screen).getResultCode());
        // Today now lies before the first day and has no session, while days 1 and 10 each have
        // one.
        assertEquals(Collections.emptyList(), subjectsOn(0));
        assertEquals(1, subjectsOn(1).size());
        assertEquals(1, subjectsOn(10).size());
        // The last session falls on the new end date.
        assertEquals(DateUtils.addDays(today, 10), DateUtils.getLatestSessionDate());
    }

    @Test
    public void reviewsBeforeANewFirstDayAreKept() {
        createCyclePlan(ONE_A_DAY, "Maths", "History");
        // Maths studied today gets its reviews on the next three days.
        studyMathsToday();

        MainSettingsStudyDates screen = planScreen(settingsPage(), R.id.category_study_dates, MainSettingsStudyDates.class);
        // The first day moves to day 3, while the reviews from today's study fall on days 1 to 3.
        setDate(screen.findViewById(R.id.vacations_initial_date_picker), DateUtils.addDays(today, 3));
        setDate(screen.findViewById(R.id.vacations_final_date_picker), DateUtils.addDays(today, 10));
        clickMenu(screen, R.id.action_save);
        press(DialogInterface.BUTTON_NEGATIVE);

        // Day 2 lies before the new start and has no regular session, yet each of days 1 to 3
        // still keeps its review.
        assertEquals(Collections.emptyList(), subjectsOn(2));
        for (int day = 1; day <= 3; day++) {
            assertEquals(1, ReviewUtils.getReviewSessionsOnDate(DateUtils.addDays(today, day)).size());
        }
    }

    @Test
    public void breaksArePaidOverlapsAreRefusedAndSavedBreaksLeaveNoSessions() {
        createCyclePlan(ONE_A_DAY, "Maths", "History");
        // A break on days 8 and 9 is stored before the screen opens.
        Realm.getDefaultInstance().executeTransaction(r ->
                r.copyToRealm(new VacationsModel(DateUtils.addDays(today, 8), DateUtils.addDays(today, 9))));
        Date last = DateUtils.getLatestSessionDate();
        // The subjects of days 0 to 7, recorded before any change for comparison at the end.
        List<String> days = firstDays(8);
        MainActivity main = settingsPage();
        MainSettingsStudyDates screen = planScreen(main, R.id.category_study_dates, MainSettingsStudyDates.class);
        // The plan's own first and last day.
        assertEquals(DateUtils.formatDateSlash(today), text(screen, R.id.vacations_plan_initial_date));
        assertEquals(DateUtils.formatDateSlash(last), text(screen, R.id.vacations_plan_final_date));
        RecyclerView breaks = screen.findViewById(R.id.vacations_recyclerview);
        String stored = DateUtils.formatDateSlash(DateUtils.addDays(today, 8)) + " - " + DateUtils.formatDateSlash(DateUtils.addDays(today, 9));
        // The first row of the break list is the stored break, shown as "start - end".
        assertEquals(Collections.singletonList(stored), texts(breaks).subList(0, 1));

        screen.findViewById(R.id.vacations_add_dates).performClick();
        // Without access, the add-break row opens the payment screen first; restorePurchase grants
        // access, so the next click opens the date dialogs.
        PaymentActivity paywall = next(screen, PaymentActivity.class);
        restorePurchase(paywall);

        addBreak(screen, DateUtils.addDays(today, 2), DateUtils.addDays(today, 3));
        // Days 3 to 5 overlap the break just added on day 3, so the range is refused with an error
        // dialog.
        addBreak(screen, DateUtils.addDays(today, 3), DateUtils.addDays(today, 5));
        assertTrue(dialogTexts().contains(screen.getString(R.string.vacations_add_range_error)));
        press(DialogInterface.BUTTON_POSITIVE);
        // Row 0 is the stored 8 to 9 break; deleting it leaves only the 2 to 3 break, as the
        // checks below confirm.
        breaks.getChildAt(0).findViewById(R.id.vacations_recyclerview_item_delete).performClick();
        idle();
        clickMenu(screen, R.id.action_save);
        // The save is answered with the negative button, as in the study dates tests.
        press(DialogInterface.BUTTON_NEGATIVE);

        VacationsModel saved = Realm.getDefaultInstance().where(VacationsModel.class).findFirst();
        assertEquals(1, Realm.getDefaultInstance().where(VacationsModel.class).count());
        assertEquals(DateUtils.addDays(today, 2), saved.getInitialDate());
        assertEquals(DateUtils.addDays(today, 3), saved.getFinalDate());
        // Days 2 and 3 fall in the break and have no session, while day 8, freed by the deleted
        // break, has one again.
        assertEquals(Collections.emptyList(), subjectsOn(2));
        assertEquals(Collections.emptyList(), subjectsOn(3));
        assertEquals(1, subjectsOn(4).size());
        assertEquals(1, subjectsOn(8).size());
        // The other days keep their subjects, none comes before the first day, the last day stays.
        assertEquals(days.subList(0, 2), firstDays(2));
        assertEquals(Collections.emptyList(), subjectsOn(-1));
        assertEquals(last, DateUtils.getLatestSessionDate());
    }
}
