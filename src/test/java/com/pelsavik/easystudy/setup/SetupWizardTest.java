package com.pelsavik.easystudy.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;
import com.pelsavik.easystudy.navigation.setup.plan.SetupActivityPlan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

public class SetupWizardTest extends AppTestCase {

    private static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void planFromTemplate() {
        PreIntroActivity launcher = Robolectric.buildActivity(PreIntroActivity.class).setup().get();
        SetupActivityPlan wizard = Robolectric.buildActivity(SetupActivityPlan.class, nextStarted(launcher)).setup().visible().get();
        idle();

        AutoCompleteTextView name = wizard.findViewById(R.id.setup_plan_name);
        name.setText("Med");
        idle();
        System.out.println("popup " + name.isPopupShowing() + " count " + name.getAdapter().getCount());
        name.setListSelection(0);
        name.performCompletion();
        idle();

        TextView title = wizard.findViewById(R.id.setup_plan_subjects_plan_title);
        System.out.println("title " + title.getText());
        RecyclerView list = wizard.findViewById(R.id.setup_plan_subjects_recycler_view);
        System.out.println("rows " + list.getAdapter().getItemCount());

        wizard.findViewById(R.id.fab).performClick();
        EditText newName = wizard.findViewById(R.id.setup_plan_subjects_add_new_name);
        newName.setText("Genetics");
        newName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        System.out.println("rows " + list.getAdapter().getItemCount());

        shadowOf(wizard).clickMenuItem(R.id.action_setup_next);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        idle();

        ListView times = wizard.findViewById(R.id.setup_subject_times_list_view);
        System.out.println("times " + times.getAdapter().getCount());
        shadowOf(wizard).clickMenuItem(R.id.action_setup_next);
        idle();
        ListView days = wizard.findViewById(R.id.setup_one_listview);
        System.out.println("days " + days.getAdapter().getCount() + " children " + days.getChildCount());
        shadowOf(wizard).clickMenuItem(R.id.action_setup_next);
        idle();
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        Intent main = nextStarted(wizard);
        System.out.println("next " + main);
        try (Realm realm = Realm.getDefaultInstance()) {
            System.out.println("sessions " + realm.where(StudySessionModel.class).count() + " subjects " + realm.where(SubjectModel.class).count());
        }
    }
}
