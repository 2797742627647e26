package com.pelsavik.easystudy.auxiliary.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelsavik.easystudy.agenda.LegendItem;
import com.pelsavik.easystudy.models.realm.GoalModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Goal queries on the default Realm; some methods leave their Realm instance open.
 */
public class GoalUtils
{
    public static List<GoalModel> getArchivedGoals()
    {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<GoalModel> goals = realm.where(GoalModel.class).equalTo("isArchived", true).findAll();

        // Copies the live results into a plain list; the GoalModel objects stay managed by the
        // still-open Realm.
        return new ArrayList<GoalModel>(goals);
    }

    public static String getGoalPeriodString(GoalModel goal)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // Renders as "dd/MM/yyyy - dd/MM/yyyy"; a null date makes format throw.
        return sdf.format(goal.getInitialDate()) + " - " + sdf.format(goal.getCompletedDate());
    }

    /**
     * @return true if every non-archived goal starting today belongs to an archived subject
     */
    public static boolean areAllGoalsArchived(Date date) {
        // The date parameter is ignored; the filter uses today's date.
        RealmResults<GoalModel> goals = Realm.getDefaultInstance().where(GoalModel.class)
                .equalTo("initialDate", DateUtils.getToday())
                .equalTo("isArchived", false).findAll();

        for(GoalModel goal : goals) {
            if(!goal.isSubjectArchived()) {
                return false;
            }
        }

        // Also true when no goal starts today.
        return true;
    }

    /**
     * @return a list of the hours spent within the goal period
     */
    public static List<LegendItem> splitGoalIntoPeriods(GoalModel goal)
    {
        List<LegendItem> listOfDates = new ArrayList<>();

        Date periodStart = goal.getInitialDate();
        Date finalDate;

        if (goal.isArchived())
            finalDate = goal.getCompletedDate();
        else
            finalDate = DateUtils.getToday();

        while (true)
        {
            boolean isLastPeriod = false;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(periodStart);
            // With periodicity 7 and a start on the 1st, the window is the 1st to the 7th and the
            // next one starts on the 8th.
            calendar.add(Calendar.DAY_OF_MONTH, goal.getPeriodicity() - 1);

            Date to = calendar.getTime();

            // A window running past the final date is clipped and marks the last pass.
            if (to.compareTo(finalDate) > 0)
            {
                to = finalDate;
                isLastPeriod = true;
            }

            long timeSpent = GoalUtils.sumStudyTime(goal.getSubjectId(), periodStart, to);
            double percentage = GoalUtils.computePercentage(timeSpent, goal.getGoalTotalTime());
            String hourPeriod = DateUtils.formatDateRange(periodStart, to);

            // The label shows the one-decimal percentage and the int cast truncates it, so 37.5
            // becomes 37.
            listOfDates.add(new LegendItem((int) percentage,  percentage + "%", DateUtils.formatDurationHm(timeSpent), hourPeriod));

            calendar.add(Calendar.DAY_OF_MONTH, 1);
            periodStart = calendar.getTime();

            // Stops after a clipped window, or when the next start falls after the final date.
            if (isLastPeriod || periodStart.compareTo(finalDate) > 0)
                break;
        }

        return listOfDates;
    }

    /**
     * Calculates the percentage by getting the time and goal inputs.
     *
     * @param time time spent for a subject (or all subjects)
     * @param goal question: how many hours will you study in this goal
     * @return percentage
     */
    public static double computePercentage(long time, long goal)
    {
        // time is in seconds and goal in hours; 5400 s against a 3 h goal gives 50.0. A goal of 0
        // gives Infinity or NaN, not an exception.
        double percentage = (time / ((double) TimeUnit.HOURS.toSeconds(goal))) * 100;
        int decimalPlace = 1;
        double power = Math.pow(10, decimalPlace);

        // Rounds to one decimal place, so 33.333 becomes 33.3.
        return Math.round(percentage * power) / power;
    }

    /**
     * Used to get the goals between the specified period in the goals fragment
     *
     * @param context context to get the min date
     * @param date date between the goals to return
     * @return a RealmList with the current goals
     **/
    public static RealmList<GoalModel> getGoalsForDate(Context context, @NonNull Date date)
    {
        // The return value is discarded; the method continues without it.
        DateUtils.getMinDate(context);

        Realm realm = Realm.getDefaultInstance();
        // Type 1 goals stay listed from their start date onward.
        RealmResults<GoalModel> goals = realm.where(GoalModel.class)
                .equalTo("isArchived", false)
                .equalTo("type", 1)
                .findAll();

        // Type 2 goals are listed while not completed, whatever the date.
        RealmResults<GoalModel> pendingGoals = realm.where(GoalModel.class)
                .equalTo("isCompleted", false)
                .equalTo("isArchived", false)
                .equalTo("type", 2).findAll();

        // here we show only achieved goals of type 2
        RealmResults<GoalModel> achievedGoals = realm.where(GoalModel.class)
                .equalTo("isCompleted", true)
                .equalTo("completedDate", date)
                .equalTo("isArchived", false)
                .equalTo("type", 2).findAll();

        // A goal matching more than one query would be added more than once. Subject-archived
        // goals are skipped in every loop.
        RealmList<GoalModel> goalsList = new RealmList<>();

        for (final GoalModel goal : goals)
        {
            // compare goals from the past, if a goal was created older than the date, include it in the goals list
            if (goal.getInitialDate().compareTo(date) <= 0 && !goal.isSubjectArchived())
                goalsList.add(goal);
        }

        for (final GoalModel goal : pendingGoals)
        {
            if (!goal.isSubjectArchived()) // if the parent subject isn't archived, add it to goals list
                goalsList.add(goal);
        }

        for (final GoalModel goal : achievedGoals)
        {
            // if the parent subject isn't archived and the goal is complete, get it to show the achieved goals of the day
            if (!goal.isSubjectArchived())
                goalsList.add(goal);
        }

        return goalsList;
    }

    /**
     * Used to get the daily hours of a goal
     *
     * @return Array containing the hours studied on each day of the goal period.
     */
    public static float[] getDailyStudyHours(GoalModel goal, Date date)
    {
        final int periodicity = goal.getPeriodicity();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        final String subjectId = goal.getSubjectId();
        // Index 0 is the given date and each later index is the following day; values are hours as
        // floats.
        float[] dayHours = new float[periodicity];

        for (int day = 0; day < periodicity; day++)
        {
            RealmList<StudySessionModel> sessions = StudyPlanHelper.getSessionsOnDate(calendar.getTime());

            dayHours[day] = 0;

            // "500" stands for all subjects
            if (subjectId.equals("500"))
            {
                // 5400 seconds of study adds 1.5 hours.
                for (StudySessionModel session : sessions)
                    dayHours[day] += (float) session.getStudyTime() / (float) (60 * 60);
            }
            else
            {
                for (StudySessionModel session : sessions)
                {
                    if (session.getSubjectId().equals(subjectId))
                    {
                        float seconds = session.getStudyTime();
                        dayHours[day] += (seconds / (float) (60 * 60));
                    }
                }
            }

            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return dayHours;
    }

    /**
     * Used to find the next date according to its period
     * @param now the date from which to find the next goal
     * @param savedDate the date when the goal was first created (the date the goal was initialized)
     * @param period the goal periodicity between checks
     * @return the start of the period that contains savedDate, or of the first period when
     * savedDate comes before now
     */
    public static Date findNextDate(Date now, Date savedDate, int period)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);

        while (true)
        {
            calendar.add(Calendar.DAY_OF_MONTH, period - 1);

            // Both block ends are inclusive, so a block holds period days.
            if (savedDate.compareTo(calendar.getTime()) <= 0)
                return DateUtils.startOfDay(now);

            calendar.add(Calendar.DAY_OF_MONTH, 1);
            now = calendar.getTime();
        }
    }

    /**
     * Return the total time studied in the given number of days from date
     *
     * @param subjectId subject id (if study all subjects send "500")
     * @param date      date to count since goal was created
     * @param days      number of days to count from date
     * @return total hours studied in seconds
     */
    public static long sumStudyTimeInDays(String subjectId, Date date, int days)
    {
        Realm realm = Realm.getDefaultInstance();

        try {
            RealmResults<StudySessionModel> realmResults;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            Date from = calendar.getTime();

            calendar.add(Calendar.DATE, days - 1);
            Date to = calendar.getTime();

            // "500" means sessions of every subject.
            if (subjectId.equals("500"))
                realmResults = realm.where(StudySessionModel.class)
                        .greaterThanOrEqualTo("date", from)
                        .lessThanOrEqualTo("date", to)
                        .findAll();
            else
                realmResults = realm.where(StudySessionModel.class)
                        .equalTo("subjectId", subjectId)
                        .greaterThanOrEqualTo("date", from)
                        .lessThanOrEqualTo("date", to)
                        .findAll();

            long timeSpent = 0;

            for (StudySessionModel realmObject : realmResults)
                timeSpent += realmObject.getStudyTime();

            return timeSpent;
        }
        finally {
            // Closing in finally releases this instance even when the query throws.
            realm.close();
        }
    }

    /**
     * Return total of time of the subject on the period
     *
     * @param from start of the first goal's period
     * @param to end of the last goal
     * @return total hours studied in seconds
     */
    public static long sumStudyTime(String subjectId, Date from, Date to)
    {
        Realm realm = Realm.getDefaultInstance();

        try {
            RealmResults<StudySessionModel> realmResults;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(from);
            // temp is the same instant as from; the Calendar does not change it.
            Date temp = calendar.getTime();

            if (subjectId.equals("500"))
                realmResults = realm.where(StudySessionModel.class)
                        .greaterThanOrEqualTo("date", temp)
                        .lessThanOrEqualTo("date", to)
                        .findAll();
            else
                realmResults = realm.where(StudySessionModel.class)
                        .equalTo("subjectId", subjectId)
                        .greaterThanOrEqualTo("date", temp)
                        .lessThanOrEqualTo("date", to)
                        .findAll();

            long timeSpent = 0;

            for (StudySessionModel realmObject : realmResults)
                timeSpent += realmObject.getStudyTime();

            return timeSpent;
        }
        finally {
            realm.close();
        }
    }
}
