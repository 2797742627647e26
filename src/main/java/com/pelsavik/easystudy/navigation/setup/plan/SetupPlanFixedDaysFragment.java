/*
 * Setup page where subjects are placed on fixed study days and reordered by dragging. setupViews
 * takes the host's fixed subject list and groups it with StudyPlanHelper.splitSubjectsIntoCycles.
 * It shows the groups through SubjectAdapter, which calls back into this fragment as its
 * HelperOnStartDragListener. A drag is started through the ItemTouchHelper, and when it ends the
 * flattened order is sent to the host through FixedDaysChangeListener. The FAB opens
 * SetupActivityPlanFixedDaysAdd with every subject's name, id and colour, and addExtraSession adds
 * a subject found by id.
 */
package com.pelsavik.easystudy.navigation.setup.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.SubjectAdapter;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.helpers.CycleChangeListener;
import com.pelsavik.easystudy.helpers.FixedDaysChangeListener;
import com.pelsavik.easystudy.helpers.HelperOnStartDragListener;
import com.pelsavik.easystudy.helpers.TouchCallbackHelper;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.realm.RealmList;

import java.util.LinkedHashMap;
import java.util.List;

public class SetupPlanFixedDaysFragment extends Fragment implements HelperOnStartDragListener {

	private RecyclerView              subjectsRecycler;
	private SubjectAdapter            adapter;
	/**
	 * The host's fixed list as read at view creation; both id lookup and the FAB extras use it.
	 */
	private RealmList<SubjectModel>   subjects;
	private ItemTouchHelper           touchHelper;
	private FixedDaysChangeListener   listener;
	private SetupActivityPlan         activity;

	private void setupViews(View view) {
		subjects = activity.getFixedSubjects();
		// LinkedHashMap keeps the groups in the order the helper produced them, which is the order
		// the adapter shows.
		LinkedHashMap<Integer, List<SubjectModel>> subjectsByDays = StudyPlanHelper.splitSubjectsIntoCycles(subjects);
		adapter = new SubjectAdapter(activity, subjectsByDays, this);

		subjectsRecycler = view.findViewById(R.id.setup_plan_fixed_days_recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
		subjectsRecycler.setLayoutManager(layoutManager);
		subjectsRecycler.setAdapter(adapter);

		DividerItemDecoration divider = new DividerItemDecoration(activity, layoutManager.getOrientation());
		subjectsRecycler.addItemDecoration(divider);

		// Setup recycler view items touch events.
		ItemTouchHelper.Callback callback = new TouchCallbackHelper(adapter);
		// Dragging does not start on its own: the adapter asks through onStartDrag, which forwards
		// to this helper.
		touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(subjectsRecycler);

	}

	/**
	 * Linear search by id that stops at the first match; an unknown id adds and logs nothing, but
	 * the list still scrolls to the top.
	 */
	public void addExtraSession(String subjectId) {
		// Find the subject by its ID.
		for (SubjectModel subject : subjects) {
			if (subject.getId().equals(subjectId)) {
				adapter.addUnallocatedSubject(subject);
				AnalyticsHelper.logEvent("study_plan_fixed_extra_session_added", "Setup", "a subject was added to a fixed study plan");
				break;
			}
		}
		subjectsRecycler.getLayoutManager().scrollToPosition(0);
	}

	public RealmList<SubjectModel> getSubjects() {
		// Subjects in their current display order, with the day header rows left out.
		return adapter.getSubjectsWithoutHeaders();
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		touchHelper.startDrag(viewHolder);
	}

	public LinkedHashMap<Integer, List<SubjectModel>> getGroupedSubjects() {
		return adapter.getSubjectsByDay();
	}

	@Override
	public void onDragEnded(RecyclerView.ViewHolder viewHolder) {
		// Inform the activity of the changes so it can properly update it's list of subjects.
		listener.onFixedDaysChanged(((SubjectAdapter) subjectsRecycler.getAdapter()).getSubjectsWithoutHeaders());
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SetupActivityPlan) {
			activity = (SetupActivityPlan) context;
		}
		// The listener stays null unless the host passes this check, and the cast then also
		// requires the host to implement FixedDaysChangeListener.
		if (context instanceof CycleChangeListener) {
			listener = (FixedDaysChangeListener) context;
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setup_activity_plan_fixed_days, container, false);
		FloatingActionButton fab = view.findViewById(R.id.setup_fab);
		fab.setOnClickListener(v -> {
			Intent intent = new Intent(activity, SetupActivityPlanFixedDaysAdd.class);
			Bundle bundle = new Bundle();
			// Each subject i becomes three keys with the index appended, such as subject0,
			// subjectId0 and subjectColor0; "total" gives the count, so the receiver can read
			// indices 0 to total-1.
			for (int i = 0; i < subjects.size(); i++) {
				bundle.putString("subject"      + i, subjects.get(i).getName());
				bundle.putString("subjectId"    + i, subjects.get(i).getId());
				bundle.putString("subjectColor" + i, subjects.get(i).getColor().getColorHex());
			}
			bundle.putInt("total", subjects.size());
			intent.putExtras(bundle);
			// Started from the activity, so the result with request code 100 goes to the
			// activity's onActivityResult rather than to this fragment.
			activity.startActivityForResult(intent, 100);
		});
		// The click handler reads subjects only when tapped, so filling the field here after the
		// handler is set is enough.
		setupViews(view);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
