/*
 * Plans and maintains a study schedule stored in Realm. It turns the user's subject cycle and
 * per-weekday subject limits into dated StudySessionModel records, keeps sessions that already
 * carry study data when the plan is rebuilt, moves unstudied cycle sessions forward, and reads
 * sessions back per day for agendas, counters and notification texts. The generators
 * (createStudyPlan, regenerateStudyPlan, regenerateAgenda) and the movers
 * (reorganizeDelayedSessions, rescheduleSessions) each run inside one asynchronous Realm
 * transaction, show the shared progressDialog on the UI thread, and finish or redirect the calling
 * Activity in their callbacks. The static subjectsPerDay field must be set, through
 * setSubjectsPerDay or the validators, before a generator is called without its own per-day array.
 * Weekday keys run from 1 to 7 in the maps, while the int arrays and the validator loops index
 * days from 0 to 6.
 */
package com.pelsavik.easystudy.auxiliary.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.dialog.ProgressDialog;
import com.pelsavik.easystudy.models.realm.AgendaModel;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.models.realm.DayModel;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectIdModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.SubjectsPerDayModel;
import com.pelsavik.easystudy.models.realm.SubjectsTotal;
import com.pelsavik.easystudy.models.realm.UserSettings;
import com.pelsavik.easystudy.models.realm.VacationsModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.notifications.DailyPlanReceiver;
import com.pelsavik.easystudy.notifications.DailySummaryReceiver;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

public class StudyPlanHelper {
    /**
     * Per-weekday subject limits kept between calls. setSubjectsPerDay, validateSubjectDays and
     * validateDayLimits write it. getSubjectsPerDay and validateDayLimits read it, and so do
     * regenerateStudyPlan and createStudyPlan when they get no array of their own. It stays null
     * until one of the writers runs.
     */
    private static SubjectsPerDayModel subjectsPerDay;
    /**
     * One progress dialog shared by every asynchronous operation here. Each transaction body
     * creates and shows it through runOnUiThread, and each success or error callback dismisses it
     * and sets it back to null. A second operation started before the first one ends replaces the
     * reference.
     */
    private static ProgressDialog progressDialog;

    /**
     * subjectsByDay: Design similar to subjectsPerDay, used to choose which subjects belong to
     * each day
     * Example:
     * Key        Value
     * 1      ->    [ ]
     * 2       ->   [ ]
     * 3       ->   [ ]
     * ...
     */
    private static HashMap<Integer, ArrayList<SubjectModel>> subjectsByDay =
            new HashMap<>();

    /**
     * Looks up the first subject whose id field equals the argument; findFirst yields null when no
     * subject matches.
     */
    public static SubjectModel findSubjectById(String id) {
        Realm realm = Realm.getDefaultInstance();

        try {
            return realm.where(SubjectModel.class)
                    .equalTo("id", id)
                    .findFirst();
        } finally {
            realm.close();
        }
    }

    /**
     * Builds the notification text listing the subjects of today's sessions
     */
    public static String buildTodaySubjectsText(Context context) {
        // Collects each distinct subject of today's sessions into one sentence after the localized
        // prefix. The first name stands alone and later names are joined with a comma or with " e
        // ". With no sessions, only the prefix and a period remain.
        Realm realm = Realm.getDefaultInstance();
        ArrayList<SubjectModel> addedSubjects = new ArrayList<>();
        String prefix = context.getString(R.string.notification_three) + " ";
        String subjectsText;

        try {
            RealmResults<StudySessionModel> sessions = realm.where(StudySessionModel.class)
                    .equalTo("date", DateUtils.getToday())
                    .findAll();

            String names = "";
            for (int i = 0; i < sessions.size(); i++) {
                // Sessions without a subject are skipped by the null check below, and contains
                // uses SubjectModel equality to drop a subject that was already listed.
                SubjectModel subject = sessions.get(i).getSubject();

                // Each subject is listed only once
                if (subject != null && !addedSubjects.contains(subject)) {
                    addedSubjects.add(subject);

                    if (TextUtils.isEmpty(names)) {
                        names = names + subject.getName();
                    } else if (i == sessions.size() - 1) {
                        names = names + " e " + subject.getName();
                    } else {
                        names = names + ", " + subject.getName();
                    }
                }
            }
            subjectsText = names + ".";
        } finally {
            realm.close();
        }

        return prefix + subjectsText;
    }

    /**
     * Returns the limits held in the static field, or null when no writer has run yet.
     */
    public static SubjectsPerDayModel getSubjectsPerDay() {
        return subjectsPerDay;
    }

    /**
     * Counts the reviews dated on the given day that are marked done, leaving out reviews whose
     * owning session is on the archive list.
     */
    public static int countDoneReviews(Date date) {
        Realm realm = Realm.getDefaultInstance();
        int count = 0;

        RealmResults<ReviewTopicModel> reviewTopicModels =
                realm.where(ReviewTopicModel.class).equalTo("date", date).findAll();

        for (ReviewTopicModel model : reviewTopicModels) {
            // Every review on the date must have a session, since getSession is dereferenced
            // without a null check.
            if (!model.getSession().isOnArchiveList()) {
                if (model.isDone()) {
                    count++;
                }
            }
        }
        realm.close();

        return count;
    }

    /**
     * Counts every review dated on the given day whose session is not archived, done or not. For
     * the same date its result is therefore never smaller than countDoneReviews.
     */
    public static long countReviewsOnDate(Date date) {
        Realm realm = Realm.getDefaultInstance();
        List<ReviewTopicModel> reviews = realm.where(ReviewTopicModel.class)
                .equalTo("date", date)
                .findAll();

        int count = 0;
        for (ReviewTopicModel r : reviews) {
            if (!r.getSession().isOnArchiveList()) {
                count++;
            }
        }

        return count;
    }

