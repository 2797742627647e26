/*
 * Shows one goal's subject, objective and deadline and lets the user mark the goal completed or
 * pending. onCreate loads the goal as a managed Realm object from the goalId extra. initViews
 * binds the views, and refreshStatus copies the goal's fields into them. The completion button
 * changes the goal inside a Realm transaction and updates the texts directly. The edit menu opens
 * MainGoalsAddObjectiveGoal for the same goal and reacts to its result.
 */
package com.pelsavik.easystudy.navigation.main.goals;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.GoalModel;

import io.realm.Realm;

import java.util.Date;

public class MainObjectiveGoalsShow extends AppCompatActivity implements View.OnClickListener {
	private TextView subjectNameText;
	private TextView deadlineText;
	private TextView completedOnText;
	private TextView objectiveText;
	private Button markCompletedButton;
	private GoalModel goal;

	private void initViews() {
		subjectNameText = findViewById(R.id.goals_show_subject_name);
		deadlineText = findViewById(R.id.goals_show_deadline);
		completedOnText = findViewById(R.id.goals_show_completed_on);
		objectiveText = findViewById(R.id.goals_show_objective);
		markCompletedButton = findViewById(R.id.goals_show_mark_as_completed);
		// The color strip is set once, from the subject's color string parsed by Color.parseColor.
		findViewById(R.id.goals_show_color).setBackgroundColor(Color.parseColor(goal.getSubjectColor(this)));
		markCompletedButton.setOnClickListener(this);
		refreshStatus();
	}

	private void setupToolbar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		if (toolbar != null) {
			toolbar.setTitle(R.string.goal);
		}
	}

	/**
	 * Rebuilds every text from the goal, so it also picks up changes saved by the edit screen. A
	 * goal with no completed date is shown as pending.
	 */
	private void refreshStatus() {
		String deadlineText = getString(R.string.deadline_two) + ": " + DateUtils.formatShortLocalDate(goal.getDeadline());
		String completedOnText;
		Date completedDate = goal.getCompletedDate();
		if (completedDate != null) {
			completedOnText = getString(R.string.completed_on) + ": " + DateUtils.formatShortLocalDate(completedDate);
		} else {
			completedOnText = getString(R.string.pending);
		}
		subjectNameText.setText(goal.getSubjectName(this));
		this.deadlineText.setText(deadlineText);
		this.completedOnText.setText(completedOnText);
		this.objectiveText.setText(goal.getObjectiveName());
		markCompletedButton.setText(goal.isCompleted() ? R.string.mark_as_not_completed : R.string.mark_as_completed);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		// Request 100 is the edit screen. RESULT_OK refreshes the texts from the changed goal, and
		// result code 999 closes this screen as well.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			refreshStatus();
		} else if (requestCode == 100 && resultCode == 999) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
	}

	@Override
	public void onClick(View view) {
		// A managed goal can only be changed inside a transaction. Each tap flips completion,
		// setting today's date when the goal is marked done and clearing it when marked pending.
		// It updates the two texts and the button label without calling refreshStatus.
		Realm realm = Realm.getDefaultInstance();
		if (view.getId() == R.id.goals_show_mark_as_completed) {
			realm.executeTransaction(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					if (goal.isCompleted()) {
						goal.setCompleted(false);
						goal.setCompletedDate(null);
						completedOnText.setText(R.string.pending);
						markCompletedButton.setText(R.string.mark_as_completed);
						AnalyticsHelper.logEventWithParams("goals_objective_done_or_pending", "Goals", "an objective goal status has been changed", new String[]{"status", "pending"});
					} else {
						goal.setCompleted(true);
						goal.setCompletedDate(DateUtils.getToday());
						completedOnText.setText(getString(R.string.completed_on) + ": " + DateUtils.formatShortLocalDate(DateUtils.getToday()));
						markCompletedButton.setText(R.string.mark_as_not_completed);
						AnalyticsHelper.logEventWithParams("goals_objective_done_or_pending", "Goals", "an objective goal status has been changed", new String[]{"status", "done"});
					}
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_goals_view_goal);
		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			final String goalId = intent.getStringExtra("goalId");
			// The goal stays managed, so changes committed by the edit screen show up when
			// refreshStatus reads it again.
			goal = Realm.getDefaultInstance().where(GoalModel.class).equalTo("id", goalId).findFirst();
		} else {
			finish();
			return;
		}
		setupToolbar();
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_edit:
				// Request code 100 routes the edit screen's result back to onActivityResult.
				Intent editIntent = new Intent(this, MainGoalsAddObjectiveGoal.class);
				editIntent.putExtra("goalId", goal.getId());
				startActivityForResult(editIntent, 100);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.setCurrentScreen(this, "Goals - Show Goal (Hours)");
	}
}
