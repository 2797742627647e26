/*
 * These tests drive the subject screens through Robolectric and check both the views and the Realm
 * default instance after each action. Each test starts from openMaths, and the Realm data it seeds
 * is shared with the screens under test. Clicks and menu actions are followed by
 * ShadowLooper.idleMainLooper so that posted list and menu updates run before the next row is read
 * or a value is asserted. The tests cover topic editing, the two activity tabs with their filter,
 * edit, drag reorder and add paths, and a recreated activity screen.
 */
package com.pelsavik.easystudy.subjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.helpers.TouchCallbackHelper;
import com.pelsavik.easystudy.helpers.TouchCallbackHelperAdapter;
import com.pelsavik.easystudy.models.realm.ActivityModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.SubjectTopicModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.main.activities.ActivitiesAdd;
import com.pelsavik.easystudy.navigation.main.subjects.subject.ActivitySubjectShow;
import com.pelsavik.easystudy.navigation.main.subjects.subject.activity.SubjectActivitiesShow;
import com.pelsavik.easystudy.navigation.main.subjects.subject.topic.SubjectTopicsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmResults;

/** A subject's topics and the dated and not-dated tabs of its activities. */
public class TopicsAndActivitiesTest extends AppTestCase {

    /**
     * Builds a cycle plan with subjects Maths and History, opens the subjects tab of the main
     * page, clicks the first subject row and returns the subject screen that this click starts.
     */
    private static ActivitySubjectShow openMaths() {
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
        MainActivity main = Screens.mainPage(R.id.navigation_subjects);
        Screens.row(Screens.list(main, R.id.fragment_subjects_recycler_view), 0).performClick();
        return Screens.next(ActivitySubjectShow.class);
    }

    /**
     * Reads every stored SubjectTopicModel in query order, not only those of one subject. An
     * assertion therefore also fails if a removed topic is left behind in the table.
     */
    private static List<String> storedTopics() {
        List<String> names = new ArrayList<>();
        for (SubjectTopicModel topic : Realm.getDefaultInstance().where(SubjectTopicModel.class).findAll()) {
            names.add(topic.getName());
        }
        return names;
    }

    /** The names of the activities without a session, in their stored order. */
    private static List<String> notDatedOrder() {
        List<String> names = new ArrayList<>();
        // The activities with a null session are the not-dated ones. Sorting on orderPos gives the
        // order that a drag or onMove writes back.
        for (ActivityModel activity : Realm.getDefaultInstance().where(ActivityModel.class).isNull("session").findAll().sort("orderPos")) {
            names.add(activity.getName());
        }
        return names;
    }

    /**
     * The row must already be laid out, so callers idle the looper after adding rows and before
     * calling this.
     */
    private static EditText topicField(RecyclerView list, int position) {
        return Screens.row(list, position).findViewById(R.id.review_topics_topic_name);
    }

    @Test
    public void topicsAreAddedRenamedRemovedAndSaved() {
        ActivitySubjectShow show = openMaths();
        show.findViewById(R.id.subject_show_subject_topics_click_area).performClick();
        SubjectTopicsActivity topics = Screens.next(SubjectTopicsActivity.class);
        RecyclerView list = Screens.list(topics, R.id.subject_topics_recycler_view);

        // The add button is pressed only after edit mode is switched on from the menu.
        shadowOf(topics).clickMenuItem(R.id.action_edit);
        ShadowLooper.idleMainLooper();
        // Adds three empty rows, at positions 0, 1 and 2, which are named below.
        for (int i = 0; i < 3; i++) {
            topics.findViewById(R.id.subject_topics_add).performClick();
            ShadowLooper.idleMainLooper();
        }
        topicField(list, 0).setText("Limits");
        topicField(list, 1).setText("Series");
        topicField(list, 2).setText("Matrices");
        // Clearing row 1 drops "Series", so the save should store Limits and Matrices in that
        // order.
        Screens.row(list, 1).findViewById(R.id.review_topics_topic_clear).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(topics).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Limits", "Matrices"), storedTopics());

        // Second round: row 0 is renamed from Limits, and row 1, which is now Matrices, is
        // cleared.
        shadowOf(topics).clickMenuItem(R.id.action_edit);
        ShadowLooper.idleMainLooper();
        topicField(list, 0).setText("Derivatives");
        // Tapped twice before the list is laid out again: the second tap is ignored.
        View clear = Screens.row(list, 1).findViewById(R.id.review_topics_topic_clear);
        clear.performClick();
        clear.performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(topics).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();

        // Only one topic remains, so the rename replaced Limits instead of adding a new topic, and
        // the double tap removed just one row.
        assertEquals(List.of("Derivatives"), storedTopics());
        // The subject's own topic list is checked as well, so the save must update both the topic
        // table and the link held by the subject.
        SubjectModel maths = Realm.getDefaultInstance().where(SubjectModel.class).equalTo("name", "Maths").findFirst();
        assertEquals("Derivatives", maths.getSubjectTopicsList().get(0).getName());
        assertEquals(1, maths.getSubjectTopicsList().size());
    }

