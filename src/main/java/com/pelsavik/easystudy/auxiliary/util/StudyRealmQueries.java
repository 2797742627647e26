/*
 * Realm query helpers for study subjects, their topics and their activities. Methods without a
 * Realm parameter open the default instance and close it before returning, while those taking a
 * Realm use the caller's instance and leave it open. Results are gathered into a new RealmList
 * rather than returned as live RealmResults. Activities are split by whether their session field
 * is set: those with a session are filtered by date, and the rest are ordered by orderPos. Date
 * windows come from DateUtils and start at the stored minimum date.
 */
package com.pelsavik.easystudy.auxiliary.util;

import android.content.Context;

import androidx.annotation.Nullable;

import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.SubjectTopicModel;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

public class StudyRealmQueries {

    /**
     * Appends topicToOffer to the subject's topic list and saves the subject, but only when the
     * topic isn't already among the topics whose subjectId matches. It works both inside and
     * outside a transaction the caller already holds.
     */
    public static void addTopicToSubject(Realm realm, String subjectId, SubjectTopicModel topicToOffer) {
        // The braceless if covers the whole if/else below, so an existing topic skips both
        // branches and nothing is written.
        if (!getSubjectTopics(subjectId).contains(topicToOffer))
            //Don't add an existing topic
            if (!realm.isInTransaction()) {
                realm.executeTransaction((realmTransaction) -> {
                    SubjectModel subject = getSubjectById(subjectId);
                    subject.getSubjectTopicsList().add(topicToOffer);
                    realmTransaction.insertOrUpdate(subject);
                });
            } else {
                SubjectModel subject = getSubjectById(subjectId);
                subject.getSubjectTopicsList().add(topicToOffer);
                realm.insertOrUpdate(subject);
            }
    }

    /**
     * Returns a subject's activities from the default realm, either those with a session
     * (getSessions true) or those without one. With excludeDate set, sessions are limited to dates
     * from the stored minimum date through the day before excludeDate.
     */
    public static synchronized RealmList<ActivityModel> getSessionActivities(Context context, String subjectId, @Nullable Date excludeDate, boolean getSessions) {
        RealmResults<ActivityModel> activities;
        Realm realm = Realm.getDefaultInstance();
        if (getSessions) {
            // addDays snaps to midnight and between is inclusive, so for excludeDate 15-03 14:00
            // the upper bound is 14-03 00:00 and anything dated later is left out.
            activities = excludeDate == null ?
                    realm.where(ActivityModel.class).isNotNull("session").equalTo("subjectId", subjectId).findAll() :
                    realm.where(ActivityModel.class).isNotNull("session").equalTo("subjectId", subjectId).between("date", DateUtils.getMinDate(context), DateUtils.addDays(excludeDate, -1)).findAll();
        } else {
            activities =  realm.where(ActivityModel.class).isNull("session").equalTo("subjectId", subjectId).findAll();
        }
        // The results are copied into a new list before the realm is closed, because live
        // RealmResults can't be read after close.
        RealmList<ActivityModel> activitiesList = new RealmList<>();
        activitiesList.addAll(activities);
        realm.close();
        return activitiesList;
    }


    /**
     * Like getSessionActivities but sorted, and it runs on the caller's realm without closing it.
     * Sessions come back oldest first. Activities without a session are ordered by orderPos, and
     * any negative orderPos is replaced and written back.
     */
    public static synchronized RealmList<ActivityModel> getSortedActivities(Realm realm, Context context, String subjectId, @Nullable Date excludeDate, boolean getSessions) {
        RealmResults<ActivityModel> activities;
        if (getSessions) {
            activities = excludeDate == null ?
                    realm.where(ActivityModel.class).isNotNull("session").equalTo("subjectId", subjectId).findAll().sort("date", Sort.ASCENDING) :
                    realm.where(ActivityModel.class).isNotNull("session").equalTo("subjectId", subjectId).between("date", DateUtils.getMinDate(context), DateUtils.addDays(excludeDate, -1)).findAll().sort("date", Sort.ASCENDING);
        } else {
            // executeTransaction is called unconditionally here, so the realm must not already be
            // in a transaction when getSessions is false.
            activities =  realm.where(ActivityModel.class).isNull("session").equalTo("subjectId", subjectId).findAll().sort("orderPos");

            realm.executeTransaction((realmTransaction) -> {
                //Give activities without a position their index in the sorted results
                for (ActivityModel activity : activities) {
                    // A negative orderPos becomes its 1-based index in the sorted results; for
                    // orderPos values -1, 2, 5 the first sits at index 0 and becomes 1.
                    if (activity.getOrderPos() < 0)
                        activity.setOrderPos(activities.indexOf(activity) + 1);
                }
                realm.insertOrUpdate(activities);
            });
        }

        RealmList<ActivityModel> activitiesList = new RealmList<>();
        activitiesList.addAll(activities);
        return activitiesList;
    }

    /**
     * Same filters as getSessionActivities but only for activities whose done flag is true.
     */
    public static synchronized RealmList<ActivityModel> getDoneActivities(Context context, String subjectId, @Nullable Date excludeDate, boolean getSessions) {
        RealmResults<ActivityModel> activities;
        Realm realm = Realm.getDefaultInstance();
        if (getSessions) {
            activities = excludeDate == null ?
                    realm.where(ActivityModel.class).isNotNull("session").equalTo("done", true).equalTo("subjectId", subjectId).findAll() :
                    realm.where(ActivityModel.class).isNotNull("session").equalTo("subjectId", subjectId).equalTo("done", true).between("date", DateUtils.getMinDate(context), DateUtils.addDays(excludeDate, -1)).findAll();
        } else {
            activities =  realm.where(ActivityModel.class).isNull("session").equalTo("done", true).equalTo("subjectId", subjectId).findAll();
        }
        RealmList<ActivityModel> activitiesList = new RealmList<>();
        activitiesList.addAll(activities);
        realm.close();
        return activitiesList;
    }

