/*
 * Realm object for one activity that belongs to a subject and, in most constructors, to a study
 * session whose date and subject id it takes over. Each constructor first resets every field to
 * empty strings, false flags and orderPos -1, then overwrites the ones it is given, and generates
 * a fresh id through IdGenerator. A non-empty parent id marks an activity as repeating.
 * setAlertTime sets the alert time and the alert flag together, and getAlarmId derives an int from
 * the id.
 */
package com.pelsavik.easystudy.models.realm;

import android.text.TextUtils;

import com.pelsavik.easystudy.auxiliary.IdGenerator;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ActivityModel extends RealmObject {

    //Note: Each activity model is related to a SubjectModel id and a StudySessionModel

    @PrimaryKey
    private String id;//Should be a unique id
    /**
     * Each constructor sets these to empty strings before applying its arguments.
     */
    private String name, notes, parentId, subjectId;
    private SubjectTopicModel subjectTopic;
    private boolean done, repeat, alert;
    /**
     * When set, session takes precedence over subjectId in getSubjectId and supplies the value of
     * getSessionId.
     */
    private StudySessionModel session; //Has a related study session
    private Date date, alertTime;
    /**
     * Indexed so that Realm queries on it can use an index; every constructor sets it to -1 until
     * setOrderPos is called.
     */
    @Index
    private int orderPos;

    /**
     * Realm needs this public no-argument constructor to create instances; it leaves session,
     * date, subjectTopic and alertTime null.
     */
    public ActivityModel() {

        subjectId = "";
        name = "";
        parentId = "";
        repeat = false;
        alert = false;
        notes = "";
        done = false;
        orderPos = -1;

        this.id = IdGenerator.generateId();
    }

    /**
     * session must be non-null, because its date and subject id are read. A null or empty parentId
     * (TextUtils.isEmpty covers both) leaves parentId "" and repeat false; any other value is
     * stored and turns repeat on.
     */
    public ActivityModel(String name, StudySessionModel session, String parentId) {

        subjectId = "";
        this.name = "";
        this.parentId = "";
        repeat = false;
        alert = false;
        notes = "";
        done = false;
        orderPos = -1;

        this.name = name;
        date = session.getDate();
        this.id = IdGenerator.generateId();
        this.session = session;
        subjectId = session.getSubjectId();

        if (TextUtils.isEmpty(parentId)) {
            this.repeat = false;
        } else {
            this.parentId = parentId;
            this.repeat = true;
        }

    }

    /**
     * Takes an explicit date and never repeats; session must still be non-null because its subject
     * id is read.
     */
    public ActivityModel(String name, Date date, StudySessionModel session) {

        subjectId = "";
        this.name = "";
        this.parentId = "";
        repeat = false;
        alert = false;
        notes = "";
        done = false;
        orderPos = -1;

        this.name = name;
        this.date = date;
        this.id = IdGenerator.generateId();
        this.session = session;
        subjectId = session.getSubjectId();
        this.repeat = false;
    }

    /**
     * Builds an activity with no session and no date, so getSubjectId returns the given subjectId.
     */
    public ActivityModel(String name, String subjectId) {

        this.subjectId = "";
        this.name = "";
        this.parentId = "";
        repeat = false;
        alert = false;
        notes = "";
        done = false;
        orderPos = -1;

        this.name = name;
        this.subjectId = subjectId;
        this.id = IdGenerator.generateId();
    }

    /**
     * session must be non-null. parentId stays "" even when repeat is true, and done starts false.
     */
    public ActivityModel(String name, Date date, StudySessionModel session, boolean repeat, boolean alert, String notes) {

        this.name = "";
        this.subjectId = "";
        this.parentId = "";
        this.alert = false;
        this.done = false;
        this.repeat = false;
        this.notes = "";
        this.orderPos = -1;

        this.name = name;
        this.date = date;
        this.repeat = repeat;
        this.alert = alert;
        this.notes = notes;
        this.id = IdGenerator.generateId();
        this.session = session;
        this.subjectId = session.getSubjectId();
    }


    /**
     * Copies name, subject topic and notes from another activity, but takes the date and subject
     * id from the new session. done, alert, alert time and order position start fresh rather than
     * being copied, and parentId follows the same repeat rule as the other constructor that takes
     * a parent id.
     */
    public ActivityModel(ActivityModel activityModel, StudySessionModel session, String parentId) {

        subjectId = "";
        name = "";
        this.parentId = "";
        repeat = false;
        alert = false;
        notes = "";
        done = false;
        orderPos = -1;

        this.id = IdGenerator.generateId();
        this.session = session;
        this.subjectId = session.getSubjectId();
        this.name = activityModel.getName();
        this.subjectTopic = activityModel.getSubjectTopic();
        this.notes = activityModel.getNotes();
        this.date = session.getDate();
        if (TextUtils.isEmpty(parentId)) {
            this.repeat = false;
        } else {
            this.parentId = parentId;
            this.repeat = true;
        }
    }

    /**
     * Derived from this activity's id, so scheduling and cancelling its alert agree. A 128-bit number has
     * at most 39 digits, so 40-digit padding makes the first of the 8 kept digits 0. The result is
     * therefore below 10,000,000 and always fits in an int.
     */
    public int getAlarmId() {
        // The id with its dashes removed must be hexadecimal, or BigInteger throws
        // NumberFormatException.
        BigInteger bigInteger = new BigInteger(id.replace("-", ""), 16);
        // A value of 255 pads to 37 zeros followed by 255, and its first 8 characters give 0.
        String leadingDigits = String.format(Locale.getDefault(), "%040d", bigInteger).substring(0, 8);
        return Integer.parseInt(leadingDigits);
    }

    public Date getAlertTime() {
        return alertTime;
    }

    public Date getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public int getOrderPos() {
        return orderPos;
    }

    public String getParentId() {
        return parentId;
    }

    public StudySessionModel getSession() {
        return session;
    }

    public String getSessionId() {
        // Returns "" rather than null when no session is attached.
        return session != null ? session.getId() : "";
    }

    public String getSubjectId() {
        // The session's subject wins, so the stored subjectId is only used while no session is
        // attached.
        return session != null ? session.getSubjectId() : subjectId;
    }

    public SubjectTopicModel getSubjectTopic() {
        return subjectTopic;
    }

    public boolean isAlert() {
        return alert;
    }

    /**
     * Reads the same flag as isAlert; each On-suffixed accessor shares its field with the plain
     * one.
     */
    public boolean isAlertOn() {
        return alert;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public boolean isRepeatOn() {
        return repeat;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public void setAlertOn(boolean alertOn) {
        this.alert = alertOn;
    }

    /**
     * Keeps the day from date and takes only the hour and minute from the argument, so date must
     * be non-null whenever the argument is non-null. Seconds and milliseconds stay as they were in
     * date. Hour 14 and minute 30 give 14:30 on the activity's day and turn alert on.
     */
    public void setAlertTime(Calendar alertTime) {
        if (alertTime != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, alertTime.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, alertTime.get(Calendar.MINUTE));
            this.alertTime = calendar.getTime();
            this.alert = true;
        } else {
            //It was removed
            this.alertTime = null;
            this.alert = false;
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setOrderPos(int orderPos) {
        this.orderPos = orderPos;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setRepeatOn(boolean repeatOn) {
        this.repeat = repeatOn;
    }

    public void setSession(StudySessionModel session) {
        this.session = session;
    }

    public void setStudySession(StudySessionModel session) {
        this.session = session;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectTopic(SubjectTopicModel subjectTopic) {
        this.subjectTopic = subjectTopic;
    }

    @Override
    public String toString() {
        // Includes the session through the session's own toString.
        return "ID: " + id + " Name: " + name + " session: " + session;
    }
}
