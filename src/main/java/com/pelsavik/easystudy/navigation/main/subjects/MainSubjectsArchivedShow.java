/*
 * Shows one archived subject, found by the "id" intent extra, with its name, color and either its
 * review cycle or its study days. It also offers restore and delete. Both actions run an
 * asynchronous Realm transaction that changes the subject. On success they rebuild the study cycle
 * from the active subjects, store it in UserSettings, store the subjects-per-day values again and
 * set a result carrying the intent. Restore then regenerates the plan and keeps the screen open,
 * while delete first clears the whole agenda and closes the screen. onCreate calls initViews
 * before loadSubject because bindSubject writes into those views.
 */
package com.pelsavik.easystudy.navigation.main.subjects;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.dialog.ProgressDialog;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyRealmQueries;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.models.realm.GoalModel;
import com.pelsavik.easystudy.models.realm.ReviewTopicModel;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.SubjectsPerDayModel;
import com.pelsavik.easystudy.models.realm.UserSettings;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

public class MainSubjectsArchivedShow extends AppCompatActivity {

    /**
     * Null when the intent has no extras or no subject matches; the button lambdas read it at
     * click time.
     */
    private SubjectModel subject;

    private TextView nameView, cycleView;
    private ImageView colorView;

    private Button restoreButton;
    private Button deleteButton;

    private void loadSubject() {
        Intent loadingIntent = getIntent();

        // Without extras nothing is bound and the views keep their layout defaults.
        if (loadingIntent.getExtras() != null) {
            subject = StudyPlanHelper.findSubjectById(loadingIntent.getStringExtra("id"));
            bindSubject();
        }
    }

    private void bindSubject() {
        if (subject == null) return;

        nameView.setText(subject.getName());

        // A cycle of -1 shows the day list instead; values 1, 2 and 3 map to ONCE, TWICE and
        // THREE_TIMES, and anything else stays NONE and gives empty text, e.g. cycle 2 becomes
        // TWICE and shows subject_cycle_twice.
        if (subject.getCycle() == -1) {
            String days = SubjectModel.getDaysText(subject.getDays());
            cycleView.setText(days);
        } else {
            ReviewCycle cycle = ReviewCycle.NONE;

            if (subject.getCycle() == 1)
                cycle = ReviewCycle.ONCE;
            else if (subject.getCycle() == 2)
                cycle = ReviewCycle.TWICE;
            else if (subject.getCycle() == 3)
                cycle = ReviewCycle.THREE_TIMES;

            switch (cycle) {
                case ONCE:
                    cycleView.setText(getString(R.string.subject_cycle_once));
                    break;
                case TWICE:
                    cycleView.setText(getString(R.string.subject_cycle_twice));
                    break;
                case THREE_TIMES:
                    cycleView.setText(getString(R.string.subject_cycle_three_times));
                    break;
                default:
                    cycleView.setText("");
                    break;
            }
        }

        // The color's hex string is parsed with Color.parseColor and applied as a tint on the
        // image.
        colorView.setColorFilter(Color.parseColor(subject.getColor().getColorHex()));
    }

    private void initViews() {
        nameView = findViewById(R.id.archived_subject_show_name);
        colorView = findViewById(R.id.archived_subject_show_color);
        cycleView = findViewById(R.id.archived_subject_show_cycle);

        deleteButton = findViewById(R.id.archived_subject_delete);
        restoreButton = findViewById(R.id.archived_subject_restore);

        // The dialog is built once and shown on each delete click; only the positive button
        // triggers deletion, and the negative button does nothing beyond closing.
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainSubjectsArchivedShow.this)
                .setMessage(R.string.dialog_delete_subject_msg)
                .setPositiveButton(android.R.string.yes, (dialogInterface, which) -> deleteSubject(subject.getId()))
                .setNegativeButton(android.R.string.no, (dialogInterface, which) -> {
                });

        // The lambdas read subject when clicked, not when created, because subject is loaded after
        // initViews.
        restoreButton.setOnClickListener((event) -> restoreSubject(subject.getId()));
        deleteButton.setOnClickListener((event) -> dialog.show());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void restoreSubject(final String subjectId) {

        // This instance serves the success callback's queries and nested transaction, so the
        // callbacks close it once they are done.
        final Realm defaultInstance = Realm.getDefaultInstance();

        final ProgressDialog progressDialog = new ProgressDialog(this);

        // Any transaction already open on this instance is committed before the asynchronous one
        // is started.
        if (defaultInstance.isInTransaction()) defaultInstance.commitTransaction();

        try {
            // executeTransactionAsync runs execute on a background thread and delivers OnSuccess
            // or OnError on the calling thread.
            defaultInstance.executeTransactionAsync(
                    new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            // execute runs off the main thread, so the progress dialog is shown
                            // through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.show();
                                }
                            });

                            // Queried through the realm passed to execute rather than
                            // defaultInstance, because Realm objects are bound to the thread of
                            // their instance.
                            SubjectModel subject = realm
                                    .where(SubjectModel.class)
                                    .equalTo("id", subjectId)
                                    .findFirst();

                            // The subject id is stored in the activity's own intent, which is
                            // later returned with setResult.
                            getIntent().putExtra("id", subject.getId());

