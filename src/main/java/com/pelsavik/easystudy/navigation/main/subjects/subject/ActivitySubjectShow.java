/*
 * Shows one study subject read from Realm by the "id" intent extra: its name, color, review cycle
 * and scheduled-session count, plus entry points to its reviews, topics, past activities and edit
 * screen. onCreate opens a Realm instance that lives until onDestroy, wires the toolbar and click
 * areas, then loads the subject and fills the views through refreshViews. Child screens are
 * started with request codes 200 (edit), 300 (reviews), 400 (past activities) and 500 (topics).
 * onActivityResult decides per code whether to refresh, regenerate the study plan, delete the
 * subject's sessions, or forward the result to the parent and finish.
 */
package com.pelsavik.easystudy.navigation.main.subjects.subject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AdsActivity;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.StudyPlanHelper;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.models.realm.StudySessionModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.models.realm.SubjectsTotal;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.subjects.subject.activity.SubjectActivitiesShow;
import com.pelsavik.easystudy.navigation.main.subjects.subject.review.ActivityReviewShow;
import com.pelsavik.easystudy.navigation.main.subjects.subject.topic.SubjectTopicsActivity;

import io.realm.Realm;
import io.realm.RealmResults;

public class ActivitySubjectShow extends AdsActivity {

    /**
     * Opened in onCreate and closed in onDestroy; updateTotalText queries and writes through it,
     * so it must not be used after onDestroy sets it to null.
     */
    private Realm realm;
    /**
     * May be null when the intent has no extras or the lookup finds nothing, and a Realm object
     * becomes invalid once deleted, so readers check both before touching its fields.
     */
    private SubjectModel subject;
    /**
     * Kept apart from subject so the subject can be looked up again in onResume after its Realm
     * object becomes invalid.
     */
    private String subjectId;

    private TextView subjectNameText;
    private TextView subjectTotalText;
    private ImageView subjectColorView;
    private TextView subjectCycleText;
    private LinearLayout reviewsClickArea;
    private LinearLayout pastActivitiesClickArea;

    /**
     * Loads the current subject from the intent
     */

    private void loadSubject() {
        Intent intent = getIntent();
        // If the intent carries no extras nothing is loaded, subject stays null and the views keep
        // their layout defaults.
        if (intent.getExtras() != null) {
            subjectId = intent.getStringExtra("id");
            subject = StudyPlanHelper.findSubjectById(subjectId);

            // refreshViews writes into the views, so findViews must have run first, which onCreate
            // guarantees by calling it before loadSubject.
            refreshViews();
        }
    }

    /**
     * Updates the subject cycle text
     */

    private void updateCycleText() {
        // -1 marks a weekday-based cycle, shown as the text built from the subject's saved days;
        // 1, 2 and 3 are mapped to ReviewCycle values below.
        if (subject.getCycle() == -1) { //Weekdays cycle
            String weekdays = SubjectModel.getDaysText(subject.getDays());
            subjectCycleText.setText(weekdays);
        } else {
            // Any other cycle value, for example 0 or 4, stays NONE and reaches the default
            // branch, which clears the text.
            ReviewCycle cycle = ReviewCycle.NONE;
            if (subject.getCycle() == 1) {
                cycle = ReviewCycle.ONCE;
            } else if (subject.getCycle() == 2) {
                cycle = ReviewCycle.TWICE;
            } else if (subject.getCycle() == 3) {
                cycle = ReviewCycle.THREE_TIMES;
            }

            switch (cycle) {
                case ONCE:
                    subjectCycleText.setText(getString(R.string.subject_cycle_once));
                    break;
                case TWICE:
                    subjectCycleText.setText(getString(R.string.subject_cycle_twice));
                    break;
                case THREE_TIMES:
                    subjectCycleText.setText(getString(R.string.subject_cycle_three_times));
                    break;
                default:
                    subjectCycleText.setText("");
                    break;
            }
        }
    }

    /**
     * Updates the total text
     */