    /**
     * True when at least one subject is stored, archived subjects included, since the query has no
     * filter.
     */
    public static boolean hasSubjects() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<SubjectModel> subjects = realm.where(SubjectModel.class).findAll();
        return !subjects.isEmpty();
    }

    /**
     * Reverses the queue in place by draining it onto a stack and refilling the queue from the
     * top. The returned reference is the same queue object, so callers may ignore the return
     * value. For a queue a, b, c the stack ends with c on top and the queue comes back as c, b, a.
     * An empty queue comes back unchanged.
     */
    public static Queue<StudySessionModel> reverseQueue(Queue<StudySessionModel> queue) {
        // Create a stack of original queue
        Stack<StudySessionModel> stack = new Stack<>();

        while (!queue.isEmpty()) {
            stack.add(queue.peek());
            queue.remove();
        }

        // Fill the queue again till stack
        // becomes empty
        while (!stack.isEmpty()) {
            queue.add(stack.peek());
            stack.pop();
        }

        // Return the reversed queue
        return queue;
    }

    /**
     * Sets the session number of the given session after the previous sessions of its subject
     * and shifts the numbers of the following ones. Returns the number of sessions involved.
     */
    public static int renumberSessions(Realm realm, StudySessionModel session) {
        // A transaction is opened only when the caller has none. The commit at the end runs
        // whenever one is open, so a transaction the caller had already begun is committed by this
        // method as well.
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }

        // Earlier sessions are those of the same subject dated on or before this session,
        // excluding the session itself, sorted so that first() holds the highest session number.
        RealmResults<StudySessionModel> previousSessions = realm.where(StudySessionModel.class)
                .equalTo("subjectId", session.getSubjectId())
                .lessThanOrEqualTo("date", session.getDate())
                .notEqualTo("id", session.getId())
                .findAll()
                .sort("sessionNumber", Sort.DESCENDING);

        // The new number follows the highest earlier number, or starts at 1 when the subject has
        // no earlier session. For example, earlier sessions numbered 1 and 2 give this session
        // number 3.
        int sessionNumber;
        if (!previousSessions.isEmpty() && previousSessions.first() != null) {
            sessionNumber = previousSessions.first().getSessionNumber() + 1;
        } else {
            sessionNumber = 1;
        }
        session.setSessionNumber(sessionNumber);

        // Later sessions of the subject whose numbers already reach the new number are each passed
        // to addSessionNumber, in ascending number order. In the example above, later sessions
        // numbered 3 and 4 are both shifted.
        RealmResults<StudySessionModel> nextSessions = realm.where(StudySessionModel.class)
                .greaterThanOrEqualTo("date", session.getDate())
                .equalTo("subjectId", session.getSubjectId())
                .notEqualTo("id", session.getId())
                .greaterThanOrEqualTo("sessionNumber", sessionNumber)
                .findAll()
                .sort("sessionNumber", Sort.ASCENDING);

        for (StudySessionModel nextSession : nextSessions) {
            nextSession.addSessionNumber();
        }

        // The total counts the earlier sessions, the shifted later ones and this session: two
        // earlier and two shifted give 5. Later sessions numbered below the new number are not
        // counted.
        int total = previousSessions.size() + nextSessions.size() + 1;

        if (realm.isInTransaction()) {
            realm.commitTransaction();
        }

        return total;
    }

    /**
     * Stores the limits that regenerateStudyPlan and createStudyPlan read when they are called
     * with a null array.
     */
    public static void setSubjectsPerDay(SubjectsPerDayModel subjectsPerDay) {
        StudyPlanHelper.subjectsPerDay = subjectsPerDay;
    }

    /**
     * Regenerates the study sessions of the plan's days, those between the stored minimum and
     * maximum dates, keeping the sessions that have some data associated to them
     */
    public static void regenerateAgenda(Context context) {
        // The whole rebuild runs in one asynchronous Realm transaction. If the body throws, Realm
        // cancels every deletion and insert made in it and only the error callback runs. The
        // finally block closes this caller-thread instance as soon as the transaction has been
        // scheduled.
        Realm realm = Realm.getDefaultInstance();

        try {
            // The body runs off the UI thread, so the dialog is created and shown through
            // runOnUiThread. The context must therefore be an Activity, or the cast fails.
            realm.executeTransactionAsync(realmTransaction -> {
                ((Activity) context).runOnUiThread(() -> {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.show();
                });

                // The stored range runs from the day before the plan's first day to the day after
                // its last day (DateUtils.initDateRange), so the plan's days lie one day inside it.
                Calendar minDate = DateUtils.getMinCalendar(context);
                minDate.add(Calendar.DATE, 1);
                // minDate is more than the lower bound: it is later cleared to midnight and
                // advanced one day per pass, so it is also the cursor of the day loop up to
                // maxDate.
                Calendar maxDate = DateUtils.getMaxCalendar(context);
                maxDate.add(Calendar.DATE, -1);

                // Variables
                UserSettings userSettings = realmTransaction.where(UserSettings.class).findFirst();
                // totalMap counts the sessions generated for each subject id. Each new count
                // becomes the session number of the session being placed and, at the end, the
                // SubjectsTotal stored for that subject.
                HashMap<String, Integer> totalMap = new HashMap<>();

                // Save the sessions that have some data associated to them
                RealmList<StudySessionModel> savedSessions = new RealmList<>();
                // Only regular sessions inside the rebuild range are examined here; review
                // sessions are left out of this pass.
                RealmResults<StudySessionModel> oldSessions =
                        realmTransaction.where(StudySessionModel.class)
                                .between("date", minDate.getTime(), maxDate.getTime())
                                .equalTo("isReview", false)
                                .findAll();

                // We need to iterate here to properly delete the appointments
                for (StudySessionModel session : oldSessions) {
                    // A session is kept when it has activities, recorded study time or a
                    // chronometer. It is fetched again by id in the transaction instance so it can
                    // be re-dated and deleted later. Every other regular session in range is
                    // deleted now so the generator can plan it anew.
                    if (session.hasActivities()
                            || session.getStudyTime() > 0
                            || session.hasChronometer()) {
                        savedSessions.add(realmTransaction.where(StudySessionModel.class)
                                .equalTo("id", session.getId())
                                .findFirst());
                    } else {
                        session.deleteFromRealm();
                    }
                }

                // Remove the old sessions; AND binds tighter than OR, so each side keeps the reviews
                realmTransaction.where(StudySessionModel.class)
                        .lessThan("date", minDate.getTime())
                        .equalTo("isReview", false).or()
                        .greaterThan("date", maxDate.getTime())
                        .equalTo("isReview", false)
                        .findAll().deleteAllFromRealm();

                // Remove all the agenda list
                realmTransaction.where(AgendaModel.class).findAll().deleteAllFromRealm();

                // Remove the subject total map
                realmTransaction.where(SubjectsTotal.class).findAll().deleteAllFromRealm();

                // Variables
                HashMap<Integer, Integer> nSubjPerDay = new HashMap<>();
                // This local map shadows the static subjectsByDay field, so the rebuild leaves
                // whatever fillSubjectsByDay or buildStudyCycle stored there untouched.
                HashMap<Integer, ArrayList<SubjectModel>> subjectsByDay = new HashMap<>();
                // Setup the number of subjects per day hashmap
                for (int i = 1; i < 8; i++) {
                    // The limits come from the first stored UserSettings, which must exist.
                    // DateUtils.getDayOfWeek must return 1 to 7, the only keys created here, or
                    // the lookups in the day loop return null.
                    nSubjPerDay.put(i, userSettings.getSubjectsPerDay().getSubjectsNumberFromDay(i));
                }

                for (int i = 1; i < 8; i++) {
                    subjectsByDay.put(i, new ArrayList<>());
                }

                // Loops here:
                for (SubjectModel subject : StudyRealmQueries.getActiveSubjects()) {
                    // returns an RealmResult with the active subjects only
                    for (DayModel day : subject.getDays()) {

                        if (day.isChecked()) {
                            // A subject with fixed weekdays is listed under every checked day;
                            // getDayNumber must also stay within 1 to 7.
                            subjectsByDay.get(day.getDayNumber()).add(subject);
                        }
                    }
                }


                // subjects is the ordered cycle. The stored cycle ids are resolved to subjects in
                // the same transaction, and ids that no longer match a subject are dropped, so the
                // saved cycle shrinks when a subject was deleted.
                RealmList<SubjectModel> subjects = new RealmList<>();
                UserSettings user_settings = realmTransaction.where(UserSettings.class).findFirst();

                // Loop here
                for (SubjectIdModel id : user_settings.getUserCycle()) {
                    SubjectModel subject = realmTransaction.where(SubjectModel.class).equalTo("id", id.getId()).findFirst();

                    if (subject != null) {
                        subjects.add(subject);
                    }
                }

                RealmList<StudySessionModel> list = new RealmList<>();

                // Start at the minimum date
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                // Clearing the time keeps minDate at midnight, so the exact compareTo in the
                // restore checks can match sessions stored at midnight. formattedDate holds the
                // same day as text for DateUtils.parseDate.
                DateUtils.clearCalendarTime(minDate);
                String formattedDate = dateFormat.format(minDate.getTime());

                //------------------------------------------------- VACATION ----

                // Get the vacation list
                RealmList<VacationsModel> vacationList = new RealmList<>();
                // Vacation periods are read once. Any date inside one of them gets no sessions at
                // all, neither fixed nor cycle.
                vacationList.addAll(realmTransaction.where(VacationsModel.class).findAll());

                // Used on the subject cycle
                Integer subject_counter = 0;

                // Loop through the dates up to the maximum date
                boolean isVacation;
                // Walks every day from minDate to maxDate, both included. subject_counter is not
                // reset between days, so the cycle continues where the previous day stopped: with
                // cycle A, B, C and two free slots per day, day one gets A, B and day two gets C,
                // A.
                while (minDate.compareTo(maxDate) <= 0) {
                    isVacation = false;

                    for (VacationsModel vacation : vacationList) {
                        if (vacation.isDateWithinRange(minDate)) {
                            isVacation = true;
                            break;
                        }
                    }

                    if (!isVacation) {
                        // --------------------------------------------------------------------------
                        // Set the study session for that date
                        int dayOfWeek = DateUtils.getDayOfWeek(minDate);
                        // count is the number of subjects fixed on this weekday; the cycle only
                        // fills what the weekday limit leaves after them.
                        int count = 0;
                        // Cycle slots are the weekday limit minus the fixed subjects, never below
                        // zero. A limit of 4 with 1 fixed subject leaves 3 cycle slots; a limit of
                        // 2 with 3 fixed subjects leaves 0.
                        int subjects_to_be_added = 0;
                        int user_subjects_per_day = 0;

                        if (!subjectsByDay.get(dayOfWeek).isEmpty()) {
                            // Get the number of subjects already in this day
                            count = subjectsByDay.get(dayOfWeek).size();
                        }

                        // Get he user subject day count
                        user_subjects_per_day = nSubjPerDay.get(dayOfWeek);

                        // Check if there is any space in the subjects per day for the cycle
                        subjects_to_be_added = (user_subjects_per_day > count) ?
                                (user_subjects_per_day - count) : 0;

                        // Only go on if the number of subjects and the number of subjects theoretically
                        // added is known
                        if (subjects.size() > 0 && user_subjects_per_day != 0 && subjects_to_be_added != 0) {
                            // While it has "space" for more subjects
                            while (subjects_to_be_added != 0) {
                                // Still studying the current cycle
                                if (subject_counter < subjects.size()) {
                                    // Add to the database the planned day
                                    Integer subject_number;
                                    // Session numbers run per subject across the whole range: the
                                    // first placement of a subject gets number 1, the next 2, and
                                    // so on. Cycle placements and fixed-weekday placements share
                                    // totalMap, so both advance the same count.
                                    String id = subjects.get(subject_counter).getId();
                                    if (totalMap.containsKey(id)) {
                                        // Just add +1 to the total number of classes
                                        Integer total_number_of_classes = totalMap.get(id);
                                        totalMap.put(id, total_number_of_classes + 1);
                                        subject_number = totalMap.get(id);
                                    } else {
                                        totalMap.put(id, 1);
                                        subject_number = 1;
                                    }

                                    // Variable used to determine whether this session has been restored or not
                                    boolean addedLocally = false;
                                    // A saved session of the same subject takes the place of the
                                    // planned one when it sits on this exact date or carries the
                                    // number just assigned. It is re-dated to this day, a detached
                                    // copy goes into list, and the managed object is removed from
                                    // savedSessions and deleted. It therefore cannot be matched
                                    // again and is written back only through list.
                                    for (Iterator<StudySessionModel> iterator = savedSessions.iterator();
                                         iterator.hasNext(); ) {
                                        StudySessionModel session = iterator.next();

                                        if (session.getDate().compareTo(minDate.getTime()) == 0 &&
                                                session.getSubject().getId().equals(id)) {
                                            // Needs to force the minDate here
                                            session.setDate(DateUtils.parseDate(formattedDate));
                                            // copyFromRealm has to run before deleteFromRealm
                                            // below, because a deleted managed object can no
                                            // longer be read or copied.
                                            list.add(realmTransaction.copyFromRealm(session));

                                            // Remove it from the list (avoids overlap)
                                            iterator.remove();

                                            // Delete it from the realm objects (CAREFUL!)
                                            session.deleteFromRealm();

                                            addedLocally = true;

                                        } else if (subject_number == session.getSessionNumber() &&
                                                session.getSubject().getId().equals(id)) {
                                            // Needs to force the minDate here
                                            session.setDate(DateUtils.parseDate(formattedDate));
                                            list.add(realmTransaction.copyFromRealm(session));

                                            // Remove it from the list (avoids overlap)
                                            iterator.remove();

                                            // Delete it from the realm objects (CAREFUL!)
                                            session.deleteFromRealm();

                                            addedLocally = true;
                                        }
                                    }

                                    // Otherwise, it is a new addition
                                    if (!addedLocally) {
                                        // No saved session matched, so a new session is planned
                                        // for this subject, day and number.
                                        list.add(new StudySessionModel(subjects.get(subject_counter),
                                                DateUtils.parseDate(formattedDate),
                                                subject_number));
                                    }

                                    // Each placement uses one slot, and the loop ends only when
                                    // none are left. That is why the cycle-size guard of the
                                    // enclosing condition is required: with no subjects the wrap
                                    // branch would run forever.
                                    subjects_to_be_added--;

                                    // Go to the next item on the list
                                    subject_counter++;

                                } else // Finished the cycle list, restore it
                                {
                                    // Wrapping back to zero uses no slot; the next pass places the
                                    // first cycle subject again.
                                    subject_counter = 0;
                                }
                            }
                        }

                        // Add the subjects fixed on this week day
                        if ((nSubjPerDay.get(dayOfWeek) != 0 || count != 0)
                                && !subjectsByDay.get(dayOfWeek).isEmpty()) {
                            // count equals the size of this weekday's list, so the condition above
                            // holds whenever the weekday has fixed subjects, even with a limit of
                            // zero. Fixed subjects are placed after the cycle ones, and all of
                            // them are placed whatever the limit.
                            for (SubjectModel subject : subjectsByDay.get(dayOfWeek)) {
                                // Add to the database the planned day
                                Integer subject_number;
                                String id = subject.getId();
                                if (totalMap.containsKey(id)) {
                                    // Just add +1 to the total number of classes
                                    Integer total_number_of_classes = totalMap.get(id);
                                    totalMap.put(id, total_number_of_classes + 1);
                                    subject_number = totalMap.get(id);
                                } else {
                                    totalMap.put(id, 1);
                                    subject_number = 1;
                                }

                                // Variable used to determine whether this session has been restored or not
                                boolean addedLocally = false;

                                for (Iterator<StudySessionModel> iterator = savedSessions.iterator();
                                     iterator.hasNext(); ) {
                                    StudySessionModel session = iterator.next();

                                    if (session.getDate().compareTo(minDate.getTime()) == 0 &&
                                            session.getSubject().getId().equals(id)) {
                                        // Needs to force the minDate here
                                        session.setDate(DateUtils.parseDate(formattedDate));
                                        list.add(realmTransaction.copyFromRealm(session));

                                        // Remove it from the list (avoids overlap)
                                        iterator.remove();

                                        // Delete it from the realm objects (CAREFUL!)
                                        session.deleteFromRealm();

                                        addedLocally = true;

                                    } else if (subject_number == session.getSessionNumber() &&
                                            session.getSubject().getId().equals(id)) {
                                        // Needs to force the minDate here
                                        session.setDate(DateUtils.parseDate(formattedDate));
                                        list.add(realmTransaction.copyFromRealm(session));

                                        // Remove it from the list (avoids overlap)
                                        iterator.remove();

                                        // Delete it from the realm objects (CAREFUL!)
                                        session.deleteFromRealm();

                                        addedLocally = true;
                                    }
                                }

                                // Otherwise, it is a new addition
                                if (!addedLocally) {
                                    list.add(new StudySessionModel(subject,
                                            DateUtils.parseDate(formattedDate),
                                            subject_number));
                                }
                            }
                        }
                    }

                    // --------------------------------------------------------------------------
                    // Update the date
                    minDate.add(Calendar.DATE, 1);
                    // formattedDate is refreshed together with minDate, so the next day's sessions
                    // are parsed to that day.
                    formattedDate = dateFormat.format(minDate.getTime());
                }

                // --------------------------------------------------------------------------
                // Get the number of subjects per day
                Integer nSubjectsPerDay[] = new Integer[7];
                for (int i = 0; i < 7; i++) {
                    // Array index 0 holds weekday 1, the layout that validateDayLimits later reads
                    // back through getSubjectsNumberFromDay(day + 1).
                    nSubjectsPerDay[i] = nSubjPerDay.get(i + 1);
                }
                SubjectsPerDayModel subjectsPerDay = new SubjectsPerDayModel(nSubjectsPerDay);
                UserSettings savedSettings = realmTransaction.where(UserSettings.class).findFirst();

                // Throwing here cancels the asynchronous transaction. Every deletion above is
                // discarded and the error callback shows the retry message.
                if (!subjects.isValid()
                        || !subjectsPerDay.isValid()
                        || !list.isValid()) {
                    throw new RealmError("Objects are not valid");
                }
                // --------------------------------------------------------------------------
                // Update new total of subjects
                for (Map.Entry<String, Integer> entry : totalMap.entrySet()) {
                    String subjId = entry.getKey();
                    Integer count = entry.getValue();

                    // All SubjectsTotal rows were deleted earlier in this transaction, so a plain
                    // insert writes one row per subject with its final session count.
                    realmTransaction.insert(new SubjectsTotal(subjId, count));
                }

                // Update user settings
                RealmList<SubjectIdModel> userCycle = new RealmList<>();

                for (SubjectModel subject : subjects) {
                    // The cycle is saved back as ids in its current order, without the ids that no
                    // longer resolved to a subject.
                    userCycle.add(new SubjectIdModel(subject.getId()));
                }
                // -1 means that no earlier review cycle was read, in which case setReviewCycle is
                // skipped for the new settings.
                int reviewCycle = -1;

                // Delete the existing settings if they already exist
                if (savedSettings != null) {
                    reviewCycle = savedSettings.getReviewCycle();
                    // The old settings record is deleted and a fresh one inserted instead of being
                    // edited; the review cycle is the only value carried over.
                    savedSettings.deleteFromRealm();
                }

                // Initialize and set the user settings fields
                UserSettings userSettings_new = new UserSettings();
                userSettings_new.setUserCycle(userCycle);
                userSettings_new.setSubjectsPerDay(subjectsPerDay);
                userSettings_new.setLastMod(DateUtils.getNowString());

                // Set the review cycle int if available
                if (reviewCycle != -1)
                    userSettings_new.setReviewCycle(reviewCycle);

                // Save to db
                realmTransaction.insertOrUpdate(list);
                // Sessions and settings are written last, so everything before this point can
                // still be cancelled by the validity check.
                realmTransaction.insertOrUpdate(userSettings_new);

            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // Dismiss the progress dialog
                    if (progressDialog != null && progressDialog.getWindow() != null) {
                        progressDialog.dismiss();
                    }
                    // The field is cleared in both callbacks so the next operation does not see a
                    // stale dialog. dismiss is only called when the dialog has a window.
                    progressDialog = null;

                    // The need-to-update flag is set only after a successful commit. A screen
                    // other than MainActivity is then closed with result code 750 for its caller.
                    PreferencesHelper.setNeedToUpdate(context, true);

                    // Go back
                    if (!(context instanceof MainActivity)) {
                        ((Activity) context).setResult(750);
                        ((Activity) context).finish();
                    }
                }
            }, error -> {
                // Dismiss the progress dialog
                if (progressDialog != null && progressDialog.getWindow() != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                // On failure the data keeps the state it had before the transaction; the error is
                // only logged and shown as a toast.
                error.printStackTrace();
                // Show a warning
                Toast.makeText(context, R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();
            });

        } finally {
            realm.close();
        }
    }

    /**
     * Rebuilds the static subjectsByDay map from the given subjects. Keys 1 to 7 are reset to
     * empty lists first, so earlier content is dropped. Each subject is then added under every
     * checked day. A day number outside 1 to 7 finds no list and raises a NullPointerException.
     */
    public static void fillSubjectsByDay(RealmList<SubjectModel> subjects) {
        for (int i = 1; i < 8; i++) {
            subjectsByDay.put(i, new ArrayList<>());
        }

        for (SubjectModel subject : subjects) {
            for (DayModel day : subject.getDays()) {
                if (day.isChecked()) {
                    subjectsByDay.get(day.getDayNumber()).add(subject);
                }
            }
        }
    }

    /**
     * Sums the recorded study time of today's non-archived sessions into the notification text. A
     * total of zero gives the first message. Any other total is formatted by
     * DateUtils.formatDurationHm and placed between the two parts of the second message.
     */
    public static String buildStudyTimeText(Context context) {
        Date dateNow = DateUtils.getToday();

        // Get all the sessions
        RealmList<StudySessionModel> sessions =
                StudyPlanHelper.getSessionsForDay(dateNow, false);

        // Sum the study time of the sessions
        int total_study_time_in_seconds = 0;
        // The total is kept in seconds as an int and only converted to display
        // form after the loop.
        for (StudySessionModel session : sessions) {
            total_study_time_in_seconds += session.getStudyTime();
        }

        // Build the notification text
        String notificationText;
        if (total_study_time_in_seconds == 0) {
            notificationText = context.getString(R.string.notification_one);
        } else {
            String total_study_time = DateUtils.formatDurationHm(total_study_time_in_seconds);
            notificationText = context.getString(R.string.notification_two_a) + " "
                    + total_study_time + context.getString(R.string.notification_two_b);
        }

        return notificationText;
    }

    /**
     * Moves unstudied cycle sessions from the days before today into today and the days after it.
     * It walks back from yesterday until the first day with recorded study, queues the unstudied
     * cycle sessions it passes, then shifts them forward day by day. Like the generators, it runs
     * in one asynchronous transaction and needs an Activity context.
     */
    public static synchronized void reorganizeDelayedSessions(Context context) {
        // Realm instance
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransactionAsync(realmTransaction -> {
                ((Activity) context).runOnUiThread(() -> {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.show();
                });

                // Get yesterday's date and today's date
                Date yesterday = DateUtils.getDateOffsetFromToday(-1);
                Date today = DateUtils.getToday();

                // Queue to store previous sessions
                Queue<StudySessionModel> previousSessionsQueue = new LinkedList<>();
                // Get the session of the day before until the minimum date
                Date iteratorDate = yesterday;

                // The backward walk stops at whichever comes first: the minimum date, which after
                // excludes, or a day on which any session has study time.
                while (iteratorDate.after(DateUtils.getMinDate(context))) {
                    // Get the sessions of the day
                    RealmList<StudySessionModel> sessions =
                            StudyPlanHelper.getStudySessions(iteratorDate);

                    // See if there is at least one session that has been studied in this day
                    Collections.reverse(sessions);
                    // Each day's list is reversed, so the queue receives that day's sessions from
                    // last to first. Together with the backward walk, the queue holds the newest
                    // session first until reverseQueue runs.
                    boolean breakOut = false;

                    // Sessions met before the first studied one in reversed order are already
                    // queued, so the day that stops the walk can still contribute its later
                    // unstudied sessions. Sessions of fixed subjects, cycle -1, are left in place.
                    for (StudySessionModel session : sessions) {
                        // Need to check all items that still need study
                        if (session.getStudyTime() > 0) {
                            breakOut = true;
                            break;
                        }

                        // no study time recorded at all
                        if (session.getStudyTime() == 0) {
                            // IMPORTANT: cycle != -1 means that will be some item to be studied in the future, otherwise does not matter their study time
                            if (session.getSubject().getCycle() != -1) {
                                // Add to the queue (will redistribute the time later)
                                previousSessionsQueue.add(session);
                            }
                        }
                    }

                    // Stop at the first day with a studied session
                    if (breakOut) {
                        break;
                    }

                    // Decrement the day by one
                    iteratorDate = DateUtils.addDays(iteratorDate, -1);
                }

                // Reverse the list of old sessions
                reverseQueue(previousSessionsQueue);

                // After the reversal the queue is in date order, oldest unstudied session first,
                // and today is the cursor of the forward walk.
                int remainingSessions;

                // Before the maximum date, each cycle session of the current day is swapped with
                // the queue head: the head takes the day and the day's own session goes to the
                // tail. One removal and one addition per swap keep the queue length fixed, so the
                // queue cannot run empty in that branch and the loop ends only through the other
                // one.
                while (!previousSessionsQueue.isEmpty()) {
                    if (today.before(DateUtils.getMaxDate(context))) {
                        RealmList<StudySessionModel> currentSessions =
                                StudyPlanHelper.getStudySessions(today);

                        for (StudySessionModel session : currentSessions) {
                            if (session.getSubject().getCycle() != -1) {
                                // Get a session from the oldSessionsList
                                StudySessionModel previousSession = previousSessionsQueue.remove();
                                previousSession.setDate(today);
                                previousSession.getSubject();

                                // Add the current session to the queue
                                previousSessionsQueue.add(session);
                            }
                        }
                        // In this branch the day always advances, however many swaps took place.
                        today = DateUtils.addDays(today, 1);
                        continue;
                    }

                    // From the maximum date on, countSubjectsStudied gives the number of slots:
                    // the cycle sessions already on that date, or the weekday limit when the date
                    // has no sessions.
                    remainingSessions = countSubjectsStudied(today);
                    // Check to see how many slots are left for that day
                    while (!previousSessionsQueue.isEmpty() && remainingSessions > 0) {
                        // Get a session from the oldSessionsList
                        StudySessionModel previousSession = previousSessionsQueue.remove();
                        previousSession.setDate(today);
                        remainingSessions--;
                    }

                    // Once all the slots of that date are filled,
                    // we proceed to the next one
                    if (remainingSessions == 0) {
                        // A day is left only when all its slots were filled; if the queue empties
                        // first, the outer loop ends on that same day. A day that reports zero
                        // slots is passed over at once.
                        today = DateUtils.addDays(today, 1);
                    }
                }

            }, () -> {
                // Dismiss the progress dialog
                if (progressDialog != null && progressDialog.getWindow() != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                // Set the day so this does not happen again
                SharedPreferences dismissedPrefs = context.getSharedPreferences("delayedSessions",
                        Context.MODE_PRIVATE);
                // Today's date and a dismissed flag are saved in the delayedSessions preferences
                // as two separate edits. Together they mark the reorganization as done for today.
                dismissedPrefs.edit().putString("date", DateUtils.getTodayString()).apply();
                // Set the boolean to dismissed
                dismissedPrefs.edit().putBoolean("dismissedToday", true).apply();

                // Show a warning
                Toast.makeText(context, R.string.dialog_success_reorganize_agenda, Toast.LENGTH_SHORT).show();

                // We need to restore the items on the calendar list
                if (context instanceof MainActivity) {
                    ((MainActivity) context).refreshNavigationSelection(100, -99);
                }

            }, error -> {
                // Dismiss the progress dialog
                if (progressDialog != null && progressDialog.getWindow() != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                // Show a warning
                Toast.makeText(context, R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();
            });

        } finally {
            // Close the realm
            realm.close();
            // This runs in the finally block right after the transaction is scheduled, not after
            // it completes. It removes every stored agenda whether the reorganization succeeds or
            // fails.
            deleteAllAgenda();
        }
    }

    /**
     * Checks whether the weekday choice in days would put more fixed subjects on a day than
     * allowed. It shows a warning dialog naming the offending days and returns true when any day
     * is over. Each day's allowance is its limit plus one for every day the subject already has
     * checked.
     */
    public static boolean validateSubjectDays(Context context,
                                              SubjectModel subject,
                                              RealmList<DayModel> days,
                                              @Nullable SubjectsPerDayModel modifiedSubjectsPerDay) {
        Realm realm = Realm.getDefaultInstance();
        boolean shouldShowDialog = false;

        try {
            UserSettings userSettings = realm.where(UserSettings.class).findFirst();
            int[] subjectsPerDay;
            // Without modifiedSubjectsPerDay the stored limits are used and also copied into the
            // static subjectsPerDay field as a side effect; with it, the static field is left
            // alone. At least one of the two sources has to be available.
            if (modifiedSubjectsPerDay == null && userSettings != null) {
                subjectsPerDay = (StudyPlanHelper.subjectsPerDay = userSettings.getSubjectsPerDay()).toArray();
            } else {
                subjectsPerDay = modifiedSubjectsPerDay.toArray();
            }

            // Include the days already selected for the subject
            for (DayModel day : subject.getDays()) {
                if (day.isChecked()) {
                    // Days the subject already has count toward its own allowance. A day with
                    // limit 2 that the subject already uses gets limit 3, which the subject's own
                    // tick in days then uses up.
                    subjectsPerDay[day.getDayNumber() - 1]++;
                }
            }

            RealmList<SubjectModel> allSubjects = StudyRealmQueries.getActiveSubjects();

            boolean[] excessiveDaysFlags = new boolean[7];
            int numExcessiveDays = 0;

            for (int day = 0; day < 7; day++) {
                int limitForThisDay = subjectsPerDay[day];
                int count = 0;
                for (SubjectModel s : allSubjects) {
                    // Only fixed subjects, whose cycle is -1, are counted. The subject being
                    // edited is skipped, so the new selection in days stands in for its stored
                    // days.
                    if (s.getCycle() == -1 && !s.getId().equals(subject.getId())) {
                        if (s.isDayChecked(day)) {
                            count++;
                        }
                    }
                }
                // days must hold seven entries, indexed 0 to 6 like the limit array.
                if (days.get(day).isChecked()) {
                    count++;
                }

                // For example, limit 2 with two other fixed subjects on the day and the day ticked
                // in days gives 3 > 2, so that day is flagged.
                if (count > limitForThisDay) {
                    excessiveDaysFlags[day] = true;
                    numExcessiveDays++;
                    shouldShowDialog = true;
                }
            }
            if (shouldShowDialog) {

                // Show a dialog about the excessive day(s), informing the user
                StringBuilder days_message = new StringBuilder(
                        context.getString(R.string.dialog_desc_excessive_subj_number) + " "
                );

                // Commas are placed by counting down the flagged days. With Monday, Wednesday and
                // Friday flagged, the first two get a comma after them and the last is followed
                // only by the period: "Monday, Wednesday, Friday.".
                for (int day = 0; day < 7; day++) {
                    if (excessiveDaysFlags[day]) {
                        // The weekday names from DateUtils.getWeekdays are read with the same
                        // 0-based index that the arrays use.
                        days_message.append(DateUtils.getWeekdays(context).get(day));
                        if (numExcessiveDays > 1) {
                            days_message.append(", ");
                            numExcessiveDays--;
                        }
                    }
                }
                days_message.append(".");

                // Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Chain together various setter methods to set the dialog characteristics
                builder.setTitle(R.string.dialog_warning)
                        .setMessage(days_message.toString())
                        .setPositiveButton(android.R.string.yes, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }


        } finally {
            realm.close();
        }
        // The result only reports that a limit was exceeded. The dialog has no button callback, so
        // the caller decides what a true result means.
        return shouldShowDialog;
    }

    /**
     * Moves the pending cycle sessions of the given date forward and increments the total of
     * the subject's sessions.
     */
    public static synchronized void rescheduleSessions(Context context,
                                                       String excludedSessionId,
                                                       String subjectId,
                                                       Date date) {
        // Starts a database transaction
        Realm realm = Realm.getDefaultInstance();

        // Takes the unstudied cycle sessions of date, except the one with excludedSessionId, and
        // pushes them forward. The first day keeps one slot free, days before the maximum date
        // swap their cycle sessions with the queue, and days from the maximum date on take queued
        // sessions into their free slots. Vacation days are passed over, and afterwards the
        // SubjectsTotal of subjectId is increased.
        try {
            realm.executeTransactionAsync(new Realm.Transaction() {
                /**
                 * Fills the free slots of a date with the queued sessions.
                 * @param sessionDate date to check available slots
                 * @param oldSessionsQueue a queue of the older sessions
                 * @param relevantSlot number of slots of the date kept free
                 * @return the next date when all the slots were filled, otherwise the same date
                 */
                private Date fillSessions(Date sessionDate,
                                          Queue<StudySessionModel> oldSessionsQueue,
                                          int relevantSlot) {
                    // Get the remaining sessions
                    int remainingSessions = getRemainingSubjectSlots(sessionDate) - relevantSlot;
                    // Check to see how many slots are left for that day
                    while (!oldSessionsQueue.isEmpty() && remainingSessions > 0) {
                        // Get a session from the oldSessionsList and set the current date
                        oldSessionsQueue.remove().setDate(sessionDate);
                        // Up to remainingSessions queued sessions move into the date, oldest
                        // first. For example, 3 free slots with relevantSlot 1 let two queued
                        // sessions move in. getRemainingSubjectSlots never returns below zero, so
                        // with relevantSlot 0 the count never starts negative.
                        remainingSessions--;
                    }

                    // Once all the slots of that date are filled, we proceed to the next one
                    if (remainingSessions == 0) {
                        // A date is left only when its slots reached exactly zero. If the queue
                        // empties first, or the count started below zero, the same date is
                        // returned and the caller decides how to move on.
                        return DateUtils.addDays(sessionDate, 1);
                    }

                    return sessionDate;
                }

                // The transaction's realm parameter shadows the caller's instance, so the queries
                // written directly in this body run on the transaction's own Realm.
                @Override
                public void execute(Realm realm) {
                    // Open the progress dialog
                    ((Activity) context).runOnUiThread(() -> {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.show();
                    });

                    // Parse the date
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    DateUtils.clearCalendarTime(calendar);
                    // The date is cut to midnight so it matches the stored session dates in the
                    // equality queries.
                    Date iteratorDate = calendar.getTime();

                    // Get the list of vacations
                    RealmList<VacationsModel> vacationList = new RealmList<>();
                    // Vacation periods are read once and checked for every date the loop reaches.
                    vacationList.addAll(realm.where(VacationsModel.class).findAll());

                    // Get the generation date
                    Date maxDate = DateUtils.getMaxDate(context);
                    // Queue to store previous sessions
                    Queue<StudySessionModel> oldSessionsList = new LinkedList<>();

                    // Get the sessions of the date
                    RealmList<StudySessionModel> oldSessions = getStudySessions(iteratorDate);

                    // Process the first day
                    for (StudySessionModel session : oldSessions) {
                        // Need to check all items that still need study
                        if (!session.getId().equals(excludedSessionId) &&
                                session.getSubject().getCycle() != -1 &&
                                session.getStudyTime() <= 0) {

                            // Add to the queue (will redistribute the time later)
                            oldSessionsList.add(session);
                        }
                    }
                    // Keep one slot of the first day free
                    iteratorDate = fillSessions(iteratorDate, oldSessionsList, 1);

                    // The queue holds the date's cycle sessions without study time, minus the
                    // excluded one. The first day was filled with relevantSlot 1, so it offers one
                    // slot fewer than it has free.
                    boolean isVacation;
                    // Each pass either swaps or fills. The swap branch removes one queued session
                    // for each one it adds, so only the fill branch, from the maximum date on, can
                    // empty the queue.
                    while (!oldSessionsList.isEmpty()) {
                        isVacation = false;
                        // See if any old session should be added to a vacation, prohibiting it
                        for (VacationsModel vacation : vacationList) {
                            if (vacation.isDateWithinRange(iteratorDate)) {
                                isVacation = true;
                                break;
                            }
                        }

                        // A vacation day gets nothing; the loop only advances to the next day.
                        if (!isVacation) {
                            // Check to see how many slots are left for that day
                            if (!iteratorDate.before(maxDate)) {
                                // Fill the sessions and we advance again
                                iteratorDate = fillSessions(iteratorDate, oldSessionsList, 0);
                                // continue skips the day increment at the bottom, because
                                // fillSessions already returns the next date once the current one
                                // is full.
                                continue;
                            } else {
                                // Get the sessions of the day
                                RealmList<StudySessionModel> currentSessions =
                                        StudyPlanHelper.getStudySessions(iteratorDate);

                                StudyPlanHelper.getRemainingSubjectSlots(iteratorDate);

                                for (StudySessionModel session : currentSessions) {
                                    // Only cycle sessions are swapped: the queue head takes this
                                    // day, and the day's own session joins the tail to be placed
                                    // later.
                                    if (session.getSubject().getCycle() != -1) {
                                        // Get a session from the oldSessionsList
                                        StudySessionModel previousSession =
                                                oldSessionsList.remove();
                                        previousSession.setDate(iteratorDate);
                                        previousSession.getSubject();

                                        // Add the current session to the queue list
                                        oldSessionsList.add(session);
                                    }
                                }
                            }
                        }

                        // Add by one day
                        iteratorDate = DateUtils.addDays(iteratorDate, 1);
                    }

                    // Increment the values in the database
                    SubjectsTotal totalSubjects =
                            realm.where(SubjectsTotal.class)
                                    .equalTo("subjId", subjectId)
                                    .findFirst();
                    // Just add +1 to the total number of classes
                    if (totalSubjects != null) {
                        // The total for subjectId is increased whether or not any session moved.
                        // When no total exists yet, a new SubjectsTotal is created from the id
                        // alone.
                        totalSubjects.addCount(1);
                    } else {
                        realm.copyToRealm(new SubjectsTotal(subjectId));
                    }

                }
            }, () -> {
                // Dismiss the progress dialog
                if (progressDialog != null && progressDialog.getWindow() != null) {
                    progressDialog.dismiss();
                }
                // After the commit, the agendas from date to the maximum date are deleted, so
                // getAgendaList builds them again from the moved sessions. The Activity then
                // finishes with RESULT_OK.
                progressDialog = null;

                // Show a warning
                Toast.makeText(context, R.string.dialog_success_reorganize_agenda, Toast.LENGTH_SHORT)
                        .show();

                // Remove from the agenda all the sessions
                deleteAgendaFrom(context, date);

                ((Activity) context).setResult(Activity.RESULT_OK);
                ((Activity) context).finish();
            }, error -> {
                // Dismiss the progress dialog
                if (progressDialog != null && progressDialog.getWindow() != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                // Show a warning
                Toast.makeText(context, R.string.dialog_error_try_again, Toast.LENGTH_SHORT)
                        .show();
            });

        } finally {
            // Close realm
            realm.close();
        }
    }

    /**
     * Works like validateSubjectDays but without a subject being edited. Every fixed subject is
     * counted, plus one for each day ticked in days, against the stored limits or
     * modifiedSubjectsPerDay. Returns true and shows the warning dialog when any day goes over.
     */
    public static boolean validateDayLimits(Context context,
                                            RealmList<DayModel> days,
                                            @Nullable SubjectsPerDayModel modifiedSubjectsPerDay) {
        Realm realm = Realm.getDefaultInstance();
        boolean shouldShowDialog = false;

        try {
            // We need to get the subjects per day from the database
            UserSettings userSettings = realm.where(UserSettings.class).findFirst();
            if (modifiedSubjectsPerDay == null && userSettings != null) {
                // Without modifiedSubjectsPerDay the static field is refreshed from the stored
                // settings. When the settings are missing too, the static field must already hold
                // limits from an earlier call.
                subjectsPerDay = userSettings.getSubjectsPerDay();
            }

            // Get the subjects
            RealmList<SubjectModel> subjects = StudyRealmQueries.getActiveSubjects();

            boolean[] excessiveDaysFlags = new boolean[7];
            int numExcessiveDays = 0;

            for (int day = 0; day < 7; day++) {
                // The model is asked with weekday numbers 1 to 7, while the loop index and days
                // use 0 to 6.
                int limit_per_day = (modifiedSubjectsPerDay == null)
                        ? subjectsPerDay.getSubjectsNumberFromDay(day + 1)
                        : modifiedSubjectsPerDay.getSubjectsNumberFromDay(day + 1);

                int subjCounter = 0;

                // Get each subject and compare it to the day
                for (SubjectModel subject : subjects) {
                    // Only take into account the subjects inside the cycle
                    if (subject.getCycle() == -1 && subject.isDayChecked(day)) {
                        subjCounter++;
                    }
                }

                if (days.get(day).isChecked()) {
                    subjCounter++;
                }

                // For example, limit 3 with three fixed subjects on the day and the day ticked in
                // days gives 4 > 3, so the day is flagged.
                if (subjCounter > limit_per_day) {
                    excessiveDaysFlags[day] = true;
                    numExcessiveDays++;
                    shouldShowDialog = true;
                }
            }

            if (shouldShowDialog) {
                // Show a dialog about the excessive day(s), informing the user

                StringBuilder days_message = new StringBuilder(
                        context.getString(R.string.dialog_desc_excessive_subj_number) + " ");

                for (int day = 0; day < 7; day++) {
                    if (excessiveDaysFlags[day]) {
                        days_message.append(DateUtils.getWeekdays(context).get(day));
                        if (numExcessiveDays > 1) {
                            days_message.append(", ");
                            numExcessiveDays--;
                        }
                    }
                }
                days_message.append(".");

                // Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Chain together various setter methods to set the dialog characteristics
                builder.setTitle(R.string.dialog_warning)
                        .setMessage(days_message.toString())
                        .setPositiveButton(android.R.string.yes, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        } finally {
            // Close realm instance
            realm.close();
        }

        return shouldShowDialog;
    }

    /**
     * Wraps each subject id in a new SubjectIdModel, keeping the order. This is the form the
     * generators use for the cycle they store in UserSettings.
     */
    public static RealmList<SubjectIdModel> toSubjectIds(RealmList<SubjectModel> subjects) {
        RealmList<SubjectIdModel> subjectIds = new RealmList<>();

        // Loop here
        for (SubjectModel subject : subjects) {
            subjectIds.add(new SubjectIdModel(subject.getId()));
        }

        return subjectIds;
    }

    /**
     * Checks proposed limits, given as an array indexed 0 to 6, against the fixed subjects already
     * stored. Unlike validateDayLimits, no extra selection is added, so a day is flagged only when
     * its fixed subjects alone exceed the proposed limit.
     */
    public static boolean validateDayLimitsArray(Context context, int[] subjectsPerDay) {
        // Same as validate day limits, but overrides the constraints for the ideal number of subjects
        Realm realm = Realm.getDefaultInstance();
        boolean shouldShowDialog = false;

        try {
            // Get the subjects
            RealmList<SubjectModel> subjects = StudyRealmQueries.getActiveSubjects();

            boolean[] excessiveDaysFlags = new boolean[7];
            int numExcessiveDays = 0;

            // Show the warning
            for (int day = 0; day < subjectsPerDay.length; day++) {
                // The check loop follows the array length, while the message loop below always
                // reads seven flags.
                int limit_per_day = subjectsPerDay[day];
                int subjCounter = 0;

                // Get each subject and compare it to the day
                for (SubjectModel subject : subjects) {
                    // Only take into account the subjects inside the cycle
                    if (subject.getCycle() == -1) {
                        if (subject.isDayChecked(day)) {
                            subjCounter++;
                        }
                    }
                }

                if (subjCounter > limit_per_day) {
                    excessiveDaysFlags[day] = true;
                    numExcessiveDays++;
                    shouldShowDialog = true;
                }
            }

            if (shouldShowDialog) {
                // Show a dialog about the excessive day(s), informing the user

                StringBuilder days_message = new StringBuilder(
                        context.getString(R.string.dialog_desc_excessive_subj_number) + " ");

                for (int day = 0; day < 7; day++) {
                    if (excessiveDaysFlags[day]) {
                        days_message.append(DateUtils.getWeekdays(context).get(day));
                        if (numExcessiveDays > 1) {
                            days_message.append(", ");
                            numExcessiveDays--;
                        }
                    }
                }
                days_message.append(".");

                // Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Chain together various setter methods to set the dialog characteristics
                builder.setTitle(R.string.dialog_warning)
                        .setMessage(days_message.toString())
                        .setPositiveButton(android.R.string.yes, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        } finally {
            // Close realm instance
            realm.close();
        }

        return shouldShowDialog;
    }

    /**
     * Cuts every session date whose hour of day is not zero back to midnight and returns all
     * sessions in one list. Each change runs in its own executeTransaction, so the caller must not
     * hold an open transaction on realm, since Realm rejects nested transactions.
     */
    public static RealmList<StudySessionModel> normalizeSessionDates(Realm realm) {
        // Get all the study sessions that received the wrong date and adjust it appropriately
        RealmList<StudySessionModel> sessionsList = new RealmList<>();
        RealmResults<StudySessionModel> sessions = realm.where(StudySessionModel.class).findAll();
        for (StudySessionModel session : sessions) {
            Calendar calendar = Calendar.getInstance();
            Date date = session.getDate();
            calendar.setTime(date);
            // Only the hour field is inspected, in the default time zone of Calendar.getInstance,
            // so a date at 00:30 keeps its minutes.
            if (calendar.get(Calendar.HOUR_OF_DAY) != 0) {
                realm.executeTransaction(transaction -> {
                    // Parse to the correct value
                    DateUtils.clearCalendarTime(calendar);
                    session.setDate(calendar.getTime());
                });
            }
        }
        // The returned list holds every session, changed or not, in query order.
        sessionsList.addAll(sessions);
        return sessionsList;
    }

    /**
     * Builds the ordered study cycle from the subjects that are not archived: cycle 3 subjects
     * appear three times, cycle 2 subjects twice and cycle 1 subjects once, spread over five
     * rounds. Subjects with any other cycle value stay out of the cycle and go into the static
     * subjectsByDay map under their checked days. The subjects preferences file is cleared as a
     * side effect.
     */
    public static RealmList<SubjectModel> buildStudyCycle(Context context,
                                                          RealmList<SubjectModel> subjects) {
        RealmList<SubjectModel> subjectsC1 = new RealmList<>();
        RealmList<SubjectModel> subjectsC2 = new RealmList<>();
        RealmList<SubjectModel> subjectsC3 = new RealmList<>();

        // Static HashMap, used to choose which subjects belong to each day
        // Design similar to subjectsPerDay
        for (int i = 1; i < 8; i++) {
            // The static map is reset first, so only the subjects passed in this call are listed
            // per day.
            subjectsByDay.put(i, new ArrayList<>());
        }

        List<SubjectModel> study_cycle = new RealmList<>();

        // Clear the stored subject preferences
        context.getSharedPreferences("subjects", Context.MODE_PRIVATE).edit().clear().apply();

        for (SubjectModel subject : subjects) {
            if (!subject.isArchived()) {
                if (subject.getCycle() == 2) {
                    // Cycle 2
                    subjectsC2.add(subject);
                } else if (subject.getCycle() == 3) {
                    // Cycle 3
                    subjectsC3.add(subject);
                } else if (subject.getCycle() == 1) {
                    // First cycle, add to auxiliary list
                    subjectsC1.add(subject);
                } else {
                    // Remaining subjects, the ones that do not have a low/high priority
                    // Loops here:
                    for (DayModel day : subject.getDays()) {
                        if (day.isChecked()) {
                            subjectsByDay.get(day.getDayNumber()).add(subject);
                        }
                    }
                }
            }
        }

        // Split the 1st cycle into five parts
        int daysPerCycle;
        // Each round takes a fifth of the cycle 1 subjects, rounded down, plus one. With 12
        // subjects that is 3 per round, so rounds one to four take 3 each and round five takes
        // none. With 4 subjects each round takes 1 and round five is empty.
        daysPerCycle = (subjectsC1.size() / 5) + 1;

        int cycle1_counter = 0;

        // Five rounds: odd rounds add the 3rd cycle, even rounds the 2nd one,
        // and each round adds a part of the 1st cycle
        for (int x = 1; x < 6; x++) {
            // See if is even or not, to define the cycle
            if (x % 2 == 1) {
                // Add the 3rd cycle
                if (!subjectsC3.isEmpty()) {
                    // Rounds 1, 3 and 5 start with all cycle 3 subjects and rounds 2 and 4 with
                    // all cycle 2 subjects. With C3 = [A], C2 = [B] and C1 = [c1, c2, c3, c4], the
                    // cycle reads A c1 B c2 A c3 B c4 A.
                    study_cycle.addAll(subjectsC3);
                }
            } else {
                // Add the 2nd cycle
                if (!subjectsC2.isEmpty()) {
                    study_cycle.addAll(subjectsC2);
                }
            }

            for (int y = 0; y < daysPerCycle; y++) {
                // cycle1_counter is shared across rounds, so each cycle 1 subject is placed
                // exactly once and later rounds stop as soon as all are used.
                if (cycle1_counter == subjectsC1.size()) {
                    // All the 1st cycle subjects were added
                    break;
                } else {
                    study_cycle.add(subjectsC1.get(cycle1_counter));
                    cycle1_counter++;
                }
            }
        }
        // study_cycle was created as a RealmList, so the cast back succeeds; the list is not
        // stored and only refers to the subjects.
        return (RealmList<SubjectModel>) study_cycle;
    }

    /**
     * Rebuilds sessions from today to the maximum date from the cycle and the fixed weekdays. With
     * isFirstMessage it only adds sessions and, on success, finishes setup by scheduling
     * notifications and opening MainActivity. Otherwise it first keeps sessions with study data in
     * that range, deletes the rest together with the agendas there and all SubjectsTotal rows, and
     * on success closes the calling screen. Limits come from subjectsPerDayArray or the static
     * subjectsPerDay; the cycle comes from customCycle ids or the stored user cycle.
     */
    public static void regenerateStudyPlan(Context context,
                                           boolean isFirstMessage,
                                           @Nullable int[] subjectsPerDayArray,
                                           @Nullable List<String> customCycle) {

        // Open instance
        Realm realm = Realm.getDefaultInstance();

        try {
            // As in regenerateAgenda, the body runs off the UI thread and context must be an
            // Activity for the dialog to be shown.
            realm.executeTransactionAsync(realmTransaction -> {
                ((Activity) context).runOnUiThread(() -> {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.show();
                });

                // Variables
                HashMap<String, Integer> totalMap = new HashMap<>();

                // If this is NOT the config screen, keep the user study time!!!
                RealmList<StudySessionModel> sessionsToSave = new RealmList<>();

                // On the first run nothing is deleted and sessionsToSave stays empty, so every
                // planned session is new.
                if (!isFirstMessage) {
                    // Get the min/max dates
                    Date minDate = DateUtils.getToday();
                    // The range runs from today through the maximum date, read as text and parsed
                    // back. Sessions before today are left untouched.
                    Date maxDate = DateUtils.parseDate(DateUtils.getMaxDateString(context));

                    // Save the sessions that have some data associated to them
                    RealmResults<StudySessionModel> oldSessions =
                            realmTransaction.where(StudySessionModel.class)
                                    .between("date", minDate, maxDate)
                                    .equalTo("isReview", false)
                                    .findAll();

                    // We need to iterate here to properly delete the appointments
                    for (StudySessionModel session : oldSessions) {
                        // Same keep rule as regenerateAgenda: a session with activities, study
                        // time or a chronometer is kept for restoring, and any other one is
                        // deleted.
                        if (session.hasActivities()
                                || session.getStudyTime() > 0
                                || session.hasChronometer()) {
                            sessionsToSave.add(realmTransaction.where(StudySessionModel.class)
                                    .equalTo("id", session.getId())
                                    .findFirst());
                        } else {
                            session.deleteFromRealm();
                        }
                    }

                    // Remove all the agenda list
                    realmTransaction.where(AgendaModel.class)
                            .between("date", minDate, maxDate)
                            .findAll().deleteAllFromRealm();

                    // We need to generate a new list map
                    realmTransaction.where(SubjectsTotal.class).findAll().deleteAllFromRealm();
                }

                // Variables
                HashMap<Integer, Integer> nSubjPerDay = new HashMap<>();
                HashMap<Integer, ArrayList<SubjectModel>> subjectsByDay = new HashMap<>();

                // Setup the number of subjects per day hashmap
                if (subjectsPerDayArray == null) {
                    for (int i = 1; i < 8; i++) {
                        // With no array, the static subjectsPerDay must already be set through
                        // setSubjectsPerDay or validateSubjectDays, or this call fails.
                        nSubjPerDay.put(i, StudyPlanHelper.getSubjectsPerDay()
                                .getSubjectsNumberFromDay(i));

                    }

                } else {
                    // Use the temporary auxiliary array
                    for (int i = 1; i < 8; i++) {
                        // The array is indexed 0 to 6 and shifted to keys 1 to 7.
                        nSubjPerDay.put(i, subjectsPerDayArray[i - 1]);
                    }
                }

                for (int i = 1; i < 8; i++) {
                    subjectsByDay.put(i, new ArrayList<>());
                }

                // Loops here:
                for (SubjectModel subject : StudyRealmQueries.getActiveSubjects()) {
                    // returns an RealmResult with the active subjects only
                    for (DayModel day : subject.getDays()) {

                        if (day.isChecked()) {
                            subjectsByDay.get(day.getDayNumber()).add(subject);
                        }
                    }
                }

                RealmList<SubjectModel> subjects = new RealmList<>();

                if (customCycle != null) {
                    for (String subjId : customCycle) {
                        // customCycle ids take precedence over the stored cycle and keep their
                        // given order.
                        SubjectModel subject = realmTransaction.where(SubjectModel.class).equalTo("id", subjId).findFirst();
                        subjects.add(subject);
                    }

                } else {
                    // The stored cycle is read from the first UserSettings, skipping ids that no
                    // longer match a subject.
                    UserSettings user_settings = realmTransaction.where(UserSettings.class).findFirst();

                    // Loop here
                    for (SubjectIdModel id : user_settings.getUserCycle()) {
                        SubjectModel subject = realmTransaction.where(SubjectModel.class).equalTo("id", id.getId()).findFirst();

                        if (subject != null) {
                            subjects.add(subject);
                        }
                    }
                }

                RealmList<StudySessionModel> list = new RealmList<>();

                // Get the current date
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                // The walk starts today at midnight, the same instant that DateUtils.parseDate
                // gives for formattedDate.
                Calendar minDate = Calendar.getInstance();
                minDate.setTime(DateUtils.getToday());
                minDate.set(Calendar.HOUR_OF_DAY, 0);
                minDate.set(Calendar.MINUTE, 0);
                minDate.set(Calendar.SECOND, 0);
                minDate.set(Calendar.MILLISECOND, 0);
                String formattedDate = dateFormat.format(minDate.getTime());

                //------------------------------------------------- VACATION ----

                // Get the vacation list
                RealmList<VacationsModel> vacationList = new RealmList<>();
                vacationList.addAll(realmTransaction.where(VacationsModel.class).findAll());

                // Get the maximum date: the plan's last day, the day before the stored maximum
                // once the main screen has stored the range; the first plan has none stored yet.
                Calendar maxDate = DateUtils.getMaxCalendar(context);
                if (!isFirstMessage)
                    maxDate.add(Calendar.DATE, -1);

                // The subject counter, used on the subject cycle
                Integer subject_counter = 0;

                // Loop through the dates up to the maximum date
                boolean isVacation;
                // Same day loop as regenerateAgenda: vacation days are passed over, cycle slots
                // are filled first with a counter carried across days, fixed subjects are added
                // after them, and saved sessions are restored by date or by session number.
                while (minDate.compareTo(maxDate) <= 0) {
                    isVacation = false;

                    for (VacationsModel vacation : vacationList) {
                        if (vacation.isDateWithinRange(minDate)) {
                            isVacation = true;
                            break;
                        }
                    }

                    if (!isVacation) {
                        // --------------------------------------------------------------------------
                        // Set the study session for that date
                        int dayOfWeek = DateUtils.getDayOfWeek(minDate);
                        int count = 0;
                        int subjects_to_be_added = 0;
                        int user_subjects_per_day = 0;

                        if (!subjectsByDay.get(dayOfWeek).isEmpty()) {
                            // Get the number of subjects already in this day
                            count = subjectsByDay.get(dayOfWeek).size();
                        }

                        // Get he user subject day count
                        user_subjects_per_day = nSubjPerDay.get(dayOfWeek);

                        // Check if there is any space in the subjects per day for the cycle
                        subjects_to_be_added = (user_subjects_per_day > count) ?
                                (user_subjects_per_day - count) : 0;

                        // Only go on if the number of subjects and the number of subjects theoretically
                        // added is known
                        if (subjects.size() > 0 && user_subjects_per_day != 0 && subjects_to_be_added != 0) {
                            // While it has "space" for more subjects
                            while (subjects_to_be_added != 0) {
                                // Still studying the current cycle
                                if (subject_counter < subjects.size()) {
                                    // Add to the database the planned day
                                    Integer subject_number;
                                    String id = subjects.get(subject_counter).getId();
                                    if (totalMap.containsKey(id)) {
                                        // Just add +1 to the total number of classes
                                        Integer total_number_of_classes = totalMap.get(id);
                                        totalMap.put(id, total_number_of_classes + 1);
                                        subject_number = totalMap.get(id);
                                    } else {
                                        totalMap.put(id, 1);
                                        subject_number = 1;
                                    }

                                    // Variable used to determine whether this session has been restored or not
                                    boolean addedLocally = false;
                                    for (Iterator<StudySessionModel> iterator = sessionsToSave.iterator();
                                         iterator.hasNext(); ) {
                                        StudySessionModel session = iterator.next();
                                        if (session.getDate().compareTo(minDate.getTime()) == 0 &&
                                                session.getSubject().getId().equals(id)) {
                                            // Needs to force the minDate here
                                            session.setDate(DateUtils.parseDate(formattedDate));
                                            list.add(realmTransaction.copyFromRealm(session));

                                            // Remove it from the list (avoids overlap)
                                            iterator.remove();

                                            // Delete it from the realm objects (CAREFUL!)
                                            session.deleteFromRealm();

                                            addedLocally = true;

                                        } else if (subject_number == session.getSessionNumber() &&
                                                session.getSubject().getId().equals(id)) {
                                            // Needs to force the minDate here
                                            session.setDate(DateUtils.parseDate(formattedDate));
                                            list.add(realmTransaction.copyFromRealm(session));

                                            // Remove it from the list (avoids overlap)
                                            iterator.remove();

                                            // Delete it from the realm objects (CAREFUL!)
                                            session.deleteFromRealm();

                                            addedLocally = true;
                                        }
                                    }

                                    // Otherwise, it is a new addition
                                    if (!addedLocally) {
                                        list.add(new StudySessionModel(subjects.get(subject_counter),
                                                DateUtils.parseDate(formattedDate),
                                                subject_number));
                                    }

                                    subjects_to_be_added--;

                                    // Go to the next item on the list
                                    subject_counter++;

                                } else {
                                    // Finished the cycle list, restore it
                                    subject_counter = 0;
                                }
                            }
                        }

                        // Add the subjects fixed on this week day
                        if ((nSubjPerDay.get(dayOfWeek) != 0 || count != 0) &&
                                !subjectsByDay.get(dayOfWeek).isEmpty()) {
                            for (SubjectModel subject : subjectsByDay.get(dayOfWeek)) {
                                // Add to the database the planned day
                                Integer subject_number;
                                String id = subject.getId();
                                if (totalMap.containsKey(id)) {
                                    // Just add +1 to the total number of classes
                                    Integer total_number_of_classes = totalMap.get(id);
                                    totalMap.put(id, total_number_of_classes + 1);
                                    subject_number = totalMap.get(id);
                                } else {
                                    totalMap.put(id, 1);
                                    subject_number = 1;
                                }

                                // Variable used to determine whether this session has been restored or not
                                boolean addedLocally = false;

                                for (Iterator<StudySessionModel> iterator = sessionsToSave.iterator();
                                     iterator.hasNext(); ) {
                                    StudySessionModel session = iterator.next();
                                    if (session.getDate().compareTo(minDate.getTime()) == 0 &&
                                            session.getSubject().getId().equals(id)) {
                                        // Needs to force the minDate here
                                        session.setDate(DateUtils.parseDate(formattedDate));
                                        list.add(realmTransaction.copyFromRealm(session));

                                        // Remove it from the list (avoids overlap)
                                        iterator.remove();

                                        // Delete it from the realm objects (CAREFUL!)
                                        session.deleteFromRealm();

                                        addedLocally = true;

                                    } else if (subject_number == session.getSessionNumber() &&
                                            session.getSubject().getId().equals(id)) {
                                        // Needs to force the minDate here
                                        session.setDate(DateUtils.parseDate(formattedDate));
                                        list.add(realmTransaction.copyFromRealm(session));

                                        // Remove it from the list (avoids overlap)
                                        iterator.remove();

                                        // Delete it from the realm objects (CAREFUL!)
                                        session.deleteFromRealm();

                                        addedLocally = true;
                                    }
                                }

                                // Otherwise, it is a new addition
                                if (!addedLocally) {
                                    list.add(new StudySessionModel(subject,
                                            DateUtils.parseDate(formattedDate),
                                            subject_number));
                                }
                            }
                        }
                    }

                    // --------------------------------------------------------------------------
                    // Update the date
                    minDate.add(Calendar.DATE, 1);
                    formattedDate = dateFormat.format(minDate.getTime());
                    try {
                        // Parsing the formatted day back into minDate resets it to that day as
                        // formatted, with no leftover time fields. If parsing fails, the error is
                        // logged and minDate keeps the value from add.
                        minDate.setTime(dateFormat.parse(formattedDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // --------------------------------------------------------------------------
                // Get the number of subjects per day
                Integer nSubjectsPerDay[] = new Integer[7];
                for (int i = 0; i < 7; i++) {
                    nSubjectsPerDay[i] = nSubjPerDay.get(i + 1);
                }
                SubjectsPerDayModel subjectsPerDay = new SubjectsPerDayModel(nSubjectsPerDay);
                UserSettings savedSettings = realmTransaction.where(UserSettings.class).findFirst();

                if (!subjects.isValid()
                        || !subjectsPerDay.isValid()
                        || !list.isValid()) {
                    throw new RealmError("Objects are not valid");
                }
                // --------------------------------------------------------------------------
                // Update new total of subjects
                for (Map.Entry<String, Integer> entry : totalMap.entrySet()) {
                    String subjId = entry.getKey();
                    Integer count = entry.getValue();

                    realmTransaction.insert(new SubjectsTotal(subjId, count));
                }

                // Update user settings
                RealmList<SubjectIdModel> userCycle = new RealmList<>();

                for (SubjectModel subject : subjects) {
                    userCycle.add(new SubjectIdModel(subject.getId()));
                }
                int reviewCycle = -1;

                // Delete the existing settings if they already exist
                if (savedSettings != null) {
                    reviewCycle = savedSettings.getReviewCycle();
                    savedSettings.deleteFromRealm();
                }

                // Initialize and set the user settings fields
                UserSettings userSettings_new = new UserSettings();
                userSettings_new.setUserCycle(userCycle);
                userSettings_new.setSubjectsPerDay(subjectsPerDay);
                userSettings_new.setLastMod(DateUtils.getNowString());

                // Set the review cycle int if available
                if (reviewCycle != -1)
                    userSettings_new.setReviewCycle(reviewCycle);

                // Save to db
                realmTransaction.insertOrUpdate(list);
                realmTransaction.insertOrUpdate(userSettings_new);

            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // Dismiss the progress dialog
                    if (progressDialog != null && progressDialog.getWindow() != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;

                    // The first run marks setup as done and sets the default notification times of
                    // 10:00 and 20:00. It schedules both daily alarms with the application context
                    // and starts MainActivity in a new task that replaces the current one.
                    if (isFirstMessage) {
                        PreferencesHelper.setDateAlreadySet(context, true);
                        PreferencesHelper.setNeedToUpdate(context, true);

                        // Initialize the main activity
                        Intent mainIntent = new Intent(context, MainActivity.class);
                        mainIntent.putExtra("cameFromSetup", true);

                        // Initialize the daily plan notification
                        DailyPlanReceiver dailyPlanReceiver = new DailyPlanReceiver();

                        // Get the time for the daily plan notification and the daily summary notification
                        Date time_daily_plan = DateUtils.parseTimeToday("10:00");
                        Date time_daily_summary = DateUtils.parseTimeToday("20:00");

                        // Sets the default notification times
                        PreferencesHelper.setNotificationTimes(context, "10:00", "20:00");

                        // Initialize the daily plan notification
                        dailyPlanReceiver.scheduleAlarm(context.getApplicationContext(), time_daily_plan);

                        // Initialize the daily summary notification
                        DailySummaryReceiver dailySummaryReceiver = new DailySummaryReceiver();
                        dailySummaryReceiver.scheduleAlarm(context.getApplicationContext(), time_daily_summary);

                        // Redirects to the main activity
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(mainIntent);

                    } else {
                        PreferencesHelper.setNeedToUpdate(context, true);

                        // Go back
                        if (!(context instanceof MainActivity)) {
                            ((Activity) context).setResult(750);
                            ((Activity) context).finish();
                        }
                    }
                }
            }, error -> {
                // Dismiss the progress dialog
                if (progressDialog != null && progressDialog.getWindow() != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                error.printStackTrace();
                // Show a warning
                Toast.makeText(context, R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();

            });
        } finally {
            // Close realm instance
            realm.close();
        }

    }

    /**
     * Creates the first plan from the lists passed in rather than from stored data. Every stored
     * subject is deleted first; fixed weekdays come from subjectsList and the cycle from
     * customCycle. Sessions are planned from today to the maximum date with no vacation check and
     * no restoring of old sessions. On success it runs the same setup steps as the first run of
     * regenerateStudyPlan.
     */
    public static void createStudyPlan(Context context,
                                       @Nullable int[] subjectsPerDayArray,
                                       @Nullable RealmList<SubjectModel> customCycle,
                                       @Nullable RealmList<SubjectModel> subjectsList) {

        // Open instance
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransactionAsync(realmTransaction -> {
                ((Activity) context).runOnUiThread(() -> {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.show();
                });

                // All SubjectModel rows are removed at the start of the transaction. If the body
                // throws, this deletion is cancelled together with everything else.
                realmTransaction.where(SubjectModel.class)
                        .findAll().deleteAllFromRealm();

                // Variables
                HashMap<String, Integer> totalMap = new HashMap<>();

                // Variables
                HashMap<Integer, Integer> nSubjPerDay = new HashMap<>();
                HashMap<Integer, ArrayList<SubjectModel>> subjectsByDay = new HashMap<>();

                // Setup the number of subjects per day hashmap
                if (subjectsPerDayArray == null) {
                    for (int i = 1; i < 8; i++) {
                        // With no array, the static subjectsPerDay must already hold limits, or
                        // this call fails.
                        nSubjPerDay.put(i, StudyPlanHelper.getSubjectsPerDay()
                                .getSubjectsNumberFromDay(i));

                    }

                } else {
                    // Use the temporary auxiliary array
                    for (int i = 1; i < 8; i++) {
                        nSubjPerDay.put(i, subjectsPerDayArray[i - 1]);
                    }
                }

                for (int i = 1; i < 8; i++) {
                    subjectsByDay.put(i, new ArrayList<>());
                }

                // Loops here:
                if (subjectsList != null) {
                    // Without subjectsList no weekday has fixed subjects, so only the cycle fills
                    // the days.
                    for (SubjectModel subject : subjectsList) {
                        for (DayModel day : subject.getDays()) {

                            if (day.isChecked()) {
                                subjectsByDay.get(day.getDayNumber()).add(subject);
                            }
                        }
                    }

                }

                // The generated sessions
                RealmList<StudySessionModel> sessionsToSave = new RealmList<>();

                // Get the current date
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                Calendar minDate = Calendar.getInstance();
                minDate.setTime(DateUtils.getToday());
                minDate.set(Calendar.HOUR_OF_DAY, 0);
                minDate.set(Calendar.MINUTE, 0);
                minDate.set(Calendar.SECOND, 0);
                minDate.set(Calendar.MILLISECOND, 0);
                String formattedDate = dateFormat.format(minDate.getTime());

                // Get the maximum date
                Calendar maxDate = DateUtils.getMaxCalendar(context);

                // The subject counter, used on the subject cycle
                Integer subject_counter = 0;

                // Loop through the dates up to the maximum date
                while (minDate.compareTo(maxDate) <= 0) {

                    // Set the study session for that date
                    int dayOfWeek = DateUtils.getDayOfWeek(minDate);
                    int count = 0;
                    int subjects_to_be_added = 0;
                    int user_subjects_per_day = 0;

                    // count, the number of fixed subjects on the weekday, comes only from
                    // subjectsList here.
                    if (!subjectsByDay.get(dayOfWeek).isEmpty()) {
                        // Get the number of subjects already in this day
                        count = subjectsByDay.get(dayOfWeek).size();
                    }

                    // Get he user subject day count
                    user_subjects_per_day = nSubjPerDay.get(dayOfWeek);

                    // Check if there is any space in the subjects per day for the cycle
                    subjects_to_be_added = (user_subjects_per_day > count) ?
                            (user_subjects_per_day - count) : 0;

                    // Only go on if the number of subjects and the number of subjects theoretically
                    // added is known
                    if (customCycle != null && customCycle.size() > 0 && user_subjects_per_day != 0 && subjects_to_be_added != 0) {
                        // While it has "space" for more subjects
                        while (subjects_to_be_added != 0) {
                            // Still studying the current cycle
                            if (subject_counter < customCycle.size()) {
                                // Add to the database the planned day
                                Integer subject_number;
                                // A null or empty customCycle leaves every cycle slot empty; the
                                // size check in the condition above also keeps the wrap branch
                                // from looping forever.
                                String id = customCycle.get(subject_counter).getId();
                                if (totalMap.containsKey(id)) {
                                    // Just add +1 to the total number of classes
                                    Integer total_number_of_classes = totalMap.get(id);
                                    totalMap.put(id, total_number_of_classes + 1);
                                    subject_number = totalMap.get(id);
                                } else {
                                    totalMap.put(id, 1);
                                    subject_number = 1;
                                }

                                // No saved sessions exist on this path, so every placement is a
                                // new session numbered from totalMap.
                                sessionsToSave.add(new StudySessionModel(customCycle.get(subject_counter),
                                        DateUtils.parseDate(formattedDate),
                                        subject_number));

                                subjects_to_be_added--;

                                // Go to the next item on the list
                                subject_counter++;

                            } else {
                                // Finished the cycle list, restore it
                                subject_counter = 0;
                            }
                        }
                    }

                    // Add the subjects fixed on this week day
                    if ((nSubjPerDay.get(dayOfWeek) != 0 || count != 0) &&
                            !subjectsByDay.get(dayOfWeek).isEmpty()) {
                        for (SubjectModel subject : subjectsByDay.get(dayOfWeek)) {
                            // Add to the database the planned day
                            Integer subject_number;
                            String id = subject.getId();
                            if (totalMap.containsKey(id)) {
                                // Just add +1 to the total number of classes
                                Integer total_number_of_classes = totalMap.get(id);
                                totalMap.put(id, total_number_of_classes + 1);
                                subject_number = totalMap.get(id);
                            } else {
                                totalMap.put(id, 1);
                                subject_number = 1;
                            }

                            sessionsToSave.add(new StudySessionModel(subject,
                                    DateUtils.parseDate(formattedDate),
                                    subject_number));

                        }
                    }

                    // --------------------------------------------------------------------------
                    // Update the date
                    minDate.add(Calendar.DATE, 1);
                    formattedDate = dateFormat.format(minDate.getTime());
                    try {
                        // As in regenerateStudyPlan, re-parsing the formatted day resets minDate
                        // to that day before the next comparison with maxDate.
                        minDate.setTime(dateFormat.parse(formattedDate));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // --------------------------------------------------------------------------
                // Get the number of subjects per day
                Integer nSubjectsPerDay[] = new Integer[7];
                for (int i = 0; i < 7; i++) {
                    nSubjectsPerDay[i] = nSubjPerDay.get(i + 1);
                }

                SubjectsPerDayModel subjectsPerDay = new SubjectsPerDayModel(nSubjectsPerDay);
                UserSettings savedSettings = realmTransaction.where(UserSettings.class).findFirst();

                // --------------------------------------------------------------------------
                // Update new total of subjects
                for (Map.Entry<String, Integer> entry : totalMap.entrySet()) {
                    String subjId = entry.getKey();
                    Integer count = entry.getValue();

                    realmTransaction.insert(new SubjectsTotal(subjId, count));
                }

                // Update user settings

                int reviewCycle = -1;

                // Delete the existing settings if they already exist
                if (savedSettings != null) {
                    reviewCycle = savedSettings.getReviewCycle();
                    savedSettings.deleteFromRealm();
                }

                // Initialize and set the user settings fields
                UserSettings userSettings_new = new UserSettings();

                RealmList<SubjectIdModel> userCycle;
                // Without customCycle an empty cycle is stored, so later regenerations that read
                // the stored cycle plan no cycle sessions.
                if (customCycle != null) {
                    userCycle = new RealmList<>();

                    for (SubjectModel subject : customCycle) {
                        userCycle.add(new SubjectIdModel(subject.getId()));
                    }
                } else {
                    userCycle = new RealmList<>();
                }

                // Set the subject cycle
                userSettings_new.setUserCycle(userCycle);

                userSettings_new.setSubjectsPerDay(subjectsPerDay);
                userSettings_new.setLastMod(DateUtils.getNowString());

                // Set the review cycle int if available
                if (reviewCycle != -1)
                    userSettings_new.setReviewCycle(reviewCycle);

                // Save to db
                realmTransaction.insertOrUpdate(sessionsToSave);
                realmTransaction.insertOrUpdate(userSettings_new);

            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // Dismiss the progress dialog
                    if (progressDialog != null && progressDialog.getWindow() != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = null;

                    // Initialize the main activity
                    Intent mainIntent = new Intent(context, MainActivity.class);

                    PreferencesHelper.setDateAlreadySet(context, true);
                    PreferencesHelper.setNeedToUpdate(context, true);
                    mainIntent.putExtra("cameFromSetup", true);

                    // Initialize the daily plan notification
                    DailyPlanReceiver dailyPlanReceiver = new DailyPlanReceiver();

                    // Get the time for the daily plan notification and the daily summary notification
                    Date time_daily_plan = DateUtils.parseTimeToday("10:00");
                    Date time_daily_summary = DateUtils.parseTimeToday("20:00");

                    // Sets the default notification times
                    PreferencesHelper.setNotificationTimes(context, "10:00", "20:00");

                    // Initialize the daily plan notification
                    dailyPlanReceiver.scheduleAlarm(context.getApplicationContext(), time_daily_plan);

                    // Initialize the daily summary notification
                    DailySummaryReceiver dailySummaryReceiver = new DailySummaryReceiver();
                    dailySummaryReceiver.scheduleAlarm(context.getApplicationContext(), time_daily_summary);

                    // Redirects to the main activity
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(mainIntent);
                }
            }, error -> {
                // Dismiss the progress dialog
                if (progressDialog != null && progressDialog.getWindow() != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;

                error.printStackTrace();
                // Show a warning
                Toast.makeText(context, R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();

            });
        } finally {
            realm.close();
        }
    }

    /**
     * Splits subjects into numbered groups. Key 0 always holds an empty list, keys 1 to 5 receive
     * an even share, key 6 a smaller one, and the leftover subjects are spread again over keys 1
     * to 5. The base share is N / 5 - 1 per key, never below 0, and key 6 gets half of that rounded
     * up, at most 5. Subjects are taken in list order.
     */
    public static LinkedHashMap<Integer, List<SubjectModel>> splitSubjectsIntoCycles(List<SubjectModel> subjects) {
        // Cycle maps
        LinkedHashMap<Integer, List<SubjectModel>> subjectCycleMap = new LinkedHashMap<>();

        // Key 0 holds an empty list
        subjectCycleMap.put(0, new RealmList<SubjectModel>());

        // Get the total number of subjects
        int totalSubjects = subjects.size();
        int totalWeeks = 5;

        // For 23 subjects, weeklySubjects = 23 / 5 - 1 = 3, and the sixth share is 3 / 2 = 1 plus
        // 1 for the odd value, so 2. subjects_excess = 3 * 5 + 2 = 17 go into the first pass and
        // excess_weeks = 23 - 17 = 6 into the second.
        // For fewer than 5 subjects the share is 0, so all of them go to the second pass, once each.
        int weeklySubjects = Math.max((totalSubjects / totalWeeks) - 1, 0);
        int mandatorySixthWeeklySubjectsSize = (weeklySubjects / 2);
        // The parity test only matches positive odd values.
        if (weeklySubjects % 2 == 1) {
            mandatorySixthWeeklySubjectsSize++;
        }

        // Limit the size of the sixth cycle
        if (mandatorySixthWeeklySubjectsSize > totalWeeks) {
            mandatorySixthWeeklySubjectsSize = totalWeeks;
        }

        int subjects_excess = (weeklySubjects * totalWeeks) + mandatorySixthWeeklySubjectsSize;
        int excess_weeks = totalSubjects - subjects_excess;

        // Current index
        int cur_index = 0;

        // The labelled outer loop lets continue repeat restart the cycle counter at 1; it is left
        // only through the return at its end.
        repeat:
        while (true) {
            int currentCycle = 1;
            boolean isExceeded = false;

            // First pass: subjects are dealt round-robin to keys 1 to 6, one per visit, and a key
            // that is already full is passed over. For 23 subjects, keys 1 to 5 get subjects 0 to
            // 4 and key 6 gets subject 5. After the wrap, keys 1 to 5 get 6 to 10 and key 6 gets
            // 11. After the next wrap, keys 1 to 5 get 12 to 16, using up all 17.
            while (subjects_excess > 0) {

                // Wrap around the subject list
                if (cur_index == subjects.size()) {
                    // Restore
                    cur_index = 0;
                }

                // Prevents from passing cycles 7
                if (currentCycle >= 7) {
                    currentCycle = 1;
                    isExceeded = true;
                }

                // Reaching 7 restarts the outer loop through continue repeat, which resets
                // currentCycle to 1 and isExceeded to false while keeping cur_index and the
                // remaining counts.
                if (isExceeded) {
                    continue repeat;
                }

                // currentCycle_ is read before any new key is created, so null here means this key
                // has not been visited yet.
                List<SubjectModel> currentCycle_ = subjectCycleMap.get(currentCycle);

                // Sixth cycle
                if (currentCycle == 6) {
                    // Key 6 only grows up to mandatorySixthWeeklySubjectsSize; once it is full,
                    // its visit adds nothing and the walk moves on.
                    if (currentCycle_ == null) {
                        subjectCycleMap.put(currentCycle, new RealmList<SubjectModel>());
                    }

                    // Add until the sixth cycle size is reached
                    if (subjectCycleMap.get(currentCycle).size() < mandatorySixthWeeklySubjectsSize) {
                        subjectCycleMap.get(currentCycle).add(subjects.get(cur_index));

                        // Go forward, loop later
                        cur_index++;
                        subjects_excess--;
                    }

                } else {

                    if (currentCycle_ == null) {
                        // If null, initialize the map
                        subjectCycleMap.put(currentCycle, new RealmList<SubjectModel>());
                        subjectCycleMap.get(currentCycle).add(subjects.get(cur_index));

                        // Go forward, loop later
                        cur_index++;
                        subjects_excess--;

                    } else {
                        // Add normal, valid subjects until full
                        if (subjectCycleMap.get(currentCycle).size() < weeklySubjects) {
                            subjectCycleMap.get(currentCycle).add(subjects.get(cur_index));

                            // Go forward, loop later
                            cur_index++;
                            subjects_excess--;

                        } else {
                            // When cycles 1 to 5 are full, raise the limit and start again
                            if (subjectCycleMap.get(1).size() == weeklySubjects
                                    && subjectCycleMap.get(2).size() == weeklySubjects
                                    && subjectCycleMap.get(3).size() == weeklySubjects
                                    && subjectCycleMap.get(4).size() == weeklySubjects
                                    && subjectCycleMap.get(5).size() == weeklySubjects) {

                                currentCycle = 0;
                                weeklySubjects++;
                            }
                        }
                    }
                }

                // OK, proceed to the next one
                currentCycle++;
            }
            // ---------------------------------------------- EXCESSIVE SUBJECTS PER CYCLE
            // Now add the remaining subjects to the cycles 1 to 5
            int exceedingCycle = 1;

            // Second pass: the leftover subjects go to keys 1 to 5 in turn, and reaching 6 resets
            // exceedingCycle to 0, which the increment turns into 1. For 23 subjects, keys 1 to 5
            // take subjects 17 to 21 and key 1 takes subject 22, ending with 4, 3, 3, 3, 3 and 2
            // in key 6.
            while (excess_weeks > 0) {

                // Wrap around the subject list
                if (cur_index == subjects.size()) {
                    // cur_index returns to the start of the list when it reaches the end, so the
                    // passes take subjects from the beginning again whenever they need more
                    // entries than the list holds.
                    cur_index = 0;
                }

                // Skip the cycles 6 and 7
                if (exceedingCycle == 6 || exceedingCycle == 7) {
                    exceedingCycle = 0;
                } else {
                    int cycle = exceedingCycle;
                    if (subjectCycleMap.get(cycle) == null) {
                        subjectCycleMap.put(cycle, new RealmList<SubjectModel>());
                    }

                    subjectCycleMap.get(cycle).add(subjects.get(cur_index));

                    // Go forward, loop later
                    cur_index++;
                    excess_weeks--;
                }

                // OK, proceed to the next one
                exceedingCycle++;
            }

            // Safecheck
            for (int cycle = 1; cycle <= 6; cycle++) {
                if (subjectCycleMap.get(cycle) == null) {
                    // A key is created even when no subject went into it, as key 6 and, with fewer
                    // than 5 subjects, some of keys 1 to 5, so keys 0 to 6 are always present.
                    subjectCycleMap.put(cycle, new RealmList<SubjectModel>());
                }
            }

            // The LinkedHashMap keeps keys in insertion order: 0 first, then the others in the
            // order each was first filled.
            return subjectCycleMap;
        }
    }

    /**
     * Deletes every agenda dated from date through the maximum date, both ends included, in a
     * synchronous transaction on the calling thread. The calling thread must not already hold a
     * transaction on the default Realm.
     */
    public static void deleteAgendaFrom(Context context, Date date) {
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransaction(realmTransaction -> realmTransaction.where(AgendaModel.class)
                    .between("date", date, DateUtils.parseDate(DateUtils.getMaxDateString(context)))
                    .findAll().deleteAllFromRealm());

        } finally {
            realm.close();
        }
    }

    /**
     * Removes every stored agenda. When the calling thread is already inside a transaction on the
     * default Realm, the deletion joins it and becomes permanent only when that transaction
     * commits; otherwise it runs in its own transaction.
     */
    public static void deleteAllAgenda() {
        // Call the Realm instance
        Realm realm = Realm.getDefaultInstance();

        try {
            if (!realm.isInTransaction()) {
                realm.executeTransaction(realmTransaction ->
                        realmTransaction.where(AgendaModel.class)
                                .findAll().deleteAllFromRealm());
            } else {
                realm.where(AgendaModel.class)
                        .findAll().deleteAllFromRealm();
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Looks up the agenda with the given id; findFirst yields null when there is none.
     */
    public static AgendaModel findAgendaById(String id) {
        Realm realm = Realm.getDefaultInstance();

        try {
            return realm.where(AgendaModel.class)
                    .equalTo("id", id)
                    .findFirst();
        } finally {
            realm.close();
        }
    }

    /**
     * Returns the stored agenda for the date, or builds, stores and returns a new one from the
     * sessions on that date. When a new one is built, the object returned is the instance created
     * here, not the managed copy that copyToRealm produces.
     */
    public static AgendaModel getOrCreateAgenda(Date date) {
        AgendaModel agenda;
        // Open a Realm instance
        Realm realm = Realm.getDefaultInstance();

        try {
            // Look up an existing agenda for this date
            agenda = realm.where(AgendaModel.class).equalTo("date", date).findFirst();

            // Only the first review session found is left out and stands for one review entry with
            // a null subject added at the end. Any later review sessions stay in the list, and
            // archived sessions are included.
            boolean hasReview = false;
            if (agenda == null) {
                // No agendas for this day, create a new one
                RealmResults<StudySessionModel> sessions = realm.where(StudySessionModel.class)
                        .equalTo("date", date)
                        .findAll();
                RealmList<StudySessionModel> sessionList = new RealmList<>();
                for (StudySessionModel session : sessions) {
                    // The first review is replaced by a single review entry at the end
                    if (session.isReview() && !hasReview) {
                        hasReview = true;
                        continue;
                    }
                    sessionList.add(session);
                }
                if (hasReview) {
                    // Readers of a newly built agenda see this review entry as a session whose
                    // subject is null.
                    sessionList.add(new StudySessionModel(null, date));
                }

                agenda = new AgendaModel(sessionList, date);
                // beginTransaction throws if the calling thread is already in a transaction on
                // this Realm, so this method must be called outside one.
                realm.beginTransaction();
                realm.copyToRealm(agenda);
                realm.commitTransaction();
            }
        } finally {
            realm.close();
        }

        return agenda;
    }

    /**
     * Collects up to count agendas for display, walking day by day from date. With wentBack it
     * goes backwards from the day before date down to the minimum date; otherwise it goes forwards
     * from date itself up to the maximum date. Days that have neither an agenda nor a visible
     * regular session are passed over without using up count, so the list is shorter than count
     * when the range ends first.
     */
    public static RealmList<AgendaModel> getAgendaList(Context context,
                                                       Date date,
                                                       int count,
                                                       boolean wentBack) {
        // Get the min and maximum dates
        Date minDate = DateUtils.getMinDate(context);
        Date maxDate = DateUtils.getMaxDate(context);

        // Parse to Date to perform loop
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // We always have an current date here (it is set as "date" at the start)
        Date iteratorDate = calendar.getTime();

        // Open the Realm instance
        Realm realm = Realm.getDefaultInstance();
        RealmList<AgendaModel> agendaList = new RealmList<>();

        // Defines the limit date for the iterator
        Date limitDate = wentBack ? minDate : maxDate;

        // limitDate bounds the walk in either direction, both ends included: the minimum date
        // when going back and the maximum date when going forward.
        try {
            if (wentBack) {
                // Decrement the date by one
                calendar.add(Calendar.DATE, -1);
                iteratorDate = calendar.getTime();

                // Set up to check for the new date again
                calendar.setTime(iteratorDate);

                while (count > 0
                        && iteratorDate.compareTo(limitDate) >= 0) {
                    // Get the agenda - either by looking at the date or creating a new
                    // AgendaModel obj.
                    AgendaModel agenda = realm.where(AgendaModel.class)
                            .equalTo("date", iteratorDate)
                            .findFirst();

                    if (agenda != null) {
                        // Copy the existing agenda from disk
                        AgendaModel copiedAgenda = realm.copyFromRealm(agenda);
                        RealmResults<StudySessionModel> reviews = realm.where(StudySessionModel.class)
                                .equalTo("date", iteratorDate)
                                .equalTo("isReview", true)
                                .findAll();
                        // qualifiesReview stays true when the date has no review sessions or all
                        // of them are archived. A single unarchived review adds one review entry
                        // with a null subject.
                        boolean qualifiesReview = true;
                        for (StudySessionModel session : reviews) {
                            if (!session.isOnArchiveList()) {
                                qualifiesReview = false;
                            }
                        }
                        if (!qualifiesReview) copiedAgenda.getStudySessions().add(new StudySessionModel(null, iteratorDate));
                        agendaList.add(copiedAgenda);
                        // count drops by one for each agenda added, so the walk stops as soon as
                        // the requested number is reached.
                        count--;
                    } else {
                        // Add as a new agenda for the view
                        RealmResults<StudySessionModel> sessions =
                                realm.where(StudySessionModel.class)
                                        .equalTo("date", iteratorDate)
                                        .findAll();
                        RealmList<StudySessionModel> sessionList = new RealmList<>();
                        boolean hasReview = false;
                        // A date without a stored agenda is built from its unarchived regular
                        // sessions. Reviews are not listed, but an unarchived one is noted in
                        // hasReview.
                        for (StudySessionModel session : sessions) {
                            if (session.isReview()) {
                                if (!session.isOnArchiveList())
                                    hasReview = true;
                                continue;
                            }
                            if (!session.isOnArchiveList()) {
                                sessionList.add(session);
                            }
                        }

                        // Create a new, standard agenda to compute the lists even further
                        if (!sessionList.isEmpty()) {
                            // Only a date with at least one regular session gets an agenda, which
                            // is stored, added and counted. A date that has only reviews is
                            // neither stored nor counted.
                            AgendaModel generatedAgenda = new AgendaModel(sessionList, iteratorDate);

                            // Save
                            realm.beginTransaction();
                            realm.copyToRealm(generatedAgenda);
                            realm.commitTransaction();

                            agendaList.add(generatedAgenda);
                            count--;
                        }
                        if (hasReview)
                            sessionList.add(new StudySessionModel(null, iteratorDate));
                    }

                    // Decrement the date by one
                    calendar.add(Calendar.DATE, -1);
                    iteratorDate = calendar.getTime();
                    calendar.setTime(iteratorDate);
                }

            } else {


                // Add the items from the current date on
                while (count > 0
                        && iteratorDate.compareTo(limitDate) <= 0) {
                    // Get the agenda - either by looking at the date or creating a new
                    // AgendaModel obj.
                    AgendaModel agenda = realm.where(AgendaModel.class)
                            .equalTo("date", iteratorDate)
                            .findFirst();

                    // The forward branch applies the same per-day rules as the backward one,
                    // starting from date itself instead of the day before.
                    if (agenda != null) {
                        // Copy the existing agenda from disk
                        AgendaModel copiedAgenda = realm.copyFromRealm(agenda);
                        RealmResults<StudySessionModel> reviews = realm.where(StudySessionModel.class)
                                .equalTo("date", iteratorDate)
                                .equalTo("isReview", true)
                                .findAll();
                        boolean qualifiesReview = true;
                        for (StudySessionModel session : reviews) {
                            if (!session.isOnArchiveList()) {
                                qualifiesReview = false;
                            }
                        }
                        if (!qualifiesReview) copiedAgenda.getStudySessions().add(new StudySessionModel(null, iteratorDate));
                        agendaList.add(copiedAgenda);
                        count--;
                    } else {
                        // Add as a new agenda for the view
                        RealmResults<StudySessionModel> sessions =
                                realm.where(StudySessionModel.class)
                                        .equalTo("date", iteratorDate)
                                        .findAll();
                        RealmList<StudySessionModel> sessionList = new RealmList<>();
                        boolean hasReview = false;
                        for (StudySessionModel session : sessions) {
                            if (session.isReview()) {
                                if (!session.isOnArchiveList())
                                    hasReview = true;
                                continue;
                            }
                            if (!session.isOnArchiveList()) {
                                sessionList.add(session);
                            }
                        }
                        // Create a new, standard agenda to compute the lists even further
                        if (!sessionList.isEmpty()) {
                            AgendaModel generatedAgenda =
                                    new AgendaModel(sessionList, iteratorDate);

                            // Save
                            realm.beginTransaction();
                            realm.copyToRealm(generatedAgenda);
                            realm.commitTransaction();

                            agendaList.add(generatedAgenda);
                            count--;
                        }
                        if (hasReview)
                            sessionList.add(new StudySessionModel(null, iteratorDate));
                    }

                    // Increment the date by one
                    calendar.add(Calendar.DATE, 1);
                    iteratorDate = calendar.getTime();
                    calendar.setTime(iteratorDate);
                }
            }
        } finally {
            realm.close();
        }

        return agendaList;
    }

    /**
     * Returns the palette colors that no stored subject uses yet, in palette order. The
     * color_names and colors resources are parallel arrays, so a hex match, compared without case,
     * removes the entry at the same index from both lists.
     */
    public static ArrayList<ColorModel> getAvailableColors(Context context) {
        Realm realm = Realm.getDefaultInstance();
        ArrayList<ColorModel> colorList = new ArrayList<>();

        try {
            RealmResults<SubjectModel> subjects = realm.where(SubjectModel.class).findAll();

            // Copy to Array List
            ArrayList<String> colorNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.color_names)));
            ArrayList<String> colorHexes = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.colors)));

            for (int i = 0; i < subjects.size(); i++) {
                for (int x = 0; x < colorNames.size(); x++) {
                    // Every subject must have a color, since getColor is dereferenced without a
                    // check.
                    if (subjects.get(i).getColor().getColorHex().equalsIgnoreCase(colorHexes.get(x))) {
                        colorNames.remove(x);
                        colorHexes.remove(x);
                    }
                }
            }

            for (int x = 0; x < colorNames.size(); x++) {
                colorList.add(new ColorModel(colorNames.get(x), colorHexes.get(x)));
            }
        } finally {
            realm.close();
        }

        return colorList;
    }

    /**
     * Same filtering as getAvailableColors, but against the subjects passed in instead of the
     * stored ones, with no Realm access.
     */
    public static ArrayList<ColorModel> getAvailableColorsFor(Context context, RealmList<SubjectModel> subjects) {
        ArrayList<ColorModel> colorList = new ArrayList<>();

        // Copy to Array List
        ArrayList<String> colorNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.color_names)));
        ArrayList<String> colorHexes = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.colors)));

        for (int i = 0; i < subjects.size(); i++) {
            for (int x = 0; x < colorNames.size(); x++) {
                if (subjects.get(i).getColor().getColorHex().equalsIgnoreCase(colorHexes.get(x))) {
                    colorNames.remove(x);
                    colorHexes.remove(x);
                }
            }
        }

        for (int x = 0; x < colorNames.size(); x++) {
            colorList.add(new ColorModel(colorNames.get(x), colorHexes.get(x)));
        }

        return colorList;
    }

    /**
     * Returns the number of available slots for a given week/month day
     * The maximum number of slots is the value within the SubjectsPerDay
     */
    public static int getRemainingSubjectSlots(Date date) {
        // Open the Realm
        Realm realm = Realm.getDefaultInstance();

        // Get the existing sessions
        RealmList<StudySessionModel> sessions = getSessionsForDay(date, true);

        // Get the UserSettings
        UserSettings userSettings = realm.where(UserSettings.class).findFirst();
        // Get the SubjectsPerDay
        int[] subjectsPerDay = userSettings.getSubjectsPerDay().toArray();

        // Compute the remaining sessions - if zero sessions are present
        // we return the maximum number of sessions
        int sessionCount = sessions.size();

        // The the number of subjects for this day
        int maximumSessionsPerDay =
                sessionCount > 0
                        ? subjectsPerDay[DateUtils.getDayOfWeekFromDate(date) - 1]
                        : subjectsPerDay[DateUtils.getDayOfWeekFromDate(date) - 1];

        // Archived sessions count too, since includeArchived is true, and both branches of the
        // ternary read the same weekday limit. Each session of a fixed subject, cycle -1, takes
        // one slot; cycle sessions and the review entry with a null subject take none. For
        // example, limit 4 with two fixed sessions and three cycle sessions gives 2.
        for (StudySessionModel session : sessions) {
            if (session.getSubject() != null && session.getSubject().getCycle() == -1) {
                maximumSessionsPerDay--;
            }
        }

        // Negative results are clamped: limit 1 with three fixed sessions gives 0, not -2.
        // DateUtils.getDayOfWeekFromDate must return 1 to 7 for the array index to be valid.
        return maximumSessionsPerDay < 0 ? 0 : maximumSessionsPerDay;
    }

    /**
     * Returns the number of cycle sessions of a date, or the subjects per day of that week day
     * when the date has no sessions
     */
    public static int countSubjectsStudied(Date date) {
        // Open the Realm
        Realm realm = Realm.getDefaultInstance();

        // Get the LIST of SUBJECTS for the current date
        RealmList<StudySessionModel> sessions = getSessionsForDay(date, false);

        // Get the UserSettings
        UserSettings userSettings = realm.where(UserSettings.class).findFirst();
        // Get the SubjectsPerDay
        int[] subjectsPerDay = userSettings.getSubjectsPerDay().toArray();

        // Only non-archived sessions are read here, as includeArchived is false, and the first
        // UserSettings must exist.
        int sessionCount = sessions.size();

        int maximumSessionsPerDay =
                sessionCount > 0
                        ? 0
                        : subjectsPerDay[DateUtils.getDayOfWeekFromDate(date) - 1];

        // With sessions on the date, the result counts those whose subject is in the cycle, cycle
        // not -1; fixed subjects and the review entry with a null subject add nothing. Without
        // sessions it is the weekday limit. For example, two cycle sessions and one fixed session
        // give 2, and an empty date whose weekday limit is 3 gives 3.
        if (sessionCount > 0) {
            for (StudySessionModel session : sessions) {
                if (session.getSubject() != null && session.getSubject().getCycle() != -1) {
                    maximumSessionsPerDay++;
                }
            }
        } else
            maximumSessionsPerDay = subjectsPerDay[DateUtils.getDayOfWeekFromDate(date) - 1];

        return maximumSessionsPerDay;
    }

    /**
     * Returns the number of free slots for a date: the subjects per day of that week day minus
     * the sessions already on it
     */
    public static int getFreeSlots(Date date) {
        // Open the Realm
        Realm realm = Realm.getDefaultInstance();

        // Get the UserSettings
        UserSettings userSettings = realm.where(UserSettings.class).findFirst();
        // Get the SubjectsPerDay
        int[] subjectsPerDay = userSettings.getSubjectsPerDay().toArray();

        // Every non-archived session counts against the weekday limit, fixed or cycle, and the
        // review entry that getSessionsForDay appends counts as one more. For example, limit 4
        // with three sessions and a pending review gives 0, and limit 2 with three sessions gives
        // 0 after clamping.
        int freeSlots = 0;
        // An empty limit array leaves the result at 0.
        if (subjectsPerDay.length > 0) {
            // Get the existing subjects
            int slots = subjectsPerDay[DateUtils.getDayOfWeekFromDate(date) - 1]
                    - getSessionsForDay(date, false).size();
            if (slots >= 0) {
                freeSlots = slots;
            }
        }

        return freeSlots;
    }

    /**
     * Get the sessions linked to a subject ID, from the given date till the maximum date
     */
    public static RealmList<StudySessionModel> getSessionsForSubject(Context context,
                                                                     String subjectId,
                                                                     Date date) {
        // Open realm and declare dates
        Realm realm = Realm.getDefaultInstance();
        RealmList<StudySessionModel> sessions;

        try {
            sessions = new RealmList<>();
            // Returns all sessions of the subject from date through the maximum date, both
            // included, reviews and archived ones alike, in query order.
            sessions.addAll(realm.where(StudySessionModel.class)
                    .equalTo("subjectId", subjectId)
                    .between(
                            "date",
                            date,
                            DateUtils.parseDate(DateUtils.getMaxDateString(context)))
                    .findAll());

        } finally {
            realm.close();
        }

        return sessions;
    }

    public static RealmList<StudySessionModel> getSessionsForDate(Realm realm, Date date,
                                                                  boolean includeArchived) {
        // Same rules as getSessionsForDay, but on a Realm the caller owns, which stays open after
        // the call. An unarchived review is never listed itself; one entry with a null subject is
        // added at the end however many such reviews the date has. Archived reviews are listed
        // only when includeArchived is true.
        RealmList<StudySessionModel> sessions = new RealmList<>();
        // Got to see if there is any review session with which we already have a session for
        boolean hasReview = false;

        for (StudySessionModel session : realm.where(StudySessionModel.class).equalTo("date", date).findAll()) {
            if (session.isReview() && !session.isOnArchiveList()) {
                hasReview = true;
                continue;
            }
            if (includeArchived || !session.isOnArchiveList()) {
                sessions.add(session);
            }
        }

        // There is a review associated to this day
        if (hasReview) {
            // The review entry is built from a null subject and the date only, and nothing is
            // stored here.
            sessions.add(new StudySessionModel(null, date));
        }

        return sessions;
    }

    /**
     * Get the sessions from a date to control calendar behavior
     * the SECOND parameter asks to include the archived sessions or not
     */
    public static RealmList<StudySessionModel> getSessionsForDay(Date date, boolean includeArchived) {
        // Opens its own default instance and closes it in finally; otherwise it applies the same
        // rules as getSessionsForDate.
        Realm realm = Realm.getDefaultInstance();
        RealmList<StudySessionModel> sessions = new RealmList<>();
        // Got to see if there is any review session with which we already have a session for
        boolean hasReview = false;
        try {
            for (StudySessionModel session : realm.where(StudySessionModel.class).equalTo("date", date).findAll()) {
                if (session.isReview() && !session.isOnArchiveList()) {
                    hasReview = true;
                    continue;
                }
                if (includeArchived || !session.isOnArchiveList()) {
                    sessions.add(session);
                }
            }

            // There is a review associated to this day
            if (hasReview) {
                sessions.add(new StudySessionModel(null, date));
            }

            return sessions;
        } finally {
            realm.close();
        }
    }

    /**
     * Returns the regular sessions of the date only. The query filters out reviews, archived
     * sessions are kept, and no review entry is added.
     */
    public static RealmList<StudySessionModel> getStudySessions(Date date) {
        Realm realm = Realm.getDefaultInstance();
        RealmList<StudySessionModel> sessions = new RealmList<>();
        try {
            sessions.addAll(realm.where(StudySessionModel.class)
                    .equalTo("date", date)
                    .equalTo("isReview", false)
                    .findAll());
        } finally {
            realm.close();
        }
        return sessions;
    }

    /**
     * Returns every stored session that has a subject, across all dates.
     */
    public static RealmList<StudySessionModel> getAllSessions() {
        Realm realm = Realm.getDefaultInstance();
        RealmList<StudySessionModel> sessions = new RealmList<>();
        try {
            for (StudySessionModel session : realm.where(StudySessionModel.class).findAll()) {
                if (session.getSubject() != null) {
                    sessions.add(session);
                }
            }
        } finally {
            realm.close();
        }

        return sessions;
    }

    /**
     * Returns all sessions of the date that have a subject, regular or review, archived or not.
     */
    public static RealmList<StudySessionModel> getSessionsOnDate(Date date) {
        Realm realm = Realm.getDefaultInstance();
        RealmList<StudySessionModel> sessions = new RealmList<>();
        try {
            for (StudySessionModel session : realm.where(StudySessionModel.class).equalTo("date", date).findAll()) {
                // Skip the sessions without a subject
                if (session.getSubject() != null) {
                    sessions.add(session);
                }
            }
        } finally {
            realm.close();
        }

        return sessions;
    }

    /**
     * A negative addDays selects the range from date + addDays to date, a positive one from date
     * to date + addDays, both ends included; with date on the 10th and addDays -7 that is the 3rd
     * to the 10th. Zero selects the whole month of date instead. In that case the first and last
     * day keep the time of day of date, so a date at midnight covers both days completely.
     */
    public static RealmList<StudySessionModel> getSessionsAroundDate(Date date, int addDays) {
        // Get the limit date
        Calendar insideDate = Calendar.getInstance();
        insideDate.setTime(date);
        insideDate.add(Calendar.DATE, addDays);

        Realm realm = Realm.getDefaultInstance();
        RealmList<StudySessionModel> sessions = new RealmList<>();
        RealmQuery<StudySessionModel> realmQuery;

        try {
            if (addDays < 0) {
                realmQuery = realm.where(StudySessionModel.class)
                        .between("date", insideDate.getTime(), date);
            } else if (addDays > 0) {
                realmQuery = realm.where(StudySessionModel.class)
                        .between("date", date, insideDate.getTime());
            } else {
                // Use the whole month of the date
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(
                        Calendar.DAY_OF_MONTH));
                Date firstDay = calendar.getTime();
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(
                        Calendar.DAY_OF_MONTH));
                Date lastDay = calendar.getTime();
                realmQuery = realm.where(StudySessionModel.class)
                        .between("date", firstDay, lastDay);
            }

            for (StudySessionModel session : realmQuery.findAll()) {
                // Skip the sessions without a subject
                if (session.getSubject() != null) {
                    sessions.add(session);
                }
            }
        } finally {
            realm.close();
        }

        return sessions;
    }

    /**
     * Returns the sessions with a subject whose date lies between startDate and endDate, both
     * included.
     */
    public static RealmList<StudySessionModel> getSessionsBetween(Date startDate, Date endDate) {
        Realm realm = Realm.getDefaultInstance();
        RealmList<StudySessionModel> sessions = new RealmList<>();

        try {
            for (StudySessionModel session : realm.where(StudySessionModel.class)
                    .between("date", startDate, endDate)
                    .findAll()) {
                // Skip the sessions without a subject
                if (session.getSubject() != null) {
                    sessions.add(session);
                }
            }
        } finally {
            realm.close();
        }

        return sessions;
    }
}
