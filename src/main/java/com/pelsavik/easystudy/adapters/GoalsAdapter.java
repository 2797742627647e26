/*
 * Lists the goals active on one chosen day. Periodic goals (type 1) are drawn with a progress bar,
 * and objective goals (type 2) with a completion icon and a deadline. The held date is cut to the
 * start of its day by both the constructor and setDate, and each periodic row's remaining time,
 * percentage and period range are computed against it. setDate swaps both the day and the goal
 * list and redraws, while setGoals swaps only the list. A tap opens the matching detail screen for
 * result with the goal id; periodic goals also pass the start of the period containing the held
 * day.
 */
package com.pelsavik.easystudy.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.GoalUtils;
import com.pelsavik.easystudy.models.realm.GoalModel;
import com.pelsavik.easystudy.navigation.main.goals.MainObjectiveGoalsShow;
import com.pelsavik.easystudy.navigation.main.goals.MainPeriodicGoalsShow;

import io.realm.RealmList;

import java.util.Date;

public class GoalsAdapter extends RecyclerView.Adapter<GoalsAdapter.GoalViewHolder> {
    private Context context;
    private RealmList<GoalModel> goals;

    private Date date;

    public GoalsAdapter(Context context, RealmList<GoalModel> goals, Date date) {
        this.context = context;
        this.goals = goals;
        // Normalized once here, so the goal calculations see the start of the day rather than the
        // caller's time of day.
        this.date = DateUtils.startOfDay(date);
    }

    class GoalViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ProgressBar progressBar;
        private TextView progressText;
        private RelativeLayout progressLayout;

        private ImageView objectiveImage;
        private TextView objectiveDateText;
        private RelativeLayout objectiveLayout;
        private ImageView objectiveDoneIcon;

        private TextView subjectNameText;
        private TextView goalOrTimeText;
        private TextView periodText;

        GoalViewHolder(@NonNull View rootView) {
            super(rootView);
            this.rootView = rootView;

            progressBar = rootView.findViewById(R.id.goals_item_progress);
            progressText = rootView.findViewById(R.id.goals_item_progress_text);
            progressLayout = rootView.findViewById(R.id.goals_item_progress_layout);

            objectiveImage = rootView.findViewById(R.id.goals_item_objective_img);
            objectiveDateText = rootView.findViewById(R.id.goals_item_objective_date_text);
            objectiveLayout = rootView.findViewById(R.id.goals_item_objective_layout);
            objectiveDoneIcon = rootView.findViewById(R.id.goals_item_objective_done);

            subjectNameText = rootView.findViewById(R.id.goals_item_subject_name);
            goalOrTimeText = rootView.findViewById(R.id.goals_item_goal_or_time);
            periodText = rootView.findViewById(R.id.goals_item_period);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull GoalViewHolder holder, int position) {
        GoalModel goal = goals.get(position);

        // Type 1 is a periodic goal, type 2 an objective goal
        if (goal.getType() == 1) {
            holder.objectiveLayout.setVisibility(View.GONE);
            holder.progressLayout.setVisibility(View.VISIBLE);
            // Periodic rows hide the date text that objective rows use for their initial date.
            holder.objectiveDateText.setVisibility(View.GONE);


            holder.subjectNameText.setText(goal.getSubjectName(context));
            holder.goalOrTimeText.setText(goal.getRemainingTimeText(context, date));
            // The percentage goes to both the bar and the label, so a value of 45 draws the bar at
            // 45 and the text "45%".
            int progress = goal.getCompletedPercentage(date);
            String progressText = progress + "%";
            holder.progressBar.setProgress(progress);
            holder.progressText.setText(progressText);

            // The last argument is the periodicity minus one, so a periodicity of 7 passes 6.
            String periodText = DateUtils.formatPeriodRange(goal.getInitialDate(), date, goal.getPeriodicity() - 1);
            holder.periodText.setText(periodText);
        } else {
            holder.progressLayout.setVisibility(View.GONE);
            holder.objectiveLayout.setVisibility(View.VISIBLE);

            // A completed objective shows a yellow icon and the done mark in place of the date
            // text. An open one shows a gray icon and the date.
            if (goal.isCompleted()) {
                holder.objectiveImage.setColorFilter(ContextCompat.getColor(context, R.color.yellow));

                holder.objectiveDoneIcon.setVisibility(View.VISIBLE);
                holder.objectiveDateText.setVisibility(View.GONE);
            } else {
                holder.objectiveImage.setColorFilter(ContextCompat.getColor(context, R.color.gray_79));

                holder.objectiveDoneIcon.setVisibility(View.GONE);
                holder.objectiveDateText.setVisibility(View.VISIBLE);
            }

            holder.objectiveDateText.setText(goal.getInitialDateTextMini());

            holder.progressText.setText(DateUtils.formatDayMonth(date));

            holder.subjectNameText.setText(goal.getSubjectName(context));
            holder.goalOrTimeText.setText(goal.getObjectiveName());
            holder.periodText.setText(goal.getDeadlineTextWithBars());
        }

        // The listener captures this row's goal and is replaced on every bind.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (goal.getType() == 1) {
                    // The period start is looked up from the goal's initial date, the held day and
                    // the periodicity. It travels as epoch milliseconds under the key "date".
                    Date periodInitialDate = GoalUtils.findNextDate(goal.getInitialDate(), date, goal.getPeriodicity());

                    intent = new Intent(context, MainPeriodicGoalsShow.class);
                    intent.putExtra("goalId", goal.getId());
                    intent.putExtra("date", periodInitialDate.getTime());
                } else if (goal.getType() == 2) {
                    intent = new Intent(context, MainObjectiveGoalsShow.class);
                    intent.putExtra("goalId", goal.getId());
                } else {
                    return;
                }

                // Starting for result needs an Activity, so with any other kind of context the tap
                // does nothing.
                if (!(context instanceof Activity)) {
                    return;
                }

                Activity activity = (Activity) context;
                // Request code 300 is what the calling activity receives in its result callback.
                activity.startActivityForResult(intent, 300);
                // Overrides the transition for this launch with a slide-in from the left and a
                // fade-out.
                activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
            }
        });
    }

    @NonNull
    @Override
    public GoalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_view_goals_item, parent, false);

        return new GoalsAdapter.GoalViewHolder(view);
    }

    public void setGoals(RealmList<GoalModel> goals) {
        this.goals = goals;
        // notifyDataSetChanged redraws every row, since no per-item changes are tracked.
        notifyDataSetChanged();
    }

    public void setDate(Date date) {
        this.date = DateUtils.startOfDay(date);
        // The goal list is fetched for the date as passed in, while the stored date is its
        // start-of-day form.
        this.goals = GoalUtils.getGoalsForDate(context, date);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return goals != null ? goals.size() : 0;
    }
}
