/*
 * First page of the plan setup flow, offering three ways to start a plan. The manual button opens
 * SetupActivity, and the restore button opens RestoreBackupActivity once storage permission is
 * granted, either right away or from onRequestPermissionsResult. The name field autocompletes from
 * templates read out of the bundled subjects JSON assets. Picking one hands its index to the host
 * through PageChangeListener.onPageChanged(1, bundle). The host must implement PageChangeListener,
 * or it is finished on attach.
 */
package com.pelsavik.easystudy.navigation.setup.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.agenda.SubjectGroup;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.backup.RestoreBackupActivity;
import com.pelsavik.easystudy.helpers.PageChangeListener;
import com.pelsavik.easystudy.navigation.setup.manual.SetupActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SetupPlanCreateFragment extends Fragment {
	private Activity activity;
	private PageChangeListener listener;
	/**
	 * Templates in asset order, rebuilt on every onCreateView; the dropdown names list is built
	 * from it index for index.
	 */
	private List<SubjectGroup> templates;

	private void setupViews(View view) {
		// Create manually button.
		view.findViewById(R.id.setup_plan_create_manually).setOnClickListener(v -> {
			AnalyticsHelper.logEvent("study_plan_choose_manually", "Setup", "the user chose to manually create a study plan");
			Intent intent = new Intent(activity, SetupActivity.class);
			activity.startActivity(intent);
		});

		// Create from backup button.
		view.findViewById(R.id.setup_plan_restore_btn).setOnClickListener(v -> {
			// Request permission from the user to access storage so we can read backup files
			// selected by the user.
			if (AppUtils.requestStoragePermissionFromFragment(activity, SetupPlanCreateFragment.this)) {
				// Permission has been granted.
				openRestoreBackup();
			}
		});

		templates = new ArrayList<>();
		// Tries subjects1.json through subjects16.json; a file that fails to open or read is
		// logged and skipped, so the list can hold fewer than 16 templates.
		for (int i = 1; i <= 16; i++) {
			InputStream        is = null;
			try {
				is = getResources().getAssets().open("json/subjects" + i + ".json");
				String jsonString = AppUtils.readStream(is);

				// Read the course JSON file from the assets folder.
				SubjectGroup group = new Gson().fromJson(jsonString, SubjectGroup.class);
				templates.add(group);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Parallel to templates: names.get(i) is the name of templates.get(i).
		List<String>        names   = new ArrayList<>();
		for (int i = 0; i < templates.size(); i++) {
			names.add(templates.get(i).name);
		}
		// Set up AutoCompleteTextView for auto filling.
		ArrayAdapter adapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, names);
		AutoCompleteTextView nameInput = view.findViewById(R.id.setup_plan_name);
		nameInput.setAdapter(adapter);
		nameInput.setOnItemClickListener((parent, itemView, position, id) -> {
			// The adapter position counts only the filtered dropdown rows, so the name is mapped
			// back to the full list; for example, typing until one row remains gives position 0,
			// while indexOf returns that template's real index. With duplicate names, indexOf
			// returns the first.
			String name = (String) adapter.getItem(position);
			int    i    = names.indexOf(name);

			Bundle bundle = new Bundle();
			// Zero-based index into names, sent with page 1 so the next step knows which template
			// was picked.
			bundle.putInt("id", i);
			listener.onPageChanged(1, bundle);
			AppUtils.hideKeyboard(activity);
		});
	}

	private void openRestoreBackup() {
		Intent intent = new Intent(activity, RestoreBackupActivity.class);
		intent.putExtra("cameFromIntro", true);
		activity.startActivity(intent);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The activity field is set only when the host is a SetupActivityPlan; the buttons and
		// adapter use it.
		if (context instanceof SetupActivityPlan) {
			activity = (Activity) context;
		}
		// A template pick can only be reported through PageChangeListener, so a host without it is
		// closed right away.
		if (context instanceof PageChangeListener) {
			listener = (PageChangeListener) context;
		} else {
			((Activity) context).finish();
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setup_create_plan, container, false);
		setupViews(view);
		return view;
	}

	@Override
	public void onDetach() {
		// Cleared so the detached fragment holds no reference to its old host.
		activity = null;
		super.onDetach();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 1 is handled, and every permission in the result must be granted; an
		// empty result, as when the dialog is cancelled, opens nothing.
		if (requestCode == 1 && grantResults.length > 0) {
			boolean accepted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					accepted = false;
					break;
				}
			}

			if (accepted) {
				// Permission was granted, so we can continue.
				openRestoreBackup();
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
