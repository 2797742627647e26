/*
 * Shows study sessions as rows with the session name, its subject's color and the formatted study
 * time. updateSessions replaces the list and redraws every row.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.StudySessionModel;

import io.realm.RealmList;

public class StatisticsAdapter extends RecyclerView.Adapter<StatisticsAdapter.StatisticsViewHolder> {

    private RealmList<StudySessionModel> sessions;
    private Context context;

    class StatisticsViewHolder extends RecyclerView.ViewHolder {

        private ImageView colorView;
        private TextView nameText;
        private TextView timeText;

        StatisticsViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.statistics_recycler_view_color);
            timeText = itemView.findViewById(R.id.statistics_recycler_view_time);
            nameText = itemView.findViewById(R.id.statistics_recycler_view_name);
        }
    }

    public StatisticsAdapter(Context context, RealmList<StudySessionModel> sessions) {
        this.context = context;
        this.sessions = sessions;
    }

    @Override
    public void onBindViewHolder(@NonNull StatisticsViewHolder statisticsViewHolder, int pos) {
        final StudySessionModel session = sessions.get(pos);

        statisticsViewHolder.nameText.setText(session.getName());
        // Requires a subject with a color whose hex string Color.parseColor accepts, or binding
        // throws.
        statisticsViewHolder.colorView.setColorFilter(Color.parseColor(session.getSubject().getColor().getColorHex()));
        // Study time goes through the same hour-minute formatter the agenda uses.
        statisticsViewHolder.timeText.setText(DateUtils.formatDurationHm(session.getStudyTime()));
    }

    @NonNull
    @Override
    public StatisticsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.recycler_view_statistics_item, parent, false);
        return new StatisticsViewHolder(rootView);
    }

    /**
     * The new list replaces the old one outright, and a null list shows no rows.
     */
    public void updateSessions(RealmList<StudySessionModel> sessions) {
        this.sessions = sessions;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (sessions != null) ? sessions.size() : 0;
    }

}
