/*
 * Exercises the subject screens under Robolectric against the default Realm: the subjects page of
 * MainActivity, ActivitySubjectAdd in add and edit mode, and the archived list and detail screens.
 * Each test builds a plan with createCyclePlan and moves between screens through Screens. It then
 * checks both the views and the stored SubjectModel, StudySessionModel, ReviewTopicModel,
 * GoalModel and UserSettings rows. Dialogs are found by fragment tag or as Robolectric's latest
 * dialog. Results of child screens are handed back with Screens.returnResult, since every activity
 * is built on its own.
 */
package com.pelsavik.easystudy.subjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.models.realm.GoalModel;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectIdModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.UserSettings;
import com.pelsavik.easystudy.navigation.WebViewActivity;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.subjects.MainSubjectsArchived;
import com.pelsavik.easystudy.navigation.main.subjects.MainSubjectsArchivedShow;
import com.pelsavik.easystudy.navigation.main.subjects.subject.ActivitySubjectAdd;
import com.pelsavik.easystudy.navigation.main.subjects.subject.ActivitySubjectShow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import io.realm.Realm;

/** Subjects page, adding, editing, archiving, restoring and deleting a subject. */
public class SubjectsTest extends AppTestCase {

    /**
     * One subject a day on every weekday, indexed from Sunday as 0, which the test comment on
     * Sundays bears out.
     */
    private static final int[] ONE_A_DAY = {1, 1, 1, 1, 1, 1, 1};

    private static SubjectModel subject(String name) {
        // Returns null when no subject has that exact name. Tests rely on this to check that a
        // subject was not saved or was deleted.
        return Realm.getDefaultInstance().where(SubjectModel.class).equalTo("name", name).findFirst();
    }

