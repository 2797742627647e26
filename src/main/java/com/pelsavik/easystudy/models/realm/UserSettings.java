/*
 * Realm record of user preferences: the daily plan and summary times as text, a notifications
 * flag, a last-modified stamp, an ordered list of subject ids, per-day subject counts, a review
 * cycle number and a list of custom review integers. The constructor fills defaults for the times,
 * the flag, the stamp and reviewCycle. userCycle, subjectsPerDay and customReviews stay null until
 * their setters are called. The getters and setters only read and write fields.
 */
package com.pelsavik.easystudy.models.realm;

import com.pelsavik.easystudy.auxiliary.IdGenerator;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserSettings extends RealmObject {
    
    @PrimaryKey
    private String id;
    private String dailyPlanTime;
    private String dailySummaryTime;
    private String lastMod;
    private boolean notificationsOn;
    /**
     * Ordered list of subject id records; null on a new object until setUserCycle runs.
     */
    private RealmList<SubjectIdModel> userCycle;
    /**
     * Single link to the per-day counts; null until setSubjectsPerDay is called.
     */
    private SubjectsPerDayModel subjectsPerDay;
    private int reviewCycle;
    /**
     * Null on a new object, so callers must check it or set a list before adding to it.
     */
    private RealmList<Integer> customReviews;


    /**
     * Defaults are "10:00" for the plan time, "20:00" for the summary, notifications on and
     * reviewCycle 0. lastMod is stamped only here, because no setter in this class updates it.
     */
    public UserSettings() {
        this.dailyPlanTime = "10:00";
        this.dailySummaryTime = "20:00";
        this.notificationsOn = true;
        this.id = IdGenerator.generateId();
        this.lastMod = DateUtils.getNowString();
        this.reviewCycle = 0;
    }

    public RealmList<Integer> getCustomReviews() {
        return customReviews;
    }

    public void setCustomReviews(RealmList<Integer> customReviews) {
        this.customReviews = customReviews;
    }

    public String getDailySummaryTime() {
        return dailySummaryTime;
    }

    public void setDailySummaryTime(String dailySummaryTime) {
        this.dailySummaryTime = dailySummaryTime;
    }

    public boolean hasNotificationsOn() {
        return notificationsOn;
    }

    public void setNotificationsOn(boolean notificationsOn) {
        this.notificationsOn = notificationsOn;
    }

    public String getDailyPlanTime() {
        return dailyPlanTime;
    }

    public void setDailyPlanTime(String dailyPlanTime) {
        this.dailyPlanTime = dailyPlanTime;
    }

    public RealmList<SubjectIdModel> getUserCycle() {
        return userCycle;
    }

    public void setUserCycle(RealmList<SubjectIdModel> subjectIdRealmList) {
        this.userCycle = subjectIdRealmList;
    }

    public String getLastMod() {
        return lastMod;
    }

    public void setLastMod(String lastMod) {
        this.lastMod = lastMod;
    }

    public SubjectsPerDayModel getSubjectsPerDay() {
        return subjectsPerDay;
    }

    public void setSubjectsPerDay(SubjectsPerDayModel subjectsPerDay) {
        this.subjectsPerDay = subjectsPerDay;
    }

    public int getReviewCycle() {
        return reviewCycle;
    }

    public void setReviewCycle(int reviewCycle) {
        this.reviewCycle = reviewCycle;
    }
}
