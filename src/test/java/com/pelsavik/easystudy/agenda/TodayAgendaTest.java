/*
 * Tests today's agenda on the main screen and the card that offers to move late sessions. Plans
 * are built from today or from some days back, and the main screen is reopened to see the state
 * after each change. The late-sessions card is checked both ways: its continue button moves past
 * sessions to today onward, and a swipe hides it for the rest of the day without changing any
 * session.
 */
package com.pelsavik.easystudy.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.VacationsModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;

/** Today's agenda and its late-sessions card. */
public class TodayAgendaTest extends AgendaTestCase {

    @Test
    public void theAgendaListsTodaysSessions() {
        createPlan();

        MainActivity main = openMainScreen();

        // A row shows the subject, "activities done/total" and the time studied. With nothing
        // added or studied these are 0/0 and 00h 00m.
        assertEquals("Maths\n" + string(R.string.title_subject_activities) + " 0/0\n00h 00m\n",
                shownText(row(main, R.id.fragment_agenda_recycler_view, 0)));
        // Exactly one row means a single session falls on today.
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.fragment_agenda_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void aDayWithoutSessionsSaysSoAndABreakDaySaysItIsABreak() {
        // No subject on today's weekday (Sunday first).
        int[] perDay = {1, 1, 1, 1, 1, 1, 1};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the array
        // index. On a Wednesday (4), perDay[3] becomes 0.
        perDay[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1] = 0;
        createCyclePlan(perDay, "Maths", "History");

        MainActivity main = openMainScreen();
        assertTrue(shownText(main).contains(string(R.string.agenda_empty_today)));

        // A break running from today to two days later. The main screen is reopened so the agenda
        // reloads with it.
        realm().executeTransaction(r -> r.copyToRealm(new VacationsModel(DateUtils.getToday(), DateUtils.addDays(DateUtils.getToday(), 2))));
        main = openMainScreen();
        assertTrue(shownText(main).contains(string(R.string.empty_sessions_vacations)));
        // On a break day the break message replaces the empty-day message rather than being shown
        // with it.
        assertFalse(shownText(main).contains(string(R.string.agenda_empty_today)));
    }

    @Test
    public void lateSessionsAreReorganisedFromToday() {
        // sessionOn(-3) is the session three days back, the oldest late one.
        createPlanDaysAgo(3);
        StudySessionModel firstLate = sessionOn(-3);

        MainActivity main = openMainScreen();
        View card = main.findViewById(R.id.swipe_dismiss_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The button lies clear of the floating + button, so a tap on it reaches it.
        Rect button = new Rect(), fab = new Rect();
        // Global visible rectangles are compared, so the check holds in screen coordinates
        // whatever the two views' parents are.
        card.findViewById(R.id.swipe_dismiss_btn_continue).getGlobalVisibleRect(button);
        main.findViewById(R.id.fab).getGlobalVisibleRect(fab);
        assertFalse(Rect.intersects(button, fab));

        card.findViewById(R.id.swipe_dismiss_btn_continue).performClick();
        // The reorganise action asks for confirmation, and the positive button confirms it.
        press(DialogInterface.BUTTON_POSITIVE);

        // The oldest late session is today's now, the others follow day by day.
        assertEquals(DateUtils.getToday(), session(firstLate.getId()).getDate());
        // No session may remain before today once the late ones are moved.
        assertEquals(0, realm().where(StudySessionModel.class).lessThan("date", DateUtils.getToday()).count());
        assertEquals("Maths", session(firstLate.getId()).getName());
        // History follows Maths on the next day, so the cycle order is kept as sessions shift.
        assertEquals("History", sessionOn(1).getName());
        assertTrue(shownText(row(main, R.id.fragment_agenda_recycler_view, 0)).startsWith("Maths\n"));
        assertEquals(View.GONE, main.findViewById(R.id.swipe_dismiss_card).getVisibility());
    }

    @Test
    public void aSessionMissedYesterdayIsOfferedOnThePlansSecondDay() {
        // A plan started yesterday has one late session, and that is enough for the card on the
        // plan's second day.
        createPlanDaysAgo(1);

        MainActivity main = openMainScreen();

        assertEquals(View.VISIBLE, main.findViewById(R.id.swipe_dismiss_card).getVisibility());
    }

    @Test
    public void aSwipedCardStaysAwayForTheRestOfTheDay() {
        createPlanDaysAgo(2);
        MainActivity main = openMainScreen();
        View card = main.findViewById(R.id.swipe_dismiss_card);
        View parent = (View) card.getParent();

        // Drag the card to the right across its whole width.
        float x = card.getLeft() + 10, y = card.getTop() + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each one tenth of the width further right. With a width of 1000
        // px the moves go to x+100 through x+1000.
        for (int i = 1; i <= 10; i++) {
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * card.getWidth() / 10f, y, 0));
        }
        // The up event comes at t+120 ms, after the last move at t+100.
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + card.getWidth(), y, 0));
        // Idling the looper for two seconds of looper time lets the dismiss animation finish
        // before the visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, card.getVisibility());

        // The late sessions are still there, yet the card is not offered again today.
        assertEquals(View.GONE, openMainScreen().findViewById(R.id.swipe_dismiss_card).getVisibility());
        // The two sessions missed since the plan began are still before today, so the swipe
        // changed no data.
        assertEquals(2, realm().where(StudySessionModel.class).lessThan("date", DateUtils.getToday()).count());
    }
}
