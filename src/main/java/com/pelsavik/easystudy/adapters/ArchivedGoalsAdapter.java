/*
 * Shows archived goals as list rows, each with its subject color swatch, subject name and goal
 * period text, and opens a detail screen when a row is tapped. onCreateViewHolder inflates a row
 * and the holder caches its three views once. onBindViewHolder fills them from the goal at that
 * position and sets a click listener that captures that goal. The list passed in is held as given
 * and never replaced, so changes to it show only after the caller notifies the adapter.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.GoalUtils;
import com.pelsavik.easystudy.models.realm.GoalModel;
import com.pelsavik.easystudy.navigation.main.goals.MainGoalsArchivedShow;

import java.util.List;

public class ArchivedGoalsAdapter extends RecyclerView.Adapter<ArchivedGoalsAdapter.ArchivedGoalViewHolder> {
    private Context context;
    private List<GoalModel> goals;

    public ArchivedGoalsAdapter(Context context, List<GoalModel> goals) {
        this.context = context;
        this.goals = goals;
    }

    class ArchivedGoalViewHolder extends RecyclerView.ViewHolder {
        private View colorView;
        private TextView nameText;
        private TextView dateText;

        ArchivedGoalViewHolder(@NonNull View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.goals_archived_recycler_goal_color);
            nameText = itemView.findViewById(R.id.goals_archived_recycler_goal_name);
            dateText = itemView.findViewById(R.id.goals_archived_recycler_goal_date);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ArchivedGoalViewHolder holder, int position) {
        GoalModel goal = goals.get(position);

        // Color.parseColor throws IllegalArgumentException if the subject color string is not a
        // parsable color, so a bad stored value fails the bind for this row.
        holder.colorView.setBackgroundColor(Color.parseColor(goal.getSubjectColor(context)));
        holder.nameText.setText(goal.getSubjectName(context));
        holder.dateText.setText(GoalUtils.getGoalPeriodString(goal));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MainGoalsArchivedShow.class);
                // The detail screen receives the goal only as its id, under the key "id".
                intent.putExtra("id", goal.getId());

                context.startActivity(intent);
            }
        });
    }

    @NonNull
    @Override
    public ArchivedGoalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_view_goals_archived_item, parent, false);

        return new ArchivedGoalViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return goals != null ? goals.size() : 0;
    }
}
