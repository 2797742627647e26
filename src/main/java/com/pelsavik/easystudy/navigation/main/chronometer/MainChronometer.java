/*
 * Runs a countdown for one study session and keeps it alive across screen closes by writing its
 * state to the "chronometer" shared preferences. onCreate loads the session, by the stored id or
 * else the intent's "sessionId". initViews then either offers the time picker or, through
 * restoreState, rebuilds a countdown already in progress. Start stores the initial seconds and the
 * id, marks the session as having a chronometer, schedules the alarm and starts a one-second Timer
 * whose ticks decrement time on the UI thread. Stop clears the preferences, adds the studied
 * seconds to the session and opens MainChronometerFinished; whatever that screen returns, this one
 * closes too.
 */
package com.pelsavik.easystudy.navigation.main.chronometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AdsActivity;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.notifications.StudyChronometerAlarmNotification;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.text.ParseException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MainChronometer extends AdsActivity {

    private Realm realm;
    private TextView timeText;
    private LinearLayout chronometerLayout;
    private TextView timeTextMore;
    private StudySessionModel session;
    private TimePicker timePicker;

    private Button startButton;
    private Button pauseButton;
    private TextView dateText;

    /**
     * The tick keeps decrementing past zero, so a negative value is the overrun beyond the chosen
     * duration.
     */
    private long time; //in seconds
    /**
     * Mirrors the "paused" preference written by updatePauseState; while true the tick leaves time
     * unchanged and saveTime does not refresh lastTime.
     */
    private boolean paused;
    private boolean running;
    /** Ticks the countdown; cancelled when replaced and in onDestroy. */
    private Timer timer;

    /**
     * Returns at once unless "exists" was written by saveState on a start that no stop has cleared
     * since.
     */
    private void restoreState() {
        SharedPreferences sharedPreferences = getSharedPreferences("chronometer", Context.MODE_PRIVATE);
        running = sharedPreferences.getBoolean("exists", false);
        if (!running) return;

        timePicker.setVisibility(View.GONE);
        chronometerLayout.setVisibility(View.GONE);
        timeText.setVisibility(View.VISIBLE);

        long lastTime = sharedPreferences.getLong("lastTime", 0);
        paused = sharedPreferences.getBoolean("paused", false);
        running = true;

        // A running countdown is advanced by the time spent away: the saved seconds minus
        // DateUtils.getElapsedMillis(lastTime) cut to whole seconds by integer division. Example:
        // saved 3600 and 90500 ms reported gives 3600 - 90 = 3510; a paused countdown keeps the
        // saved 3600.
        time = paused ? sharedPreferences.getLong("time", 0) :
                sharedPreferences.getLong("time", 0) - DateUtils.getElapsedMillis(lastTime) / 1000L;
        // After time is restored, so the alarm is set for the seconds left.
        updatePauseState(false, paused);
        updateTimeText();
        // Each call replaces the Timer, cancelling the earlier one; onDestroy cancels the last. The
        // tick only changes time while running is true and paused is false.
        startTimer();
    }

    /**
     * Switches the screen to countdown mode and swaps itself for stopListener on the same button.
     * saveState records the picked duration as initialTime, which stop later subtracts from.
     * updatePauseState gets justStarting true so it schedules nothing, because the alarm is
     * scheduled at the end here for the full duration.
     */
    View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startButton.setEnabled(false);
            timeText.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
            chronometerLayout.setVisibility(View.GONE);
            startButton.setSelected(true);
            startButton.setText(R.string.chronometer_stop);
            updatePauseState(true, false);

            saveState();

            realm.executeTransaction(realm -> session.setHasChronometer(true));
            saveTime();
            startButton.setOnClickListener(stopListener);
            running = true;
            paused = false;
            startTimer();
            StudyChronometerAlarmNotification alarm = new StudyChronometerAlarmNotification();
            alarm.scheduleAlarm(MainChronometer.this, MainChronometer.this.time, MainChronometer.this.session.getId());
            startButton.setEnabled(true);
        }
    };

    /**
     * Ends the countdown and swaps back to startListener. The studied seconds are initialTime
     * minus time, so overrun counts too: initialTime 3600 and time -120 gives 3720. clear()
     * removes every key, including "exists", so the next open starts from the picker.
     */
    View.OnClickListener stopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startButton.setText(R.string.chronometer_start);
            startButton.setEnabled(false);
            startButton.setSelected(false);
            running = false;
            paused = true;

            SharedPreferences sharedPreferences = getSharedPreferences("chronometer", Context.MODE_PRIVATE);
            long timeStudied = sharedPreferences.getLong("initialTime", 0) - time;
            sharedPreferences.edit().clear().apply();

            startButton.setOnClickListener(startListener);
            startButton.setEnabled(true);

            realm.executeTransaction(r -> {
                session.addTime(timeStudied);
                session.setHasChronometer(false);
            });

            // These extras are read by MainChronometerFinished.initViews; "id" carries the subject
            // id, not the session id. Request code 100 is matched in onActivityResult.
            Intent intent = new Intent(MainChronometer.this, MainChronometerFinished.class);
            intent.putExtra("time", timeStudied);
            intent.putExtra("name", session.getName());
            intent.putExtra("id", session.getSubject().getId());
            intent.putExtra("sessionId", session.getId());

            StudyChronometerAlarmNotification alarm = new StudyChronometerAlarmNotification();
            alarm.cancelAlarm(MainChronometer.this);
            startActivityForResult(intent, 100);
        }
    };

    /**
     * Pausing stores the current seconds without lastTime, because paused is already true, so a
     * later restore keeps them unchanged. updatePauseState then cancels the alarm, or on resuming
     * reschedules it for the seconds left.
     */
    View.OnClickListener pauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            paused = !paused; //switch
            if (paused) saveTime();

            updatePauseState(false, paused);
        }
    };

    /**
     * Binds the views and presets the picker to one hour, so time starts at 3600. The start
     * button's listener is chosen from running, which restoreState may have set to true.
     */
    private void initViews() {
        running = false;
        paused = false;

        timeText = findViewById(R.id.chronometer_time_text);
        timeText.setVisibility(View.GONE);

        timeTextMore = findViewById(R.id.chronometer_time_text_more);
        timeTextMore.setVisibility(View.GONE);

        timePicker = findViewById(R.id.chronometer_time_picker);
        chronometerLayout = findViewById(R.id.chronometer_layout);
        dateText = findViewById(R.id.chronometer_date_text_top);
        startButton = findViewById(R.id.chronometer_start_btn);
        pauseButton = findViewById(R.id.chronometer_pause_btn);

        timePicker.setIs24HourView(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(1);
            timePicker.setMinute(0);
        } else {
            //noinspection deprecation
            timePicker.setCurrentHour(1);
            //noinspection deprecation
            timePicker.setCurrentMinute(0);
        }
        time = TimeUnit.HOURS.toSeconds(1) + TimeUnit.MINUTES.toSeconds(0);
        updateTimeText();

        // A 00:00 pick is refused by resetting the picker to 00:01 without touching time here; any
        // other pick sets time, e.g. 1:30 gives 3600 + 1800 = 5400.
        timePicker.setOnTimeChangedListener((timePicker, hour, minute) -> {
            if (hour == 0 && minute == 0) {
                //invalid time
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timePicker.setHour(0);
                    timePicker.setMinute(1);
                } else {
                    //noinspection deprecation
                    timePicker.setCurrentHour(0);
                    //noinspection deprecation
                    timePicker.setCurrentMinute(1);
                }
            } else {
                time = TimeUnit.HOURS.toSeconds(hour) + TimeUnit.MINUTES.toSeconds(minute);
                updateTimeText();
            }
        });

        try {
            if (session != null && session.isValid()) {
                String text = session.getSubject().getName() + ", "
                        + DateUtils.formatLocalDateString(session.getDateString(), this);
                dateText.setText(text);
                // restoreState runs inside the try block, so a ParseException from the date
                // formatting also skips restoring the countdown; without a session it is skipped
                // too, leaving the choice to the dialog of loadSession.
                restoreState();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A restored countdown gets the stop layout and stopListener; otherwise the button starts
        // a new countdown.
        if (!running) {
            startButton.setOnClickListener(startListener);
        } else {
            timeText.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
            chronometerLayout.setVisibility(View.GONE);
            startButton.setSelected(true);
            startButton.setText(R.string.chronometer_stop);
            startButton.setOnClickListener(stopListener);
        }
        pauseButton.setOnClickListener(pauseListener);
    }

    /**
     * Replaces any earlier Timer so only one ticks. TimerTask runs on the Timer's own thread, so
     * each decrement is posted to the UI thread, where the listeners also read and write time. The
     * first tick comes after one second, then one every second, and the count goes on below zero.
     */
    private void startTimer() {
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (running && !paused) {
                        time--;
                        updateTimeText();
                    }
                });
            }
        }, 1000, 1000);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //stops/starts the chronometer notification
    private void updatePauseState(Boolean justStarting, Boolean paused) {
        // The paused parameter shadows the field. On resume (justStarting false) with seconds
        // left, the alarm is cancelled and rescheduled for the current time; at zero or below none
        // is scheduled. Either way "paused" is written for restoreState.
        SharedPreferences sharedPreferences = getSharedPreferences("chronometer", Context.MODE_PRIVATE);
        StudyChronometerAlarmNotification alarm = new StudyChronometerAlarmNotification();
        SharedPreferences.Editor edit;

        if (paused) {
            alarm.cancelAlarm(this);
            pauseButton.setText(R.string.chronometer_pause_btn_text_return);
            edit = sharedPreferences.edit().putBoolean("paused", true);
        } else {
            if (!justStarting && time > 0) {
                alarm.cancelAlarm(this);
                alarm.scheduleAlarm(this, this.time, this.session.getId());
            }
            pauseButton.setText(R.string.chronometer_pause);
            edit = sharedPreferences.edit().putBoolean("paused", false);
        }

        edit.apply();
    }

    private void loadSession() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("chronometer", Context.MODE_PRIVATE);
        String id = sharedPreferences.getString("id", "");
        RealmQuery<StudySessionModel> query;
        // Both branches build the same query and differ only in where the id comes from: the
        // stored id of a countdown in progress wins over the intent's.
        if (!TextUtils.isEmpty(id)) {
            query = realm.where(StudySessionModel.class);
        } else {
            // no ID from the chronometer state is available, using the one passed
            // by the intent instead
            id = this.getIntent().getStringExtra("sessionId");
            query = realm.where(StudySessionModel.class);
        }

        this.session = query.equalTo("id", id).findFirst();
        // If the session is missing, the user can clear the stored countdown or leave it and close
        // the screen; the dialog cannot be cancelled, as the screen cannot run without a session.
        if (this.session == null || this.session.getId() == null) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.alert_warning))
                    .setMessage(R.string.chronometer_alert_something_wrong)
                    .setPositiveButton(
                            R.string.chronometer_alert_remove,
                            (dialog, which) -> {
                                sharedPreferences.edit().clear().apply();
                                Toast.makeText(this, R.string.chronometer_no_longer_valid, Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                                MainChronometer.this.finish();
                            })
                    .setNegativeButton(R.string.chronometer_alert_try_again, (dialog, which) -> {
                        dialog.dismiss();
                        MainChronometer.this.finish();
                    })
                    .create()
                    .show();
        }
    }

    /**
     * lastTime is written only while not paused, since restoreState subtracts elapsed time only
     * for a running countdown. The two values go through separate apply() calls.
     */
    private void saveTime() {
        SharedPreferences sharedPreferences = getSharedPreferences("chronometer", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("time", time).apply();
        if (!paused)
            sharedPreferences.edit().putLong("lastTime", System.currentTimeMillis()).apply();
    }

    /**
     * Called on start only: initialTime is the picked duration that stopListener subtracts from,
     * and "exists" is what restoreState checks first.
     */
    private void saveState() {
        SharedPreferences sharedPreferences = getSharedPreferences("chronometer", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("initialTime", time).apply();
        sharedPreferences.edit().putString("id", this.session.getId()).apply();
        sharedPreferences.edit().putBoolean("exists", true).apply();
    }

    /**
     * Splits the seconds into fields, e.g. 3725 gives hours 1, minutes 62 - 60 = 2 and seconds
     * 3725 - 62 * 60 = 5, shown as "01h 02m 05s". At zero or below, the size of the overrun is
     * shown in the same format: -75 shows "00h 01m 15s". timeTextMore is made visible while
     * running to mark it.
     */
    public void updateTimeText() {
        StringBuilder builder = new StringBuilder();
        if (this.time > 0) {
            long hours = TimeUnit.SECONDS.toHours(this.time);
            long minutes = TimeUnit.SECONDS.toMinutes(this.time) - hours * 60;
            long seconds = TimeUnit.SECONDS.toSeconds(this.time) - TimeUnit.SECONDS.toMinutes(this.time) * 60;

            builder.append(String.format(Locale.getDefault(), "%02dh %02dm %02ds", hours, minutes, seconds));
        } else {
            if (running) timeTextMore.setVisibility(View.VISIBLE);

            long overrun = this.time * -1;
            long hours = TimeUnit.SECONDS.toHours(overrun);
            long minutes = TimeUnit.SECONDS.toMinutes(overrun) - hours * 60;
            long seconds = TimeUnit.SECONDS.toSeconds(overrun) - TimeUnit.SECONDS.toMinutes(overrun) * 60;

            builder.append(String.format(Locale.getDefault(), "%02dh %02dm %02ds", hours, minutes, seconds));
        }
        this.timeText.setText(builder.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request 100 is the finished screen started by stop; whatever its result, this screen
        // closes with RESULT_OK.
        if (requestCode == 100) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Stores the current seconds before leaving so a countdown in progress resumes from them;
        // this also runs when none is active.
        saveTime();
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chronometer);
        this.realm = Realm.getDefaultInstance();
        // loadSession must come before initViews, which reads session to fill the header and to
        // decide whether to restore.
        loadSession();
        initViews();
        setupToolbar();
    }

    @Override
    public void onDestroy() {
        if (this.timer != null) {
            // Stops the ticks from posting updates to a destroyed screen.
            this.timer.cancel();
        }
        if (this.realm != null) {
            this.realm.close();
        }
        this.realm = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves time and lastTime while running, so a restore subtracts only the time since this
        // point.
        if (running) {
            saveTime();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, "Chronometer - Set Chronometer");
        // Reopens Realm if it was closed and reloads the session if it is missing or no longer
        // valid; loadSession shows its dialog when it cannot be found.
        if (realm == null) realm = Realm.getDefaultInstance();
        if (this.session == null || !this.session.isValid()) {
            loadSession();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Ads are added only when AppUtils.isAccessGranted returns false.
        if (!AppUtils.isAccessGranted(this)) {
            FrameLayout adContainer = findViewById(R.id.chronometer_ads);
            this.addAdView(adContainer, getString(R.string.app_ads_chronometer_id));
        }
    }
}
