/*
 * Realm-persisted revision entry for a topic studied in a session: each entry carries a revision
 * number and a done flag, and entries that share a groupId form one topic's revision chain.
 * getReviews reads that chain back in revision order, and getSession resolves the owning
 * StudySessionModel from the default Realm.
 */
package com.pelsavik.easystudy.models.realm;

import com.pelsavik.easystudy.auxiliary.IdGenerator;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class ReviewTopicModel extends RealmObject {

    /**
     * Scheduled day of this revision; the full constructor derives studyDate from it.
     */
    private Date date;
    private boolean done;
    /**
     * Shared by all revisions of one topic; empty until setGroupId is called, since neither
     * constructor sets it.
     */
    private String groupId;
    @PrimaryKey
    private String id;
    private String name;
    private int revisionNumber;
    private String sessionId;
    private Date studyDate;
    private String subjectId;

    //vazio para hidratalcao
    public ReviewTopicModel() {
        // Fields are blanked first and the id is then replaced by a generated one, so each new
        // instance has its own key; date and studyDate stay null here.
        this.id = "";
        this.groupId = "";
        this.sessionId = "";
        this.subjectId = "";
        this.name = "";
        this.revisionNumber = 0;
        this.done = false;

        this.id = IdGenerator.generateId();
    }

    public ReviewTopicModel(String topicName, Date studyDate, String idSession, String subjectId, int revisionNumber) {
        this.id = "";
        this.groupId = "";
        this.sessionId = "";
        this.subjectId = "";
        this.name = "";
        this.revisionNumber = 0;
        this.done = false;

        this.id = IdGenerator.generateId();
        this.sessionId = idSession;
        this.subjectId = subjectId;
        this.name = topicName;
        this.date = studyDate;

        // studyDate is date moved back one day through DateUtils.addDays, not the studyDate
        // argument, which is stored in date.
        this.studyDate = DateUtils.addDays(date, -1);

        this.revisionNumber = revisionNumber;

    }

    public Date getDate() {
        return date;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Passing null opens the default Realm and closes it before returning; a Realm passed in is
     * left open for its caller. Results include this entry itself, and with an empty groupId every
     * other ungrouped entry matches too.
     */
    public RealmList<ReviewTopicModel> getReviews(Realm inRealm) {
        boolean insideTransaction = inRealm != null;

        if (!insideTransaction) {
            inRealm = Realm.getDefaultInstance();
        }

        RealmResults<ReviewTopicModel> allReviews = inRealm.where(ReviewTopicModel.class).equalTo("groupId", this.getGroupId()).findAll();
        // sort returns a new result set, hence the reassignment; revision 1 comes before 2.
        allReviews = allReviews.sort("revisionNumber", Sort.ASCENDING);

        // Copies the matches into a standalone RealmList rather than returning the live query
        // result.
        RealmList<ReviewTopicModel> reviews = new RealmList<>();
        reviews.addAll(allReviews);

        if (!insideTransaction) {
            inRealm.close();
        }

        return reviews;
    }

    public int getRevision() {
        return revisionNumber;
    }

    /**
     * Null when no session has sessionId.
     */
    public StudySessionModel getSession() {
        return Realm.getDefaultInstance().where(StudySessionModel.class).equalTo("id", this.sessionId).findFirst();
    }

    public String getSessionId() {
        return sessionId;
    }

    public Date getStudyDate() {
        return studyDate;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public boolean isDone() {
        return done;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRevision(int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setStudyDate(Date studyDate) {
        this.studyDate = studyDate;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

}