    /** The add screen as the main screen's button opens it: without extras. */
    private static ActivitySubjectAdd addScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // An intent without extras opens the screen in add mode, while the editing tests pass the
        // subject id under "id".
        return Robolectric.buildActivity(ActivitySubjectAdd.class, new Intent(app, ActivitySubjectAdd.class)).setup().get();
    }

    /** Through the cycle dialog's "per weekday" choice, ticks the given days (Sunday = 0) in the day dialog. */
    private static void chooseDays(ActivitySubjectAdd add, int... days) {
        add.findViewById(R.id.add_subject_cycle).performClick();
        // Only the per-weekday radio leads on to the "cycleDay" dialog. Screens.dialog idles the
        // looper first, so each fragment has been added before it is looked up by tag.
        Screens.dialog(add, "cycleDialog").getDialog().findViewById(R.id.subject_cycle_per_week_day_radio).performClick();
        DialogFragment dayDialog = Screens.dialog(add, "cycleDay");
        RecyclerView grid = dayDialog.getView().findViewById(R.id.day_chooser_recycler_view);
        // Each day value is used directly as a grid position, so 0 picks Sunday's button.
        for (int day : days) Screens.row(grid, day).findViewById(R.id.day_chooser_day_btn).performClick();
        dayDialog.getView().findViewById(R.id.day_chooser_concluded_btn).performClick();
        // Concluding and idling hand the ticked days back to the add screen before a save is
        // attempted.
        ShadowLooper.idleMainLooper();
    }

    private static String dialogMessage() {
        // Reads whichever dialog was shown last, so it must be called right after the dialog under
        // test appears.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void subjectsPageListsTheActiveSubjectsAndOpensOne() {
        createCyclePlan(ONE_A_DAY, "Maths", "History");

        MainActivity main = Screens.mainPage(R.id.navigation_subjects);
        RecyclerView list = Screens.list(main, R.id.fragment_subjects_recycler_view);
        // Both plan subjects are active, so both are listed.
        assertEquals(2, list.getAdapter().getItemCount());

        Screens.row(list, 0).performClick();
        ActivitySubjectShow show = Screens.next(ActivitySubjectShow.class);

        SubjectModel maths = subject("Maths");
        // The total line is the count of all stored Maths sessions, a space, and the label.
        long sessions = Realm.getDefaultInstance().where(StudySessionModel.class).equalTo("subjectId", maths.getId()).count();
        assertEquals("Maths", text(show, R.id.subject_show_name));
        // The subject shows the cycle-once label for its cycle.
        assertEquals(show.getString(R.string.subject_cycle_once), text(show, R.id.subject_show_cycle));
        assertEquals(sessions + " " + show.getString(R.string.study_sessions_scheduled), text(show, R.id.subject_show_total));
        // The swatch is tinted with SRC_ATOP in the colour parsed from the subject's stored hex
        // value.
        assertEquals(new PorterDuffColorFilter(Color.parseColor(maths.getColor().getColorHex()), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) show.findViewById(R.id.subject_show_color)).getColorFilter());
    }

    @Test
    public void addingASubjectOnStudyDaysRegeneratesThePlanAndTheAgendaShowsIt() {
        createCyclePlan(ONE_A_DAY, "Maths", "History");
        MainActivity main = Screens.mainPage(R.id.navigation_subjects);

        main.findViewById(R.id.fab).performClick();
        ActivitySubjectAdd add = Screens.next(ActivitySubjectAdd.class);
        ((EditText) add.findViewById(R.id.add_subject_name)).setText("physics");

        add.findViewById(R.id.add_subject_choose_color).performClick();
        // The colour name is read before the click, so it can be compared with what the subject
        // stores.
        RecyclerView colours = Screens.dialog(add, "colorDialog").getView().findViewById(R.id.color_picker_recycler_view);
        TextView firstColour = Screens.row(colours, 0).findViewById(R.id.setup_add_name);
        String colourName = firstColour.getText().toString();
        firstColour.performClick();

        // DAY_OF_WEEK minus one turns today's weekday into the grid index, with Sunday as 0.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        chooseDays(add, today);
        shadowOf(add).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();

        assertTrue(add.isFinishing());
        // Returning the add screen's result reloads the subjects page, taking it from two rows to
        // three.
        Screens.returnResult(add, main);
        assertEquals(3, Screens.list(main, R.id.fragment_subjects_recycler_view).getAdapter().getItemCount());

        // The name was typed as "physics" and is looked up as "Physics": saving stores it with a
        // capital first letter.
        SubjectModel physics = subject("Physics");
        // Choosing weekdays stores -1 as the cycle.
        assertEquals(-1, physics.getCycle());
        assertEquals(colourName, physics.getColor().getName());
        assertTrue(physics.isDayChecked(today));

        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_agenda);
        // The regenerated plan puts Physics, the subject fixed to today's weekday, in today's
        // single slot, so the agenda shows one row.
        ShadowLooper.idleMainLooper();
        RecyclerView agenda = Screens.list(main, R.id.fragment_agenda_recycler_view);
        assertEquals(1, agenda.getAdapter().getItemCount());
        assertEquals("Physics", ((TextView) Screens.row(agenda, 0).findViewById(R.id.agenda_item_name)).getText().toString());
    }

    @Test
    public void theCycleDialogSetsACountAndItsReadMoreOpensTheReviewCyclePage() {
        createCyclePlan(ONE_A_DAY, "Maths");
        ActivitySubjectAdd add = addScreen();

        add.findViewById(R.id.add_subject_cycle).performClick();
        // Chooses the twice cycle, which the cycle field then names.
        Screens.dialog(add, "cycleDialog").getDialog().findViewById(R.id.subject_cycle_twice_radio).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(add.getString(R.string.subject_cycle_twice), text(add, R.id.add_subject_cycle));

        add.findViewById(R.id.add_subject_cycle).performClick();
        DialogFragment cycleDialog = Screens.dialog(add, "cycleDialog");
        // Reopening the dialog shows the saved choice as checked.
        assertTrue(((RadioButton) cycleDialog.getDialog().findViewById(R.id.subject_cycle_twice_radio)).isChecked());

        TextView readMore = cycleDialog.getDialog().findViewById(R.id.subject_cycle_read_more);
        ClickableSpan[] links = ((Spanned) readMore.getText()).getSpans(0, readMore.length(), ClickableSpan.class);
        // The first span in the read-more text is invoked directly, and it should start
        // WebViewActivity.
        links[0].onClick(readMore);
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addingRefusesAnEmptyNameAndADayOverTheDailyLimit() {
        // No subject is studied on Sundays.
        createCyclePlan(new int[]{0, 1, 1, 1, 1, 1, 1}, "Maths", "History");
        ActivitySubjectAdd add = addScreen();

        // An empty name is reported as an error on the TextInputLayout, not as a toast.
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertEquals(add.getString(R.string.error_name_cannot_be_empty),
                ((TextInputLayout) add.findViewById(R.id.add_subject_name_layout)).getError().toString());

        ((EditText) add.findViewById(R.id.add_subject_name)).setText("Art");
        // Sunday allows zero subjects in this plan, so putting Art there is over the daily limit.
        // The dialog message ends with the weekday's name.
        chooseDays(add, 0);
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertEquals(add.getString(R.string.dialog_desc_excessive_subj_number) + " Sunday.", dialogMessage());

        // The refused save keeps the screen open and stores no subject.
        assertFalse(add.isFinishing());
        assertNull(subject("Art"));
    }

    @Test
    public void editingArchivingAndRestoringASubject() {
        createCyclePlan(ONE_A_DAY, "Maths");
        // The controller is kept so the main screen can be paused and resumed at the end.
        ActivityController<MainActivity> mainScreen = Screens.mainScreen(R.id.navigation_subjects);
        MainActivity main = mainScreen.get();
        Screens.row(Screens.list(main, R.id.fragment_subjects_recycler_view), 0).performClick();
        ActivitySubjectShow show = Screens.next(ActivitySubjectShow.class);

        shadowOf(show).clickMenuItem(R.id.action_edit);
        ActivitySubjectAdd edit = Screens.next(ActivitySubjectAdd.class);
        ((EditText) edit.findViewById(R.id.add_subject_name)).setText("Algebra");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Passing the edit result back refreshes the show screen with the new name.
        Screens.returnResult(edit, show);
        assertEquals("Algebra", text(show, R.id.subject_show_name));

        shadowOf(show).clickMenuItem(R.id.action_edit);
        edit = Screens.next(ActivitySubjectAdd.class);
        edit.findViewById(R.id.add_subject_archive).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(edit.getString(R.string.alert_subject_archived_success), ShadowToast.getTextOfLatestToast());
        // The archive result makes the show screen finish, and its own result in turn reloads the
        // subjects page.
        Screens.returnResult(edit, show);
        assertTrue(show.isFinishing());
        Screens.returnResult(show, main);

        // The last active subject was archived: the page is empty.
        assertEquals(0, Screens.list(main, R.id.fragment_subjects_recycler_view).getAdapter().getItemCount());
        assertTrue(subject("Algebra").isArchived());
        Date tomorrow = DateUtils.addDays(DateUtils.getToday(), 1);
        // Archiving takes the subject out of the plan, so tomorrow has no session.
        assertTrue(StudyPlanHelper.getSessionsForDay(tomorrow, false).isEmpty());

        shadowOf(main).clickMenuItem(R.id.action_show_archived);
        MainSubjectsArchived archived = Screens.next(MainSubjectsArchived.class);
        RecyclerView archivedList = Screens.list(archived, R.id.fragment_subjects_recycler_view);
        assertEquals(1, archivedList.getAdapter().getItemCount());
        Screens.row(archivedList, 0).performClick();
        MainSubjectsArchivedShow archivedShow = Screens.next(MainSubjectsArchivedShow.class);
        assertEquals("Algebra", text(archivedShow, R.id.archived_subject_show_name));

        // Restoring needs no confirmation and closes the archived screen.
        archivedShow.findViewById(R.id.archived_subject_restore).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(archivedShow.isFinishing());

        SubjectModel algebra = subject("Algebra");
        assertFalse(algebra.isArchived());
        UserSettings settings = Realm.getDefaultInstance().where(UserSettings.class).findFirst();
        // The restored subject is back in the user's cycle, first, being its only subject.
        assertEquals(algebra.getId(), settings.getUserCycle().get(0).getId());
        // Tomorrow's session belongs to it again.
        assertEquals(algebra, StudyPlanHelper.getSessionsForDay(tomorrow, false).get(0).getSubject());
        // Back on the main screen, the subjects page lists it again.
        mainScreen.pause().resume();
        // No result comes back from the archived screens, so pausing and resuming MainActivity is
        // what makes the subjects page list Algebra again.
        assertEquals(1, Screens.list(main, R.id.fragment_subjects_recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void deletingAnArchivedSubjectAsksFirstThenRemovesItsSessionsReviewsAndGoals() {
        createCyclePlan(ONE_A_DAY, "Maths", "History");
        Realm realm = Realm.getDefaultInstance();
        SubjectModel history = subject("History");
        String id = history.getId();
        Date today = DateUtils.getToday();
        // Archives History and gives it a review topic and a goal in one write transaction, so the
        // delete has a row of each kind to remove.
        realm.executeTransaction(r -> {
            history.setArchived(today);
            r.copyToRealm(new ReviewTopicModel("Rome", today, "", id, 1));
            r.copyToRealm(new GoalModel(id, today, 3600, 1));
        });

        // Only History is archived, so row 0 is History.
        MainSubjectsArchived archived = Robolectric.buildActivity(MainSubjectsArchived.class).setup().get();
        Screens.row(Screens.list(archived, R.id.fragment_subjects_recycler_view), 0).performClick();
        MainSubjectsArchivedShow archivedShow = Screens.next(MainSubjectsArchivedShow.class);

        archivedShow.findViewById(R.id.archived_subject_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(archivedShow.getString(R.string.dialog_delete_subject_msg), dialogMessage());
        // The negative button cancels the delete, and History stays.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(subject("History"));

        archivedShow.findViewById(R.id.archived_subject_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(archivedShow.isFinishing());
        assertNull(subject("History"));
        // Deleting removes every session, review topic and goal with History's id, and takes the
        // id out of the user's cycle.
        assertEquals(0, realm.where(StudySessionModel.class).equalTo("subjectId", id).count());
        assertEquals(0, realm.where(ReviewTopicModel.class).equalTo("subjectId", id).count());
        assertEquals(0, realm.where(GoalModel.class).equalTo("subjectId", id).count());
        for (SubjectIdModel inCycle : realm.where(UserSettings.class).findFirst().getUserCycle()) {
            assertFalse(id.equals(inCycle.getId()));
        }
    }

    @Test
    public void editingSavesACycleCountAfterARefusedDay() {
        createCyclePlan(new int[]{0, 1, 1, 1, 1, 1, 1}, "Maths", "History");
        Context app = RuntimeEnvironment.getApplication();
        ActivitySubjectAdd edit = Robolectric.buildActivity(ActivitySubjectAdd.class,
                new Intent(app, ActivitySubjectAdd.class).putExtra("id", subject("Maths").getId())).setup().get();

        // Moving Maths to Sundays only is refused, because Sunday allows no subjects.
        chooseDays(edit, 0);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertEquals(edit.getString(R.string.dialog_desc_excessive_subj_number) + " Sunday.", dialogMessage());
        assertFalse(edit.isFinishing());

        // A count-based cycle replaces the weekday choice, so the second save goes through and
        // stores 2.
        edit.findViewById(R.id.add_subject_cycle).performClick();
        Screens.dialog(edit, "cycleDialog").getDialog().findViewById(R.id.subject_cycle_twice_radio).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();

        assertTrue(edit.isFinishing());
        assertEquals(2, subject("Maths").getCycle());
    }

    @Test
    public void savingAnUnchangedSubjectWarnsAndStays() {
        createCyclePlan(ONE_A_DAY, "Maths");
        Context app = RuntimeEnvironment.getApplication();
        ActivitySubjectAdd edit = Robolectric.buildActivity(ActivitySubjectAdd.class,
                new Intent(app, ActivitySubjectAdd.class).putExtra("id", subject("Maths").getId())).setup().get();

        // Saving with nothing changed shows a toast and keeps the screen open.
        shadowOf(edit).clickMenuItem(R.id.action_save);

        assertEquals(edit.getString(R.string.add_subject_change_something_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void doneOnTheNameHidesTheKeyboard() {
        createCyclePlan(ONE_A_DAY, "Maths");
        ActivitySubjectAdd add = addScreen();
        EditText name = add.findViewById(R.id.add_subject_name);
        InputMethodManager keyboard = (InputMethodManager) add.getSystemService(Context.INPUT_METHOD_SERVICE);
        name.requestFocus();
        // Robolectric's activity reports the focused view only when told.
        shadowOf(add).setCurrentFocus(name);
        // The keyboard is shown first, so that its hiding can be observed.
        keyboard.showSoftInput(name, 0);

        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idles for 100 ms of scheduled time, so work posted with a short delay after Done also
        // runs before the check.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