    private void updateTotalText() {
        // Looks up the per-subject counter row by subjId; the label is the count followed by a
        // localized suffix, e.g. a count of 5 gives "5 " plus the study_sessions_scheduled string.
        SubjectsTotal subjectTotal = realm.where(SubjectsTotal.class)
                .equalTo("subjId", subjectId)
                .findFirst();

        String totalText;
        if (subjectTotal != null) {
            totalText = subjectTotal.getCount() + " " + getString(R.string.study_sessions_scheduled);
        } else {
            //Create the subject total object for this subject
            SubjectsTotal.newSubjectsTotal(realm, subjectId);
            subjectTotal = realm.where(SubjectsTotal.class)
                    .equalTo("subjId", subjectId)
                    .findFirst();
            totalText = subjectTotal.getCount() + " " + getString(R.string.study_sessions_scheduled);
        }

        subjectTotalText.setText(totalText);
    }

    /**
     * Refreshes the main views for this class
     */

    private void refreshViews() {
        // Skips everything when the subject is missing or its Realm object is no longer valid,
        // since reading fields of an invalid object throws.
        if (subject != null && subject.isValid()) {
            subjectNameText.setText(subject.getName());
            updateTotalText();
            updateCycleText();
            // Color.parseColor throws IllegalArgumentException for a malformed string, so the
            // stored hex must be in a form it accepts, such as #RRGGBB.
            subjectColorView.setColorFilter(Color.parseColor(subject.getColor().getColorHex()));
        }
    }

    /**
     * Finds the views for this activity and enables click behaviour on its click areas
     */

    private void findViews() {
        subjectNameText = findViewById(R.id.subject_show_name);
        subjectTotalText = findViewById(R.id.subject_show_total);
        subjectColorView = findViewById(R.id.subject_show_color);
        subjectCycleText = findViewById(R.id.subject_show_cycle);

        // click area for reviews
        reviewsClickArea = findViewById(R.id.subject_show_reviews_click_area);

        // Reviews require access; without it the user goes to the payment screen and no result
        // comes back here.
        reviewsClickArea.setOnClickListener(view -> {
            if (AppUtils.isAccessGranted(ActivitySubjectShow.this)) {
                Intent intent = new Intent(ActivitySubjectShow.this, ActivityReviewShow.class);
                // The click listeners read subject when tapped, so they rely on loadSubject having
                // set it by then.
                intent.putExtra("subjectId", subject.getId());
                // Request code 300: onActivityResult refreshes only when the reviews screen
                // answers with 999.
                startActivityForResult(intent, 300);
            } else {
                startActivity(new Intent(ActivitySubjectShow.this, PaymentActivity.class));
            }
        });

        // click area for topics
        ViewGroup topicsClickArea = findViewById(R.id.subject_show_subject_topics_click_area);
        topicsClickArea.setOnClickListener(view -> {
            Intent intent = new Intent(ActivitySubjectShow.this, SubjectTopicsActivity.class);
            intent.putExtra("subjectId", subject.getId());

            // Request code 500: onActivityResult returns for this code without refreshing.
            startActivityForResult(intent, 500);
        });

        // click area for activities
        pastActivitiesClickArea = findViewById(R.id.subject_show_past_activities_click_area);
        pastActivitiesClickArea.setOnClickListener(view -> {
            Intent intent = new Intent(ActivitySubjectShow.this, SubjectActivitiesShow.class);
            intent.putExtra("subjectId", subject.getId());
            // Request code 400: onActivityResult refreshes only on RESULT_OK.
            startActivityForResult(intent, 400);
        });
    }

