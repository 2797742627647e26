/*
 * Realm-persisted subject with a name, color, topic list, weekly day flags, a review-cycle count,
 * and an archive flag with its date. Each constructor first sets cycle to -1, clears name and
 * days, and unarchives, then applies its arguments. Those not given an id generate a new one.
 * Equality compares ids only. The review-topic helpers query the default realm for
 * ReviewTopicModel rows whose subjectId matches this id, close that realm, and return a count or a
 * done/total string.
 */
package com.pelsavik.easystudy.models.realm;

import com.pelsavik.easystudy.auxiliary.IdGenerator;
import com.pelsavik.easystudy.enums.ReviewCycle;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class SubjectModel extends RealmObject implements Serializable {

    @PrimaryKey
    private String id;

    private String name;
    private ColorModel color;
    private RealmList<SubjectTopicModel> subjectTopics;
    // Day flags held by position; isDayChecked and getDaysText read them by index.
    private RealmList<DayModel> days;
    // Number of review times taken from ReviewCycle.getTimes(), or -1 when no cycle was given.
    private int cycle;
    private boolean isArchived;
    // Null unless setArchived has been called; StudySessionModel.isOnArchiveList compares session
    // dates against it.
    private Date archivedDate;

    public SubjectModel(String name, ColorModel color, ReviewCycle cycle) {
        this.cycle = -1;
        setName("");
        setDays(null);
        isArchived = false;
        archivedDate = null;

        setName(name);
        setColor(color);
        setCycle(cycle);
        id = IdGenerator.generateId();
    }

    public SubjectModel(String name, ColorModel color, RealmList<DayModel> days) {
        cycle = -1;
        setName("");
        setDays(null);
        isArchived = false;
        archivedDate = null;

        setName(name);
        setColor(color);
        setDays(days);
        cycle = -1;
        id = IdGenerator.generateId();

    }

    public SubjectModel() {
        cycle = -1;
        setName("");
        setDays(null);
        isArchived = false;
        archivedDate = null;

        id = IdGenerator.generateId();
    }

    public SubjectModel(String id) {
        cycle = -1;
        setName("");
        setDays(null);
        isArchived = false;
        archivedDate = null;

        this.id = id;
    }

    public SubjectModel(String id, String name, String color) {
        cycle = -1;
        setName("");
        setDays(null);
        isArchived = false;
        archivedDate = null;

        this.id = id;
        setName(name);
        setColor(new ColorModel("", color));
    }

    public static SubjectModel generateDummy(String id) {
        return new SubjectModel(id, null, ReviewCycle.INVALID);
    }

    // Joins the short names of checked days in list order, putting ", " before every name but the
    // first. Two checked days named X and Y give "X, Y", and none gives an empty string. days must
    // not be null.
    public static String getDaysText(RealmList<DayModel> days) {
        StringBuilder daysText = new StringBuilder();
        int count = 0;
        int i = 0;
        while (i < days.size()) {
            if (days.get(i).isChecked()) {
                count++;
                if(count > 1)
                {
                    daysText.append(", ");
                }
                daysText.append(days.get(i).getShorterName());
            }
            i++;
        }
        return daysText.toString();
    }

    // Records the date and sets the flag together, so an archived subject always has the date that
    // isOnArchiveList reads.
    public void setArchived(Date date)
    {
        archivedDate = date;
        isArchived = true;
    }

    // Clears both the flag and the date, undoing setArchived.
    public void cancelArchievement()
    {
        isArchived = false;
        archivedDate = null;
    }

    public boolean isArchived()
    {
        return isArchived;
    }

    public Date getArchivedDate()
    {
        return archivedDate;
    }

    public List<SubjectTopicModel> getSubjectTopicsList() {
        return subjectTopics;
    }

    public RealmList<DayModel> getDays() {
        return days;
    }

    public void setDays(RealmList<DayModel> days) {
        this.days = days;
    }

    // Same join as the static getDaysText, applied to this subject's own days, which must not be
    // null.
    public String getDaysText() {
        StringBuilder daysText = new StringBuilder();
        int count = 0;
        int i = 0;
        while (i < days.size()) {
            if (days.get(i).isChecked()) {
                count++;
                if(count > 1)
                {
                    daysText.append(", ");
                }
                daysText.append(days.get(i).getShorterName());
            }
            i++;
        }
        return daysText.toString();
    }

    public int getCycle() {
        return cycle;
    }

    // Stores only the enum's getTimes() value, not the enum itself.
    public void setCycle(ReviewCycle cycle) {
        this.cycle = cycle.getTimes();
    }

    public ColorModel getColor() {
        return color;
    }

    public void setColor(ColorModel color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return getName();
    }

    // Two subjects with the same id are equal even if their other fields differ.
    @Override
    public boolean equals(Object obj) {

        if (obj == this)
            return true;
        if (!(obj instanceof SubjectModel))
            return false;

        SubjectModel other = (SubjectModel) obj;

        return id.equals(other.getId());
    }

    // False when days is null, the index is past the end, or the entry at that index is null.
    public boolean isDayChecked(int id) {
        return days != null && (id < days.size() && days.get(id) != null) && days.get(id).isChecked();
    }

    // Counts every review topic of this subject; the realm opened here is closed before returning.
    public long getReviewTopicsCount() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<ReviewTopicModel> realmResults = realm
                .where(ReviewTopicModel.class)
                .equalTo("subjectId", getId())
                .findAll();
        long count = realmResults.size();
        realm.close();
        return count;
    }

    // Counts only topics whose date exactly equals the given one.
    public long getReviewTopicsCount(Date date) {
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(ReviewTopicModel.class)
                .equalTo("date", date)
                .equalTo("subjectId", getId())
                .findAll()
                .size();
        realm.close();
        return count;
    }

    // Copies the elements into a new RealmList instead of keeping the caller's list.
    public void setTopics(List<SubjectTopicModel> topics) {
        RealmList<SubjectTopicModel> copy = new RealmList<>();
        copy.addAll(topics);

        subjectTopics = copy;
    }

    // Keeps the given RealmList itself, unlike the List overload.
    public void setTopics(RealmList<SubjectTopicModel> topics) {
        subjectTopics = topics;
    }

    // For each revision-1 topic of this subject, looks up the revision-2 and revision-3 topics
    // with the same groupId and counts the groups where all three are done. With 4 revision-1
    // topics and one fully done group the result is "1/4". Both later revisions must exist for
    // every group.
    public String getReviewTopicsDone() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<ReviewTopicModel> firstCycle = realm
                .where(ReviewTopicModel.class)
                .equalTo("subjectId", getId())
                .equalTo("revisionNumber", 1)
                .findAll();
        int size = firstCycle.size();
        int res = 0;
        for (ReviewTopicModel rtm : firstCycle) {
            ReviewTopicModel secondCycle = realm
                    .where(ReviewTopicModel.class)
                    .equalTo("groupId", rtm.getGroupId())
                    .equalTo("revisionNumber", 2)
                    .findFirst();
            ReviewTopicModel thirdCycle = realm
                    .where(ReviewTopicModel.class)
                    .equalTo("groupId", rtm.getGroupId())
                    .equalTo("revisionNumber", 3)
                    .findFirst();
            if (rtm.isDone() && secondCycle.isDone() && thirdCycle.isDone())
                res++;
        }
        // Closed only after the loop, because the managed results are read inside it.
        realm.close();
        return res + "/" + size;
    }
}
