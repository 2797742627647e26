/*
 * Realm record for a named topic that belongs to a subject through subjectId and can also point at
 * a session and an activity by their ids. Every constructor gives the topic a fresh primary key
 * from IdGenerator. The four-argument constructor fills in the name and all the links, while the
 * others leave the name and the optional links null. toString returns only the name, so a topic
 * shows up as its name wherever it is turned into text.
 */
package com.pelsavik.easystudy.models.realm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsavik.easystudy.auxiliary.IdGenerator;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * DataBase storage for Topic data
 * Topic contains an id and a name, and is picked by the subjectId
 * Topic can be linked to a session and an activity
 */

public class SubjectTopicModel extends RealmObject {

    /**
     * Primary key, assigned once in each constructor and replaced only through setId.
     */
    @PrimaryKey
    private String id;
    private String subjectId;
    private String activityId;
    private String sessionId;
    private String name;

    /**
     * Public no-argument constructor, as Realm requires one to create managed instances; it sets
     * only the id.
     */
    public SubjectTopicModel() {
        this.id = IdGenerator.generateId();
    }

    public SubjectTopicModel(String subjectId) {
        this.id = IdGenerator.generateId();
        this.subjectId = subjectId;
    }

    public SubjectTopicModel(@NonNull String name, @NonNull String subjectId, @Nullable String sessionId, @Nullable String activityId) {
        this.id = IdGenerator.generateId();
        this.subjectId = subjectId;
        // A null sessionId or activityId leaves that link unset, so the topic belongs only to its
        // subject.
        if(sessionId != null)
            this.sessionId = sessionId;
        if(activityId != null)
            this.activityId = activityId;
        this.name = name;
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public String getSubjectId() {
        return subjectId;
    }
    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getActivityId() {
        return activityId;
    }
    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getSessionId() {
        return sessionId;
    }
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @NonNull
    public String toString() {
        return name;
    }
}
