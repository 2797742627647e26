/*
 * Checks the full agenda list, where each day with sessions or reviews is a header row followed by
 * one row per session or review. A saved review topic for Maths adds a review row after tomorrow's
 * History session. Sessions added from a day's header are then checked for their place in the list
 * and for how History's sessions are renumbered by date.
 */
package com.pelsavik.easystudy.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaAddSession;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaFull;
import com.pelsavik.easystudy.navigation.main.review.MainReviewAdd;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The full agenda and adding a session on one of its days. */
public class FullAgendaTest extends AgendaTestCase {

    /**
     * Ends with a newline because shownText ends each text it collects with one.
     */
    private static String header(int daysFromToday) {
        return new SimpleDateFormat("EEEE, dd/MM/yyyy", Locale.getDefault())
                .format(DateUtils.addDays(DateUtils.getToday(), daysFromToday)) + "\n";
    }

    @Test
    public void theFullAgendaShowsTheDaysWithSessionsAndReviewsAndAddsASessionOnADay() {
        createPlan();
        // Maths studied today, with one topic to review on the next days.
        SubjectModel maths = realm().where(SubjectModel.class).equalTo("name", "Maths").findFirst();
        // Saving one topic for Maths gives the review row its count of 0/1 topics.
        MainReviewAdd reviews = Robolectric.buildActivity(MainReviewAdd.class, new Intent().putExtra("id", maths.getId())).setup().get();
        ((EditText) reviews.findViewById(R.id.review_add_topic_input)).setText("Fractions");
        reviews.findViewById(R.id.review_add_topic_add).performClick();
        shadowOf(reviews).clickMenuItem(R.id.action_save);

        MainActivity main = openMainScreen();
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_agenda_full));
        shadowOf(main).clickMenuItem(R.id.action_agenda_full);
        Opened<MainAgendaFull> full = openForResult(main, MainAgendaFull.class);

        String topics = string(R.string.review_session_topics);
        String activities = string(R.string.title_subject_activities);
        // Rows alternate: today's header, Maths, tomorrow's header, History, then the review of
        // Maths.
        assertEquals(header(0), shownText(row(full.screen, R.id.agenda_full_recycler_view, 0)));
        assertEquals("Maths\n" + activities + " 0/0\n00h 00m\n", shownText(row(full.screen, R.id.agenda_full_recycler_view, 1)));
        assertEquals(header(1), shownText(row(full.screen, R.id.agenda_full_recycler_view, 2)));
        assertEquals("History\n" + activities + " 0/0\n00h 00m\n", shownText(row(full.screen, R.id.agenda_full_recycler_view, 3)));
        assertEquals(string(R.string.session_is_review) + "\n" + topics + " 0/1\n00h 00m\n",
                shownText(row(full.screen, R.id.agenda_full_recycler_view, 4)));

        // History added today, from the day's header.
        row(full.screen, R.id.agenda_full_recycler_view, 0).findViewById(R.id.agenda_item_header_add).performClick();
        Opened<MainAgendaAddSession> add = openForResult(full.screen, MainAgendaAddSession.class);
        ListView subjects = add.screen.findViewById(R.id.agenda_add_session_list);
        // Position 1 of the subject list is History, as the rows checked after adding show.
        subjects.performItemClick(subjects.getChildAt(1), 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        add.returnResult();

        // Today now has two session rows, Maths and History, so tomorrow's header moves down from
        // row 2 to row 3.
        assertEquals("History\n" + activities + " 0/0\n00h 00m\n", shownText(row(full.screen, R.id.agenda_full_recycler_view, 2)));
        assertEquals(header(1), shownText(row(full.screen, R.id.agenda_full_recycler_view, 3)));
        StudySessionModel added = realm().where(StudySessionModel.class).equalTo("subject.name", "History")
                .equalTo("date", DateUtils.getToday()).findFirst();
        // It is History's first session now; the one of tomorrow became the second.
        assertEquals(1, added.getSessionNumber());
        assertEquals(2, sessionOn(1).getSessionNumber());

        // History added tomorrow too: after today's 1 and tomorrow's 2 it is the third.
        row(full.screen, R.id.agenda_full_recycler_view, 3).findViewById(R.id.agenda_item_header_add).performClick();
        add = openForResult(full.screen, MainAgendaAddSession.class);
        subjects = add.screen.findViewById(R.id.agenda_add_session_list);
        subjects.performItemClick(subjects.getChildAt(1), 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        add.returnResult();
        List<Integer> tomorrow = new ArrayList<>();
        // The query order is not relied on; the numbers are sorted before being compared.
        for (StudySessionModel session : realm().where(StudySessionModel.class).equalTo("subject.name", "History")
                .equalTo("date", DateUtils.addDays(DateUtils.getToday(), 1)).findAll()) tomorrow.add(session.getSessionNumber());
        Collections.sort(tomorrow);
        assertEquals(Arrays.asList(2, 3), tomorrow);
    }
}
