/*
 * Shows one study session inside a MainAgendaSession host: its number among the subject's
 * sessions, name, date, subject colour, activity list and a countdown chronometer. The host
 * supplies the Realm and the session object. Each onResume reloads the session if Realm reports it
 * invalid, redraws the views, then reads chronometer state from the "chronometer"
 * SharedPreferences file (keys id, exists, paused, time, lastTime). When a chronometer for this
 * session exists, the remaining seconds are rebuilt from the saved value minus the time spent
 * away, and a java.util.Timer counts them down once a second. onPause writes the value and a
 * timestamp back, so the next resume can repeat the subtraction.
 */
package com.pelsavik.easystudy.navigation.main.agenda;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.adapters.SessionActivitiesAdapter;
import com.pelsavik.easystudy.enums.EditMode;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectsTotal;
import com.pelsavik.easystudy.navigation.main.activities.ActivitiesAdd;
import com.pelsavik.easystudy.navigation.main.chronometer.MainChronometer;

import io.realm.Realm;

import java.text.ParseException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AgendaSessionFragment extends Fragment {

    /**
     * Taken from the host by ensureSession and replaced whenever Realm reports it invalid.
     */
    private StudySessionModel studySession;
    private RecyclerView recyclerView;
    private LinearLayout addActivityLayout;
    private TextView sessionNumberText, nameText, timeLabel;
    private TextView timeText, dateText;
    private ImageView colorBar, chronometerIcon;
    /**
     * Set in onAttach only when the context is a MainAgendaSession, and nulled in onDetach; the
     * timer task reads null as its signal to stop.
     */
    private MainAgendaSession sessionHost;
    private ImageView playButton;
    /**
     * Seconds left on the chronometer; ticking continues below zero, and updateTimeText shows
     * negative values as an unsigned overrun.
     */
    private long time;
    /**
     * isRunning gates both the tick and saving; timerIsSet keeps resumeChronometer from starting a
     * second Timer for the same view.
     */
    private boolean isRunning, timerIsSet;
    /**
     * Cached copy of the "exists" preference, refreshed by checkChronometerExists.
     */
    private boolean chronometerExists;
    /**
     * Copy of the "paused" preference; while true the tick leaves time unchanged and onPause saves
     * nothing.
     */
    private boolean isPaused;
    private Realm realm;
    private Timer timer;

    public AgendaSessionFragment() { }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof MainAgendaSession){
            this.sessionHost = (MainAgendaSession) context;
            this.realm = this.sessionHost.getRealm();
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_agenda_session, container, false);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        this.bindViews(root);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_text, menu);
        AppUtils.tintMenu(sessionHost, menu, 0);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        // Persisting here lets the next resume subtract the time spent in the background.
        this.saveChronometerState();
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Once sessionHost is null, the running timer task cancels itself on its next tick.
        this.sessionHost = null;
        this.realm = null;

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // A new view resets timerIsSet and starts its own timer on resume, so this one stops here.
        if (timer != null) timer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onDetach nulls realm, so a fragment reattached after detach fetches it again here;
        // sessionHost is reset in onAttach only when the host is a MainAgendaSession.
        if(this.realm == null){ this.realm = sessionHost.getRealm(); }

        // Must run before populateSessionViews and updateSessionNumber, because both dereference
        // studySession.
        this.ensureSession();

        this.populateSessionViews();
        this.updateSessionNumber();

        // Check current state of chronometer and set it
        if(checkChronometerExists()){
            this.resumeChronometer();
        } else {
            updateChronometerView();
        }
    }

    /**
     * isValid turns false once the Realm object is deleted or its Realm closed, so the host is
     * asked to reload and the fresh object is read back.
     */
    private void ensureSession(){
        if(studySession == null || !studySession.isValid()){
            this.sessionHost.loadSession();
            studySession = this.sessionHost.getSession();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void bindViews(View view){
        ensureSession();

        this.recyclerView = view.findViewById(R.id.agenda_session_recycler_view);
        this.addActivityLayout = view.findViewById(R.id.agenda_session_add_activity);

        this.sessionNumberText = view.findViewById(R.id.agenda_session_number);
        this.colorBar = view.findViewById(R.id.agenda_session_bar_color);
        this.nameText = view.findViewById(R.id.agenda_session_name);
        this.dateText = view.findViewById(R.id.agenda_session_date);

        this.checkChronometerExists();

        this.initChronometer(view);
    }

    private void initChronometer(View view){
        // Resets the chronometer fields for every new view, so timerIsSet is false and
        // resumeChronometer starts a fresh Timer.
        time = 0;
        isRunning = false;
        timerIsSet = false;

        timeText = view.findViewById(R.id.agenda_session_chronometer_text_time);
        timeLabel = view.findViewById(R.id.agenda_session_chronometer_time);

        timeLabel.setText(R.string.agenda_session_study_time);
        chronometerIcon = view.findViewById(R.id.agenda_session_chronometer);
        playButton = view.findViewById(R.id.agenda_session_chronometer_play);

        // Opens ActivitiesAdd with request code 500, passing this session's subject id, date and
        // id.
        addActivityLayout.setOnClickListener(v -> {
            Intent addActivity = new Intent(sessionHost, ActivitiesAdd.class);
            addActivity.putExtra("subjectId", studySession.getSubjectId());
            addActivity.putExtra("date", studySession.getDate());
            addActivity.putExtra("sessionId", studySession.getId());
            sessionHost.startActivityForResult(addActivity, 500);
            sessionHost.overridePendingTransition(R.anim.slide_from_top, R.anim.slide_out_top);
        });

        chronometerIcon.setOnClickListener(v -> {
            Intent goToChronometer;
            // Three cases: a chronometer belonging to another session, one belonging to this
            // session, or none at all; only the last passes this session's id.
            if (chronometerExists) {
                // Check if this chronometer is from this session
                if (!isCurrentSession()) {
                    // Only one chronometer is tracked, so the user is offered the one already
                    // running for another session instead.
                    new AlertDialog.Builder(sessionHost)
                            .setTitle(getString(R.string.alert_warning))
                            .setMessage(R.string.alert_dialog_chronometer_message)
                            .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                // The running chronometer's session id is read when the button is
                                // pressed, not when the dialog was built.
                                String id = sessionHost.getSharedPreferences("chronometer", Context.MODE_PRIVATE).getString("id", "");

                                Intent otherChronometer = new Intent(sessionHost, MainChronometer.class);
                                otherChronometer.putExtra("sessionId", id);
                                sessionHost.startActivityForResult(otherChronometer, 400);
                                sessionHost.overridePendingTransition(R.anim.slide_from_top, R.anim.slide_out_top);
                            })
                            .setNegativeButton(R.string.action_cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                            .create().show();
                    return;
                }

                // Writes the current remaining time and a timestamp first, so the stored values
                // are up to date when the chronometer screen opens.
                saveChronometerState();

                goToChronometer = new Intent(sessionHost, MainChronometer.class);
            } else {
                goToChronometer = new Intent(sessionHost, MainChronometer.class);
                goToChronometer.putExtra("sessionId", this.studySession.getId());
            }

            sessionHost.startActivityForResult(goToChronometer, 400);
            sessionHost.overridePendingTransition(R.anim.slide_from_top, R.anim.slide_out_top);
        });
    }

    private void startTimer(){
        timerIsSet = true;
        // Ticks once per second after a one second delay. The task cancels itself once the
        // fragment is detached (sessionHost null), so a detached fragment stops counting; its view's
        // destruction cancels it too.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (sessionHost != null) {
                    sessionHost.runOnUiThread(() -> {
                        // The decrement runs on the UI thread, so it never races with
                        // resumeChronometer or saveChronometerState writing time.
                        if (isRunning && !isPaused) {
                            time--;
                            updateTimeText();
                        }
                    });
                } else {
                    cancel();
                }
            }
        }, 1 * 1000, 1 * 1000);
    }

    private void updateSessionNumber(){
        String sessionNumberLabel;
        // Counts are kept per subject: the SubjectsTotal row whose subjId matches the session's
        // subject supplies the total shown after the session number.
        SubjectsTotal total = realm.where(SubjectsTotal.class)
                .equalTo("subjId", studySession.getSubject().getId()).findFirst();

        if (total != null){
            sessionNumberLabel = getString(R.string.session_text_session) + " " + studySession.getSessionNumber() + " " + getString(R.string.date_format_of_text) + " " + total.getCount();
        }else{
            // The row is missing the first time a subject is seen, so it is created and then
            // queried again.
            SubjectsTotal.addSubjectsTotal(studySession);

            SubjectsTotal newTotal = realm.where(SubjectsTotal.class)
                    .equalTo("subjId", studySession.getSubject().getId()).findFirst();

            sessionNumberLabel = getString(R.string.session_text_session) + " " + studySession.getSessionNumber() + " " + getString(R.string.date_format_of_text) + " " + newTotal.getCount();
        }
        sessionNumberText.setText(sessionNumberLabel);
    }

    private void saveChronometerState(){
        // Only a chronometer that is running and not paused is saved.
        if(!isRunning || isPaused){ return; }

        SharedPreferences chronometerPrefs = sessionHost.getSharedPreferences("chronometer", Context.MODE_PRIVATE);

        chronometerPrefs.edit().putLong("time", time).apply();

        // resumeChronometer subtracts the seconds elapsed since this timestamp from the saved
        // time.
        chronometerPrefs.edit().putLong("lastTime", System.currentTimeMillis()).apply();
    }

    @SuppressWarnings("WeakerAccess")
    private void updateTimeText(){
        playButton.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);
        String timeFormatted;

        // Example: time 3725 gives hours 1, minutes 62 - 60 = 2, seconds 3725 - 62*60 = 5, shown
        // as "01h 02m 05s".
        if (time > 0) {
            long hours = TimeUnit.SECONDS.toHours(time);
            long minutes = TimeUnit.SECONDS.toMinutes(time) - (TimeUnit.SECONDS.toHours(time) * 60);
            long seconds = TimeUnit.SECONDS.toSeconds(time) - (TimeUnit.SECONDS.toMinutes(time) * 60);

            timeFormatted = String.format(Locale.getDefault(), "%02dh %02dm %02ds", hours, minutes, seconds);
        } else {
            // Zero and overruns are formatted from the absolute value: time -90 gives overrun 90,
            // shown as "00h 01m 30s".
            long overrun = time * -1;

            long hours = TimeUnit.SECONDS.toHours(overrun);
            long minutes = TimeUnit.SECONDS.toMinutes(overrun) - (TimeUnit.SECONDS.toHours(overrun) * 60);
            long seconds = TimeUnit.SECONDS.toSeconds(overrun) - (TimeUnit.SECONDS.toMinutes(overrun) * 60);

            timeFormatted = String.format(Locale.getDefault(), "%02dh %02dm %02ds", hours, minutes, seconds);
        }

        timeLabel.setText(timeFormatted);
    }

    @SuppressLint("SetTextI18n")
    private void showStudyTime(){
        // The stored study time is read as seconds and split with the same arithmetic used by
        // updateTimeText.
        long studyTime = studySession.getStudyTime();

        timeText.setVisibility(View.VISIBLE);
        String timeFormatted;

        long hours = TimeUnit.SECONDS.toHours(studyTime);
        long minutes = TimeUnit.SECONDS.toMinutes(studyTime) - (TimeUnit.SECONDS.toHours(studyTime) * 60);
        long seconds = TimeUnit.SECONDS.toSeconds(studyTime) - (TimeUnit.SECONDS.toMinutes(studyTime) * 60);

        timeFormatted = String.format(Locale.getDefault(), "%02dh %02dm %02ds", hours, minutes, seconds);

        timeLabel.setText(timeFormatted);
    }

    private void populateSessionViews(){

        //Set RecyclerView
        SessionActivitiesAdapter sessionActivitiesAdapter = new SessionActivitiesAdapter(sessionHost, studySession.getId(), EditMode.SHOW_MODE);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(sessionHost);

        recyclerView.setAdapter(sessionActivitiesAdapter);
        recyclerView.setLayoutManager(layoutManager);

        //Set views
        colorBar.setColorFilter(Color.parseColor(studySession.getSubject().getColor().getColorHex()));
        nameText.setText(studySession.getName());
        // If the stored date string fails to parse, dateText keeps its previous text.
        try {
            dateText.setText(DateUtils.formatShortLocalDateString(studySession.getDateString(), sessionHost));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void restorePausedState(){
        SharedPreferences chronometerPrefs = sessionHost.getSharedPreferences("chronometer", Context.MODE_PRIVATE);

        // A paused chronometer loads its frozen time immediately and skips the elapsed-time
        // subtraction.
        isPaused = chronometerPrefs.getBoolean("paused", false);
        if(isPaused){
            time = chronometerPrefs.getLong("time", 0);
            updateTimeText();
        }
    }

    private void resumeChronometer(){
        SharedPreferences chronometerPrefs = sessionHost.getSharedPreferences("chronometer", Context.MODE_PRIVATE);
        // Chronometers that belong to another session leave this fragment's time untouched.
        if(chronometerExists && isCurrentSession()){
            restorePausedState();
            long lastTime = chronometerPrefs.getLong("lastTime", 0);

            if(isPaused){
                time = chronometerPrefs.getLong("time", 0);
            } else {
                // Update time based on time passed on background
                time = chronometerPrefs.getLong("time", 0) - (DateUtils.getElapsedMillis(lastTime) / 1000);
            }
            // Paused chronometers still set isRunning; the tick checks isPaused separately.
            isRunning = true;

            updateTimeText();

            // A view that already has a timer keeps it, so repeated resumes do not multiply the
            // ticks.
            if(!timerIsSet){ this.startTimer(); }
        }
    }

    private void updateChronometerView(){
        // When no chronometer is tied to this session, the recorded study time is shown if it is
        // positive; otherwise both the play button and time text are hidden.
        if(chronometerExists && isCurrentSession()){
            playButton.setVisibility(View.VISIBLE);
            playButton.setImageDrawable(ContextCompat.getDrawable(sessionHost, R.drawable.ic_play_circle_filled_24dp));
            timeText.setText(R.string.agenda_session_study_time_text);
        } else {
            if(studySession.getStudyTime() > 0){
                playButton.setVisibility(View.GONE);
                timeText.setText(R.string.agenda_session_study_time_text);
                this.showStudyTime();
            } else {
                playButton.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentSession(){
        // Compares this session's id with the id stored for the current chronometer.
        String sessionId = sessionHost.getSharedPreferences("chronometer", Context.MODE_PRIVATE).getString("id", "");
        return studySession.getId().equals(sessionId);
    }

    private boolean checkChronometerExists(){
        SharedPreferences chronometerPrefs = sessionHost.getSharedPreferences("chronometer", Context.MODE_PRIVATE);
        chronometerExists = chronometerPrefs.getBoolean("exists", false);
        // Clearing isRunning stops the ticks and the saving once no chronometer is recorded.
        if(!chronometerExists){ isRunning = false; }
        return chronometerExists;
    }
}