    /**
     * Sets up this activity's toolbar
     */

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Title and up arrow are set only once the support action bar exists; the up arrow
            // arrives as android.R.id.home in onOptionsItemSelected.
            setTitle(R.string.subject_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * On activity result, we'll make changes in our view depending on the resultCode we get
     *
     * @param requestCode Request identifier
     * @param resultCode Result identifier
     * @param data Intent with additional data
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The launching intent is returned unchanged as result data, so the parent gets back this
        // screen's own extras such as "id".
        final Intent finalIntent = getIntent();

        // Edit result 999 with data means the subject was removed: its sessions are deleted in a
        // background transaction, and only if that commits is the study plan regenerated; a
        // failure shows a retry toast. Either way the result is forwarded as RESULT_OK and this
        // screen, whose subject is gone, finishes. With null data, 999 falls to the else branch
        // and is handled like any other change.
        if (requestCode == 200 && resultCode == 999 && data != null) {
            //Subject was deleted so we delete its study sessions and regenerate the study plan
            final String subjectId = data.getStringExtra("id");
            try {
                realm.executeTransactionAsync(bgRealm -> {
                            RealmResults<StudySessionModel> models = bgRealm.where(StudySessionModel.class)
                                    .equalTo("subjectId", subjectId)
                                    .findAll();

                            // One session with a chronometer is enough to clear the whole
                            // "chronometer" preferences file, so the loop stops at the first
                            // match.
                            for (StudySessionModel session : models) {
                                if (session.hasChronometer()) {
                                    SharedPreferences pref = getSharedPreferences("chronometer", MODE_PRIVATE);
                                    pref.edit().clear().apply();
                                    break;
                                }
                            }

                            // Runs after the scan, because deleted models can no longer be read.
                            models.deleteAllFromRealm(); //Delete all study sessions from this subject
                        },
                        () -> StudyPlanHelper.regenerateStudyPlan(ActivitySubjectShow.this, false, null, null), //Regenerate study plan
                        error -> {
                            error.printStackTrace();
                            Toast.makeText(getApplicationContext(), R.string.dialog_error_try_again, Toast.LENGTH_SHORT).show();
                        });
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            setResult(RESULT_OK, finalIntent);
            finish();
        } else {
            // Edit screen: cancel only refreshes; 750 is forwarded to the parent while this screen
            // stays open and refreshes; any other result, e.g. RESULT_OK, is forwarded as
            // RESULT_OK and the activity finishes without refreshing.
            if (requestCode == 200) {
                if (resultCode != RESULT_CANCELED) {
                    if (resultCode != 750) {
                        //Changes were made forward the result and finalize activity
                        setResult(RESULT_OK, finalIntent);
                        finish();
                        return;
                    }
                    setResult(750, finalIntent); //Pass it along to our parent activity
                }
            } else if (requestCode == 300) {
                if (resultCode != 999) return;
            } else if (requestCode == 400) {
                if (resultCode != RESULT_OK) return;
            } else {
                //Topics screen needs no refresh
                if (requestCode == 500) return;

                StudyPlanHelper.regenerateStudyPlan(this, false, null, null);
            }

            refreshViews();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a slide in from the left and a fade out.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_subject);

        // Must be opened before loadSubject, since refreshViews reads the session counter through
        // this instance.
        realm = Realm.getDefaultInstance();

        setupToolbar();
        findViews();
        loadSubject();

        // Users without access get an ad banner placed in the subject_show_ads container.
        if (!AppUtils.isAccessGranted(this)) {
            addAdView(findViewById(R.id.subject_show_ads), getString(R.string.app_ads_full_agenda_id));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_text, menu);
        AppUtils.tintMenu(this, menu, null);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Realm instances are reference counted per thread, so the instance taken in onCreate
        // needs this matching close.
        if (realm != null) realm.close();
        realm = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // With no subject loaded, the edit action just closes this screen.
                if (subject != null) {
                    Intent intent = new Intent(ActivitySubjectShow.this, ActivitySubjectAdd.class);
                    intent.putExtra("id", subject.getId());
                    // Request code 200; onActivityResult handles deletion (999), forwarding of 750
                    // and plain changes for this code.
                    startActivityForResult(intent, 200);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    finish();
                }
                // After break the method returns false, while the home case returns true.
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Reload the subject if it was never loaded or is no longer valid
        if (subject == null || (!subject.isValid() && !subjectId.isEmpty())) {
            subject = StudyPlanHelper.findSubjectById(subjectId);
        }

        AnalyticsHelper.setCurrentScreen(this, "Subjects - Show Subject");
    }
}
