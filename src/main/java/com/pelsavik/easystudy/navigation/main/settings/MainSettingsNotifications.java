/*
 * Turns the daily plan and daily summary notifications on or off and sets their times. The switch
 * follows PreferencesHelper.areNotificationsOn, the one flag both receivers check; the two time
 * rows show getPlanTime and getSummaryTime and open a time picker. Every change is stored through
 * PreferencesHelper and in UserSettings (which a backup carries and restoreNotificationSettings
 * reads back), and the alarms of DailyPlanReceiver and DailySummaryReceiver are scheduled at the
 * next occurrence of their times, or cancelled when the notifications are turned off.
 */
package com.pelsavik.easystudy.navigation.main.settings;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.analytics.AnalyticsHelper;
import com.pelsavik.easystudy.auxiliary.util.DateUtils;
import com.pelsavik.easystudy.auxiliary.util.PreferencesHelper;
import com.pelsavik.easystudy.models.realm.UserSettings;
import com.pelsavik.easystudy.notifications.DailyPlanReceiver;
import com.pelsavik.easystudy.notifications.DailySummaryReceiver;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainSettingsNotifications extends AppCompatActivity {

    private SwitchCompat notificationsSwitch;
    private View planLayout;
    private View summaryLayout;
    private TextView planTimeText;
    private TextView summaryTimeText;

    /**
     * Times as "HH:mm", the form PreferencesHelper and the receivers use.
     */
    private String planTime;
    private String summaryTime;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_notifications);
        }
    }

    private void setupViews() {
        notificationsSwitch = findViewById(R.id.notifications_switch);
        planLayout = findViewById(R.id.notifications_plan_layout);
        summaryLayout = findViewById(R.id.notifications_summary_layout);
        planTimeText = findViewById(R.id.notifications_plan_time);
        summaryTimeText = findViewById(R.id.notifications_summary_time);

        planTime = PreferencesHelper.getPlanTime(this);
        summaryTime = PreferencesHelper.getSummaryTime(this);

        planTimeText.setText(planTime);
        summaryTimeText.setText(summaryTime);

        notificationsSwitch.setChecked(PreferencesHelper.areNotificationsOn(this));
        updateRows();

        notificationsSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                saveTimes();
                scheduleDailyPlan();
                scheduleDailySummary();
            } else {
                PreferencesHelper.disableNotifications(this);
                saveSettings(false);
                new DailyPlanReceiver().cancelAlarm(getApplicationContext());
                new DailySummaryReceiver().cancelAlarm(getApplicationContext());
            }

            updateRows();
        });

        planLayout.setOnClickListener(v -> showTimePicker(planTime, (view, hour, minute) -> {
            planTime = formatTime(hour, minute);
            planTimeText.setText(planTime);
            saveTimes();
            scheduleDailyPlan();
        }));

        summaryLayout.setOnClickListener(v -> showTimePicker(summaryTime, (view, hour, minute) -> {
            summaryTime = formatTime(hour, minute);
            summaryTimeText.setText(summaryTime);
            saveTimes();
            scheduleDailySummary();
        }));
    }

    /**
     * The times can only be changed while the notifications are on.
     */
    private void updateRows() {
        boolean on = notificationsSwitch.isChecked();
        planLayout.setEnabled(on);
        summaryLayout.setEnabled(on);
        planLayout.setAlpha(on ? 1f : 0.4f);
        summaryLayout.setAlpha(on ? 1f : 0.4f);
    }

    private void showTimePicker(String time, TimePickerDialog.OnTimeSetListener listener) {
        String[] parts = time.split(":");
        new TimePickerDialog(this, listener, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                DateFormat.is24HourFormat(this)).show();
    }

    private static String formatTime(int hour, int minute) {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * setNotificationTimes also turns the notifications on.
     */
    private void saveTimes() {
        PreferencesHelper.setNotificationTimes(this, planTime, summaryTime);
        saveSettings(true);
    }

    private void saveSettings(final boolean on) {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(r -> {
                UserSettings settings = r.where(UserSettings.class).findFirst();
                if (settings != null) {
                    settings.setNotificationsOn(on);
                    settings.setDailyPlanTime(planTime);
                    settings.setDailySummaryTime(summaryTime);
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Today at the given time, or tomorrow when that time has passed.
     */
    private static Date nextOccurrence(String time) {
        Calendar calendar = DateUtils.toCalendar(DateUtils.parseTimeToday(time));
        if (calendar.getTime().before(new Date())) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTime();
    }

    private void scheduleDailyPlan() {
        new DailyPlanReceiver().scheduleAlarm(getApplicationContext(), nextOccurrence(planTime));
    }

    private void scheduleDailySummary() {
        new DailySummaryReceiver().scheduleAlarm(getApplicationContext(), nextOccurrence(summaryTime));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_reverse_fade, R.anim.slide_in_reverse);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notifications);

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
        AnalyticsHelper.setCurrentScreen(this, "More - Notifications");
    }
}
