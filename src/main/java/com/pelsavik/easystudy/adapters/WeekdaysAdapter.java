/*
 * Lists days, each with a spinner for how many subjects to study that day, and keeps the chosen
 * counts in subjectsPerDay indexed by list position. Starting counts come from stored
 * UserSettings, else from StudyPlanHelper, else a default for seven days. Each spinner choice
 * updates the array, reports the whole array to the listener and redraws the list.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.helpers.SubjectNumberListener;
import com.pelsavik.easystudy.models.realm.UserSettings;

import io.realm.Realm;

import java.util.List;

public class WeekdaysAdapter extends ArrayAdapter<String> {

    private List<String> days;
    /**
     * One count per day, indexed like days; the default array has seven entries, so days must not
     * be longer than the array.
     */
    private int[] subjectsPerDay;
    private SubjectNumberListener listener;

    public WeekdaysAdapter(Context context, List<String> days, SubjectNumberListener listener) {
        super(context, R.layout.listview_weekdays_item, days);
        this.days = days;
        this.listener = listener;

        // If the UserSettings is not null, retrieve it and set the selection to the user's preference
        UserSettings settings;
        Realm realm = Realm.getDefaultInstance();

        settings = realm.where(UserSettings.class).findFirst();

        if (settings != null) {
            this.subjectsPerDay = settings.getSubjectsPerDay().toArray();
        } else if (StudyPlanHelper.getSubjectsPerDay() != null) {
            // Else, try the subjects per day kept by StudyPlanHelper
            this.subjectsPerDay = StudyPlanHelper.getSubjectsPerDay().toArray();
        } else {
            // Or assume that the user has 4 subjects a day and leave it as is
            this.subjectsPerDay = new int[7];

            for (int i = 0; i < this.subjectsPerDay.length; i++) {
                this.subjectsPerDay[i] = 4;
            }
        }
    }

    /**
     * Returns the live array, so callers see later spinner changes.
     */
    public int[] getSubjectsPerDay() {
        return subjectsPerDay;
    }

    /**
     * Kept in each row's tag so reused rows skip findViewById.
     */
    private static class WeekdayViewHolder {
        TextView dayName;
        Spinner spinner;
    }

    @Override
    public int getCount() {
        return days != null ? days.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        WeekdayViewHolder holder;

        if (convertView == null) {
            holder = new WeekdayViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_weekdays_item, parent, false);

            holder.dayName = convertView.findViewById(R.id.setup_listview_item_day);
            holder.spinner = convertView.findViewById(R.id.setup_list_view_item_spinner);

            convertView.setTag(holder);
        } else {
            holder = (WeekdayViewHolder) convertView.getTag();
        }

        String day = days.get(position);
        holder.dayName.setText(day);
        // A new listener is set on each getView, so the captured position is the row now shown.
        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
                // Spinner items must be numeric strings; the chosen one is parsed into this day's
                // count.
                subjectsPerDay[position] = Integer.parseInt((String) parent.getItemAtPosition(selectedPosition));
                listener.onSubjectNumbersChanged(subjectsPerDay);

                notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The stored count is used as the spinner index, so a count of 3 selects item 3.
        holder.spinner.setSelection(subjectsPerDay[position]);

        return convertView;
    }
}
