/*
 * Drives the review screens end to end under Robolectric against the default Realm. Each test
 * builds a plan with createCyclePlan, opens MainReviewAdd for a subject id, enters topics and
 * saves. It then checks both what the screens show and the ReviewTopicModel and StudySessionModel
 * rows that were stored. Dates are compared as DateUtils-formatted strings built from today, so
 * the expectations move with the run day. The tests expect three review dates per topic, on the
 * next three days after today on which the plan studies.
 */
package com.pelsavik.easystudy.subjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.FullAgendaAdapter;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.AgendaModel;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaFull;
import com.pelsavik.easystudy.navigation.main.chronometer.MainChronometer;
import com.pelsavik.easystudy.navigation.main.chronometer.MainChronometerFinished;
import com.pelsavik.easystudy.navigation.main.review.MainReview;
import com.pelsavik.easystudy.navigation.main.review.MainReviewAdd;
import com.pelsavik.easystudy.navigation.main.subjects.subject.ActivitySubjectShow;
import com.pelsavik.easystudy.navigation.main.subjects.subject.review.ActivityReviewShow;
import com.pelsavik.easystudy.navigation.main.subjects.subject.review.ActivityReviewTopicDates;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.realm.Realm;

/** Scheduling reviews after studying, the day's reviews, and the reviews of a subject and a topic. */
public class ReviewsTest extends AppTestCase {

    /**
     * Seven per-weekday counts of one subject a day, indexed from Sunday as Calendar.DAY_OF_WEEK
     * minus one, the way reviewDatesSkipDaysWithoutStudyAndFollowEachOther indexes them.
     */
    private static final int[] ONE_A_DAY = {1, 1, 1, 1, 1, 1, 1};

    /**
     * Today from DateUtils moved by the given number of days. The Realm queries match stored dates
     * with equalTo, so the dates have to be built through the same DateUtils calls the app uses.
     */
    private static Date inDays(int days) {
        return DateUtils.addDays(DateUtils.getToday(), days);
    }

    /**
     * findFirst returns null when no subject is named Maths, so calling this before
     * createCyclePlan fails with a NullPointerException rather than returning an id.
     */
    private static String mathsId() {
        return Realm.getDefaultInstance().where(SubjectModel.class).equalTo("name", "Maths").findFirst().getId();
    }

    /** The review add screen as the chronometer's finish screen opens it, with the subject's id. */
    private static MainReviewAdd reviewAdd(String subjectId) {
        // The subject id travels under the "id" extra, the same key the chronometer finish intent
        // uses in the first test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainReviewAdd.class).putExtra("id", subjectId);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the helpers look them up.
        return Robolectric.buildActivity(MainReviewAdd.class, intent).setup().get();
    }

