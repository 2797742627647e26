/*
 * Backs a list where each row shows a subject name and a spinner for choosing how many times that
 * subject is reviewed. Building the adapter resets every subject's cycle to ONCE and reports each
 * index to the SubjectCycleNumberListener, so the listener starts with a full set of values. When
 * a spinner changes, the chosen cycle is written to that subject and reported with the row index.
 * Rows reuse their views through a small holder stored in the view's tag.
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
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.helpers.SubjectCycleNumberListener;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.RealmList;

import java.util.List;

public class SubjectCycleAdapter extends ArrayAdapter<String> {
    /**
     * Filled with zeros in the constructor and not read again in this class.
     */
    private int[] cycles;
    private RealmList<SubjectModel> subjects;
    private SubjectCycleNumberListener listener;

    public SubjectCycleAdapter(Context context, List<String> objects,
                               RealmList<SubjectModel> mSubjects,
                               SubjectCycleNumberListener mListener) {
        // The string list goes to ArrayAdapter, but getCount and getView read from subjects, so
        // the row count follows the subject list.
        super(context, R.layout.listview_cycles_item, objects);

        subjects = mSubjects;

        listener = mListener;

        cycles = new int[subjects.size()];
        for (int i = 0; i < cycles.length; ++i)
            cycles[i] = 0;

        // Runs before any row is shown, so each subject and the listener hold ONCE even for rows
        // the user never scrolls to.
        for (int i = 0; i < subjects.size(); ++i) {
            subjects.get(i).setCycle(ReviewCycle.ONCE);

            listener.onCycleNumberChanged(i, ReviewCycle.ONCE);
        }
    }

    @Override
    public int getCount() {
        // Counts subjects, not the strings given to super; a null list gives zero rows.
        return subjects != null ? subjects.size() : 0;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
        View view;
        CycleViewHolder holder;

        // With no recycled view, a new row is inflated and its holder is stored in the tag;
        // otherwise the holder is read back from the tag.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.listview_cycles_item, parent, false);

            holder = new CycleViewHolder();
            holder.nameView = view.findViewById(R.id.setup_listview_item_subject_name);
            holder.cycleSpinner = view.findViewById(R.id.setup_list_view_item_spinner);

            // store the holder with the view.
            view.setTag(holder);
        } else {
            // just use the existing view
            view = convertView;
            holder = (CycleViewHolder) view.getTag();
        }

        String subjectName = subjects.get(position).getName();
        holder.nameView.setText(subjectName);
        // A recycled spinner shows this subject's own cycle, not the previous row's.
        holder.cycleSpinner.setSelection(subjects.get(position).getCycle() - 1);

        // Setting a new listener on every bind replaces the one from the row this view last
        // showed, so the captured position always refers to this row.
        holder.cycleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition,
                                       long id) {
                // Spinner index 0, 1 or 2 maps to ONCE, TWICE or THREE_TIMES and updates the
                // subject; any other index changes nothing and reports INVALID.
                ReviewCycle selectedCycle = ReviewCycle.INVALID;

                switch (selectedPosition) {
                    case 0:
                        selectedCycle = ReviewCycle.ONCE;
                        subjects.get(position).setCycle(ReviewCycle.ONCE);
                        break;

                    case 1:
                        selectedCycle = ReviewCycle.TWICE;
                        subjects.get(position).setCycle(ReviewCycle.TWICE);
                        break;

                    case 2:
                        selectedCycle = ReviewCycle.THREE_TIMES;
                        subjects.get(position).setCycle(ReviewCycle.THREE_TIMES);
                        break;
                }

                // Called for every selection, including the INVALID case.
                listener.onCycleNumberChanged(position, selectedCycle);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return view;

    }

    /**
     * Caches the two views that getView fills, so findViewById runs only when a row is first
     * inflated.
     */
    private static class CycleViewHolder {
        TextView nameView;
        Spinner cycleSpinner;
    }
}