    /**
     * The filter runs in the query on isArchived, and the default realm is closed in finally even
     * if copying into the list fails.
     */
    public static RealmList<SubjectModel> getArchivedSubjects() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<SubjectModel> subjects =  realm.where(SubjectModel.class).equalTo("isArchived", true).findAll();
        RealmList<SubjectModel> subjectsList = new RealmList<>();
        try {
            subjectsList.addAll(subjects);
        } finally {
            realm.close();
        }
        return subjectsList;
    }

    /**
     * Returns every activity for the subject, with or without a session, dated from the stored
     * minimum date through the day before date, using the caller's realm, which stays open.
     */
    public static synchronized RealmList<ActivityModel> getActivitiesForDate(Context context, Realm realm, String subjectId, Date date) {
            RealmResults<ActivityModel> activities = realm.where(ActivityModel.class).equalTo("subjectId", subjectId).between("date", DateUtils.getMinDate(context), DateUtils.addDays(date, -1)).findAll();
            RealmList<ActivityModel> activitiesList = new RealmList<>();
            if (activities != null) activitiesList.addAll(activities);
            return activitiesList;
    }

    /**
     * Returns a subject's sessions dated at or before yesterday's midnight, newest first.
     */
    public static synchronized RealmList<ActivityModel> getPastActivities(String subjectId) {
        Realm realm = Realm.getDefaultInstance();
        // getToday is midnight, so the bound is yesterday 00:00; a session stamped today at 00:00
        // is not included.
        RealmResults<ActivityModel> activities =  realm.where(ActivityModel.class).equalTo("subjectId", subjectId).isNotNull("session").lessThanOrEqualTo("date", DateUtils.addDays(DateUtils.getToday(), -1)).findAll().sort("date", Sort.DESCENDING);
        RealmList<ActivityModel> activitiesList = new RealmList<>();
        if (activities != null) activitiesList.addAll(activities);
        realm.close();
        return activitiesList;
    }

    /**
     * Looks up a subject by id in the default realm and returns the first match, or null when no
     * subject has that id.
     */
    @Nullable public static SubjectModel getSubjectById(String subjectId) {
        Realm realm = Realm.getDefaultInstance();
        SubjectModel subject = realm.where(SubjectModel.class).equalTo("id", subjectId).findFirst();
        realm.close();
        return subject;
    }

    /**
     * Returns the first topic with that id from the caller's realm, or null when none matches.
     */
    @Nullable public static SubjectTopicModel getTopicById(Realm realm, String topicId) {
        return realm.where(SubjectTopicModel.class).equalTo("id", topicId).findFirst();
    }

    /**
     * Collects the topics whose subjectId matches, closing the default realm in finally; the list
     * stays empty when none match.
     */
    public static RealmList<SubjectTopicModel> getSubjectTopics(String subjectId) {
        Realm realm = Realm.getDefaultInstance();
        RealmList<SubjectTopicModel> topicsList;
        try {
            RealmResults<SubjectTopicModel> topics = realm.where(SubjectTopicModel.class).equalTo("subjectId", subjectId).findAll();
            topicsList = new RealmList<>();
            topicsList.addAll(topics);
        } finally {
            realm.close();
        }
        return topicsList;
    }

    /**
     * Like getSubjectTopics, but copyFromRealm detaches each topic, so the returned objects are
     * unmanaged and can be read and changed after the realm is closed.
     */
    public static RealmList<SubjectTopicModel> getSubjectTopicsCopy(String subjectId) {
        Realm realm = Realm.getDefaultInstance();
        RealmList<SubjectTopicModel> topicsList;
        try {
            RealmResults<SubjectTopicModel> topics = realm.where(SubjectTopicModel.class).equalTo("subjectId", subjectId).findAll();
            topicsList = new RealmList<>();
            topicsList.addAll(realm.copyFromRealm(topics));
        } finally {
            realm.close();
        }
        return topicsList;
    }

    /**
     * Returns a detached copy of the subject with that id from the caller's realm, so edits to it
     * are not written until the caller saves it, or null when no subject has that id.
     */
    @Nullable public static SubjectModel getSubjectCopy(Realm realm, String subjectId) {
        SubjectModel subject = realm.where(SubjectModel.class)
                .equalTo("id", subjectId)
                .findFirst();
        return subject == null ? null : realm.copyFromRealm(subject);
    }

    /**
     * Unlike getArchivedSubjects, this loads every subject and filters in Java, keeping those
     * whose isArchived() is false.
     */
    public static RealmList<SubjectModel> getActiveSubjects() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<SubjectModel> subjects = realm.where(SubjectModel.class).findAll();
        RealmList<SubjectModel> subjectsList = new RealmList<>();
        try {
            for (SubjectModel subject : subjects)
                if (!subject.isArchived())
                    subjectsList.add(subject);
        } finally {
            realm.close();
        }
        return subjectsList;
    }

    /**
     * Same filtering as getActiveSubjects, but on the caller's realm, which it leaves open.
     */
    public static RealmList<SubjectModel> getActiveSubjectsFrom(Realm realm) {
        RealmResults<SubjectModel> subjects = realm.where(SubjectModel.class).findAll();
        RealmList<SubjectModel> subjectsList = new RealmList<>();
        for (SubjectModel subject : subjects)
            if (!subject.isArchived())
                subjectsList.add(subject);

        return subjectsList;
    }
}
