/*
 * Lists the review dates of a set of topics, lets the user pick a new date for each row, and saves
 * those choices to Realm in one transaction. Edits made in the date dialog go only into
 * studyDates, a list parallel to reviewTopics that is filled from the topics' current dates.
 * Nothing is written until updateStudyDates is called. That call moves each topic whose date
 * changed to a review session of the same subject on the new date, creating the session if needed,
 * and shifts the study time from the old session to the new one.
 */
package com.pelsavik.easystudy.adapters;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReviewTopicDatesEditAdapter extends RecyclerView.Adapter<ReviewTopicDatesEditAdapter.TopicViewHolder> {
    private Context context;
    protected List<ReviewTopicModel> reviewTopics;
    /**
     * The earliest date the picker dialog allows, taken from DateUtils.getMinDate.
     */
    protected Date minDate;
    /**
     * Pending dates, index-aligned with reviewTopics. The list starts equal to the stored dates
     * and is changed only by the date dialog.
     */
    protected List<Date> studyDates;

    public ReviewTopicDatesEditAdapter(Context context, List<ReviewTopicModel> reviewTopics) {
        this.context = context;
        this.reviewTopics = reviewTopics;
        this.minDate = DateUtils.getMinDate(context);
        this.studyDates = new ArrayList<>();

        for (ReviewTopicModel reviewTopic : reviewTopics) {
            this.studyDates.add(reviewTopic.getDate());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
        ReviewTopicModel reviewTopic = reviewTopics.get(position);

        String number = String.valueOf(position + 1) + context.getString(R.string.review_ordinal);

        holder.numberView.setText(number);
        holder.dateView.setText(DateUtils.formatWeekdayDayMonth(reviewTopic.getDate()));

        // Each bind gives the holder a fresh Calendar set to the topic's stored date; the click
        // listener and the date-set listener both read and change this one instance.
        holder.calendar = Calendar.getInstance();
        holder.calendar.setTime(reviewTopic.getDate());
    }

    @Override
    public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_topics_item, parent, false);

        return new TopicViewHolder(view);
    }

    /**
     * Runs inside a blocking Realm transaction on the default instance, so all topic and session
     * changes commit together. Every topic gets the given study date, but only topics whose
     * pending date differs from the stored one are moved to another session.
     */
    public void updateStudyDates(Date studyDate) {
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (int i = 0; i < reviewTopics.size(); i++) {
                    ReviewTopicModel reviewTopic = reviewTopics.get(i);

                    if (reviewTopic.getStudyDate().compareTo(studyDate) != 0) {
                        reviewTopic.setStudyDate(studyDate);
                    }

                    Date date = studyDates.get(i);

                    if (reviewTopic.getDate().compareTo(date) != 0) {
                        reviewTopic.setDate(date);
                        reviewTopic.setStudyDate(studyDate);

                        StudySessionModel oldSession = realm.where(StudySessionModel.class)
                                .equalTo("id", reviewTopic.getSessionId())
                                .findFirst();

                        // Looks for an existing review session of the topic's subject on exactly
                        // the new date; the match is by equal Date values.
                        StudySessionModel newSession = realm.where(StudySessionModel.class)
                                .equalTo("subjectId", reviewTopic.getSubjectId())
                                .equalTo("date", date)
                                .equalTo("isReview", true)
                                .findFirst();

                        if (newSession != null) {
                            reviewTopic.setSessionId(newSession.getId());
                        } else {
                            SubjectModel subject = realm.where(SubjectModel.class)
                                    .equalTo("id", reviewTopic.getSubjectId())
                                    .findFirst();

                            // When no session matches, a new one is built for the subject and the
                            // topic's new date, and the topic is pointed to its id.
                            newSession = new StudySessionModel(subject, reviewTopic.getDate());

                            newSession = realm.copyToRealm(newSession);

                            reviewTopic.setSessionId(newSession.getId());
                        }

                        // The old session's whole study time is read once and then moved: if it
                        // holds 30, the new session gains 30 and the old one loses 30.
                        final long time = oldSession.getStudyTime();

                        newSession.addTime(oldSession.getStudyTime());
                        oldSession.removeTime(time);

                        // The old session is removed only when it has no topics left.
                        if (oldSession.getTopics().isEmpty()) {
                            oldSession.deleteFromRealm();
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return reviewTopics.isEmpty() ? 0 : reviewTopics.size();
    }

    class TopicViewHolder extends RecyclerView.ViewHolder {
        protected View itemView;
        protected TextView dateView;
        protected TextView numberView;

        private Calendar calendar;

        TopicViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            dateView = itemView.findViewById(R.id.review_topic_edit_date);
            numberView = itemView.findViewById(R.id.review_topic_edit_number);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog datePicker = new DatePickerDialog(v.getContext(),
                            dateListener, calendar.get(Calendar.DAY_OF_MONTH),
                            calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));

                    // Days before minDate cannot be picked.
                    datePicker.getDatePicker().setMinDate(minDate.getTime());
                    datePicker.updateDate(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));

                    datePicker.show();
                }
            });
        }

        /**
         * Records the picked day for this row, at midnight, in studyDates and shows it; Realm is
         * untouched until updateStudyDates runs. Zeroing the time fields matters because
         * updateStudyDates compares dates and queries sessions by exact Date equality, so leftover
         * hours would make the same day look different.
         */
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                Date date = calendar.getTime();
                int position = getAdapterPosition();

                studyDates.set(position, date);

                dateView.setText(DateUtils.formatWeekdayDayMonth(date));
            }
        };
    }
}
