/*
 * Checks the statistics page of the main screen against sessions stored directly in Realm with
 * known dates and study times. session() writes one StudySessionModel per call, and
 * openStatistics() builds MainActivity and selects the statistics tab. filter() changes the period
 * through the toolbar menu, and arrow() steps it with the back and forward arrows. totals(),
 * perSubject() and date() read the shown text from the pager's first page, the per-subject list
 * and the date label. Times are stored in seconds and shown as hours and minutes, so 1800 reads as
 * 00h 30m.
 */
package com.pelsavik.easystudy.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;

/** A tall screen, so the per-subject list shows all its rows. */
@Config(qualifiers = "w360dp-h1000dp")
public class StatisticsTest extends SetupTestCase {

    /**
     * Item positions in the filter chooser, passed to pick() after the filter menu item is tapped.
     */
    private static final int DAILY = 0, WEEKLY = 1, MONTHLY = 2, ALL_TIME = 3;

    /**
     * Unmanaged subjects; each session that names one stores it along with itself.
     */
    private final SubjectModel maths = new SubjectModel("Maths", new ColorModel("Red", "#E53935"), ReviewCycle.ONCE);
    private final SubjectModel history = new SubjectModel("History", new ColorModel("Green", "#43A047"), ReviewCycle.ONCE);
    private final SubjectModel physics = new SubjectModel("Physics", new ColorModel("Blue", "#1E88E5"), ReviewCycle.ONCE);
    private MainActivity main;

