/*
 * Lists the scheduled review dates of one topic as numbered rows with a checkbox. Tapping a row
 * flips the review's done flag in Realm and strikes through or clears the date text. The checkbox
 * is not clickable, so the row is the only toggle and the checkbox just mirrors the stored state.
 * refresh redraws every row after the list changes elsewhere.
 */
package com.pelsavik.easystudy.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;

import io.realm.Realm;
import io.realm.RealmList;

public class ReviewTopicDatesAdapter extends RecyclerView.Adapter<ReviewTopicDatesAdapter.ReviewTopicDatesViewHolder> {

    private Context context;
    private RealmList<ReviewTopicModel> topics;

    public ReviewTopicDatesAdapter(Context context, RealmList<ReviewTopicModel> topics) {
        this.topics = topics;
        this.context = context;
    }

    class ReviewTopicDatesViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText;
        private CheckBox doneCheckBox;

        ReviewTopicDatesViewHolder(View itemView) {
            super(itemView);

            doneCheckBox = itemView.findViewById(R.id.review_dates_date_checkbox);
            dateText = itemView.findViewById(R.id.review_dates_date);
            // Taps pass to the row listener; the checkbox only displays state.
            doneCheckBox.setClickable(false);

            // The toggle direction comes from the checkbox's current state, not from the model.
            // Each write opens the default Realm, wraps the change in a transaction and closes the
            // Realm straight away.
            itemView.setOnClickListener(view -> {
                if (!doneCheckBox.isChecked()) {
                    dateText.setPaintFlags(doneCheckBox.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    // getAdapterPosition picks the model for the row as currently laid out.
                    topics.get(getAdapterPosition()).setDone(true);
                    realm.commitTransaction();
                    realm.close();
                    doneCheckBox.setChecked(true);
                } else {
                    // Setting the flags to 0 removes the strike-through.
                    dateText.setPaintFlags(0);
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    topics.get(getAdapterPosition()).setDone(false);
                    realm.commitTransaction();
                    realm.close();
                    doneCheckBox.setChecked(false);
                }
            });

        }
    }

    /**
     * Rebinds every row, for when the list was changed outside the adapter.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewTopicDatesViewHolder reviewTopicDatesViewHolder, int pos) {
        final ReviewTopicModel topic = topics.get(pos);

        // Binding restores the checkbox from the stored done flag.
        reviewTopicDatesViewHolder.doneCheckBox.setChecked(topic.isDone());
        // Strike-through is added for a done review and cleared otherwise, since the row may be
        // recycled from a done one.
        if (topic.isDone()) {
            reviewTopicDatesViewHolder.dateText.setPaintFlags(reviewTopicDatesViewHolder.dateText.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            reviewTopicDatesViewHolder.dateText.setPaintFlags(reviewTopicDatesViewHolder.dateText.getPaintFlags()
                    & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Rows are numbered from their position, so position 0 reads "1a <title> - <date>".
        String dateText = String.valueOf(pos + 1) + "a " + context.getString(R.string.subject_review_title) + " - "
                + DateUtils.formatDateSlash(topic.getDate());
        reviewTopicDatesViewHolder.dateText.setText(dateText);
    }

    @NonNull
    @Override
    public ReviewTopicDatesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.recycler_view_topic_dates_item, parent, false);
        return new ReviewTopicDatesViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (topics != null) ? topics.size() : 0;
    }

}
