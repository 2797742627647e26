/*
 * Setup page listing the localized weekday names from DateUtils.getWeekdays in a WeekdaysAdapter.
 * It works only when the host is a SetupActivityPlan, since the host is both the adapter's context
 * and its third argument, which receives the choices made in the list.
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
import com.pelsavik.easystudy.adapters.WeekdaysAdapter;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;

import java.util.List;

public class SetupPlanOptionsFragment extends Fragment {
	private SetupActivityPlan activity;

	private void setupOptionsList(View view) {
		ListView weekdaysList = view.findViewById(R.id.setup_one_listview);

		List<String> days = DateUtils.getWeekdays(activity);
		// The host is passed twice, as the context and as the adapter's third argument.
		weekdaysList.setAdapter(new WeekdaysAdapter(activity, days, activity));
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
		View view = inflater.inflate(R.layout.fragment_setup, container, false);
		setupOptionsList(view);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared after detaching so the fragment holds no reference to the old host.
		activity = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
