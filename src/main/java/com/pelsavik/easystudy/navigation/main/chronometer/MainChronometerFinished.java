/*
 * Shows the result of a finished countdown: the seconds studied, passed in by MainChronometer, and
 * the total for the session's day, read from Realm. Tapping the studied time opens a dialog that
 * replaces those seconds on the session. It does so in two transactions, removing the old value
 * and adding the new one, then recomputes the total. Tapping the schedule text opens review
 * scheduling or the payment screen, depending on access. Leaving sets RESULT_OK, and
 * MainChronometer then finishes as well.
 */
package com.pelsavik.easystudy.navigation.main.chronometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import apprating.dialog.core.NotificationChannelBuilder;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.TextMask;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.review.MainReviewAdd;

import io.realm.Realm;

import java.util.Iterator;
import java.util.Objects;

public class MainChronometerFinished extends AppCompatActivity {

    private Realm realm;
    /**
     * Holds the seconds last added to the session; the edit dialog removes exactly this value
     * before adding the new one, so it must stay equal to what the session holds from this screen.
     */
    private long time;
    /**
     * Set only when the intent carries extras.
     */
    private String sessionId;
    private TextView timeText;
    private TextView totalTimeText;
    private TextView scheduleText;
    private TextView subjectText;

    /**
     * Sums the study time of every valid session on this session's date, or on today if it has no
     * date or is not found. The sum is held in an int.
     */
    private void updateTotalTime() {
        int totalTime = 0;
        StudySessionModel s = realm.where(StudySessionModel.class).equalTo("id", sessionId).findFirst();
        Iterator<StudySessionModel> allSessions = StudyPlanHelper.getSessionsForDate(
                realm,
                s != null && s.getDate() != null ? s.getDate() : DateUtils.getToday(),
                false
        ).iterator();

        while (allSessions.hasNext()) {
            StudySessionModel session = allSessions.next();
            // Null or deleted entries are skipped so that reading a removed session does not throw
            // while summing.
            if (session == null || !session.isValid()) continue;
            totalTime += session.getStudyTime();
        }

        this.totalTimeText.setText(DateUtils.formatDurationHms(totalTime));
    }

    private void showEditTimeDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.chronometer_finished_alert_title);

        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(
                R.layout.alert_edit_chronometer_hh_mm_ss,
                null
        );
        alert.setView(view);
        final EditText editText = view.findViewById(R.id.edit_chronometer_edit);
        // The mask shapes input as "##h ##m ##s", eleven characters, the length that both the
        // positive button and the watcher require.
        editText.addTextChangedListener(TextMask.createMaskWatcher("##h ##m ##s", editText));
        // The prefilled text is set before addTimeTextWatcher attaches its watcher, so that
        // watcher, which calls getButton, does not run before dialog.show().
        editText.setText(DateUtils.formatDurationCompactHms(time));

        alert.setPositiveButton(R.string.ok, (dialog, which) -> {
            // Rechecks the eleven characters, since the button can also be tapped while enabled
            // from the start. After the separators are stripped, the text is split into
            // two-character chunks read as hours, minutes and seconds in that order.
            if (!sessionId.isEmpty() && Objects.requireNonNull(editText.getText()).length() == 11) {
                String[] chunks = TextMask.splitIntoChunks(
                        TextMask.stripTimeSeparators(editText.getText().toString()),
                        2
                );

                //remove old time
                realm.executeTransaction(r -> {
                    StudySessionModel s = r.where(StudySessionModel.class)
                            .equalTo("id", sessionId)
                            .findFirst();
                    // requireNonNull throws inside the transaction if the session was deleted
                    // after this screen opened.
                    Objects.requireNonNull(s).removeTime(time);
                });

                //compute new time
                time = DateUtils.hmsToSeconds(
                        Integer.parseInt(chunks[0]),
                        Integer.parseInt(chunks[1]),
                        Integer.parseInt(chunks[2])
                );

                //add new time
                realm.executeTransaction(r -> {
                    StudySessionModel s = r.where(StudySessionModel.class)
                            .equalTo("id", sessionId)
                            .findFirst();
                    Objects.requireNonNull(s).addTime(time);
                });

                // Shows the typed mask text as it is rather than reformatting the new time.
                timeText.setText(editText.getText());
                updateTotalTime();
            } else {
                AppUtils.showToast(this, getString(R.string.dialog_error_try_again));
            }
        });

        alert.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = alert.create();
        addTimeTextWatcher(editText, dialog);
        dialog.show();
    }

    private void requestReview() {
        NotificationChannelBuilder.showIfNeeded(MainChronometerFinished.this);
    }

    /**
     * Runs after every change and keeps the positive button disabled and dark grey unless the text
     * is exactly eleven characters long.
     */
    private void addTimeTextWatcher(EditText timeInput, AlertDialog dialog) {
        timeInput.addTextChangedListener(
                new TextWatcher() {
                    private void updateButton(EditText editText, AlertDialog dialog) {
                        if (editText.length() != 11) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY);
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                    ContextCompat.getColor(
                                            MainChronometerFinished.this,
                                            R.color.purple_blue
                                    )
                            );
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        this.updateButton(timeInput, dialog);
                    }
                }
        );
    }

    private void initViews() {
        this.timeText = findViewById(R.id.chronometer_finished_time);
        this.totalTimeText = findViewById(R.id.chronometer_finished_total_time);
        this.scheduleText = findViewById(R.id.chronometer_finished_schedule);
        this.subjectText = findViewById(R.id.chronometer_finished_subject_name);

        Intent intent = this.getIntent();
        // Without extras, no click handlers are set and sessionId stays unset; only the total and
        // the delayed review request run.
        if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            long time = intent.getLongExtra("time", 0);
            String subjectName = intent.getStringExtra("name");
            String subjectId = intent.getStringExtra("id");
            this.sessionId = intent.getStringExtra("sessionId");

            this.subjectText.setText(
                    getString(R.string.chronometer_finished_you_studied)
                            + " "
                            + subjectName
                            + " "
                            + getString(R.string.chronometer_finished_during)
            );
            this.time = time;
            this.timeText.setText(
                    DateUtils.formatDurationHms(time)
            );

            this.scheduleText.setOnClickListener(
                    v -> {
                        // Users with access go to review scheduling for the subject id passed by
                        // MainChronometer; others are sent to the payment screen.
                        if (AppUtils.isAccessGranted(this)) {
                            Intent i = new Intent(MainChronometerFinished.this, MainReviewAdd.class);
                            i.putExtra("id", subjectId);
                            startActivity(i);
                        } else {
                            startActivity(
                                    new Intent(MainChronometerFinished.this, PaymentActivity.class)
                            );
                        }
                    }
            );

            this.timeText.setOnClickListener(v -> this.showEditTimeDialog());
        }
        this.updateTotalTime();
        // Handler() binds to the looper of the calling thread, here the UI thread, so
        // requestReview runs on it half a second later.
        new Handler().postDelayed(this::requestReview, 500);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null)
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // MainChronometer finishes on any result for its request 100, so going back also closes
        // the countdown screen; the toolbar's home button also goes through here.
        setResult(Activity.RESULT_OK);
        finish();
        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chronometer_finished);
        // Opened before initViews, which queries it, and closed in onDestroy.
        this.realm = Realm.getDefaultInstance();
        this.initViews();
        this.setupToolbar();
    }

    @Override
    public void onDestroy() {
        if (realm != null) {
            realm.close();
        }
        realm = null;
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
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.setCurrentScreen(this, "Chronometer - Chronometer Finished");
    }
}
