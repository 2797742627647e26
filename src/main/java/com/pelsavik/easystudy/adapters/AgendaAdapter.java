/*
 * Shows a day's study sessions from a RealmList as rows with a subject color, a name, progress
 * details, a formatted study time and an optional chronometer icon. Rows are filled only while the
 * passed Realm is open. Review sessions are drawn differently: their time is summed from the
 * date's non-archived review sessions, and their progress comes from StudyPlanHelper's done and
 * total review counts. A tap opens the session screen for a result, or, for reviews, the review
 * screen when access is granted and the payment screen otherwise. The Context must be an Activity,
 * because the click handler casts it.
 */
package com.pelsavik.easystudy.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaSession;
import com.pelsavik.easystudy.navigation.main.review.MainReview;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

public class AgendaAdapter extends RecyclerView.Adapter<AgendaAdapter.AgendaViewHolder> {

    /**
     * Rows are read from this list by adapter position; a null list yields zero items.
     */
    private RealmList<StudySessionModel> sessions;
    private Context context;
    /**
     * Used for the review-time query; binding is skipped entirely when this is null or closed.
     */
    private Realm realm;

    class AgendaViewHolder extends RecyclerView.ViewHolder {

        private ImageView colorView, chronometerIcon;
        private TextView nameText, detailsText, timeText;

        AgendaViewHolder(View itemView) {
            super(itemView);

            colorView = itemView.findViewById(R.id.agenda_item_color);
            nameText = itemView.findViewById(R.id.agenda_item_name);
            detailsText = itemView.findViewById(R.id.agenda_item_activities);
            timeText = itemView.findViewById(R.id.agenda_item_time);
            chronometerIcon = itemView.findViewById(R.id.agenda_item_chronometer);

        }

    }

    public AgendaAdapter(Context context, RealmList<StudySessionModel> sessions, Realm realm) {
        this.context = context;
        this.sessions = sessions;
        this.realm = realm;
    }

    @Override
    public void onBindViewHolder(@NonNull AgendaViewHolder agendaViewHolder, int pos) {
        final StudySessionModel session = sessions.get(pos);

        // When the Realm is missing or closed, nothing is set on the row, including the click
        // listener.
        if (realm != null && !realm.isClosed()) {
            // Subject color and name are set only when a subject exists; review sessions overwrite
            // both further down.
            if (session.getSubject() != null) {
                // Session color
                agendaViewHolder.colorView.setColorFilter(Color.parseColor(session.getSubject().getColor().getColorHex()));
                // Session name
                agendaViewHolder.nameText.setText(session.getSubject().getName());
            }

            // Session details
            String details;
            // A review session stands for all reviews due on its date, so its time and progress
            // are gathered from that date.
            if (session.isReview()) {
                // Getting current study time
                RealmResults<StudySessionModel> reviews = realm.where(StudySessionModel.class)
                        .equalTo("date", session.getDate())
                        .equalTo("isReview", true).findAll();
                // Sums study time over review sessions with the same date, skipping archived ones;
                // for example, 1200 and 2400 plus an archived 900 gives 3600. The sum is stored on
                // the session so the time text below shows it.
                long time = 0;
                for (StudySessionModel review : reviews) {
                    if (!review.isOnArchiveList()) {
                        time += review.getStudyTime();
                    }
                }
                // Updating session
                session.setStudyTime(time);

                // Review session color
                agendaViewHolder.nameText.setText(R.string.session_is_review);
                // Review rows use a fixed black color instead of a subject color.
                agendaViewHolder.colorView.setColorFilter(ContextCompat.getColor(context, R.color.black));

                // Shows the label and then done/total reviews on the date, for example "label
                // 2/5".
                details = context.getString(R.string.review_session_topics)
                        + " " + StudyPlanHelper.countDoneReviews(session.getDate())
                        + "/" + StudyPlanHelper.countReviewsOnDate(session.getDate());
            } else {
                // Shows the label and then completed/total activities, for example "label 3/4".
                details = context.getString(R.string.title_subject_activities)
                        + " " + session.getActivitiesCompletion() + "/" + session.getActivitiesCount();
            }
            agendaViewHolder.detailsText.setText(details);

            // Session time
            agendaViewHolder.timeText.setText(DateUtils.formatDurationHm(session.getStudyTime()));
            // Session chronometer icon
            agendaViewHolder.chronometerIcon.setVisibility((session.hasChronometer()) ? View.VISIBLE : View.GONE);

            // Opens the session, or the review screen for review sessions
            agendaViewHolder.itemView.setOnClickListener(view -> {
                // A fresh Intent is built on every tap.
                Intent intentSession = new Intent(view.getContext(), MainAgendaSession.class);

                if (session.isReview()) {
                    // Reviews need access; otherwise the payment screen is shown
                    if (AppUtils.isAccessGranted(context)) {
                        // The review screen receives the session's date as a string under the
                        // "date" extra.
                        Intent intent = new Intent(view.getContext(), MainReview.class);
                        intent.putExtra("date", session.getDateString());
                        context.startActivity(intent);
                    } else {
                        // Without access, the payment screen opens instead of the review.
                        Intent premiumIntent = new Intent(context, PaymentActivity.class);
                        context.startActivity(premiumIntent);
                    }
                } else {
                    // Normal sessions are identified by "id" and started for a result with request
                    // code 100, so the hosting Activity can react when the screen returns.
                    intentSession.putExtra("id", session.getId());
                    ((Activity) context).startActivityForResult(intentSession, 100);
                }

                ((Activity)context).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            });
        }
    }

    @NonNull
    @Override
    public AgendaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params without attaching, since RecyclerView
        // attaches the view itself.
        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.recycler_view_agenda_item, parent, false);
        return new AgendaViewHolder(rootView);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (sessions != null) ? sessions.size() : 0;
    }

}
