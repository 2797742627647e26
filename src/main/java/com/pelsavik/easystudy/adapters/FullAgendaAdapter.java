/*
 * Shows agendas as one scrolling list in which each agenda gives a date header row followed by
 * rows for its study sessions. The adapter keeps two views of the same data: a flat list of every
 * agenda's sessions in order, and an AgendaSections object that maps adapter positions to sections
 * and header rows. The constructor, setAgendas and updateSession rebuild both together, and they
 * must stay in step whenever agendas change. getItemViewType picks a header or session layout from
 * that map, onCreateViewHolder inflates it, and onBindViewHolder fills it and wires clicks that
 * open the review, session or add-session screens.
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
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.agenda.AgendaSections;
import com.pelsavik.easystudy.models.realm.AgendaModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaAddSession;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaFull;
import com.pelsavik.easystudy.navigation.main.agenda.MainAgendaSession;
import com.pelsavik.easystudy.navigation.main.review.MainReview;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.text.ParseException;

public class FullAgendaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for strings and colors, and cast to Activity to start screens, so it must be an
     * Activity; the add button further casts it to MainAgendaFull.
     */
    private Context context;
    private RealmList<AgendaModel> agendas;
    /**
     * Sessions of every agenda concatenated in agenda order; getSession indexes into it, so it is
     * rebuilt whenever agendas changes.
     */
    private RealmList<StudySessionModel> sessions;
    /**
     * Maps adapter positions to agenda sections and header rows; the item count and the view types
     * both come from it.
     */
    private AgendaSections positions;

    public FullAgendaAdapter(Context context, RealmList<AgendaModel> agendas) {
        this.context = context;
        this.sessions = new RealmList<>();
        this.agendas = agendas;

        // Flattens the sessions in the same agenda order that AgendaSections is built from below.
        for (AgendaModel agenda : agendas) {
            this.sessions.addAll(agenda.getStudySessions());
        }

        this.positions = new AgendaSections(this.agendas);
    }

    /**
     * One session row; rootView is kept so the whole row can take the click that opens the session
     * or review screen.
     */
    private class AgendaSessionViewHolder extends RecyclerView.ViewHolder {

        private View rootView;

        private ImageView colorMark;
        private TextView nameText;
        private TextView activitiesText;
        private TextView timeText;
        private ImageView chronometerIcon;

        AgendaSessionViewHolder(View v) {
            super(v);
            rootView = v;

            colorMark = v.findViewById(R.id.agenda_item_color);
            nameText = v.findViewById(R.id.agenda_item_name);
            activitiesText = v.findViewById(R.id.agenda_item_activities);
            timeText = v.findViewById(R.id.agenda_item_time);
            chronometerIcon = v.findViewById(R.id.agenda_item_chronometer);
        }
    }

    /**
     * One agenda header row with its date and a button that adds a session to that day.
     */
    private class AgendaHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText;
        private ImageView addButton;

        AgendaHeaderViewHolder(View v) {
            super(v);

            dateText = v.findViewById(R.id.agenda_item_header_date);
            addButton = v.findViewById(R.id.agenda_item_header_add);
        }
    }

    /**
     * Turns an adapter position into an index of the flat sessions list by subtracting the section
     * index AgendaSections reports for that position.
     */
    private StudySessionModel getSession(int position) {
        int section = positions.getSectionIndex(position);
        int itemPosition = position - section;

        return sessions.get(itemPosition);
    }

    /**
     * Adds the session through AgendaSections, then rebuilds agendas, the flat sessions list and a
     * fresh AgendaSections from the updated agendas so all three agree again before the full
     * redraw.
     */
    public void updateSession(StudySessionModel session, int agendaPosition) {
        positions.addSession(session, agendaPosition);
        this.sessions = new RealmList<>();

        // The agendas are copied out of positions, which is the object that received the new
        // session, into an array sized by getAgendaCount.
        agendas = new RealmList<>(positions.getAgendas().toArray(new AgendaModel[positions.getAgendaCount()]));
        for (int i = 0; i < agendas.size(); i++) {
            sessions.addAll(agendas.get(i).getStudySessions());
        }

        positions = new AgendaSections(agendas);

        this.notifyDataSetChanged();
    }

    public AgendaSections getPositions() {
        return positions;
    }

    public RealmList<AgendaModel> getAgendas() {
        return agendas;
    }

    @Override
    public int getItemCount() {
        // With no agendas list nothing is shown; otherwise headers plus sessions as counted by
        // AgendaSections.
        return agendas != null ? positions.getTotalCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 at the start of a section and 0 otherwise; onCreateViewHolder relies on these
        // same two values.
        if(positions.isSectionStart(position)) {
            return 1; //header
        }
        return 0; //session
    }

    /**
     * Replaces the data with the same rebuild as the constructor, then redraws everything.
     */
    public void setAgendas(RealmList<AgendaModel> agendaList) {
        this.sessions = new RealmList<>();
        this.agendas = agendaList;

        for (AgendaModel agenda : agendaList) {
            this.sessions.addAll(agenda.getStudySessions());
        }

        this.positions = new AgendaSections(agendas);

        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AgendaHeaderViewHolder) {
            // For a header row the section index picks the agenda whose date and id are used.
            final int section = positions.getSectionIndex(position);
            final AgendaModel agenda = positions.getAgenda(section);

            AgendaHeaderViewHolder viewHolder = (AgendaHeaderViewHolder) holder;

            // A date that fails to parse is only logged, and the header keeps whatever text it
            // had.
            try {
                viewHolder.dateText.setText(DateUtils.formatLongDateString(agenda.getDateString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The header's own position is passed; openAddSession sends position + 1, the row
            // right under it.
            viewHolder.addButton.setOnClickListener(v -> openAddSession(agenda, position));
        } else {
            final StudySessionModel session = getSession(position);

            AgendaSessionViewHolder viewHolder = (AgendaSessionViewHolder) holder;

            // A null or invalid session leaves the row's views as they were.
            if (session != null && session.isValid()) {
                final String sessionId;

                // A review row stands for all review sessions on its date: their study times are
                // summed and the chronometer icon shows if any one has a chronometer, e.g. reviews
                // with 1800 and 2700 give 4500.
                if (session.isReview()) {
                    Realm realm = Realm.getDefaultInstance();
                    RealmResults<StudySessionModel> reviews = realm.where(StudySessionModel.class)
                            .equalTo("date", session.getDate())
                            .equalTo("isReview", true)
                            .findAll();
                    realm.close();

                    long studyTime = 0;
                    boolean hasChronometer = false;
                    for (StudySessionModel review : reviews) {
                        studyTime += review.getStudyTime();

                        if (review.hasChronometer()) {
                            hasChronometer = true;
                        }
                    }
                    // The total is put on this session so the shared time text set at the end
                    // shows it.
                    session.setStudyTime(studyTime);

                    viewHolder.colorMark.setColorFilter(ContextCompat.getColor(context, R.color.black));
                    viewHolder.nameText.setText(R.string.session_is_review);
                    // Shows done over total reviews for the date, e.g. 2/5, from the two
                    // StudyPlanHelper counts.
                    viewHolder.activitiesText.setText(context.getString(R.string.review_session_topics) + " " + StudyPlanHelper.countDoneReviews(session.getDate()) +
                    "/" + StudyPlanHelper.countReviewsOnDate(session.getDate()));

                    if (hasChronometer) {
                        viewHolder.chronometerIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.chronometerIcon.setVisibility(View.GONE);
                    }

                    // Review rows open MainReview for the whole date rather than one session.
                    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), MainReview.class);
                            intent.putExtra("date", session.getDateString());

                            context.startActivity(intent);
                            ((Activity)context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
                        }
                    });
                } else {
                    // Without a subject the color mark and name keep what the reused holder showed
                    // before.
                    if (session.getSubject() != null) {
                        viewHolder.colorMark.setColorFilter(Color.parseColor(session.getSubject().getColor().getColorHex()));
                        viewHolder.nameText.setText(session.getSubject().getName());
                    }

                    // The id is captured for the click, which opens MainAgendaSession with request
                    // code 500.
                    sessionId = session.getId();
                    viewHolder.activitiesText.setText(context.getString(R.string.title_subject_activities) + " " + session.getActivitiesCompletion() + "/" + session.getActivitiesCount());

                    viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), MainAgendaSession.class);
                            intent.putExtra("id", sessionId);
                            ((Activity)context).startActivityForResult(intent, 500);
                            ((Activity)context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
                        }
                    });

                    if (session.hasChronometer()) {
                        viewHolder.chronometerIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.chronometerIcon.setVisibility(View.GONE);
                    }
                }

                // Shared by both branches: review rows show the summed time, other rows the
                // session's own.
                viewHolder.timeText.setText(DateUtils.formatDurationHm(session.getStudyTime()));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than 0 or 1 yields null.
        if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_agenda_item_header, parent, false);
            return new AgendaHeaderViewHolder(view);
        } else if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_agenda_item, parent, false);
            return new AgendaSessionViewHolder(view);
        }

        return null;
    }

    /**
     * Opens the add-session screen for a header's agenda with request code 500, the same code the
     * session screen uses; position + 1 is the first row under the header.
     */
    private void openAddSession(AgendaModel agenda, int position) {
        Intent intent = new Intent(context, MainAgendaAddSession.class);
        intent.putExtra("agendaId", agenda.getId());
        intent.putExtra("agendaDate", agenda.getDate());
        intent.putExtra("position", position+1);
        ((MainAgendaFull) context).startActivityForResult(intent, 500);
    }

}
