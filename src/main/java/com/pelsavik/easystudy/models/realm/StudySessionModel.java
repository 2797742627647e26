/*
 * Realm-persisted study session linked to a subject both as an object and as a copied subject id
 * string, which the queries here filter on. Sessions of one subject are numbered in date order.
 * When a constructor gets -99 as the number, it takes the highest number among earlier stored
 * sessions plus one, shifts every later-dated session of the subject up by one, and adds one to
 * that subject's SubjectsTotal. The activity add and remove helpers, and that numbering step,
 * write inside the caller's open transaction if there is one and otherwise wrap the change in
 * their own. Review topics are found by querying on this session's id rather than held in a field.
 */
package com.pelsavik.easystudy.models.realm;

import com.pelsavik.easystudy.auxiliary.IdGenerator;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StudySessionModel extends RealmObject {

    /**
     * Generated by every constructor except the copy constructor, which reuses the source's id.
     */
    @PrimaryKey
    private String id;

    private SubjectModel subject;
    private boolean isExtraSession;
    private boolean isReview;
    /**
     * Accumulated study time, read and written through getStudyTime/setStudyTime and changed by
     * addTime/removeTime.
     */
    private long time;
    private boolean hasChronometer;
    /**
     * Null after the review-session constructor; getActivitiesCount, getActivitiesCompletion and
     * areAllActivitiesDone allow for that, while hasActivities and the add/remove helpers expect a
     * list.
     */
    private RealmList<ActivityModel> activities;
    private Date date;
    /**
     * Holds -1 for review sessions; otherwise the given number or, when computed, a 1-based
     * position among the subject's sessions by date.
     */
    private int sessionNumber;

    /**
     * Kept as a plain string so realm queries can filter with equalTo("subjectId", ...); empty
     * when the review-session constructor gets a null subject.
     */
    private String subjectId;

    /**
     * Builds a review session: isReview is true, there is no activity list, and the session number
     * is -1. The subject may be null.
     */
    public StudySessionModel(SubjectModel subject, Date date) {
        setSubject(subject);
        setDate(date);
        setActivities(null);
        setStudyTime(0);
        id = IdGenerator.generateId();
        setHasChronometer(false);
        setExtraSession(false);
        setReviewSession(true);
        setSessionNumber(-1);
        subjectId = subject != null ? subject.getId() : "";

    }

    /**
     * Builds a regular session with an empty activity list; the subject must not be null. When
     * computing the number, it opens the default realm and closes it here.
     */
    public StudySessionModel(SubjectModel subject, Date date, int sessionNumber) {
        setSubject(subject);

        setStudyTime(0);
        setActivities(new RealmList<>());
        setDate(date);
        id = IdGenerator.generateId();
        setHasChronometer(false);
        setExtraSession(false);
        setReviewSession(false);
        subjectId = subject.getId();

        // -99 means the session number is computed from the sessions already stored for this subject
        if (sessionNumber == -99) {
            // The id is assigned before this query, so the notEqualTo filter can leave this
            // session out.
            try (Realm realm = Realm.getDefaultInstance()) {
                // The previous session number is the highest of the earlier sessions, the last once
                // sorted by number; with {3 earlier sessions numbered 1..3} the new one gets 4, and
                // with none it gets 1.
                RealmResults<StudySessionModel> currentRealmResults = realm.where(StudySessionModel.class)
                        .lessThanOrEqualTo("date", date)
                        .equalTo("subjectId", subject.getId())
                        .notEqualTo("id", getId())
                        .findAll()
                        .sort("sessionNumber");
                if (currentRealmResults.size() > 0)
                    setSessionNumber(currentRealmResults.get(currentRealmResults.size() - 1).getSessionNumber() + 1);
                else
                    setSessionNumber(1);

                // Only sessions strictly after the date are shifted, because same-date ones count
                // as earlier above. With sessions on days 1, 2 and 3 numbered 1 to 3, a new day-2
                // session gets 3 and the day-3 session becomes 4.
                RealmResults<StudySessionModel> laterSessions = realm.where(StudySessionModel.class)
                        .greaterThan("date", date)
                        .equalTo("subjectId", subject.getId())
                        .findAll();

                // Opens a transaction only if the caller has none, since beginning a second one on
                // an open realm is not allowed.
                if (!realm.isInTransaction()) {
                    realm.executeTransaction((realmTransaction) -> {
                        for (StudySessionModel result : laterSessions) {
                            result.addSessionNumber();
                        }
                        // Each computed-number session adds one to its subject's total count.
                        SubjectsTotal subjectsTotal = SubjectsTotal.getSubjectsTotal(realm, getSubjectId());
                        subjectsTotal.addCount(1);
                    });
                } else {
                    for (StudySessionModel result : laterSessions) {
                        result.addSessionNumber();
                    }
                    SubjectsTotal subjectsTotal = SubjectsTotal.getSubjectsTotal(realm, getSubjectId());
                    subjectsTotal.addCount(1);
                }
            }
        } else {
            setSessionNumber(sessionNumber);
        }
    }

    /**
     * Same as the constructor above, but it works on the caller's realm and leaves closing it to
     * the caller.
     */
    public StudySessionModel(Realm realm, SubjectModel subject, Date date, int sessionNumber) {
        setSubject(subject);

        setStudyTime(0);
        setActivities(new RealmList<>());
        setDate(date);
        id = IdGenerator.generateId();
        setHasChronometer(false);
        setExtraSession(false);
        setReviewSession(false);
        subjectId = subject.getId();

        // -99 means the session number is computed from the sessions already stored for this subject
        if (sessionNumber == -99) {
            // Gives the highest earlier number plus one, or 1 when no earlier session exists.
            RealmResults<StudySessionModel> currentRealmResults = realm.where(StudySessionModel.class)
                    .lessThanOrEqualTo("date", date)
                    .equalTo("subjectId", subject.getId())
                    .notEqualTo("id", getId())
                    .findAll()
                    .sort("sessionNumber");
            if (currentRealmResults.size() > 0)
                setSessionNumber(currentRealmResults.get(currentRealmResults.size() - 1).getSessionNumber() + 1);
            else
                setSessionNumber(1);

            // Later-dated sessions of the subject, each shifted up by one below to make room for
            // the new number.
            RealmResults<StudySessionModel> laterSessions = realm.where(StudySessionModel.class)
                    .greaterThan("date", date)
                    .equalTo("subjectId", subject.getId())
                    .findAll();

            // Uses the caller's transaction if open, otherwise runs the shifts and the count in a
            // new one.
            if (!realm.isInTransaction()) {
                realm.executeTransaction((realmTransaction) -> {
                    for (StudySessionModel result : laterSessions) {
                        result.addSessionNumber();
                    }
                    SubjectsTotal subjectsTotal = SubjectsTotal.getSubjectsTotal(realm, getSubjectId());
                    subjectsTotal.addCount(1);
                });
            } else {
                for (StudySessionModel result : laterSessions) {
                    result.addSessionNumber();
                }
                SubjectsTotal subjectsTotal = SubjectsTotal.getSubjectsTotal(realm, getSubjectId());
                subjectsTotal.addCount(1);
            }
        } else {
            setSessionNumber(sessionNumber);
        }
    }

    /**
     * Realm needs a public no-argument constructor; only the id is set, and every other field
     * keeps its Java default.
     */
    public StudySessionModel() {
        id = IdGenerator.generateId();
    }

    /**
     * Copies fields and keeps the same id, so a saved result collides with the source on the
     * primary key; the subject must not be null.
     */
    public StudySessionModel(StudySessionModel studySessionModel) {
        setSubject(studySessionModel.getSubject());
        subjectId = getSubject().getId();
        setActivities(studySessionModel.getActivities());
        setStudyTime(studySessionModel.getStudyTime());
        setDate(studySessionModel.getDate());
        id = studySessionModel.getId();
        setHasChronometer(studySessionModel.hasChronometer());
        setExtraSession(studySessionModel.isExtraSession());
        setReviewSession(studySessionModel.isReview());
        setSessionNumber(studySessionModel.getSessionNumber());
    }

    public SubjectModel getSubject() {
        return subject;
    }

    public void setSubject(SubjectModel subject) {
        this.subject = subject;
    }

    public boolean isExtraSession() {
        return isExtraSession;
    }

    public void setExtraSession(boolean extraSession) {
        isExtraSession = extraSession;
    }

    public long getStudyTime() {
        return time;
    }

    public void setStudyTime(long studyTime) {
        this.time = studyTime;
    }

    /**
     * No lower bound, so removing more than was added leaves a negative time.
     */
    public void removeTime(long time) {
        this.time -= time;
    }

    public void addTime(long time) {
        this.time += time;
    }

    public RealmList<ActivityModel> getActivities() {
        return activities;
    }

    public void setActivities(RealmList<ActivityModel> activities) {
        this.activities = activities;
    }

    /**
     * Appends directly when a transaction is already open; otherwise it begins and commits one
     * around the append.
     */
    public void addActivity(Realm realm, ActivityModel activity) {
        if (realm.isInTransaction()) {
            activities.add(activity);
        } else {
            realm.beginTransaction();
            getActivities().add(activity);
            realm.commitTransaction();
        }
    }

    /**
     * An activity with no stored row of the same id is appended to this session's list. A stored
     * one is only overwritten through copyToRealmOrUpdate and is not appended again. The branch
     * that opens its own transaction also closes the passed realm afterward.
     */
    public void addActivity(Realm realm, RealmList<ActivityModel> list) {
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
            for (ActivityModel activity : list) {
                if (realm.where(ActivityModel.class).equalTo("id", activity.getId()).findFirst() == null) {
                    activities.add(activity);
                    continue;
                }
                realm.copyToRealmOrUpdate(activity);
            }
            realm.commitTransaction();
            realm.close();
        } else {
            for (ActivityModel activity : list) {
                if (realm.where(ActivityModel.class).equalTo("id", activity.getId()).findFirst() == null) {
                    activities.add(activity);
                    continue;
                }
                realm.copyToRealmOrUpdate(activity);
            }
        }
    }

    /**
     * Mirrors addActivity: removes directly inside an open transaction, otherwise wraps the
     * removal in one.
     */
    public void removeActivity(Realm realm, ActivityModel activity) {
        if (realm.isInTransaction())
            activities.remove(activity);
        else {
            realm.beginTransaction();
            getActivities().remove(activity);
            realm.commitTransaction();
        }
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns 0 instead of failing when the list is null.
     */
    public int getActivitiesCount() {
        if (activities != null)
            return activities.size();
        else return 0;
    }

    /**
     * Counts activities marked done; 3 activities with 2 done gives 2, and a null list gives 0.
     */
    public int getActivitiesCompletion() {
        int i = 0;
        if (getActivities() != null) {
            for (ActivityModel am : getActivities()) {
                if (am.isDone())
                    i++;
            }
        }
        return i;
    }

    /**
     * Delegates to the subject, which must not be null.
     */
    public String getName() {
        return subject.getName();
    }

    public boolean hasActivities() {
        return activities.size() > 0;
    }

    /**
     * Also true when the list is null or empty, because allDone starts true and only an undone
     * activity clears it.
     */
    public boolean areAllActivitiesDone() {
        boolean allDone = true;
        if (activities != null) {
            for (ActivityModel am : activities) {
                if (!am.isDone()) {
                    allDone = false;
                    break;
                }
            }
        }
        return allDone;
    }

    public boolean hasChronometer() {
        return hasChronometer;
    }

    public void setHasChronometer(boolean hasChronometer) {
        this.hasChronometer = hasChronometer;
    }

    /**
     * True only when the subject exists, is archived, and this session's date is strictly after
     * the archive date. With an archive on day 10, a day-12 session is true and a day-8 session is
     * false.
     */
    public boolean isOnArchiveList() {

        if(subject != null)
        {
            if(!subject.isArchived())
                return false;
            else
                return getDate().after(subject.getArchivedDate());
        }
        else
            return false;
    }

    public boolean isReview() {
        return isReview;
    }

    /**
     * Used to shift later sessions up when a session is numbered in before them.
     */
    public void addSessionNumber()
    {
        setSessionNumber(getSessionNumber() + 1);
    }

    /**
     * Reverse of addSessionNumber, lowering the number by one.
     */
    public void removeSessionNumber()
    {
        setSessionNumber(getSessionNumber() - 1);
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(int sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    /**
     * Formats as two-digit day and month and four-digit year, joined by dashes; a new formatter is
     * made on each call.
     */
    public String getDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        return sdf.format(getDate());
    }

    /**
     * True if any stored session of the same subject, including this one once stored, has the
     * chronometer flag.
     */
    public boolean anyHasChronometer() {
        RealmResults<StudySessionModel> realmResults = Realm.getDefaultInstance().where(StudySessionModel.class)
                .equalTo("hasChronometer", true)
                .equalTo("subjectId", getSubjectId())
                .findAll();

        return !realmResults.isEmpty();
    }

    /**
     * Builds a standalone list of unmanaged copies of the results so it can still be read once the
     * realm closes at the end of try.
     */
    public RealmList<ReviewTopicModel> getTopics()
    {
        try(Realm realm = Realm.getDefaultInstance()) {
            RealmResults<ReviewTopicModel> results = realm.where(ReviewTopicModel.class).equalTo("sessionId", getId()).findAll();

            RealmList<ReviewTopicModel> copy = new RealmList<>();
            copy.addAll(realm.copyFromRealm(results));

            return copy;
        }
    }

    public String getSubjectId()
    {
        return subjectId;
    }

    /**
     * Sets the flag that isReview reads; the review-session constructor sets it true and the
     * others set it false.
     */
    public void setReviewSession(boolean review)
    {
        isReview = review;
    }
}