                            subject.cancelArchievement();
                        }
                    },
                    new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            if (progressDialog.isShowing()) progressDialog.dismiss();

                            // Settings are read on the callback thread through defaultInstance.
                            UserSettings settings = defaultInstance
                                    .where(UserSettings.class)
                                    .findFirst();

                            // The cycle is built from the active subjects after the transaction
                            // has committed.
                            final RealmList list = StudyPlanHelper.buildStudyCycle(
                                    MainSubjectsArchivedShow.this,
                                    StudyRealmQueries.getActiveSubjects()
                            );

                            if (settings != null) {

                                // Synchronous nested transaction: the cycle is turned into id
                                // objects with toSubjectIds, copied or updated into Realm, wrapped
                                // in a new RealmList and set as the user cycle.
                                defaultInstance.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        List realmList = realm.copyToRealmOrUpdate(StudyPlanHelper.toSubjectIds(list));
                                        RealmList newList = new RealmList<>();

                                        newList.addAll(realmList);

                                        settings.setUserCycle(newList);
                                    }
                                });

                                // The per-day values are read back from settings and stored again
                                // through setSubjectsPerDay.
                                StudyPlanHelper.setSubjectsPerDay(new SubjectsPerDayModel(settings.getSubjectsPerDay().toArray()));

                                // 999 tells the caller that the study cycle was rebuilt
                                setResult(999, getIntent());
                            } else {
                                // Without settings, the cycle is not saved and the result is
                                // RESULT_OK instead.
                                setResult(RESULT_OK, getIntent());
                            }

                            // Regenerated with null arguments whichever result was set; unlike
                            // delete, the activity stays open.
                            StudyPlanHelper.regenerateStudyPlan(MainSubjectsArchivedShow.this, false, null, null);

                            Toast.makeText(MainSubjectsArchivedShow.this, R.string.alert_subject_restore_success, Toast.LENGTH_SHORT).show();
                            defaultInstance.close();
                        }
                    },
                    new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            // On failure the dialog is closed, the error is printed and the user
                            // is asked to try again.
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            error.printStackTrace();
                            Toast.makeText(MainSubjectsArchivedShow.this, R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();
                            defaultInstance.close();
                        }
                    }
            );
        } finally {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_archived_show);

        setupToolbar();

        initViews();

        loadSubject();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    protected void deleteSubject(final String subjectId) {

        final Realm defaultInstance = Realm.getDefaultInstance();

        final ProgressDialog progressDialog = new ProgressDialog(this);

        if (defaultInstance.isInTransaction()) defaultInstance.commitTransaction();

        try {
            defaultInstance.executeTransactionAsync(
                    new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.show();
                                }
                            });

                            SubjectModel subject = realm
                                    .where(SubjectModel.class)
                                    .equalTo("id", subjectId)
                                    .findFirst();

                            getIntent().putExtra("id", subject.getId());

                            // Sessions, review topics and goals are removed by subjectId before
                            // the subject itself, since subject.getId() cannot be read after
                            // deleteFromRealm.
                            realm.where(StudySessionModel.class).equalTo("subjectId", subject.getId())
                                    .findAll().deleteAllFromRealm();

                            realm.where(ReviewTopicModel.class).equalTo("subjectId", subject.getId())
                                    .findAll().deleteAllFromRealm();

                            realm.where(GoalModel.class).equalTo("subjectId", subject.getId())
                                    .findAll().deleteAllFromRealm();

                            subject.deleteFromRealm();
                        }
                    },
                    new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            if (progressDialog.isShowing()) progressDialog.dismiss();

                            // The whole agenda is cleared before the cycle is rebuilt from the
                            // remaining active subjects.
                            StudyPlanHelper.deleteAllAgenda();

                            final UserSettings settings = defaultInstance.where(UserSettings.class).findFirst();

                            final RealmList list = StudyPlanHelper.buildStudyCycle(
                                    MainSubjectsArchivedShow.this,
                                    StudyRealmQueries.getActiveSubjects()
                            );

                            if (settings != null) {

                                defaultInstance.executeTransaction(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        List realmList = realm.copyToRealmOrUpdate(StudyPlanHelper.toSubjectIds(list));
                                        RealmList newList = new RealmList<>();

                                        newList.addAll(realmList);

                                        settings.setUserCycle(newList);
                                    }
                                });

                                StudyPlanHelper.setSubjectsPerDay(new SubjectsPerDayModel(settings.getSubjectsPerDay().toArray()));

                                // 999 tells the caller that the study cycle was rebuilt
                                setResult(999, getIntent());
                            } else {
                                setResult(RESULT_OK, getIntent());
                            }

                            // setResult comes before finish so the caller receives the 999 or
                            // RESULT_OK code with the intent.
                            finish();

                            Toast.makeText(MainSubjectsArchivedShow.this, R.string.alert_subject_deleted_success, Toast.LENGTH_SHORT).show();

                            // Logged after the screen is closed and the confirmation toast is
                            // shown.
                            AnalyticsHelper.logEvent("subject_deleted", "Subject", "a subject was deleted");
                            defaultInstance.close();
                        }
                    },
                    new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            error.printStackTrace();
                            Toast.makeText(MainSubjectsArchivedShow.this, R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();
                            defaultInstance.close();
                        }
                    }
            );
        } finally {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        }
    }
}
