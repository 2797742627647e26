/*
 * Setup page where each of the host's subjects is listed in a SubjectCycleAdapter. The adapter
 * gets the names from AppUtils.subjectNames, the subject models themselves, and the host as its
 * callback. It requires a SetupActivityPlan host and reads the host's list only once, when the
 * view is created.
 */
package com.pelsavik.easystudy.navigation.setup.plan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.adapters.SubjectCycleAdapter;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.RealmList;

public class SetupPlanTimesFragment extends Fragment {
	private SetupActivityPlan activity;

	private void setupTimesList(View view) {
		ListView timesList = view.findViewById(R.id.setup_subject_times_list_view);
		// Read once here; changes the host makes later show only after the view is rebuilt.
		RealmList<SubjectModel> subjects = activity.getSubjects();

		// The names list and subjects follow the same order, so row i shows subject i.
		timesList.setAdapter(new SubjectCycleAdapter(activity, AppUtils.subjectNames(subjects), subjects, activity));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SetupActivityPlan) {
			activity = (SetupActivityPlan) context;
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setup_subjects_frequency, container, false);
		setupTimesList(view);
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