    @Test
    public void activitiesTabsFilterTickEditReorderAndAdd() {
        ActivitySubjectShow show = openMaths();
        Realm realm = Realm.getDefaultInstance();
        String mathsId = show.getIntent().getStringExtra("id");
        // Maths sessions sorted by date. The first two each get one dated activity, which is added
        // to the session's activity list so the two stay linked.
        RealmResults<StudySessionModel> sessions = realm.where(StudySessionModel.class)
                .equalTo("subjectId", mathsId).findAll().sort("date");
        realm.executeTransaction(r -> {
            for (int i = 0; i < 2; i++) {
                StudySessionModel session = sessions.get(i);
                session.getActivities().add(r.copyToRealm(new ActivityModel("Exercises " + (i + 1), session.getDate(), session)));
            }
            // Three activities made with the subject id and no session. The drag assertion expects
            // them to start in the order A, B, C.
            for (String name : new String[]{"Read A", "Read B", "Read C"}) r.copyToRealm(new ActivityModel(name, mathsId));
        });

        show.findViewById(R.id.subject_show_past_activities_click_area).performClick();
        SubjectActivitiesShow activities = Screens.next(SubjectActivitiesShow.class);
        ViewPager pager = activities.findViewById(R.id.viewpager);
        BottomAppBar bar = activities.findViewById(R.id.bottom_app_bar);
        // Page 0 holds the dated list and page 1 the not-dated list. Both pages must already exist
        // as children of the pager for getChildAt to reach them.
        RecyclerView dated = pager.getChildAt(0).findViewById(R.id.recycler_view);
        RecyclerView notDated = pager.getChildAt(1).findViewById(R.id.recycler_view);
        // Two dated rows: Exercises 1 and Exercises 2.
        assertEquals(2, dated.getAdapter().getItemCount());

        // Dated tab: tick the first one done, then filter on done ones.
        ((CheckBox) Screens.row(dated, 0).findViewById(R.id.past_activities_item_checkbox)).performClick();
        assertTrue(realm.where(ActivityModel.class).equalTo("name", "Exercises 1").findFirst().isDone());
        // With only Exercises 1 ticked done, filtering on done ones (item 2 of the dialog) leaves
        // one row.
        bar.getMenu().performIdentifierAction(R.id.action_filter, 0);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        ShadowLooper.idleMainLooper();
        assertEquals(1, dated.getAdapter().getItemCount());

        // The edit button of the remaining row opens ActivitiesAdd and passes the activity id
        // under "activityId".
        Screens.row(dated, 0).findViewById(R.id.past_activities_edit).performClick();
        Intent edit = shadowOf(activities).getNextStartedActivity();
        assertEquals(ActivitiesAdd.class.getName(), edit.getComponent().getClassName());
        assertEquals(realm.where(ActivityModel.class).equalTo("name", "Exercises 1").findFirst().getId(),
                edit.getStringExtra("activityId"));

        // Not-dated tab: drag the first one below the second.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // Reorder mode is switched on before the drag starts.
        bar.getMenu().performIdentifierAction(R.id.action_reorder, 0);
        ShadowLooper.idleMainLooper();
        View first = Screens.row(notDated, 0);
        View handle = first.findViewById(R.id.past_activities_drag);
        // The touch point must land on the drag handle in the list's coordinates. The handle
        // centre is shifted by the left offset of each parent up to the row.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        for (View v = (View) handle.getParent(); v != first; v = (View) v.getParent()) x += v.getLeft();
        // The vertical start is the middle of the first row.
        float y = first.getTop() + first.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        notDated.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 0.15 row height each make 1.5 rows, which carries the row past the middle
        // of the row below it. The looper is idled after each move so the swap can run.
        for (int step = 1; step <= 10; step++) {
            notDated.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 10, MotionEvent.ACTION_MOVE,
                    x, y + step * first.getHeight() * 0.15f, 0));
            ShadowLooper.idleMainLooper();
        }
        // The release point matches the last move, 1.5 rows down.
        notDated.dispatchTouchEvent(MotionEvent.obtain(start, start + 200, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f, 0));
        ShadowLooper.idleMainLooper();

        // A dropped below B gives B, A, C.
        assertEquals(List.of("Read B", "Read A", "Read C"), notDatedOrder());

        // A fast drag passes two rows in one move: the last one goes to the top.
        new TouchCallbackHelper((TouchCallbackHelperAdapter) notDated.getAdapter()).onMove(notDated,
                notDated.findViewHolderForAdapterPosition(2), notDated.findViewHolderForAdapterPosition(0));
        // Moving position 2 to 0 takes B, A, C to C, B, A: C goes to the top and the other two
        // shift down by one.
        assertEquals(List.of("Read C", "Read B", "Read A"), notDatedOrder());

        // Add one from the tab's button.
        activities.findViewById(R.id.fab).performClick();
        // The button on the not-dated tab opens ActivitiesAdd unscheduled. The default of true
        // makes the assertion fail if the extra is missing.
        ActivitiesAdd add = Screens.next(ActivitiesAdd.class);
        assertFalse(add.getIntent().getBooleanExtra("isScheduled", true));
        ((EditText) add.findViewById(R.id.past_activities_edit_name)).setText("Read D");
        shadowOf(add).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();
        // Returns the add screen's result to the activities screen. The list then holds the three
        // Read rows plus Read D, which makes four.
        Screens.returnResult(add, activities);
        assertEquals(4, notDated.getAdapter().getItemCount());
    }

    @Test
    public void reorderIsOffOnTheDatedTabAndOnTheNotDatedTabOnlyWithActivities() {
        // No activities are created here.
        ActivitySubjectShow show = openMaths();
        show.findViewById(R.id.subject_show_past_activities_click_area).performClick();
        SubjectActivitiesShow activities = Screens.next(SubjectActivitiesShow.class);
        ViewPager pager = activities.findViewById(R.id.viewpager);
        BottomAppBar bar = activities.findViewById(R.id.bottom_app_bar);

        // The dated tab shows first, with filter enabled and reorder disabled.
        assertFalse(bar.getMenu().findItem(R.id.action_reorder).isEnabled());
        assertTrue(bar.getMenu().findItem(R.id.action_filter).isEnabled());

        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // The not-dated tab has no activities yet, so reorder stays disabled.
        assertFalse(bar.getMenu().findItem(R.id.action_reorder).isEnabled());

        String mathsId = show.getIntent().getStringExtra("id");
        // After an activity is added, switching away and back makes the screen re-check the tab,
        // and reorder then becomes enabled.
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealm(new ActivityModel("Read A", mathsId)));
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(bar.getMenu().findItem(R.id.action_reorder).isEnabled());
        assertTrue(bar.getMenu().findItem(R.id.action_filter).isEnabled());
    }

    /** After a rotation the tabs refresh the lists and the bottom bar that the pager shows. */
    @Test
    public void afterARotationSwitchingTabsRefreshesTheShownList() {
        ActivitySubjectShow show = openMaths();
        show.findViewById(R.id.subject_show_past_activities_click_area).performClick();
        // The started intent is used to build the screen through a controller, so that the screen
        // can be recreated.
        Intent intent = shadowOf(show).getNextStartedActivity();
        ActivityController<SubjectActivitiesShow> controller = Robolectric.buildActivity(SubjectActivitiesShow.class, intent).setup();
        // Recreating the screen stands for a rotation. The views read below come from the new
        // instance.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        SubjectActivitiesShow activities = controller.get();
        ViewPager pager = activities.findViewById(R.id.viewpager);
        BottomAppBar bar = activities.findViewById(R.id.bottom_app_bar);

        String mathsId = show.getIntent().getStringExtra("id");
        // The activity is added after recreation, so only a refresh on switching tabs can show it
        // in the new pager's not-dated list.
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealm(new ActivityModel("Read A", mathsId)));
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();

        RecyclerView notDated = pager.getChildAt(1).findViewById(R.id.recycler_view);
        // One row, and reorder enabled, show that both the list and the bottom bar refreshed.
        assertEquals(1, notDated.getAdapter().getItemCount());
        assertTrue(bar.getMenu().findItem(R.id.action_reorder).isEnabled());
    }
}
