package com.pelsavik.easystudy.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.easystudy.AppTestCase;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.navigation.billing.PaymentActivity;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.notifications.BackupReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Base of the backup tests: the Drive replacement keeps its app-data folder in a temporary folder
 * (system property drive.folder), and Drive calls run on the backup client's executor, so the tests
 * wait for that executor and idle the main looper, where the task listeners run.
 */
public abstract class DriveTestCase extends AppTestCase {

    @Rule
    public TemporaryFolder driveFolder = new TemporaryFolder();

    @Before
    public void pointDriveAtTempFolder() {
        System.setProperty("drive.folder", driveFolder.getRoot().getPath());
    }

    @After
    public void clearDriveFolder() {
        System.clearProperty("drive.folder");
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The files kept in the Drive folder (one per subfolder, named by the file's id). */
    protected List<File> driveFiles() {
        List<File> files = new ArrayList<>();
        File[] dirs = driveFolder.getRoot().listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                File[] inside = dir.listFiles(File::isFile);
                if (inside != null) {
                    for (File file : inside) {
                        files.add(file);
                    }
                }
            }
        }
        return files;
    }

    /**
     * Waits until the Drive calls of the screen or job (its driveService field) are done and their
     * listeners, and the calls those listeners make, have run.
     */
    protected static void awaitDrive(Object holder) throws Exception {
        while (true) {
            Object client = field(holder, "driveService");
            ((ExecutorService) field(client, "executor")).submit(() -> { }).get();
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            idle();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The main screen (on a plan of two subjects) with its settings page shown. */
    protected static MainActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation))
                .setSelectedItemId(R.id.navigation_settings);
        return main;
    }

    /**
     * A plan of two subjects, with access bought back as a user would: the settings' upgrade row
     * opens the paywall, whose restore finds the subscription that test code gave the billing
     * stand-in.
     */
    protected static void makePaidPlan() {
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
        MainActivity main = openSettings();
        main.findViewById(R.id.settings_upgrade_to_pro).performClick();
        restorePurchase(next(main, PaymentActivity.class));
    }

    /** The pending alarm of the scheduled backup, or null. */
    protected static ShadowAlarmManager.ScheduledAlarm backupAlarm() {
        AlarmManager alarmManager = context().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(BackupReceiver.class.getName())) {
                return alarm;
            }
        }
        return null;
    }
}
