/*
 * Shows the review sessions, each with its subject color and name, its study time or a no-hours
 * text, a chronometer button, and a nested list of the session's topics in show mode. The button
 * reads a private shared-preference file for the id of a session whose chronometer is in use. When
 * that id is empty or matches this session, it opens MainChronometer for this session with request
 * code 100. When a different id is found, a warning dialog offers to open the chronometer for that
 * stored session instead. The context must be an Activity, since it is cast to one to start the
 * chronometer.
 */
package com.pelsavik.easystudy.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.enums.EditMode;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.navigation.main.chronometer.MainChronometer;

import io.realm.RealmList;

public class ReviewSessionsAdapter extends RecyclerView.Adapter<ReviewSessionsAdapter.ReviewViewHolder> {
    private Context context;

    private RealmList<StudySessionModel> sessions;

    public ReviewSessionsAdapter(Context context, RealmList<StudySessionModel> sessions) {
        this.context = context;
        this.sessions = sessions;
    }

    /**
     * Warns that another session holds the chronometer. OK opens MainChronometer for the given
     * stored id with a slide-in transition; Cancel only closes the dialog.
     */
    private void showChronometerDialog(String id) {
        String title = context.getString(R.string.alert_warning);

        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(R.string.alert_dialog_chronometer_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();

                    Intent intent = new Intent(context, MainChronometer.class);
                    intent.putExtra("sessionId", id);

                    ((Activity) context).startActivityForResult(intent, 100);
                    ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left,
                            android.R.anim.fade_out);
                })
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss())
                .create();

        alertDialog.show();
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewViewHolder holder, int position) {
        StudySessionModel session = sessions.get(position);

        // Without a subject, the row keeps the color and name it had when it was recycled.
        if (session.getSubject() != null) {
            holder.colorView.setBackgroundColor(
                    Color.parseColor(session.getSubject().getColor().getColorHex()));

            holder.nameView.setText(session.getSubject().getName());
        }

        // A zero or negative time shows the no-hours text rather than a formatted duration.
        if (session.getStudyTime() > 0) {
            holder.timeView.setText(DateUtils.formatDurationHm(session.getStudyTime()));
        } else {
            holder.timeView.setText(R.string.study_session_no_hours);
        }

        holder.chronometerButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_timer_24dp));
        holder.chronometerButton.setOnClickListener(v -> {
            // The "id" key of the "chronometer" preferences file names the session whose
            // chronometer is running; an empty string means none is running.
            SharedPreferences chronometerPrefs = context.getSharedPreferences("chronometer",
                    Context.MODE_PRIVATE);
            String sessionId = chronometerPrefs.getString("id", "");

            // Another session's chronometer is running: ask before switching to it
            if (TextUtils.isEmpty(sessionId) || sessionId.equals(session.getId())) {
                Intent intent = new Intent(v.getContext(), MainChronometer.class);
                intent.putExtra("sessionId", session.getId());

                ((Activity) context).startActivityForResult(intent, 100);
                ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left,
                        android.R.anim.fade_out);
            } else {
                showChronometerDialog(sessionId);
            }
        });

        // Each bind gives the nested list a new layout manager and a new adapter for this session,
        // so recycled rows never show another session's topics.
        holder.topicsList.setLayoutManager(new LinearLayoutManager(context));
        holder.topicsList.setAdapter(new ReviewTopicsAdapter(context, session, EditMode.SHOW_MODE));
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_view_review_item, parent, false);

        return new ReviewViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return sessions != null ? sessions.size() : 0;
    }

    class ReviewViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private View colorView;
        private TextView nameView;
        private TextView timeView;
        private RecyclerView topicsList;
        private ImageView chronometerButton;

        ReviewViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;

            colorView = rootView.findViewById(R.id.review_item_color);
            nameView = rootView.findViewById(R.id.review_item_name);
            topicsList = rootView.findViewById(R.id.review_item_topics);
            timeView = rootView.findViewById(R.id.review_item_time);
            chronometerButton = rootView.findViewById(R.id.review_item_chronometer);
        }
    }
}
