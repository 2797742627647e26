/*
 * Shows study sessions for one period at a time (a day, a week, a calendar month or everything) as
 * a per-subject list and a set of chart pages. Choosing a filter calls setPeriodicity, whose
 * loader picks the period bounds, date label and sessions. updateStatistics then totals the time
 * per subject and pushes the results to the list adapter and the pager adapter. The arrows call
 * moveBackward and moveForward, which step period by period until one has sessions or a bound
 * within minDate and maxDate is reached. The fields periodicity, startDate, endDate and sessions
 * are shared by all these steps, and onStart must build both adapters before updateStatistics
 * reads them.
 */
package com.pelsavik.easystudy.navigation.main.statistics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.StatisticsAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.ScreenshotHelper;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.helpers.TitleFragmentController;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import io.realm.RealmList;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class StatisticsFragment extends Fragment implements TitleFragmentController {

    /**
     * Chart value labels: a positive value is rounded to a whole number, padded to two digits and
     * given a percent sign, so 7.4 gives "07%" and 45.6 gives "46%". Zero or negative values get
     * an empty string, so they show no label.
     */
    static class PercentFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            if (value > 0) {
                return new DecimalFormat("00").format(value) + "%";
            }

            return "";
        }
    }

    /**
     * Host activity, set in onAttach only when it is a MainActivity and cleared in onDetach. The
     * action bar, display size, dialogs, toasts and bound parsing all go through it, so it must be
     * non-null while the view is live.
     */
    private MainActivity activity;
    private View rootView;
    private StatisticsPagerAdapter pagerAdapter;
    /**
     * Earliest and latest dates the arrows may reach, parsed in initViews from strings DateUtils
     * derives from the activity. Every arrow check compares against them, so they must be set
     * before any navigation.
     */
    private Date minDate;
    private Date maxDate;
    /**
     * Set once any options item is chosen. From then on, each onResume reapplies the current
     * periodicity, which resets the view to the period containing today.
     */
    private boolean filterChanged;

    private ImageView backButton;
    private ImageView forwardButton;
    private TextView dateText;
    /**
     * Sessions of the period now shown. updateStatistics reads this list, and each loader and move
     * method replaces it.
     */
    private RealmList<StudySessionModel> sessions;
    /**
     * Bounds of the shown period: startDate is the day shown in daily mode, for weeks and months
     * the pair holds the first and last day, and in general mode the earliest and latest session
     * dates. Both are passed to the pager adapter.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Mode code: 0 daily, 1 weekly, 2 monthly, 3 general. The filter dialog's item index is used
     * directly as this value, so the dialog's item order must match these codes.
     */
    private int periodicity;
    private RecyclerView recyclerView;
    /**
     * Area captured as a bitmap by the share action.
     */
    private ViewGroup screenshotContainer;

    private ViewPager2 pager;
    private TabLayout tabLayout;

    @Override
    public String getTitle() {
        String title = "";
        switch (periodicity) {
            case 0:
                title = getString(R.string.title_statistics_dairy);
                break;
            case 1:
                title = getString(R.string.title_statistics_weekly);
                break;
            case 2:
                title = getString(R.string.title_statistics_monthly);
                break;
            case 3:
                title = getString(R.string.title_statistics);
                break;
        }
        return title;
    }

    /**
     * Entry point for the filter dialog and onResume. The field is stored first because getTitle
     * reads it for the title. The loader for the code then sets startDate, endDate, the date label
     * and arrow visibility, and returns that period's sessions. updateStatistics refreshes the
     * list and charts before updateNavigationButtons runs. Its day-based checks replace any arrow
     * state the loader set, such as loadMonthly's month checks.
     */
    private void setPeriodicity(final int periodicity) {
        this.periodicity = periodicity;
        // The weekly and monthly loaders move this Calendar to today before using it.
        final Calendar calendar = Calendar.getInstance();
        RealmList<StudySessionModel> sessions = new RealmList<>();
        final ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getTitle());
        }
        switch (this.periodicity) {
            case 0:
                sessions = loadDaily();
                break;
            case 1:
                sessions = loadWeekly(calendar, actionBar);
                break;
            case 2:
                sessions = loadMonthly(calendar, actionBar);
                break;
            case 3:
                sessions = loadGeneral(actionBar);
                break;
        }

        // An empty period shows no sessions.
        this.sessions = sessions;

        updateStatistics();
        updateNavigationButtons();
    }

    /**
     * Sets arrow state from the day distance to the bounds. Forward is disabled once the day after
     * startDate is later than maxDate, and back is disabled once minDate is on or after the day
     * before startDate. For example, with minDate equal to the day before startDate the comparison
     * gives 0 and back turns gray; with minDate two days earlier it gives a negative value and
     * back stays enabled.
     */
    private void updateNavigationButtons() {
        if (maxDate.compareTo(DateUtils.addDays(startDate, 1)) < 0) {
            forwardButton.setEnabled(false);
            forwardButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.gray_167));
        } else {
            forwardButton.setEnabled(true);
            forwardButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.purple_blue));
        }

        if (minDate.compareTo(DateUtils.addDays(startDate, -1)) >= 0) {
            backButton.setEnabled(false);
            backButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.gray_167));
        } else {
            backButton.setEnabled(true);
            backButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.purple_blue));
        }
    }

    /**
     * Steps the shown period back by one day, week or month according to periodicity, repeating
     * while each new period is empty and startDate is not before minDate. The first non-empty
     * period ends the loop, as do the bound checks inside the branches, which gray the back arrow.
     * Afterwards the back arrow is set again from the day distance to minDate, the date label is
     * rewritten for the mode, and updateStatistics refreshes the list and charts.
     */
    private void moveBackward() {
        RealmList<StudySessionModel> sessions = new RealmList<>();

        // The condition is tested before each step, so if startDate is already before minDate
        // nothing moves and the shown sessions become the empty list made above.
        while (!startDate.before(minDate)) {
            // Loads the current day's sessions at the start of each pass; the branches for codes 0
            // to 2 overwrite this with the new period's sessions.
            sessions = StudyPlanHelper.getSessionsOnDate(startDate);

            if (periodicity == 0) {
                // Daily: move one day back, then stop with the arrow grayed when minDate is the
                // day right before the new day.
                startDate = DateUtils.addDays(startDate, -1);
                sessions = StudyPlanHelper.getSessionsOnDate(startDate);

                if (minDate.compareTo(DateUtils.addDays(startDate, -1)) == 0) {
                    backButton.setEnabled(false);
                    backButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.gray_167));
                    break;
                }
            } else if (periodicity == 1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);

                // Calendar.add with WEEK_OF_MONTH moves a whole week, even across a month
                // boundary. Setting DAY_OF_WEEK to the locale's first day then snaps to the start
                // of that week, and the end is six days later. So from the first day of one week,
                // the new range is the whole previous week.
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                final Date firstDayOfWeek = calendar.getTime();
                calendar.add(Calendar.DAY_OF_MONTH, 6);
                final Date lastDayOfWeek = calendar.getTime();

                startDate = firstDayOfWeek;
                endDate = lastDayOfWeek;

                sessions = StudyPlanHelper.getSessionsBetween(firstDayOfWeek, lastDayOfWeek);

                // The week is still shown even when its start lies before minDate; only further
                // steps stop.
                if (startDate.before(minDate)) {
                    backButton.setEnabled(false);
                    backButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.gray_167));
                    break;
                }
            } else if (periodicity == 2) {
                // Monthly: shift startDate one month back and take the sessions
                // getSessionsAroundDate returns for a date in that month.
                final Calendar originalCalendar = Calendar.getInstance();
                originalCalendar.setTime(startDate);
                originalCalendar.add(Calendar.MONTH, -1);

                sessions = StudyPlanHelper.getSessionsAroundDate(originalCalendar.getTime(), 0);

                final Calendar minCalendar = DateUtils.toCalendar(minDate);
                final Calendar currentCalendar = DateUtils.toCalendar(startDate);

                currentCalendar.add(Calendar.MONTH, -1);

                // The bounds come from the shifted calendar's own actual minimum and maximum day,
                // so a shift into February ends on day 28 or 29. The time of day of startDate
                // carries over to both.
                final Calendar firstDayOfMonthCalendar = (Calendar) originalCalendar.clone();
                firstDayOfMonthCalendar.set(Calendar.DAY_OF_MONTH, originalCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));

                final Calendar lastDayOfMonthCalendar = (Calendar) originalCalendar.clone();
                lastDayOfMonthCalendar.set(Calendar.DAY_OF_MONTH, originalCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                startDate = firstDayOfMonthCalendar.getTime();
                endDate = lastDayOfMonthCalendar.getTime();

                // currentCalendar is startDate shifted by the same month, so this tests whether
                // the new month is at or after minDate's month. Only year and month are compared;
                // days are ignored. After a monthly step back, the forward arrow is enabled
                // unconditionally.
                if (currentCalendar.get(Calendar.YEAR) > minCalendar.get(Calendar.YEAR) ||
                        (currentCalendar.get(Calendar.YEAR) == minCalendar.get(Calendar.YEAR) && currentCalendar.get(Calendar.MONTH) >= minCalendar.get(Calendar.MONTH))) {
                    backButton.setEnabled(true);
                    backButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.purple_blue));
                } else {
                    backButton.setEnabled(false);
                    backButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.gray_167));
                }

                forwardButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.purple_blue));
                forwardButton.setEnabled(true);
            }

            if (!sessions.isEmpty()) {
                break;
            }
        }
        this.sessions = sessions;

        int arrowColor;

        // This day-based check runs after the loop in every mode and replaces the monthly branch's
        // month check: back is disabled when minDate is on or after the day before startDate.
        if (minDate.compareTo(DateUtils.addDays(startDate, -1)) >= 0) {
            backButton.setEnabled(false);
            arrowColor = ContextCompat.getColor(backButton.getContext(), R.color.gray_167);
        } else {
            backButton.setEnabled(true);
            arrowColor = ContextCompat.getColor(backButton.getContext(), R.color.purple_blue);
        }

        backButton.setColorFilter(arrowColor);

        // Only codes 0 to 2 rewrite the label; week ranges use a smaller text size than single
        // days and months.
        if (periodicity == 0) {
            dateText.setText(DateUtils.formatLocalDate(startDate, activity));
            dateText.setTextSize(14);
        } else if (periodicity == 1) {
            dateText.setText(DateUtils.formatLocalDateRange(startDate, endDate));
            dateText.setTextSize(10);
        } else if (periodicity == 2) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);

            dateText.setTextSize(14);
            final String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            final String year = String.valueOf(calendar.get(Calendar.YEAR));
            dateText.setText(month + " " + year);
        }

        updateStatistics();
    }

    /**
     * After the loop, both arrows are recomputed from the day distance to the bounds, the label is
     * rewritten for the mode and updateStatistics refreshes the list and charts.
     */
    private void moveForward() {
        // Starts from the shown sessions, which stay when no later period lies in range.
        RealmList<StudySessionModel> sessions = this.sessions;

        // Mirror of moveBackward: steps forward until a period has sessions or the next week or
        // month would start after maxDate.
        while (!startDate.after(maxDate)) {
            // Stops before stepping when maxDate is exactly the day after startDate, leaving the
            // period unchanged and graying the forward arrow.
            if (startDate.after(maxDate) || maxDate.compareTo(DateUtils.addDays(startDate, 1)) == 0) {
                forwardButton.setEnabled(false);
                forwardButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.gray_167));
                break;
            }

            if (periodicity == 0) {
                // Daily steps have no bound check of their own; the check above ends the loop when
                // the next day would be maxDate.
                startDate = DateUtils.addDays(startDate, 1);
                sessions = StudyPlanHelper.getSessionsOnDate(startDate);
            } else if (periodicity == 1) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);

                calendar.add(Calendar.WEEK_OF_MONTH, 1);
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                final Date firstDayOfWeek = calendar.getTime();
                calendar.add(Calendar.DAY_OF_MONTH, 6);
                final Date lastDayOfWeek = calendar.getTime();

                // A week starting after maxDate is not entered, so the loop ends with startDate,
                // endDate and sessions of the last visited period.
                if (firstDayOfWeek.after(maxDate)) break;

                startDate = firstDayOfWeek;
                endDate = lastDayOfWeek;

                sessions = StudyPlanHelper.getSessionsBetween(firstDayOfWeek, lastDayOfWeek);
            } else if (periodicity == 2) {
                final Calendar originalCalendar = Calendar.getInstance();
                originalCalendar.setTime(startDate);
                originalCalendar.add(Calendar.MONTH, 1);

                final Calendar firstDayOfMonthCalendar = (Calendar) originalCalendar.clone();
                firstDayOfMonthCalendar.set(Calendar.DAY_OF_MONTH, originalCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));

                final Calendar lastDayOfMonthCalendar = (Calendar) originalCalendar.clone();
                lastDayOfMonthCalendar.set(Calendar.DAY_OF_MONTH, originalCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                // Likewise, a month whose first day is after maxDate is not entered.
                if (firstDayOfMonthCalendar.getTime().after(maxDate)) break;

                startDate = firstDayOfMonthCalendar.getTime();
                endDate = lastDayOfMonthCalendar.getTime();

                sessions = StudyPlanHelper.getSessionsAroundDate(originalCalendar.getTime(), 0);

                // Forward stays enabled while the day 30 days after the new month's first day
                // still falls in a month at or before maxDate's month. In a 31-day month that day
                // is still in the same month, so a maxDate in that month keeps the arrow enabled.
                // From the first of February it lands in March, so a maxDate in February disables
                // it.
                final Calendar maxCalendar = DateUtils.toCalendar(maxDate);
                final Calendar currentCalendar = DateUtils.toCalendar(startDate);
                currentCalendar.add(Calendar.DAY_OF_MONTH, 30);

                if (currentCalendar.get(Calendar.YEAR) < maxCalendar.get(Calendar.YEAR) ||
                        (currentCalendar.get(Calendar.YEAR) == maxCalendar.get(Calendar.YEAR) && currentCalendar.get(Calendar.MONTH) <= maxCalendar.get(Calendar.MONTH))) {
                    this.forwardButton.setEnabled(true);
                    this.forwardButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.purple_blue));
                } else {
                    this.forwardButton.setEnabled(false);
                    this.forwardButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.gray_167));
                }

                // Having moved a month forward, the back arrow is enabled unconditionally here.
                backButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.purple_blue));
                backButton.setEnabled(true);

            }
            if (!sessions.isEmpty()) {
                break;
            }
        }
        this.sessions = sessions;

        int arrowColor;

        // As in moveBackward, these day-based checks run last and replace the arrow state set
        // inside the loop.
        if (maxDate.compareTo(DateUtils.addDays(startDate, 1)) < 0) {
            forwardButton.setEnabled(false);
            arrowColor = ContextCompat.getColor(backButton.getContext(), R.color.gray_167);
        } else {
            forwardButton.setEnabled(true);
            arrowColor = ContextCompat.getColor(backButton.getContext(), R.color.purple_blue);
        }

        forwardButton.setColorFilter(arrowColor);

        // This comparison is strict, unlike the one in moveBackward, so a minDate equal to the day
        // before startDate leaves back enabled here.
        if (minDate.compareTo(DateUtils.addDays(startDate, -1)) > 0) {
            backButton.setEnabled(false);
            arrowColor = ContextCompat.getColor(backButton.getContext(), R.color.gray_167);
        } else {
            backButton.setEnabled(true);
            arrowColor = ContextCompat.getColor(backButton.getContext(), R.color.purple_blue);
        }

        backButton.setColorFilter(arrowColor);

        if (periodicity == 0) {
            dateText.setText(DateUtils.formatLocalDate(startDate, activity));
            dateText.setTextSize(14);
        } else if (periodicity == 1) {
            dateText.setText(DateUtils.formatLocalDateRange(startDate, endDate));
            dateText.setTextSize(10);
        } else if (periodicity == 2) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);

            dateText.setTextSize(14);
            final String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            final String year = String.valueOf(calendar.get(Calendar.YEAR));
            dateText.setText(month + " " + year);
        }

        updateStatistics();
    }

    /**
     * Called from onCreateView, before onStart builds the adapters. It starts in daily mode on
     * today, binds the views, loads today's sessions and parses the navigation bounds. activity is
     * already set because onAttach runs before onCreateView. The initial checks disable an arrow
     * only when its bound is exactly one day away.
     */
    private void initViews(final View rootView) {
        periodicity = 0;
        startDate = DateUtils.getToday();
        endDate = DateUtils.getToday();

        // Screenshot
        screenshotContainer = rootView.findViewById(R.id.fragment_statistics_screenshot);

        // view pager
        pager = rootView.findViewById(R.id.fragment_statistics_pager);
        tabLayout = rootView.findViewById(R.id.fragment_statistics_tab_layout);

        // Recycler view
        recyclerView = rootView.findViewById(R.id.fragment_statistics_recycler_view);

        // Date TextView
        dateText = rootView.findViewById(R.id.fragment_statistics_date);
        dateText.setText(DateUtils.formatLocalDate(startDate, rootView.getContext()));

        // onStart reloads the sessions for startDate before the first updateStatistics.
        sessions = StudyPlanHelper.getSessionsOnDate(DateUtils.getToday());

        minDate = DateUtils.parseDate(DateUtils.getMinDateString(activity));
        maxDate = DateUtils.parseDate(DateUtils.getMaxDateString(activity));

        // Arrows
        backButton = rootView.findViewById(R.id.fragment_statistics_back);
        forwardButton = rootView.findViewById(R.id.fragment_statistics_forward);

        if (minDate.compareTo(DateUtils.addDays(startDate, -1)) == 0) {
            backButton.setEnabled(false);
            backButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.gray_167));
        }

        if (maxDate.compareTo(DateUtils.addDays(endDate, 1)) == 0) {
            forwardButton.setEnabled(false);
            forwardButton.setColorFilter(ContextCompat.getColor(forwardButton.getContext(), R.color.gray_167));
        }

        // The arrows read minDate and maxDate, which are parsed above before any click can happen.
        backButton.setOnClickListener(v -> moveBackward());
        forwardButton.setOnClickListener(v -> moveForward());
    }

    /**
     * ViewPager2 keeps two pages on each side of the current one bound, so neighbouring chart
     * pages are already built when swiped to. The mediator links tabs to pages with an empty
     * configure callback, so tabs get no text or icon here. This runs in every onStart and
     * replaces the previous adapter.
     */
    private void setupPager() {
        pagerAdapter = new StatisticsPagerAdapter(requireContext());
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(2);
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> {}).attach();
    }

    /**
     * The adapter starts with the raw sessions. updateStatistics then replaces its data with
     * per-subject totals through updateSessions, which needs this adapter to be a
     * StatisticsAdapter.
     */
    private void setupRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        final StatisticsAdapter adapter = new StatisticsAdapter(rootView.getContext(), sessions);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    // Sums the study time per subject and refreshes the list and the charts.
    private void updateStatistics() {
        // Reads both the list adapter and pagerAdapter, so it may only run once onStart has built
        // them.
        long totalStudyTime = 0;
        RealmList<StudySessionModel> subjectsSessions = new RealmList<>();
        // Marks subject ids already seen; Hashtable rejects null keys, so every session needs a
        // non-null subject id. The matching total is then found by a linear scan that compares ids
        // ignoring case.
        Hashtable<String, Boolean> table = new Hashtable<>();

        for (StudySessionModel session : sessions) {
            totalStudyTime += session.getStudyTime();
            String subjectId = session.getSubjectId();

            if (table.containsKey(subjectId)) {
                for (StudySessionModel subjectSession : subjectsSessions) {
                    if (subjectSession.getSubjectId().equalsIgnoreCase(subjectId)) {
                        subjectSession.addTime(session.getStudyTime());
                        break;
                    }
                }
            } else {
                // The first session of a subject seeds a new model with its subject, its date and
                // zero time, so adding time never changes the source sessions. For sessions A 30,
                // B 20, A 10 the total is 60 and the list holds A 40 and B 20, in first-seen
                // order.
                StudySessionModel subjectSession = new StudySessionModel(session.getSubject(), session.getDate(), 0);
                subjectSession.addTime(session.getStudyTime());
                subjectsSessions.add(subjectSession);
                table.put(subjectId, true);
            }
        }
        ((StatisticsAdapter) recyclerView.getAdapter()).updateSessions(subjectsSessions);

        // The default display's height in pixels is passed to the pager adapter along with the
        // period, the mode and both session lists.
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point displaySize = new Point();
        display.getSize(displaySize);

        final int height = displaySize.y;

        pagerAdapter.updateData(startDate, endDate, periodicity, totalStudyTime, sessions, subjectsSessions, height);
    }

    /**
     * Daily loader: shows the arrows, sets startDate to today and returns today's sessions.
     */
    private RealmList<StudySessionModel> loadDaily() {
        RealmList<StudySessionModel> sessions;

        forwardButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        startDate = DateUtils.getToday();
        sessions = StudyPlanHelper.getSessionsOnDate(startDate);
        dateText.setText(DateUtils.formatLocalDate(startDate, activity));
        dateText.setTextSize(14);

        AnalyticsHelper.logEventWithParams("statistics_filter_changed",
                "Statistics", "Selecionou filtro diário",
                new String[]{"periodicity", "daily"});

        return sessions;
    }

    /**
     * General loader: returns all sessions and sets startDate and endDate to the earliest and
     * latest session dates. The arrows become INVISIBLE, so they keep their layout space, and the
     * share action restores that state after capture.
     */
    private RealmList<StudySessionModel> loadGeneral(final ActionBar actionBar) {
        RealmList<StudySessionModel> sessions;
        sessions = StudyPlanHelper.getAllSessions();
        forwardButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        startDate = DateUtils.getEarliestSessionDate();
        endDate = DateUtils.getLatestSessionDate();
        dateText.setText(R.string.statistics_filter_full);
        dateText.setTextSize(14);

        if (actionBar != null) {
            actionBar.setTitle(R.string.title_statistics);
        }

        AnalyticsHelper.logEventWithParams("statistics_filter_changed",
                "Statistics", "Selecionou filtro geral",
                new String[]{"periodicity", "general"});

        return sessions;
    }

    /**
     * Monthly loader: the period is the calendar month containing today, from its actual first to
     * last day. Back is enabled if this month is at or after minDate's month, and forward if it is
     * at or before maxDate's. These checks compare year, then month. setPeriodicity later replaces
     * both through updateNavigationButtons.
     */
    private RealmList<StudySessionModel> loadMonthly(final Calendar calendar, final ActionBar actionBar) {
        RealmList<StudySessionModel> sessions;
        forwardButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);

        startDate = DateUtils.getToday();
        endDate = DateUtils.getToday();

        calendar.setTime(startDate);
        sessions = StudyPlanHelper.getSessionsAroundDate(calendar.getTime(), 0);

        dateText.setTextSize(14);
        final String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        final String year = String.valueOf(calendar.get(Calendar.YEAR));
        dateText.setText(month + " " + year);

        if (actionBar != null) {
            actionBar.setTitle(R.string.title_statistics_monthly);
        }

        final Calendar maxCalendar = DateUtils.toCalendar(maxDate);
        final Calendar minCalendar = DateUtils.toCalendar(minDate);
        final Calendar startCalendar = DateUtils.toCalendar(startDate);
        final Calendar endCalendar = DateUtils.toCalendar(startDate);

        // calendar still holds today, so its actual minimum and maximum are the day range of the
        // current month, for example 1 to 30 in a 30-day month.
        startCalendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        endCalendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

        startDate = startCalendar.getTime();
        endDate = endCalendar.getTime();

        if (endCalendar.get(Calendar.YEAR) > minCalendar.get(Calendar.YEAR) ||
                (endCalendar.get(Calendar.YEAR) == minCalendar.get(Calendar.YEAR) && endCalendar.get(Calendar.MONTH) >= minCalendar.get(Calendar.MONTH))) {
            backButton.setEnabled(true);
            backButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.purple_blue));
        } else {
            backButton.setEnabled(false);
            backButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.gray_167));
        }

        if (endCalendar.get(Calendar.YEAR) < maxCalendar.get(Calendar.YEAR) ||
                (endCalendar.get(Calendar.YEAR) == maxCalendar.get(Calendar.YEAR) && endCalendar.get(Calendar.MONTH) <= maxCalendar.get(Calendar.MONTH))) {
            forwardButton.setEnabled(true);
            forwardButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.purple_blue));
        } else {
            forwardButton.setEnabled(false);
            forwardButton.setColorFilter(ContextCompat.getColor(backButton.getContext(), R.color.gray_167));
        }

        AnalyticsHelper.logEventWithParams("statistics_filter_changed",
                "Statistics", "Selecionou filtro diário",
                new String[]{"periodicity", "montly"});

        return sessions;
    }

    /**
     * Weekly loader: the period is the locale week containing today, passed to getSessionsBetween
     * with both end days. In a locale whose week starts on Sunday, a Wednesday gives the Sunday
     * before through the Saturday after.
     */
    private RealmList<StudySessionModel> loadWeekly(final Calendar calendar, final ActionBar actionBar) {
        RealmList<StudySessionModel> sessions;
        forwardButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);

        startDate = DateUtils.getToday();
        calendar.setTime(startDate);
        // The week starts on the locale's first day of the week and ends six days later.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        final Date firstDayOfWeek = calendar.getTime();
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        final Date lastDayOfWeek = calendar.getTime();

        startDate = firstDayOfWeek;
        endDate = lastDayOfWeek;

        sessions = StudyPlanHelper.getSessionsBetween(firstDayOfWeek, lastDayOfWeek);
        dateText.setText(DateUtils.formatLocalDateRange(firstDayOfWeek, lastDayOfWeek));
        dateText.setTextSize(11);

        if (actionBar != null) {
            actionBar.setTitle(R.string.title_statistics_weekly);
        }

        AnalyticsHelper.logEventWithParams("statistics_filter_changed",
                "Statistics", "Selecionou filtro semanal",
                new String[]{"periodicity", "weekly"});

        return sessions;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Inflates the filter and share items and tints them through AppUtils.
        inflater.inflate(R.menu.menu_main_statistics, menu);
        AppUtils.tintMenu(activity, menu, null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        this.rootView = inflater.inflate(R.layout.fragment_main_statistics, container, false);
        filterChanged = false;
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        // Drops the activity reference so it is not held after detach.
        activity = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any item, including ones passed on to the superclass, sets filterChanged.
        filterChanged = true;
        switch (item.getItemId()) {
            case R.id.action_statistics_filter:
                // The order of these four labels gives dialog indexes 0 to 3, which setPeriodicity
                // takes directly as periodicity codes.
                final CharSequence[] items = {getString(R.string.time_daily), getString(R.string.time_weekly), getString(R.string.time_monthly), getString(R.string.time_general)};
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(R.string.statistics_filter_title);
                dialog.setItems(items, (d, which) -> setPeriodicity(which));
                dialog.show();
                return true;

            case R.id.action_statistics_share:
                // The arrows and tabs are hidden only while the view is captured, so they stay out
                // of the shared image; they come back right after, the arrows as they were (hidden
                // in general mode).
                final int arrowsVisibility = backButton.getVisibility();
                backButton.setVisibility(View.INVISIBLE);
                forwardButton.setVisibility(View.INVISIBLE);
                tabLayout.setVisibility(View.INVISIBLE);
                final Bitmap bitmap = ScreenshotHelper.captureView(screenshotContainer);
                backButton.setVisibility(arrowsVisibility);
                forwardButton.setVisibility(arrowsVisibility);
                tabLayout.setVisibility(View.VISIBLE);

                final File file = ScreenshotHelper.saveBitmap(bitmap, "easyStudyShare.png");

                // Before Android M the storage permission is granted at install, so sharing goes
                // ahead. Otherwise a granted WRITE_EXTERNAL_STORAGE shares at once, and failing
                // that checkStoragePermission decides. A false result only shows a toast.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    ScreenshotHelper.shareImage(file, activity);
                    AnalyticsHelper.logEvent("statistics_shared", "Statistics", "a statistics graph image was shared");
                } else if (ScreenshotHelper.checkStoragePermission(getActivity())) {
                    ScreenshotHelper.shareImage(file, activity);
                    AnalyticsHelper.logEvent("statistics_shared", "Statistics", "a statistics graph image was shared");
                } else {
                    Toast.makeText(activity, getString(R.string.dialog_permission_not_granted), Toast.LENGTH_SHORT).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(activity, "Main - Statistics");
        if (filterChanged) {
            sessions = StudyPlanHelper.getSessionsOnDate(DateUtils.getToday());
            setPeriodicity(periodicity);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        sessions = StudyPlanHelper.getSessionsOnDate(startDate);
        setupPager();
        setupRecyclerView();
        updateStatistics();
    }
}
