/*
 * Robolectric tests that drive the agenda session screen and the activity form as a user would:
 * open a session, fill in ActivitiesAdd, save it from the toolbar menu, and hand the result back
 * so the session screen reloads. Each test starts from createPlan, then checks the Realm store,
 * the alarms set for ActivitiesAlarmNotification, and the text the session screen shows. Notes,
 * date, repeat and alert first open the paywall and leave the option off, and are usable only
 * after payThroughPaywall. A form opened for a result must finish and have returnResult called
 * before its parent shows the change.
 */
package com.pelsavik.easystudy.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Switch;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.SubjectTopicModel;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.activities.ActivitiesAdd;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaSession;
import com.pelsavik.easystudy.notifications.ActivitiesAlarmNotification;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Activities of a session and their alerts. */
public class ActivitiesTest extends AgendaTestCase {

    /** The session of the day, opened from the agenda or, for a later day, by its id. */
    private static Opened<MainAgendaSession> openSession(int daysFromToday) {
        // The launcher goes on to the main screen because the plan already exists when this runs.
        MainActivity main = openMainScreen();
        if (daysFromToday == 0) {
            // Row 0 of the agenda list is taken as today's session.
            row(main, R.id.fragment_agenda_recycler_view, 0).performClick();
            return openForResult(main, MainAgendaSession.class);
        }
        // A later day is not tapped in the list; its session id goes in the "id" extra and the
        // screen is started for a result, so openForResult can pick it up the same way as after a
        // tap.
        main.startActivityForResult(new Intent(main, MainAgendaSession.class).putExtra("id", sessionOn(daysFromToday).getId()), 100);
        return openForResult(main, MainAgendaSession.class);
    }

    private static Opened<ActivitiesAdd> addActivity(Opened<MainAgendaSession> details, String name) {
        // Started for a result from the session screen, so returnResult later hands the form's
        // result to details.screen.
        details.screen.findViewById(R.id.agenda_session_add_activity).performClick();
        Opened<ActivitiesAdd> add = openForResult(details.screen, ActivitiesAdd.class);
        ((EditText) add.screen.findViewById(R.id.past_activities_edit_name)).setText(name);
        // The notes, repeat and alert are under "more details".
        add.screen.findViewById(R.id.subject_topics_add_details_layout).performClick();
        return add;
    }

    private static void save(Opened<ActivitiesAdd> form) {
        // Saving runs through the toolbar menu, and idle lets posted work finish. The finishing
        // check means the form accepted its input; a refused form stays open, which
        // anAlertTurnedOnWhenEditingNeedsATime checks by repeating these steps without this
        // assertion.
        shadowOf(form.screen).clickMenuItem(R.id.action_save);
        idle();
        assertTrue(form.screen.isFinishing());
        // Without the returned result the session screen would still show its old list.
        form.returnResult();
    }

    private static Opened<ActivitiesAdd> openActivity(Opened<MainAgendaSession> details, int position) {
        // Positions count from 0 in the order the session screen lists its activities.
        row(details.screen, R.id.agenda_session_recycler_view, position).performClick();
        return openForResult(details.screen, ActivitiesAdd.class);
    }