    /** Stores a session of the subject dated daysFromToday from today, with the seconds studied. */
    private static void session(SubjectModel subject, int daysFromToday, long seconds) {
        // The date is today shifted by daysFromToday, which is negative for past days.
        StudySessionModel session = new StudySessionModel(subject, DateUtils.addDays(DateUtils.getToday(), daysFromToday), 1);
        session.setStudyTime(seconds);
        try (Realm realm = Realm.getDefaultInstance()) {
            // copyToRealmOrUpdate writes the session and its linked subject in one transaction,
            // and the Realm instance is closed afterwards.
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(session));
        }
    }

    private void openStatistics() {
        // The activity is built only after the tests have stored their sessions, and the
        // statistics tab is selected afterwards.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_statistics);
        idle();
    }

    private void filter(int which) {
        clickMenu(main, R.id.action_statistics_filter);
        pick(which);
    }

    private void arrow(int arrowId) {
        View arrow = main.findViewById(arrowId);
        // The arrow must be enabled before the click, so a test cannot step past a bound without
        // failing.
        assertTrue(arrow.isEnabled());
        arrow.performClick();
        idle();
    }

    private String date() {
        return ((TextView) main.findViewById(R.id.fragment_statistics_date)).getText().toString();
    }

    private View page(int position) {
        ViewPager2 pager = main.findViewById(R.id.fragment_statistics_pager);
        // ViewPager2 holds its pages in an inner RecyclerView, its first child, and the page at
        // position is read from that list's layout manager; a page not yet laid out gives null.
        return ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(position);
    }

    /** The totals page: study time, sessions studied of those planned, subjects. */
    private List<String> totals() {
        View page = page(0);
        return Arrays.asList(((TextView) page.findViewById(R.id.statistics_page_total_time)).getText().toString(),
                ((TextView) page.findViewById(R.id.statistics_page_sessions)).getText().toString(),
                ((TextView) page.findViewById(R.id.statistics_page_subjects)).getText().toString());
    }

    /** The per-subject list under the pager, as "name time". */
    private List<String> perSubject() {
        RecyclerView list = main.findViewById(R.id.fragment_statistics_recycler_view);
        List<String> names = texts(list, R.id.statistics_recycler_view_name);
        List<String> times = texts(list, R.id.statistics_recycler_view_time);
        List<String> rows = new ArrayList<>();
        // Names and times are paired by index, one of each per row.
        for (int i = 0; i < names.size(); i++) {
            rows.add(names.get(i) + " " + times.get(i));
        }
        return rows;
    }

    @Test
    public void filtersAndArrowsShowEachPeriodsTotalsAndShareOffersThePicture() {
        // Today: Maths 30 min and History 0. A week ago: History 20 min. Forty days ago: Maths 10
        // min and Physics 15 min. In forty days: Physics with no time.
        session(maths, 0, 1800);
        session(history, 0, 0);
        session(history, -7, 1200);
        session(maths, -40, 600);
        session(physics, -40, 900);
        session(physics, 40, 0);
        openStatistics();

        assertEquals(main.getString(R.string.title_statistics_dairy), main.getSupportActionBar().getTitle().toString());
        assertEquals(DateUtils.formatLocalDate(DateUtils.getToday(), main), date());
        // Of today's two sessions only Maths has time, giving 1/2 and one subject studied.
        assertEquals(Arrays.asList("00h 30m", "1/2", "1"), totals());
        assertEquals(Arrays.asList("Maths 00h 30m", "History 00h 00m"), perSubject());

        // The arrows skip the days without sessions, down to the first one.
        arrow(R.id.fragment_statistics_back);
        assertEquals(DateUtils.formatLocalDate(DateUtils.addDays(DateUtils.getToday(), -7), main), date());
        assertEquals(Arrays.asList("History 00h 20m"), perSubject());
        arrow(R.id.fragment_statistics_back);
        // At -40 days both sessions have time: 600 + 900 = 1500 s = 25 min, 2/2 and two subjects.
        assertEquals(DateUtils.formatLocalDate(DateUtils.addDays(DateUtils.getToday(), -40), main), date());
        assertEquals(Arrays.asList("00h 25m", "2/2", "2"), totals());
        // No session comes earlier, so back is disabled.
        assertFalse(main.findViewById(R.id.fragment_statistics_back).isEnabled());
        arrow(R.id.fragment_statistics_forward);
        // Forward skips to -7, where History's 1200 s give 20 min.
        assertEquals(Arrays.asList("00h 20m", "1/1", "1"), totals());

        filter(WEEKLY);
        assertEquals(main.getString(R.string.title_statistics_weekly), main.getSupportActionBar().getTitle().toString());
        // The current week holds only today's sessions, because the week-old one falls in the
        // previous week.
        assertEquals(Arrays.asList("00h 30m", "1/2", "1"), totals());
        arrow(R.id.fragment_statistics_back);
        assertEquals(Arrays.asList("History 00h 20m"), perSubject());

        filter(MONTHLY);
        Calendar weekAgo = DateUtils.toCalendar(DateUtils.addDays(DateUtils.getToday(), -7));
        boolean weekAgoThisMonth = weekAgo.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH);
        // The total depends on the run date: a week ago in this month adds History's 20 min to
        // today's 30 (50 min), and otherwise only 30 min show.
        assertEquals(weekAgoThisMonth ? "00h 50m" : "00h 30m", totals().get(0));

        filter(ALL_TIME);
        assertEquals(main.getString(R.string.statistics_filter_full), date());
        // All time: 1800 + 1200 + 600 + 900 = 4500 s = 01h 15m; four of the six sessions have
        // time, across three subjects.
        assertEquals(Arrays.asList("01h 15m", "4/6", "3"), totals());
        // Maths has 1800 + 600 = 2400 s, which is 40 min; the rows here run largest first.
        assertEquals(Arrays.asList("Maths 00h 40m", "History 00h 20m", "Physics 00h 15m"), perSubject());
        ViewGroup shares = page(1).findViewById(R.id.statistics_page_shares_list);
        List<String> percents = new ArrayList<>();
        for (int i = 0; i < shares.getChildCount(); i++) {
            percents.add(((TextView) shares.getChildAt(i).findViewById(R.id.statistics_share_percent)).getText().toString());
        }
        // Shares of 4500 s: 2400 is 53.3%, 1200 is 26.7% and 900 is 20%, shown rounded.
        assertEquals(Arrays.asList("53%", "27%", "20%"), percents);

        // Granted before sharing, which writes the picture to external storage.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickMenu(main, R.id.action_statistics_share);
        // Sharing leaves the arrows hidden in this mode, where there is nothing to step through.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fragment_statistics_back).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fragment_statistics_forward).getVisibility());
        File picture = new File(Environment.getExternalStorageDirectory(), "easyStudyShare.png");
        // The picture must be non-empty, and the chooser must wrap an ACTION_SEND of image/png
        // whose stream URI uses the app's fileprovider authority.
        assertTrue(picture.length() > 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(main.getPackageName() + ".fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    /** A filter that lands on a period without sessions shows nothing, not the period shown before. */
    @Test
    public void aFilterOnAnEmptyPeriodShowsNoTotals() {
        session(history, -7, 1200);
        session(physics, -40, 900);
        openStatistics();
        filter(ALL_TIME);
        // 1200 + 900 = 2100 s, which is 35 min.
        assertEquals("00h 35m", totals().get(0));

        filter(DAILY);
        // Daily lands on today, which has no session, so it shows zero totals and an empty list
        // rather than the all-time figures.
        assertEquals(Arrays.asList("00h 00m", "0/0", "0"), totals());
        assertEquals(new ArrayList<String>(), perSubject());
    }

    /** Where weeks start on Monday, a week runs from Monday to Sunday, and the arrows step by such weeks. */
    @Test
    @Config(qualifiers = "+en-rGB")
    public void aWeekStartingOnMondayShowsItsSessions() {
        // With en-GB, weeks start on Monday. Today's 30 min sit in the current week, and History,
        // seven days back, falls exactly one week earlier.
        session(maths, 0, 1800);
        session(history, -7, 1200);
        openStatistics();

        filter(WEEKLY);
        assertEquals("00h 30m", totals().get(0));
        arrow(R.id.fragment_statistics_back);
        assertEquals(Arrays.asList("History 00h 20m"), perSubject());
    }

    /** Forward in monthly mode, with no sessions in the later months, stops on the plan's last month. */
    @Test
    public void monthlyForwardStopsOnTheLastMonth() {
        session(maths, 0, 1800);
        openStatistics();
        Calendar lastMonth = DateUtils.toCalendar(DateUtils.getMaxDate(main));
        // The last month comes from DateUtils.getMaxDate, and whether it is this month decides the
        // expected total.
        boolean lastIsThisMonth = lastMonth.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH);

        filter(MONTHLY);
        arrow(R.id.fragment_statistics_forward);
        // Forward stays enabled without later sessions and stops on that month, labelled with its
        // long name and year in the default locale.
        assertEquals(lastMonth.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " "
                + lastMonth.get(Calendar.YEAR), date());
        // Today's 30 min show only when the last month is the current one.
        assertEquals(lastIsThisMonth ? "00h 30m" : "00h 00m", totals().get(0));
    }
}
