/*
 * Reads review data from two places. One is a list of integers stored as a JSON array in the
 * "reviewDates" preferences. The other is review sessions and topics queried from the default
 * Realm. Each Realm method opens the default instance, copies matching rows into a new RealmList,
 * and closes the instance in finally, even when the query throws. The topic methods take
 * first-revision topics as parents and sort them into completed or pending depending on whether
 * every one of their reviews is done.
 */
package com.pelsavik.easystudy.auxiliary.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class ReviewUtils
{
    public static List<Integer> getReviewDates(Context context)
    {
        // Shares the "reviewDates" file used by saveReviewDates.
        SharedPreferences preferences = context.getSharedPreferences("reviewDates", Context.MODE_PRIVATE);
        List<Integer> list = new ArrayList<>();

        try
        {
            // A missing key reads as "[]", which gives an empty list. If the JSON is malformed or
            // holds a non-integer entry, the exception is caught and the list keeps whatever was
            // parsed before the error.
            JSONArray array = new JSONArray(preferences.getString("dates", "[]"));

            for (int i = 0; i < array.length(); i++)
                list.add(array.getInt(i));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return list;
    }

    public static RealmList<StudySessionModel> getPendingReviewSessions(Context context, Date date)
    {
        Realm realm = Realm.getDefaultInstance();
        RealmList<StudySessionModel> sessions = new RealmList<>();

        try
        {
            // between includes both ends, so the range runs from the minimum date through the day
            // before date.
            RealmResults<StudySessionModel> results = realm.where(StudySessionModel.class)
                    .between("date", DateUtils.getMinDate(context), DateUtils.addDays(date, -1))
                    .equalTo("isReview", true)
                    .findAll();

            // get incomplete sessions
            for (StudySessionModel session : results)
            {
                // check if the parent subject of the session exists
                // get sessions where activity count is different than activities done
                if (!session.areAllActivitiesDone() && session.getSubject() != null && !session.isOnArchiveList())
                    sessions.add(session);
            }
        }
        finally
        {
            realm.close();
        }

        return sessions;
    }

    public static RealmList<StudySessionModel> getReviewSessionsOnDate(Date date)
    {
        Realm realm = Realm.getDefaultInstance();
        RealmList<StudySessionModel> sessions = new RealmList<>();

        try
        {
            // equalTo on a Date needs an exact match, so a stored session date must have the same
            // time of day as the argument.
            RealmResults<StudySessionModel> results = realm.where(StudySessionModel.class)
                    .equalTo("date", date)
                    .equalTo("isReview", true)
                    .findAll();

            for (StudySessionModel session : results)
            {
                // skip sessions whose subject no longer exists or is archived
                if (session.getSubject() != null && !session.isOnArchiveList())
                    sessions.add(session);
            }
        }
        finally
        {
            realm.close();
        }

        return sessions;
    }

    public static RealmList<ReviewTopicModel> getReviewTopics(StudySessionModel session)
    {
        Realm realm = Realm.getDefaultInstance();
        RealmList<ReviewTopicModel> topics = new RealmList<>();

        try
        {
            // A topic must match both the date and the id of the session.
            RealmResults<ReviewTopicModel> reviewTopics = realm.where(ReviewTopicModel.class)
                    .equalTo("date", session.getDate())
                    .equalTo("sessionId", session.getId())
                    .findAll();

            topics.addAll(reviewTopics);
        }
        finally
        {
            realm.close();
        }

        return topics;
    }

    /**
     * @param subjectId subject to get completed topics of
     * @return a RealmList with completed topics of specified subject id
     */
    public static RealmList<ReviewTopicModel> getCompletedTopics(String subjectId)
    {
        Realm realm = Realm.getDefaultInstance();
        RealmList<ReviewTopicModel> list = new RealmList<>();

        try
        {
            // Only topics with revision number 1 are taken as parents; they are listed newest
            // first, with ties ordered by name.
            RealmResults<ReviewTopicModel> parents = realm.where(ReviewTopicModel.class)
                    .equalTo("subjectId", subjectId)
                    .equalTo("revisionNumber", 1)
                    .findAll()
                    .sort("date", Sort.DESCENDING, "name", Sort.ASCENDING);

            for (ReviewTopicModel topic : parents)
            {
                // getReviews gets the realm that is still open; it is closed only after the whole
                // loop finishes.
                RealmList<ReviewTopicModel> reviews = topic.getReviews(realm);
                // A parent with no reviews counts as completed, because nothing in the loop clears
                // the flag.
                boolean isCompleted = true;

                for (ReviewTopicModel r : reviews)
                {
                    if (!r.isDone())
                    {
                        isCompleted = false;
                        break;
                    }
                }

                if (isCompleted)
                    list.add(topic);
            }
        }
        finally
        {
            realm.close();
        }

        return list;
    }

    /**
     * @param subjectId subject to get pending topics of
     * @return a RealmList with pending topics of specified subject id
     */
    public static RealmList<ReviewTopicModel> getPendingTopics(String subjectId)
    {
        Realm realm = Realm.getDefaultInstance();
        RealmList<ReviewTopicModel> pendingList = new RealmList<>();

        try
        {
            // Runs the same scan as getCompletedTopics but keeps the opposite result: a topic is
            // pending when at least one of its reviews is not done.
            RealmResults<ReviewTopicModel> parents = realm.where(ReviewTopicModel.class)
                    .equalTo("subjectId", subjectId)
                    .equalTo("revisionNumber", 1)
                    .findAll()
                    .sort("date", Sort.DESCENDING, "name", Sort.ASCENDING);

            for (ReviewTopicModel topic : parents)
            {
                RealmList<ReviewTopicModel> reviews = topic.getReviews(realm);
                boolean isCompleted = true;

                for (ReviewTopicModel review : reviews)
                {
                    if (!review.isDone())
                    {
                        isCompleted = false;
                        break;
                    }
                }

                if (!isCompleted)
                    pendingList.add(topic);
            }
        }
        finally
        {
            realm.close();
        }

        return pendingList;
    }

    public static RealmList<StudySessionModel> getAllReviewSessions(Date date)
    {
        Realm realm = Realm.getDefaultInstance();
        RealmList<StudySessionModel> sessions = new RealmList<>();

        try
        {
            // Unlike getReviewSessionsOnDate, this applies no filter on missing or archived
            // subjects.
            RealmResults<StudySessionModel> results = realm.where(StudySessionModel.class)
                    .equalTo("date", date)
                    .equalTo("isReview", true)
                    .findAll();

            sessions.addAll(results);
        }
        finally
        {
            realm.close();
        }

        return sessions;
    }

    public static void saveReviewDates(Context context, List<Integer> dates)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("reviewDates", Context.MODE_PRIVATE);

        // The list is written as a JSON array string under "dates", which is the format
        // getReviewDates parses; for example [1, 3, 7] is stored as "[1,3,7]".
        JSONArray array = new JSONArray();

        for (Integer i : dates)
            array.put(i);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("dates", array.toString());
        // The JSON is printed to standard output before the asynchronous apply().
        System.out.println(array.toString());
        editor.apply();
    }
}
