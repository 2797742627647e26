/*
 * Fills archived-history rows from LegendItem objects, one progress bar and three text fields per
 * row. The holder looks up the views once at inflation, and onBindViewHolder writes the item's
 * fields into them. Rows have no click handling, and the list passed in is never replaced.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.agenda.LegendItem;

import java.util.List;

public class ArchivedHistoricAdapter extends RecyclerView.Adapter<ArchivedHistoricAdapter.ArchivedHistoricViewHolder> {
    private Context context;
    private List<LegendItem> items;

    public ArchivedHistoricAdapter(Context context, List<LegendItem> items) {
        this.context = context;
        this.items = items;
    }

    class ArchivedHistoricViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        private TextView totalTimeText;
        private TextView percentageText;
        private TextView datesText;

        ArchivedHistoricViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.archived_historic_progress);
            totalTimeText = itemView.findViewById(R.id.archived_historic_total_time);
            percentageText = itemView.findViewById(R.id.archived_historic_percentage);
            datesText = itemView.findViewById(R.id.archived_historic_dates);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ArchivedHistoricViewHolder holder, int position) {
        LegendItem item = items.get(position);

        // LegendItem fields are reused here: position drives the progress bar, description fills
        // the dates text, color the total time text and name the percentage text. Whoever builds
        // the items must put those strings in those fields. ProgressBar.setProgress clamps to the
        // bar's range, so a position above the maximum shows a full bar.
        holder.progressBar.setProgress(item.getPosition());
        holder.datesText.setText(item.getDescription());
        holder.totalTimeText.setText(item.getColor());
        holder.percentageText.setText(item.getName());
    }

    @NonNull
    @Override
    public ArchivedHistoricViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_view_goals_archived_historic_item, parent, false);

        return new ArchivedHistoricViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return items != null ? items.size() : 0;
    }
}
