/*
 * Setup page showing the subjects of the chosen plan, where the user can add more. loadPlan reads
 * the template JSON for an index and builds SubjectModels with random colours and
 * ReviewCycle.NONE. It puts them in the SubjectsAdapter and reports them to the host's cycle and
 * fixed-days callbacks. onResume refills the list from the host, first its fixed subjects, then
 * its subjects, and loads the selected template only when both are null and the list is empty. New
 * subjects come from an inline row that the FAB opens and the keyboard's Done action closes.
 */
package com.pelsavik.easystudy.navigation.setup.plan;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.SubjectsAdapter;
import com.pelsavik.easystudy.agenda.SubjectGroup;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.realm.RealmList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SetupPlanSubjectsFragment extends Fragment {
	/**
	 * Hex colour drawn when the add row is opened and given to the subject created on Done.
	 */
	private String         selectedColor;
	private SubjectGroup   template;
	private SetupActivityPlan activity;

	private TextView        planTitle;
	private RecyclerView    subjectsRecycler;
	private LinearLayout    addNewLayout;
	private AppCompatEditText addNewName;
	private ImageView       addNewColor;

	/**
	 * Valid only after setupViews has run, since the recycler is created there.
	 */
	private SubjectsAdapter getSubjectsAdapter() {
		return (SubjectsAdapter) subjectsRecycler.getAdapter();
	}

	private void setupViews(View view) {
		// Just some views.
		planTitle = view.findViewById(R.id.setup_plan_subjects_plan_title);
		FloatingActionButton addMoreFab = view.findViewById(R.id.fab);
		NestedScrollView     scrollView = view.findViewById(R.id.setup_plan_recycler_scroll);

		subjectsRecycler = view.findViewById(R.id.setup_plan_subjects_recycler_view);
		subjectsRecycler.setLayoutManager(new LinearLayoutManager(activity));
		// Starts empty; loadPlan or onResume fills it.
		subjectsRecycler.setAdapter(new SubjectsAdapter(activity, new RealmList<>(), true, activity));

		addNewLayout = view.findViewById(R.id.setup_plan_subjects_add_new_layout);
		addNewColor = view.findViewById(R.id.setup_plan_subjects_add_new_color);
		addNewName = view.findViewById(R.id.setup_plan_subjects_add_new_name);

		// The add row stays hidden until the FAB is tapped.
		addNewLayout.setVisibility(View.GONE);

		// Add new subject.
		addNewName.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// Add the new subject.
				if (!TextUtils.isEmpty(addNewName.getText())) {
					// The color is the one picked when the add row was opened, and the new subject
					// gets NONE like template subjects (INVALID marks a day header on the study-days page).
					getSubjectsAdapter().addSubject(new SubjectModel(addNewName.getText().toString().trim(), new ColorModel("", selectedColor), ReviewCycle.NONE));
				}
				addNewLayout.setVisibility(View.GONE);
				addMoreFab.show();

				// Hide the keyboard.
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// Toggling, rather than hiding, relies on the keyboard being open after
					// typing.
					imm.toggleSoftInput(0, 0);
				}

				AnalyticsHelper.logEvent("study_plan_subject_added", "Setup", "a subject was added to a study plan");

				return true;
			}
			return false;
		});

		// Add more.
		addMoreFab.setOnClickListener(v -> {
			// A fresh colour is drawn each time the row opens, with the subjects already in the
			// list passed in.
			selectedColor = AppUtils.randomSubjectColor(activity, getSubjectsAdapter().getSubjects()).getColorHex();
			addNewColor.setColorFilter(Color.parseColor(selectedColor));

			// Clears text left from the previous entry.
			if (!TextUtils.isEmpty(addNewName.getText())) {
				addNewName.getText().clear();
			}
			addNewLayout.setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
			// Scrolls the remaining distance to the end: last child's bottom plus bottom padding
			// minus (scrollY + height); for example 1500 + 20 − (300 + 800) = 420 px. The 200 ms
			// delay lets the newly visible row lay out first.
			scrollView.postDelayed(() -> scrollView.smoothScrollBy(0, scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom()
																   + scrollView.getPaddingBottom() - (scrollView.getScrollY() + scrollView.getHeight())), 200);
			addMoreFab.hide();
		});
	}

	/**
	 * An id of -1 loads nothing; otherwise the file number is id+1, so id 0 reads subjects1.json.
	 * A missing asset throws IOException to the caller.
	 */
	public void loadPlan(int id, boolean editView) throws IOException {
		// Here the variable id will map out to the different plans displayed to the user on the previous
		// step. To find it's JSON file, we only need to modify the id depending on which one was chosen.
		if (id != -1) {
			InputStream is        = activity.getResources().getAssets().open("json/subjects" + (id+1) + ".json");
			String      jsonString = AppUtils.readStream(is);

			// Read the course JSON file.
			template = new Gson().fromJson(jsonString, SubjectGroup.class);
			planTitle.setText(template.getName());

			ArrayList<SubjectGroup.SubjectEntry> entries = template.getSubjects();
			RealmList<SubjectModel>              subjects = new RealmList<>();

			// Add to the default subjects list all the subjects from the template list.
			for (int i = 0; i < entries.size(); i++) {
				SubjectGroup.SubjectEntry entry = entries.get(i);
				// Each colour is drawn with the subjects added so far passed in.
				subjects.add(new SubjectModel(entry.getName(), AppUtils.randomSubjectColor(activity, subjects), ReviewCycle.NONE));
			}

			RealmList<SubjectModel> fixed = new RealmList<>();

			// Build a second list with the subjects from the template list.
			for (int i = 0; i < entries.size(); i++) {
				SubjectGroup.SubjectEntry entry = entries.get(i);
				fixed.add(new SubjectModel(entry.getName(), AppUtils.randomSubjectColor(activity, subjects), ReviewCycle.NONE));
			}

			// The adapter's list goes to both callbacks, so the host's cycle and fixed-days lists
			// start from the same subjects.
			getSubjectsAdapter().setSubjects(subjects);
			// Inform the activity of the changes so it can properly update it's list of subjects.
			activity.onCycleChanged(getSubjectsAdapter().getSubjects());
			activity.onFixedDaysChanged(getSubjectsAdapter().getSubjects());

			// editView only decides whether the course choice is logged.
			if (editView) {
				AnalyticsHelper.logEventWithParams("study_plan_choose_course_x_or_y", "Setup", "escolheu o curso X ou Y",
				                                   new String[]{"course_name", template.getName()});
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SetupActivityPlan) {
			activity = (SetupActivityPlan) context;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies to the whole activity window: the window pans instead of resizing when the
		// keyboard opens, and the keyboard is hidden on entry.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setup_activity_plan_subjects, container, false);
		setupViews(view);
		return view;
	}

	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Order of precedence: host's fixed subjects, then host's subjects, then the template,
			// so edits the host already holds are not replaced.
			if (activity.getFixedSubjects() != null) {
				getSubjectsAdapter().setSubjects(activity.getFixedSubjects());
			} else if (activity.getSubjects() != null) {
				getSubjectsAdapter().setSubjects(activity.getSubjects());
			} else if (getSubjectsAdapter().getSubjects().isEmpty()) {
				// Runs only when the list is empty, so subjects already shown are not overwritten
				// on every resume.
				loadPlan(activity.getSelectedId(), false);
			}
		} catch (IOException e) {
			// A template that cannot be read is logged and the list stays as it was.
			e.printStackTrace();
		}
	}
}
