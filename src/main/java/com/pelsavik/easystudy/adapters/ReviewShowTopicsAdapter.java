/*
 * Lists review topics, one row per topic, showing its name, how many of its reviews are done, how
 * many past-due reviews are still undone, and the next upcoming review date. The summary is worked
 * out at bind time by walking the topic's reviews in list order and comparing each date with
 * today. Tapping a row opens the topic's review-date screen for a result, passing the topic id and
 * its session's name.
 */
package com.pelsavik.easystudy.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.navigation.main.subjects.subject.review.ActivityReviewTopicDates;

import io.realm.RealmList;

public class ReviewShowTopicsAdapter extends RecyclerView.Adapter<ReviewShowTopicsAdapter.ReviewShowTopicsViewHolder> {

    private Context context;
    private RealmList<ReviewTopicModel> topics;

    static class ReviewShowTopicsViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private TextView nameText;
        private TextView reviewedText;
        private TextView nextReviewText;
        private TextView incompleteText;

        ReviewShowTopicsViewHolder(View itemView) {
            super(itemView);
            // The root view is kept so binding can attach the click listener to the whole row.
            this.itemView = itemView;
            nameText = itemView.findViewById(R.id.review_topics_show_name);
            reviewedText = itemView.findViewById(R.id.review_topics_show_reviewed_times);
            nextReviewText = itemView.findViewById(R.id.review_topics_show_next_review);
            incompleteText = itemView.findViewById(R.id.review_topics_show_incomplete);
        }
    }

    public ReviewShowTopicsAdapter(Context context, RealmList<ReviewTopicModel> topics) {
        this.context = context;
        this.topics = topics;
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewShowTopicsViewHolder reviewShowTopicsViewHolder, int pos) {
        final ReviewTopicModel topic = topics.get(pos);
        // These are the reviews scheduled for this topic, and the counts below are derived from
        // them.
        RealmList<ReviewTopicModel> reviews = topic.getReviews(null);

        reviewShowTopicsViewHolder.nameText.setText(topic.getName());

        // With no reviews, only the name and the click listener are set.
        if (!reviews.isEmpty()) {

            boolean nextReviewMatch = false;
            int reviewedTimes = 0;
            // Stays -1 when no undone review lies after today.
            int nextReviewIndex = -1;
            int incompleteTimes = 0;
            String nextReviewDate = "";

            // Each review lands in exactly one group: done counts as reviewed whatever its date,
            // undone and dated today or earlier counts as incomplete, and undone in the future is
            // a candidate for the next review. For example, [done, undone yesterday, undone in 3
            // days, undone in 10 days] gives reviewed 1, incomplete 1 and next index 2.
            for (int i = 0; i < reviews.size(); i++) {
                ReviewTopicModel model = reviews.get(i);

                if (model.isDone()) {
                    reviewedTimes++;
                } else if ((model.getDate().compareTo(DateUtils.getToday()) <= 0)) {
                    incompleteTimes++;
                } else {
                    // Only the first future review in list order is kept, which is not necessarily
                    // the one with the earliest date.
                    if (!nextReviewMatch) {
                        nextReviewMatch = true;
                        nextReviewIndex = i;
                    }
                }
            }

            // Builds "part one, count, part two", for example "<one> 3 <two>".
            String reviewedText = context.getString(R.string.review_show_topics_item_reviewed_part_one)
                    + " " + reviewedTimes + " " + context.getString(R.string.review_show_topics_item_reviewed_part_two);
            reviewShowTopicsViewHolder.reviewedText.setText(reviewedText);

            // The incomplete badge is shown only when some past-due review is still undone.
            if (incompleteTimes == 0) {
                reviewShowTopicsViewHolder.incompleteText.setVisibility(View.GONE);
            } else {
                reviewShowTopicsViewHolder.incompleteText.setVisibility(View.VISIBLE);
            }

            // The count is written even when the badge is hidden.
            reviewShowTopicsViewHolder.incompleteText.setText(incompleteTimes + "");

            // Appends the formatted date of the next review, or the done text when every remaining
            // review is either done or past due.
            if (nextReviewIndex != -1) {
                nextReviewDate = context.getString(R.string.review_next_rev_text) + " "
                        + DateUtils.formatDate(reviews.get(nextReviewIndex).getDate());
            } else {
                nextReviewDate = context.getString(R.string.review_next_rev_text) + " "
                        + context.getString(R.string.review_done);
            }

            reviewShowTopicsViewHolder.nextReviewText.setText(nextReviewDate);
        }

        // Opens the review dates of this topic
        reviewShowTopicsViewHolder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(context, ActivityReviewTopicDates.class);
            // The target screen receives the topic id and the name of the topic's session.
            intent.putExtra("topicId", topic.getId());
            intent.putExtra("studyName", topic.getSession().getName());
            ((Activity)context).startActivityForResult(intent, 100);
        });
    }

    @NonNull
    @Override
    public ReviewShowTopicsAdapter.ReviewShowTopicsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.recycler_view_review_show_topics_item, parent, false);
        return new ReviewShowTopicsAdapter.ReviewShowTopicsViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (topics != null) ? topics.size() : 0;
    }

}
