/*
 * Shows a list of subjects, each with a colour swatch and a name, and lets the user mark one
 * subject by tapping its name. A tap toggles the row's check mark and reports either the subject
 * or null to the SubjectsCheckItemListener. The adapter remembers the last tapped holder and hides
 * that row's mark when another row is tapped, so at most one mark is shown at a time. Each bind
 * hides the mark again, so the selection lives only in the visible views, not in the data. The
 * holder greys its background when the touch helper selects it and makes it transparent when
 * cleared.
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
import com.pelsavik.easystudy.helpers.TouchCallbackHelperViewHolder;
import com.pelsavik.easystudy.helpers.SubjectsCheckItemListener;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.RealmList;

public class SubjectChooseAdapter extends RecyclerView.Adapter<SubjectChooseAdapter.ChooseViewHolder> {

    private Context context;
    private RealmList<SubjectModel> subjects;
    /**
     * Receives the checked subject, or null when the user unchecks the current row.
     */
    private final SubjectsCheckItemListener listener;
    /**
     * Holder whose mark was shown or toggled last; null until the first tap.
     */
    private ChooseViewHolder selectedHolder;

    public SubjectChooseAdapter(Context mContext, RealmList<SubjectModel> mSubjects,
                                SubjectsCheckItemListener mListener) {
        context = mContext;
        subjects = mSubjects;

        listener = mListener;
    }

    @NonNull
    @Override
    public ChooseViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                               int viewType) {
        View subjectView = LayoutInflater.from(context).inflate(R.layout.recycler_view_subject_item_choose_mode,
                parent, false);

        return new ChooseViewHolder(subjectView);
    }

    @Override
    public void onBindViewHolder(@NonNull ChooseViewHolder holder, final int position) {
        // Color.parseColor throws IllegalArgumentException if the stored hex string can't be
        // parsed, so every subject needs a valid colour.
        final SubjectModel subject = subjects.get(position);

        holder.nameView.setText(subject.getName());
        holder.colorView.setColorFilter(Color.parseColor(subject.getColor().getColorHex()));

        // Rows start unchecked on every bind, including recycled holders that showed a mark
        // before.
        holder.checkView.setVisibility(View.INVISIBLE);

        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mark's visibility is the toggle state: hidden means this tap checks the row,
                // visible means it unchecks it.
                if (holder.checkView.getVisibility() == View.INVISIBLE) {
                    holder.checkView.setVisibility(View.VISIBLE);

                    listener.onSubjectChecked(subject);
                } else {
                    holder.checkView.setVisibility(View.INVISIBLE);

                    listener.onSubjectChecked(null);
                }

                // When a different row is tapped, the previous row's mark is hidden with
                // INVISIBLE, so that row's next tap takes the INVISIBLE-check branch and checks it.
                if(selectedHolder != holder) {
                    if(selectedHolder != null)
                        selectedHolder.checkView.setVisibility(View.INVISIBLE);

                    selectedHolder = holder;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list instead of throwing.
        return subjects != null ? subjects.size() : 0;
    }

    /**
     * Implements TouchCallbackHelperViewHolder so the touch helper can highlight the row: light
     * grey while selected, transparent again when cleared.
     */
    class ChooseViewHolder extends RecyclerView.ViewHolder implements TouchCallbackHelperViewHolder {

        private View itemView;
        private ImageView colorView;
        private TextView nameView;
        private ImageView checkView;

        ChooseViewHolder(@NonNull View itemView) {
            super(itemView);

            this.itemView = itemView;

            colorView = itemView.findViewById(R.id.subjects_recycler_view_color);
            nameView = itemView.findViewById(R.id.subjects_recycler_view_name);
            checkView = itemView.findViewById(R.id.subjects_recycler_view_check);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

    }
}