    /** The add form of an activity with an alert at 18:30, access bought through the paywall. */
    private static Opened<ActivitiesAdd> addWithAlert(Opened<MainAgendaSession> details, String name) {
        Opened<ActivitiesAdd> add = addActivity(details, name);
        Switch alert = add.screen.findViewById(R.id.past_activities_alert);
        // Without access, this first click opens the paywall instead of turning the switch on.
        alert.performClick();
        assertFalse(alert.isChecked());
        payThroughPaywall(add.screen);
        // After paying, the same click turns the alert on.
        alert.performClick();
        // Opens a time picker; the positive button keeps the time set on it.
        add.screen.findViewById(R.id.past_activities_alert_time_layout).performClick();
        ((TimePickerDialog) latestDialog()).updateTime(18, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        return add;
    }

    @Test
    public void anActivityWithNotesAndAnAlertIsAddedAlertsEditedAndDeleted() {
        createPlan();
        Opened<MainAgendaSession> details = openSession(0);
        Opened<ActivitiesAdd> add = addWithAlert(details, "Revise notes");
        ((EditText) add.screen.findViewById(R.id.past_activities_edit_notes)).setText("chapter 3");
        save(add);

        ActivityModel activity = sessionOn(0).getActivities().get(0);
        assertEquals("chapter 3", activity.getNotes());
        assertTrue(shownText(details.screen).contains("Revise notes\nchapter 3\n"));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsFor(ActivitiesAlarmNotification.class);
        assertEquals(1, alarms.size());
        // The alarm must fire at midnight today plus 18:30: (18 * 60 + 30) minutes = 1110 minutes
        // = 66,600,000 ms.
        assertEquals(DateUtils.getToday().getTime() + (18 * 60 + 30) * 60_000L, alarms.get(0).triggerAtTime);

        // At its time the alert tells of the activity and opens its session.
        new ActivitiesAlarmNotification().onReceive(app(), alarmIntent(alarms.get(0)));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(string(R.string.activity_notification_text) + " Revise notes", shadowOf(notification).getContentText().toString());
        Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
        // The content intent can hold a stack of intents; the last one is the screen shown on top,
        // which must be this session's screen with its id.
        assertEquals(MainAgendaSession.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals(sessionOn(0).getId(), opens[opens.length - 1].getStringExtra("id"));

        Opened<ActivitiesAdd> edit = openActivity(details, 0);
        EditText name = edit.screen.findViewById(R.id.past_activities_edit_name);
        assertEquals("Revise notes", name.getText().toString());
        name.setText("Revise chapter 3");
        save(edit);
        assertEquals("Revise chapter 3", sessionOn(0).getActivities().get(0).getName());

        Opened<ActivitiesAdd> delete = openActivity(details, 0);
        delete.screen.findViewById(R.id.past_activities_edit_erase).performClick();
        // The positive button of the erase dialog confirms the deletion; its alarm must go too.
        press(DialogInterface.BUTTON_POSITIVE);
        delete.returnResult();
        assertEquals(0, realm().where(ActivityModel.class).count());
        assertEquals(0, alarmsFor(ActivitiesAlarmNotification.class).size());
        assertFalse(shownText(details.screen).contains("Revise"));
    }

    @Test
    public void anAlertTurnedOffNoLongerFires() {
        createPlan();
        Opened<MainAgendaSession> details = openSession(0);
        save(addWithAlert(details, "Revise notes"));
        assertEquals(1, alarmsFor(ActivitiesAlarmNotification.class).size());

        Opened<ActivitiesAdd> edit = openActivity(details, 0);
        // Access was bought in addWithAlert, so one click turns the alert off without the paywall.
        edit.screen.findViewById(R.id.past_activities_alert).performClick();
        save(edit);
        assertFalse(sessionOn(0).getActivities().get(0).isAlertOn());
        assertEquals(0, alarmsFor(ActivitiesAlarmNotification.class).size());
    }

    @Test
    public void aRepeatedActivityIsInEveryLaterSessionAndGoesFromOneOnward() {
        createPlan();
        Opened<MainAgendaSession> today = openSession(0);
        Opened<ActivitiesAdd> add = addActivity(today, "Flash cards");
        Switch repeat = add.screen.findViewById(R.id.past_activities_edit_repeat);
        repeat.performClick();
        payThroughPaywall(add.screen);
        repeat.performClick();
        save(add);

        // The repeat puts one copy in each Maths session, so the two counts match.
        assertEquals(realm().where(StudySessionModel.class).equalTo("subject.name", "Maths").count(),
                realm().where(ActivityModel.class).equalTo("name", "Flash cards").count());
        assertEquals("Flash cards", sessionOn(4).getActivities().get(0).getName());

        // Deleted from the session in four days on: today's and the one in two days stay.
        Opened<ActivitiesAdd> later = openActivity(openSession(4), 0);
        later.screen.findViewById(R.id.past_activities_edit_erase).performClick();
        // For a repeated activity, the negative button removes it from this session and every
        // later one. Maths falls on days 0, 2, 4 and so on, so only the copies on day 0 and day 2
        // stay, which gives the count of 2.
        press(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(2, realm().where(ActivityModel.class).count());
        assertEquals(1, sessionOn(0).getActivities().size());
        assertEquals(1, sessionOn(2).getActivities().size());
        assertEquals(0, sessionOn(4).getActivities().size());
    }

    @Test
    public void withoutAccessNotesDateRepeatAndAlertOpenThePaywall() {
        createPlan();
        Opened<ActivitiesAdd> add = addActivity(openSession(0), "Flash cards");

        View notes = add.screen.findViewById(R.id.past_activities_edit_notes);
        long t = SystemClock.uptimeMillis();
        // The notes field reacts to touch rather than to a click, so a down and an up event 50 ms
        // apart are sent at point (1, 1).
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        notes.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // nextScreen takes the started intent, so each check below sees only the screen its own
        // tap started.
        assertEquals(PaymentActivity.class.getName(), nextScreen(add.screen));
        add.screen.findViewById(R.id.past_activities_edit_date_row).performClick();
        assertEquals(PaymentActivity.class.getName(), nextScreen(add.screen));
        for (int id : new int[]{R.id.past_activities_edit_repeat, R.id.past_activities_alert}) {
            Switch option = add.screen.findViewById(id);
            option.performClick();
            assertEquals(PaymentActivity.class.getName(), nextScreen(add.screen));
            // The option stays off after the paywall opens.
            assertFalse(option.isChecked());
        }

        // Saved without them.
        save(add);
        ActivityModel activity = realm().where(ActivityModel.class).findFirst();
        assertEquals("Flash cards", activity.getName());
        // The paid options were refused above, so the activity is saved with repeat and alert off.
        assertFalse(activity.isRepeatOn() || activity.isAlertOn());
        assertEquals(1, realm().where(ActivityModel.class).count());
    }

    @Test
    public void anAlertTurnedOnWhenEditingNeedsATime() {
        createPlan();
        Opened<MainAgendaSession> details = openSession(0);
        Opened<ActivitiesAdd> add = addActivity(details, "Revise notes");
        Switch alert = add.screen.findViewById(R.id.past_activities_alert);
        // This click only opens the paywall, so the activity is saved with its alert off.
        alert.performClick();
        payThroughPaywall(add.screen);
        save(add);

        // The alert is turned on and the activity saved without picking a time.
        Opened<ActivitiesAdd> edit = openActivity(details, 0);
        // With access already bought, this click turns the alert on with no time picked.
        edit.screen.findViewById(R.id.past_activities_alert).performClick();
        shadowOf(edit.screen).clickMenuItem(R.id.action_save);
        idle();
        // Saving is refused: the form stays open and no alarm is set.
        assertFalse(edit.screen.isFinishing());
        assertEquals(0, alarmsFor(ActivitiesAlarmNotification.class).size());
    }

    @Test
    public void theTopicTypedOrPickedFromFilteredSuggestionsIsTheOneSaved() throws Exception {
        createPlan();
        // Two topics are added to Maths in one transaction so that the form's topic field can
        // suggest them.
        realm().executeTransaction(r -> {
            SubjectModel maths = r.where(SubjectModel.class).equalTo("name", "Maths").findFirst();
            for (String name : new String[]{"Algebra", "Geometry"}) {
                maths.getSubjectTopicsList().add(r.copyToRealm(new SubjectTopicModel(name, maths.getId(), null, null)));
            }
        });
        Opened<MainAgendaSession> details = openSession(0);

        // Typed letter by letter, without picking the suggestion.
        Opened<ActivitiesAdd> typed = addActivity(details, "Shapes");
        AutoCompleteTextView topic = typed.screen.findViewById(R.id.past_activities_topic);
        // Appending one letter at a time fires the field's text changes as typing would. The saved
        // topic must be the existing Geometry even though no suggestion was picked.
        for (char letter : "Geometry".toCharArray()) topic.append(String.valueOf(letter));
        save(typed);

        // Picked as the first of the suggestions left by "Geo".
        Opened<ActivitiesAdd> picked = addActivity(details, "Angles");
        topic = picked.screen.findViewById(R.id.past_activities_topic);
        topic.setText("Geo");
        // The suggestions are filtered on a background thread.
        for (int i = 0; i < 100 && topic.getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            idle();
        }
        topic.showDropDown();
        idle();
        // Commits the first suggestion as if it were chosen from the drop-down.
        topic.onCommitCompletion(new CompletionInfo(0, 0, "Geometry"));
        save(picked);

        // Still two topics, so neither save made a new one.
        assertEquals(2, realm().where(SubjectTopicModel.class).count());
        for (ActivityModel activity : realm().where(ActivityModel.class).findAll()) {
            // The activity name is the failure message, so it shows which of the two saves did not
            // keep Geometry.
            assertEquals(activity.getName(), "Geometry", activity.getSubjectTopic().getName());
        }
    }
}
