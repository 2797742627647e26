/*
 * Realm-persisted study goal of one of two kinds: a time goal (type 1) asking for goalTotalTime
 * hours of study per period of periodicity days, or an objective goal (type 2) with a name and a
 * deadline. The progress methods each find a period start with GoalUtils.findNextDate from
 * initialDate and the given day, total the studied seconds over periodicity days with
 * GoalUtils.sumStudyTimeInDays, and compare that with the hour target. Subject lookups query the
 * default Realm by subjectId, with "500" handled as an all-subjects goal that needs no subject
 * record.
 */
package com.pelsavik.easystudy.models.realm;

import android.content.Context;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.IdGenerator;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.GoalUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GoalModel extends RealmObject {
    private Date completedDate;
    private Date deadline;            //data que se terminará a meta
    private String goalName;
    /**
     * Target hours per period; the time methods convert it to seconds to compare with studied
     * time.
     */
    private int goalTotalTime;
    @PrimaryKey
    private String id;
    private Date initialDate;         //data que se iniciará a meta
    private boolean isArchived;
    private boolean isCompleted;
    private int periodicity;    //número de dias de cada período da meta
    /**
     * Id of a SubjectModel, or "500" for every subject; the subject methods call equals on it, so
     * it must not be null.
     */
    private String subjectId;
    /**
     * 1 for a time goal, 2 for an objective goal, -1 while unset.
     */
    private int type;

    //vazio - hidratação
    public GoalModel() {
        // Every constructor draws a fresh id from IdGenerator; as the @PrimaryKey it must be
        // unique among stored goals.
        this.id = IdGenerator.generateId();
        this.subjectId = "";
        this.type = -1;
        this.isArchived = false;
        this.isCompleted = false;
        // Without arguments the goal starts today with no subject and no type.
        this.initialDate = DateUtils.getToday();
        this.completedDate = null;
    }

    //Construtor para ter uma meta de tempo
    public GoalModel(String subjectId, Date initialDate, int goalTotalTime, int periodicity) {
        // Leaves deadline and goalName unset.
        this.id = IdGenerator.generateId();
        this.subjectId = subjectId;
        this.type = 1;
        this.isArchived = false;
        this.isCompleted = false;
        this.initialDate = initialDate;
        this.goalTotalTime = goalTotalTime;
        this.periodicity = periodicity;

        this.completedDate = null;
    }

    //Construtor para ter uma meta de objetivo
    public GoalModel(String subjectId, Date initialDate, String goalName, Date deadline) {
        // Leaves goalTotalTime and periodicity at 0; completedDate is not assigned here.
        this.id = IdGenerator.generateId();
        this.subjectId = subjectId;
        this.type = 2;
        this.isArchived = false;
        this.isCompleted = false;
        this.initialDate = initialDate;
        this.goalName = goalName;
        this.deadline = deadline;
    }

    public Date getCompletedDate() {
        return completedDate;
    }

    /**
     * Percent of the target studied in the period holding day, truncated by the int cast and not
     * capped: a 10-hour target is 36000 seconds, so 9000 seconds studied gives 25 and 45000 gives
     * 125. With goalTotalTime 0 the double division yields NaN or Infinity, which the cast turns
     * into 0 or Integer.MAX_VALUE.
     */
    public int getCompletedPercentage(Date day) {
        Date beginDate = GoalUtils.findNextDate(this.initialDate, day, this.periodicity);

        // Seconds studied for the subject across periodicity days from beginDate.
        long completedTime = GoalUtils.sumStudyTimeInDays(this.subjectId, beginDate, this.periodicity);
        double completedPercentage = ((double) completedTime / TimeUnit.HOURS.toSeconds(this.goalTotalTime)) * 100;

        return (int) completedPercentage;
    }

    public String getCompletedTimeText(Context context, Date day) {
        Date beginDate = GoalUtils.findNextDate(this.initialDate, day, this.getPeriodicity());

        long completedTime = GoalUtils.sumStudyTimeInDays(this.subjectId, beginDate, this.periodicity);
        long hours = TimeUnit.SECONDS.toHours(completedTime);
        // Minutes left after whole hours: 5430 seconds is 1 hour and 90 total minutes, so minutes
        // is 90 - 60 = 30.
        long minutes = TimeUnit.SECONDS.toMinutes(completedTime) - (TimeUnit.SECONDS.toHours(completedTime) * 60);

        return hours + " " + context.getString(R.string.hours) + " " + context.getString(R.string.and) + " " + minutes + " " + context.getString(R.string.minutes);
    }

    public Date getDeadline() {
        return deadline;
    }

    /**
     * The deadline text getters differ only in the DateUtils format used; only the objective
     * constructor or setDeadline give deadline a value.
     */
    public String getDeadlineText() {
        return DateUtils.formatDate(this.deadline);
    }

    public String getDeadlineTextMini() {
        return DateUtils.formatDayMonthSlash(this.deadline);
    }

    public String getDeadlineTextWithBars() {
        return DateUtils.formatDateSlash(this.deadline);
    }

    public int getGoalTotalTime() {
        return goalTotalTime;
    }

    public String getGoalTotalTimeString(Context context) {
        return this.goalTotalTime + " " + context.getString(R.string.hours);
    }

    public String getId() {
        return id;
    }

    public Date getInitialDate() {
        return initialDate;
    }

    public String getInitialDateTextMini() {
        return DateUtils.formatDayMonthSlash(initialDate);
    }

    /**
     * Reads and, through setObjectiveName, writes the goalName field.
     */
    public String getObjectiveName() {
        return goalName;
    }

    public int getPeriodicity() {
        return periodicity;
    }

    public String getPeriodicityText(Context context) {
        return periodicity + " " + context.getString(R.string.days);
    }

    /**
     * Like the other time methods this measures only the period that holds day; the result can be
     * negative.
     */
    public long getRemainingTimeInSeconds(Date day) {
        Date beginDate = GoalUtils.findNextDate(this.initialDate, day, this.periodicity);
        long totalCompletedTime = GoalUtils.sumStudyTimeInDays(this.subjectId, beginDate, this.periodicity);
        // Both sides are in seconds: a 2-hour target is 7200, so 9000 seconds studied returns
        // -1800.
        long totalGoalTime = TimeUnit.HOURS.toSeconds(this.goalTotalTime);

        return totalGoalTime - totalCompletedTime;
    }

    public String getRemainingTimeText(Context context, Date day) {
        //determinar a data inicial do período
        Date beginDate = GoalUtils.findNextDate(this.initialDate, day, this.getPeriodicity());
        //determinar o quanto estudou para alcancar essa data
        long completedTime = GoalUtils.sumStudyTimeInDays(this.subjectId, beginDate, this.periodicity);
        //subtrair da meta o quanto estudou
        long remainingTime = this.goalTotalTime - TimeUnit.SECONDS.toHours(completedTime);

        // Studied time is cut to whole hours before subtracting, then floored at 0: a 10-hour
        // target with 9000 seconds studied counts 2 hours and shows 8, while 40000 seconds counts
        // 11 hours and shows 0.
        if (remainingTime < 0) remainingTime = 0;

        //ex: tempo total menos o tempo estudado até agora
        return remainingTime + " " + context.getString(R.string.hours);
    }

    public SubjectModel getSubject() {
        // Returns null when no subject has this id, including the "500" all-subjects id unless a
        // subject with that id exists.
        return Realm.getDefaultInstance().where(SubjectModel.class).equalTo("id", this.subjectId).findFirst();
    }

    /**
     * Black for the all-subjects id or a subject that no longer exists, otherwise the subject's
     * stored color string.
     */
    public String getSubjectColor(Context context) {
        String color = "";
        if (subjectId.equals("500")) {
            color = "#000000";
        } else {
            SubjectModel subject = Realm.getDefaultInstance().where(SubjectModel.class).equalTo("id", this.subjectId).findFirst();
            if (subject != null) {
                color = subject.getColor().getColorHex();
            } else {
                color = "#000000";
            }
        }
        return color;
    }

    public String getSubjectId() {
        return subjectId;
    }

    /**
     * Uses the all_subjects string for "500" and the subject_invalid string when no subject with
     * this id is found.
     */
    public String getSubjectName(Context context) {
        String name = "";
        if (subjectId.equals("500")) {
            name = context.getString(R.string.all_subjects);
        } else {
            SubjectModel subject = Realm.getDefaultInstance().where(SubjectModel.class).equalTo("id", this.subjectId).findFirst();

            if (subject != null) {
                name = subject.getName();
            } else {
                name = context.getString(R.string.subject_invalid);
            }
        }
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * False for the all-subjects id and for a missing subject; otherwise mirrors the subject's own
     * archived flag.
     */
    public boolean isSubjectArchived() {
        Realm realm = Realm.getDefaultInstance();
        boolean isArchived = false;

        if (!subjectId.equals("500")) {
            SubjectModel subject = realm.where(SubjectModel.class).equalTo("id", subjectId).findFirst();

            if (subject != null) {
                isArchived = subject.isArchived();
            }
        } else {
            isArchived = false;
        }

        return isArchived;
    }

    public void setArchived(boolean archived) {
        isArchived = archived;
    }

    /**
     * setCompleted and setCompletedDate are independent; neither updates the other.
     */
    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public void setCompletedDate(Date completedDate) {
        this.completedDate = completedDate;
    }

    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }

    public void setGoalTotalTime(int goalTotalTime) {
        this.goalTotalTime = goalTotalTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInitialDate(Date initialDate) {
        this.initialDate = initialDate;
    }

    public void setObjectiveName(String objectiveName) {
        this.goalName = objectiveName;
    }

    public void setPeriodicity(int periodicity) {
        this.periodicity = periodicity;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setType(int type) {
        this.type = type;
    }
}