    /**
     * One field is reused for every topic: each setText replaces the previous text, and Done makes
     * the screen take it as a topic, as the stored rows for both topics show.
     */
    private static void enterTopics(MainReviewAdd add, String... topics) {
        EditText input = add.findViewById(R.id.review_add_topic_input);
        for (String topic : topics) {
            input.setText(topic);
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // Runs the main-looper work posted by the editor actions, so the topic and date lists are
        // current before anyone reads them.
        ShadowLooper.idleMainLooper();
    }

    /** The review dates the add screen shows, as "dd-MM-yyyy". */
    private static List<String> shownDates(MainReviewAdd add) {
        RecyclerView dates = add.findViewById(R.id.review_add_dates_recycler_view);
        List<String> shown = new ArrayList<>();
        // Screens.row returns null for a position that is not laid out, which would make this loop
        // fail with a NullPointerException.
        for (int i = 0; i < dates.getAdapter().getItemCount(); i++) {
            String row = ((TextView) Screens.row(dates, i).findViewById(R.id.review_custom_name)).getText().toString();
            // Keeps the text after the last space, so a row whose label ends in a date yields only
            // that date. A row with no space yields the whole text, because lastIndexOf gives -1
            // and the substring then starts at 0.
            shown.add(row.substring(row.lastIndexOf(' ') + 1));
        }
        return shown;
    }

    private static List<String> storedDates(String topic) {
        List<String> dates = new ArrayList<>();
        // Sorting by revisionNumber lines the result up with the shown order of first, second and
        // third review. Topics are matched by name across all subjects.
        for (ReviewTopicModel review : Realm.getDefaultInstance().where(ReviewTopicModel.class)
                .equalTo("name", topic).findAll().sort("revisionNumber")) {
            dates.add(DateUtils.formatDate(review.getDate()));
        }
        return dates;
    }

    /** On a topic's dates screen: edit, move the third review to a week from today, save. */
    private static void moveThirdDateAWeekAhead(ActivityReviewTopicDates dates) {
        // Edit mode has to come first: outside it, a tap on a date row marks that review done, as
        // the subject reviews test shows, instead of opening a picker.
        shadowOf(dates).clickMenuItem(R.id.action_edit);
        ShadowLooper.idleMainLooper();
        // Index 2 is the third review.
        Screens.row((RecyclerView) dates.findViewById(R.id.review_dates_recycler_view), 2).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as is the month argument of updateDate, so the values pass
        // straight through.
        Calendar week = Calendar.getInstance();
        week.setTime(inDays(7));
        picker.updateDate(week.get(Calendar.YEAR), week.get(Calendar.MONTH), week.get(Calendar.DAY_OF_MONTH));
        // updateDate only changes the picker, while pressing the positive button delivers the date
        // to the screen's listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(dates).clickMenuItem(R.id.action_save);
    }

    /**
     * Review sessions are StudySessionModel rows with isReview set. This returns null when the
     * subject has none on that exact date.
     */
    private static StudySessionModel reviewSession(String subjectId, Date date) {
        return Realm.getDefaultInstance().where(StudySessionModel.class).equalTo("subjectId", subjectId)
                .equalTo("date", date).equalTo("isReview", true).findFirst();
    }

    @Test
    public void reviewsScheduledAfterStudyingShowInTheAgendaAndOnTheDaysReviewScreen() {
        createCyclePlan(ONE_A_DAY, "Maths", "History");
        String mathsId = mathsId();
        // Today's Maths session from the plan. Its id goes into the finish screen's intent as
        // sessionId.
        StudySessionModel studied = Realm.getDefaultInstance().where(StudySessionModel.class)
                .equalTo("subjectId", mathsId).equalTo("date", DateUtils.getToday()).findFirst();
        Intent finishedIntent = new Intent(RuntimeEnvironment.getApplication(), MainChronometerFinished.class)
                .putExtra("time", 1800L).putExtra("name", "Maths").putExtra("id", mathsId).putExtra("sessionId", studied.getId());
        // The agenda was looked at before, so its days are stored without the reviews.
        Robolectric.buildActivity(MainAgendaFull.class).setup();
        MainChronometerFinished finished = Robolectric.buildActivity(MainChronometerFinished.class, finishedIntent).setup().get();

        // The first click lands on PaymentActivity. Only after restorePurchase does the same click
        // open the add screen, which Screens.next checks by class.
        finished.findViewById(R.id.chronometer_finished_schedule).performClick();
        restorePurchase(Screens.next(PaymentActivity.class));
        finished.findViewById(R.id.chronometer_finished_schedule).performClick();
        MainReviewAdd add = Screens.next(MainReviewAdd.class);

        enterTopics(add, "Limits", "Series");
        // With a study day every day, the reviews fall on tomorrow and the two days after it.
        List<String> expected = List.of(DateUtils.formatDate(inDays(1)), DateUtils.formatDate(inDays(2)), DateUtils.formatDate(inDays(3)));
        assertEquals(expected, shownDates(add));
        shadowOf(add).clickMenuItem(R.id.action_save);
        // The saved toast and the finishing activity show that the save went through before the
        // stored rows are checked.
        assertEquals(add.getString(R.string.subjects_review_add_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // Both topics get the same three dates.
        assertEquals(expected, storedDates("Limits"));
        assertEquals(expected, storedDates("Series"));

        // The full agenda shows a review row on each review day; tomorrow's opens the day's reviews.
        MainAgendaFull agenda = Robolectric.buildActivity(MainAgendaFull.class).setup().get();
        // Lets the rebuilt agenda load and lay out its rows. Its earlier instance stored days
        // before the reviews existed, and this one must show them.
        ShadowLooper.idleMainLooper();
        RecyclerView agendaList = agenda.findViewById(R.id.agenda_full_recycler_view);
        View reviewRow = null;
        // Scans only the laid-out rows and stops at the first one labelled as a review. If none is
        // found, reviewRow stays null and the click below fails.
        for (int i = 0; i < agendaList.getChildCount() && reviewRow == null; i++) {
            TextView name = agendaList.getChildAt(i).findViewById(R.id.agenda_item_name);
            if (name != null && name.getText().toString().equals(agenda.getString(R.string.session_is_review))) {
                reviewRow = agendaList.getChildAt(i);
            }
        }
        reviewRow.performClick();
        MainReview dayReviews = Screens.next(MainReview.class);
        // The first review row is tomorrow's, as the long date on the day's review screen
        // confirms.
        assertEquals(DateUtils.formatLongDate(inDays(1)), ((TextView) dayReviews.findViewById(R.id.review_date)).getText().toString());
        RecyclerView reviewList = dayReviews.findViewById(R.id.review_recycler_view);
        // Both topics of one subject on one day come as one subject row holding two topics.
        assertEquals(1, reviewList.getAdapter().getItemCount());
        View maths = Screens.row(reviewList, 0);
        assertEquals("Maths", ((TextView) maths.findViewById(R.id.review_item_name)).getText().toString());
        assertEquals(2, ((RecyclerView) maths.findViewById(R.id.review_item_topics)).getAdapter().getItemCount());

        // Clears the earlier started activities so that only what the chronometer button starts is
        // checked.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        maths.findViewById(R.id.review_item_chronometer).performClick();
        Intent chronometer = shadowOf(dayReviews).getNextStartedActivity();
        assertEquals(MainChronometer.class.getName(), chronometer.getComponent().getClassName());
        // The chronometer is started for tomorrow's review session, not for today's study session.
        assertEquals(reviewSession(mathsId, inDays(1)).getId(), chronometer.getStringExtra("sessionId"));
        // The click starts exactly one activity.
        assertNull(shadowOf(dayReviews).getNextStartedActivity());

        // The other review days are in the agenda too.
        for (int days = 2; days <= 3; days++) {
            // Days two and three may not be laid out, so they are read from the adapter's data.
            // shown ORs isReview over that day's sessions.
            boolean shown = false;
            for (AgendaModel day : ((FullAgendaAdapter) agendaList.getAdapter()).getAgendas()) {
                if (day.getDate().equals(inDays(days))) {
                    for (StudySessionModel session : day.getStudySessions()) shown |= session.isReview();
                }
            }
            assertTrue("review on day +" + days, shown);
        }
    }

    @Test
    public void subjectReviewsListPendingAndCompletedTopicsAndATopicsDatesAreMarkedAndMoved() {
        createCyclePlan(ONE_A_DAY, "Maths", "History");
        String mathsId = mathsId();
        // Opens the add screen directly, without the payment gate of the first test.
        MainReviewAdd add = reviewAdd(mathsId);
        enterTopics(add, "Limits", "Series");
        shadowOf(add).clickMenuItem(R.id.action_save);

        MainActivity main = Screens.mainPage(R.id.navigation_subjects);
        Screens.row(Screens.list(main, R.id.fragment_subjects_recycler_view), 0).performClick();
        ActivitySubjectShow show = Screens.next(ActivitySubjectShow.class);
        // The subject screen's reviews area is behind the same purchase gate: the first click
        // opens PaymentActivity, and the second click after restoring opens the reviews list.
        show.findViewById(R.id.subject_show_reviews_click_area).performClick();
        restorePurchase(Screens.next(PaymentActivity.class));
        show.findViewById(R.id.subject_show_reviews_click_area).performClick();
        ActivityReviewShow reviews = Screens.next(ActivityReviewShow.class);

        RecyclerView topics = reviews.findViewById(R.id.review_show_recycler_view);
        // Both topics start out in the list.
        assertEquals(2, topics.getAdapter().getItemCount());
        View limits = Screens.row(topics, 0);
        assertEquals("Limits", ((TextView) limits.findViewById(R.id.review_topics_show_name)).getText().toString());
        limits.performClick();
        ActivityReviewTopicDates dates = Screens.next(ActivityReviewTopicDates.class);
        assertEquals("Maths", ((TextView) dates.findViewById(R.id.review_dates_study_name)).getText().toString());

        RecyclerView dateList = dates.findViewById(R.id.review_dates_recycler_view);
        // Outside edit mode, each tap marks that review of Limits done, and the loop below checks
        // every Limits row.
        for (int i = 0; i < 3; i++) Screens.row(dateList, i).performClick();
        for (ReviewTopicModel review : Realm.getDefaultInstance().where(ReviewTopicModel.class).equalTo("name", "Limits").findAll()) {
            assertTrue(review.isDone());
        }

        moveThirdDateAWeekAhead(dates);
        ShadowLooper.idleMainLooper();

        // Only the third date moves. The first two stay at +1 and +2.
        assertEquals(List.of(DateUtils.formatDate(inDays(1)), DateUtils.formatDate(inDays(2)), DateUtils.formatDate(inDays(7))),
                storedDates("Limits"));
        ReviewTopicModel moved = Realm.getDefaultInstance().where(ReviewTopicModel.class)
                .equalTo("name", "Limits").equalTo("revisionNumber", 3).findFirst();
        // The moved review now points at the Maths review session on its new day.
        assertEquals(reviewSession(mathsId, inDays(7)).getId(), moved.getSessionId());

        // Handing the dates screen's result back reloads the list. With all of Limits' reviews
        // done, the first tab drops from two topics to one, and the second tab holds Limits.
        Screens.returnResult(dates, reviews);
        assertEquals(1, topics.getAdapter().getItemCount());
        ((TabLayout) reviews.findViewById(R.id.review_show_tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertEquals(1, topics.getAdapter().getItemCount());
        assertEquals("Limits", ((TextView) Screens.row(topics, 0).findViewById(R.id.review_topics_show_name)).getText().toString());
    }

    @Test
    public void savingReviewsWithoutTopicsIsRefused() {
        createCyclePlan(ONE_A_DAY, "Maths");
        MainReviewAdd add = reviewAdd(mathsId());

        // Saves with no topic entered.
        shadowOf(add).clickMenuItem(R.id.action_save);

        assertEquals(add.getString(R.string.subjects_review_add_no_topics), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Nothing was written to Realm.
        assertEquals(0, Realm.getDefaultInstance().where(ReviewTopicModel.class).count());
    }

    @Test
    public void reviewDatesSkipDaysWithoutStudyAndFollowEachOther() {
        // Nothing is studied on tomorrow's weekday.
        int[] perDay = {1, 1, 1, 1, 1, 1, 1};
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7. If tomorrow is a Monday, with the
        // value 2, perDay[1] becomes 0.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(inDays(1));
        perDay[tomorrow.get(Calendar.DAY_OF_WEEK) - 1] = 0;
        createCyclePlan(perDay, "Maths");
        MainReviewAdd add = reviewAdd(mathsId());
        enterTopics(add, "Limits");

        // Tomorrow is skipped, so the three reviews go to the next study days +2, +3 and +4, with
        // no gap between them.
        List<String> expected = List.of(DateUtils.formatDate(inDays(2)), DateUtils.formatDate(inDays(3)), DateUtils.formatDate(inDays(4)));
        assertEquals(expected, shownDates(add));
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertEquals(expected, storedDates("Limits"));
    }

    @Test
    public void movingTheLastTopicOfAReviewDayTakesItsStudyTimeAlong() {
        createCyclePlan(ONE_A_DAY, "Maths");
        String mathsId = mathsId();
        MainReviewAdd add = reviewAdd(mathsId);
        enterTopics(add, "Limits");
        shadowOf(add).clickMenuItem(R.id.action_save);
        // Managed Realm objects can only be changed inside a write transaction, so the 600 is
        // added to the day +3 review session within one.
        Realm realm = Realm.getDefaultInstance();
        StudySessionModel third = reviewSession(mathsId, inDays(3));
        realm.executeTransaction(r -> third.addTime(600));

        // The topic's first review. The dates screen opens from any review's id and still lists
        // all three dates, since the helper taps the third row.
        ReviewTopicModel first = realm.where(ReviewTopicModel.class).equalTo("revisionNumber", 1).findFirst();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityReviewTopicDates.class)
                .putExtra("topicId", first.getId()).putExtra("studyName", "Maths");
        ActivityReviewTopicDates dates = Robolectric.buildActivity(ActivityReviewTopicDates.class, intent).setup().get();
        moveThirdDateAWeekAhead(dates);

        // Moving the only topic of day +3 leaves no review session on that day. A day +7 session
        // exists instead and carries the 600 of study time.
        assertNull(reviewSession(mathsId, inDays(3)));
        StudySessionModel moved = reviewSession(mathsId, inDays(7));
        assertNotNull(moved);
        assertEquals(600, moved.getStudyTime());
    }
}
