/*
 * Realm object holding just a subject id string, which is null after the no-argument constructor.
 */
package com.pelsavik.easystudy.models.realm;

import io.realm.RealmObject;

public class SubjectIdModel extends RealmObject {
    public SubjectIdModel()
    {}

    public SubjectIdModel(String id)
    {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    String id;
}
