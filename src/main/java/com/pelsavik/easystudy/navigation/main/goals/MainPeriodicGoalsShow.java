/*
 * Shows one periodic goal over one of its periods: the "goalId" extra names the goal and the
 * "date" extra (epoch milliseconds) the first day of the period, as GoalsAdapter sends them. The
 * screen shows the subject, the target, the period, the share of the target studied so far and the
 * study time of each day of the period (GoalUtils.getDailyStudyHours). The edit menu opens
 * MainGoalsAddPeriodicGoal for the same goal; a save refreshes this screen and archiving closes it.
 */
package com.pelsavik.easystudy.navigation.main.goals;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.GoalUtils;
import com.pelsavik.easystudy.models.realm.GoalModel;

import io.realm.Realm;

import java.util.Date;

public class MainPeriodicGoalsShow extends AppCompatActivity {

    private static final int RESULT_ARCHIVED = 998;

    private GoalModel goal;
    /**
     * First day of the shown period.
     */
    private Date date;

    private TextView subjectNameText;
    private TextView goalText;
    private TextView periodText;
    private ProgressBar progressBar;
    private TextView percentageText;
    private TextView completedText;
    private TextView remainingText;
    private LinearLayout daysLayout;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.goal);
        }
    }

    private void initViews() {
        subjectNameText = findViewById(R.id.goals_periodic_show_subject_name);
        goalText = findViewById(R.id.goals_periodic_show_goal);
        periodText = findViewById(R.id.goals_periodic_show_period);
        progressBar = findViewById(R.id.goals_periodic_show_progress);
        percentageText = findViewById(R.id.goals_periodic_show_percentage);
        completedText = findViewById(R.id.goals_periodic_show_completed);
        remainingText = findViewById(R.id.goals_periodic_show_remaining);
        daysLayout = findViewById(R.id.goals_periodic_show_days);

        refreshGoal();
    }

    /**
     * Rebuilds every text from the goal, so it also shows changes saved by the edit screen.
     */
    private void refreshGoal() {
        // An edit may move the goal's start after the shown day; the period then becomes the
        // goal's first one.
        if (date.before(goal.getInitialDate())) {
            date = goal.getInitialDate();
        }
        date = GoalUtils.findNextDate(goal.getInitialDate(), date, goal.getPeriodicity());

        findViewById(R.id.goals_periodic_show_color).setBackgroundColor(Color.parseColor(goal.getSubjectColor(this)));
        subjectNameText.setText(goal.getSubjectName(this));

        String goalString = goal.getGoalTotalTimeString(this) + " / " + goal.getPeriodicityText(this);
        goalText.setText(goalString);
        periodText.setText(DateUtils.formatPeriodRange(goal.getInitialDate(), date, goal.getPeriodicity() - 1));

        int progress = goal.getCompletedPercentage(date);
        String percentage = progress + "%";
        progressBar.setProgress(progress);
        percentageText.setText(percentage);

        completedText.setText(goal.getCompletedTimeText(this, date));
        String remaining = getString(R.string.goals_remaining) + ": " + goal.getRemainingTimeText(this, date);
        remainingText.setText(remaining);

        // One row per day of the period: the day, its share of the target and its study time.
        float[] dayHours = GoalUtils.getDailyStudyHours(goal, date);
        LayoutInflater inflater = getLayoutInflater();
        daysLayout.removeAllViews();

        for (int day = 0; day < dayHours.length; day++) {
            View row = inflater.inflate(R.layout.item_goals_periodic_day, daysLayout, false);

            TextView dayText = row.findViewById(R.id.goals_periodic_day_date);
            ProgressBar dayProgress = row.findViewById(R.id.goals_periodic_day_progress);
            TextView hoursText = row.findViewById(R.id.goals_periodic_day_hours);

            long seconds = (long) (dayHours[day] * 60 * 60);

            dayText.setText(DateUtils.formatWeekdayDayMonth(DateUtils.addDays(date, day)));
            dayProgress.setMax(goal.getGoalTotalTime() * 60);
            dayProgress.setProgress((int) (seconds / 60));
            hoursText.setText(DateUtils.formatDurationHm(seconds));

            daysLayout.addView(row);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Request 100 is the edit screen: a save refreshes the texts, archiving closes this screen.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            refreshGoal();
        } else if (requestCode == 100 && resultCode == RESULT_ARCHIVED) {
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_goals_periodic_show);

        Intent intent = getIntent();
        goal = Realm.getDefaultInstance().where(GoalModel.class)
                .equalTo("id", intent.getStringExtra("goalId"))
                .findFirst();
        date = new Date(intent.getLongExtra("date", DateUtils.getToday().getTime()));

        setupToolbar();

        if (goal == null) {
            finish();
            return;
        }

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
                Intent editIntent = new Intent(this, MainGoalsAddPeriodicGoal.class);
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
        AnalyticsHelper.setCurrentScreen(this, "Goals - Show Goal (Periodic)");
    }
}
