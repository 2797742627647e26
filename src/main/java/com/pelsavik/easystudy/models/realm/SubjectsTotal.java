/*
 * Keeps one count row per subject, looked up by subjId. addSubjectsTotal gets a number from
 * StudyPlanHelper.renumberSessions and then, inside a transaction, fetches or creates that
 * subject's row and sets its count to the number. When no row exists, getSubjectsTotal creates one
 * through newSubjectsTotal and seeds it with the count of StudySessionModel rows for the subject.
 * newSubjectsTotal writes inside the caller's transaction if one is open and opens its own
 * otherwise.
 */
package com.pelsavik.easystudy.models.realm;

import com.pelsavik.easystudy.auxiliary.IdGenerator;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SubjectsTotal extends RealmObject {

    @PrimaryKey
    private String id;
    private String subjId;
    private int count;

    public SubjectsTotal() {
        this.subjId = "";
        this.count = 0;
        this.id = IdGenerator.generateId();
    }

    /**
     * The parameter is the subject id, not the primary key, and the count starts at 1.
     */
    public SubjectsTotal(String id) {
        this.subjId = "";
        this.count = 0;
        this.id = IdGenerator.generateId();
        this.subjId = id;
        this.count = 1;
    }

    /**
     * Stores the given subject id and count, for example ("s1", 4) gives a row for s1 with count
     * 4.
     */
    public SubjectsTotal(String id, int count) {
        this.subjId = "";
        this.count = 0;
        this.id = IdGenerator.generateId();
        this.subjId = id;
        this.count = count;
    }

    public static void addSubjectsTotal(StudySessionModel studySessionModel){
        final String subjectID = studySessionModel.getSubjectId();
        // The Realm instance is closed by try-with-resources when the method returns; the number
        // is computed before the write transaction opens.
        try (Realm myRealm = Realm.getDefaultInstance()) {
            int number = StudyPlanHelper.renumberSessions(myRealm, studySessionModel);
            myRealm.executeTransaction(r -> {
                // The subject's one total row (created when missing) is set to the number, so
                // repeated calls never add a second row for the same subjId.
                SubjectsTotal subjectsTotal = getSubjectsTotal(myRealm, subjectID);
                // Zeroing and then adding sets the count to exactly the number: a stored 5 with
                // number 3 ends as 3, not 8.
                subjectsTotal.turnCountZero();
                subjectsTotal.addCount(number);
            });
        }
    }

    /**
     * Returns the subject's row, creating it if missing. It queries again after creating, because
     * newSubjectsTotal returns nothing; if several rows share a subjId, findFirst picks one of
     * them.
     */
    static SubjectsTotal getSubjectsTotal(Realm realmInstance, String subjectId) {
        SubjectsTotal subjectsTotal = realmInstance.where(SubjectsTotal.class).equalTo("subjId", subjectId).findFirst();

        if(subjectsTotal == null) {
            newSubjectsTotal(realmInstance, subjectId);
            subjectsTotal = realmInstance.where(SubjectsTotal.class).equalTo("subjId", subjectId).findFirst();
        }

        return subjectsTotal;
    }

    public static void newSubjectsTotal(Realm realmInstance, String subjectId) {
        // The seed count is read before any write and narrowed from long to int.
        long count = realmInstance.where(StudySessionModel.class).equalTo("subjectId", subjectId).count();
        // Realm transactions cannot be nested, so the row is written directly when the caller
        // already holds a transaction.
        if(realmInstance.isInTransaction()){
            realmInstance.copyToRealmOrUpdate(new SubjectsTotal(subjectId, (int)count));
        }else{
            realmInstance.executeTransaction(r -> {
                SubjectsTotal subjectsTotal = new SubjectsTotal(subjectId, (int)count);
                realmInstance.copyToRealmOrUpdate(subjectsTotal);
            });
        }

    }

    /**
     * Adds without bounds, so a negative argument lowers the count.
     */
    public void addCount(int i) {
        this.count += i;
    }

    public int getCount() {
        return count;
    }

    public String getId() {
        return id;
    }

    public String getSubjId() {
        return subjId;
    }

    public void setSubjId(String subjId) {
        this.subjId = subjId;
    }

    public void turnCountZero() {
        this.count = 0;
    }

}
