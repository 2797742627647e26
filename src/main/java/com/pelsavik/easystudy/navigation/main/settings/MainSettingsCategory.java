/*
 * One category of the settings menu, chosen by the "category" extra that MainSettingsMenuFragment
 * sends. 0 is the plan configuration: rows that open the review intervals, the study cycle order,
 * the subjects per weekday and the study dates screens. 1 is help and feedback: the page that
 * explains the review cycle, a feedback message carrying the app version, Android release and
 * device lines, and those lines on screen. 2 is materials, which the code gives no content: the
 * screen shows only its title. A plan screen that changed the plan returns 750 or RESULT_OK, and
 * this screen hands that result on to MainActivity.
 */
package com.pelsavik.easystudy.navigation.main.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.AppUtils;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.navigation.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class MainSettingsCategory extends AppCompatActivity implements View.OnClickListener {

    private int category;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            switch (category) {
                case 1:
                    getSupportActionBar().setTitle(R.string.settings_help_feedback);
                    break;
                case 2:
                    getSupportActionBar().setTitle(R.string.settings_materials);
                    break;
                default:
                    getSupportActionBar().setTitle(R.string.settings_plan_configuration);
                    break;
            }
        }
    }

    private void setupViews() {
        View planLayout = findViewById(R.id.category_plan_layout);
        View helpLayout = findViewById(R.id.category_help_layout);
        View materialsLayout = findViewById(R.id.category_materials_layout);

        planLayout.setVisibility(category == 0 ? View.VISIBLE : View.GONE);
        helpLayout.setVisibility(category == 1 ? View.VISIBLE : View.GONE);
        materialsLayout.setVisibility(category == 2 ? View.VISIBLE : View.GONE);

        if (category == 0) {
            findViewById(R.id.category_review_custom).setOnClickListener(this);
            findViewById(R.id.category_study_cycle).setOnClickListener(this);
            findViewById(R.id.category_subjects_per_day).setOnClickListener(this);
            findViewById(R.id.category_study_dates).setOnClickListener(this);
        } else if (category == 1) {
            findViewById(R.id.category_review_help).setOnClickListener(this);
            findViewById(R.id.category_feedback).setOnClickListener(this);

            TextView deviceText = findViewById(R.id.category_device_info);
            deviceText.setText(TextUtils.join("\n", deviceLines()));
        }
    }

    /**
     * The version, Android release and device lines that go with a feedback message.
     */
    private List<String> deviceLines() {
        List<String> lines = new ArrayList<>();
        lines.add(getString(R.string.settings_info_version) + ": " + AppUtils.getAppVersion(this));
        lines.add(getString(R.string.settings_info_android) + ": " + AppUtils.getAndroidRelease());
        lines.add(getString(R.string.settings_info_device) + ": " + AppUtils.getDeviceName());
        return lines;
    }

    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + getString(R.string.settings_feedback));
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + TextUtils.join("\n", deviceLines()));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            exception.printStackTrace();
            AppUtils.showToast(this, getString(R.string.settings_feedback_no_app));
        }
    }

    @Override
    public void onClick(View v) {
        Class<?> screen;

        switch (v.getId()) {
            case R.id.category_review_custom:
                screen = MainSettingsReviewCustom.class;
                break;
            case R.id.category_study_cycle:
                screen = MainSettingsStudyCycle.class;
                break;
            case R.id.category_subjects_per_day:
                screen = MainSettingsSubjectsPerDay.class;
                break;
            case R.id.category_study_dates:
                screen = MainSettingsStudyDates.class;
                break;
            case R.id.category_review_help:
                startActivity(new Intent(this, WebViewActivity.class));
                return;
            case R.id.category_feedback:
                sendFeedback();
                return;
            default:
                return;
        }

        startActivityForResult(new Intent(this, screen), 500);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The plan screens return 750 once the plan is regenerated and RESULT_OK after a save;
        // MainActivity reloads its pages on either.
        if (requestCode == 500 && (resultCode == 750 || resultCode == RESULT_OK)) {
            setResult(resultCode);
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
        setContentView(R.layout.activity_settings_category);

        category = getIntent().getIntExtra("category", 0);

        setupToolbar();
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        switch (category) {
            case 1:
                AnalyticsHelper.setCurrentScreen(this, "More - Help and Feedback");
                break;
            case 2:
                AnalyticsHelper.setCurrentScreen(this, "More - Materials");
                break;
            default:
                AnalyticsHelper.setCurrentScreen(this, "More - Plan Configuration");
                break;
        }
    }
}
