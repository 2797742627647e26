/*
 * Shows one round button per day and lets the user toggle each day on and off. A tap flips the
 * checked flag on the DayModel itself and recolors the button: white for checked, gray for
 * unchecked. Selections therefore live in the list that was passed in, and callers read them back
 * through getDay.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.models.realm.DayModel;

import java.util.List;

public class DayChooserAdapter extends RecyclerView.Adapter<DayChooserAdapter.DayViewHolder> {
    private Context context;
    private List<DayModel> days;

    public DayChooserAdapter(Context context, List<DayModel> days, DialogFragment fragment) {
        this.context = context;
        this.days = days;
    }

    /**
     * Returns the list element at idx, carrying whatever checked state the taps have given it. An
     * index outside the list throws IndexOutOfBoundsException.
     */
    public DayModel getDay(int idx) {
        return days.get(idx);
    }

    class DayViewHolder extends RecyclerView.ViewHolder {
        private Button dayButton;

        DayViewHolder(View itemView) {
            super(itemView);

            dayButton = itemView.findViewById(R.id.day_chooser_day_btn);
        }
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        DayModel day = days.get(position);
        holder.dayButton.setText(day.getShorterName());

        // The listener captures this day and holder and is replaced on each bind, so a tap toggles
        // the day last bound to the button.
        holder.dayButton.setOnClickListener(view -> {
            if (day.isChecked()) {
                holder.dayButton.setTextColor(ContextCompat.getColor(context, R.color.gray_79));

                day.setChecked(false);
            } else {
                holder.dayButton.setTextColor(ContextCompat.getColor(context, R.color.white));


                day.setChecked(true);
            }

            // Flipping the button's selected state keeps it in step with the day's flag, which was
            // flipped just above.
            holder.dayButton.setSelected(!holder.dayButton.isSelected());
        });

        // Selected state and text color are set from the day's flag, whatever the holder showed.
        if (day.isChecked()) {
            holder.dayButton.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.dayButton.setTextColor(ContextCompat.getColor(context, R.color.gray_79));
        }
        holder.dayButton.setSelected(day.isChecked());
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.circular_btn, parent, false);

        return new DayViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list shows as no buttons.
        return days != null ? days.size() : 0;
    }
}
