/*
 * Runs the restore path under Robolectric from the launcher onward. The launcher starts the setup
 * wizard, the wizard's restore button starts the restore screen, and that screen lists the backups
 * in the Drive folder and downloads one into the local Realm store. Backups are made by copying
 * the current store file into one folder per id and setting a chosen modification time. The store
 * is then deleted so the run looks like a new install. restoreFromTheWizard hooks the first backup
 * label before the screen starts, so a test can act between the listing and the download.
 */
package com.pelsavik.easystudy.backup;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.backup.RestoreBackupActivity;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;
import com.pelsavik.easystudy.navigation.setup.PreIntroActivity;
import com.pelsavik.easystudy.navigation.setup.plan.SetupActivityPlan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import io.realm.Realm;

/** Restore from the setup wizard's restore button. */
public class RestoreTest extends DriveTestCase {

    /**
     * Opens the wizard from the launcher and taps its restore button; returns the restore screen.
     * onListed runs once the backups are listed, when the first one's label is set, just before
     * its download starts.
     */
    private static RestoreBackupActivity restoreFromTheWizard(Runnable onListed) throws Exception {
        // setup() runs the launcher's lifecycle so its routing runs. getNextStartedActivity only
        // reads the intent it started, so each next screen is built by hand from that intent.
        PreIntroActivity launcher = Robolectric.buildActivity(PreIntroActivity.class).setup().get();
        Intent wizardIntent = shadowOf(launcher).getNextStartedActivity();
        // The callers reach this point with no plan and cleared settings, where the launcher is
        // expected to send a new install to the wizard.
        assertEquals(SetupActivityPlan.class.getName(), wizardIntent.getComponent().getClassName());
        SetupActivityPlan wizard = Robolectric.buildActivity(SetupActivityPlan.class, wizardIntent).setup().get();
        idle();

        // Granted before the click so that no permission request stands between the restore button
        // and the restore screen.
        shadowOf(context()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        wizard.findViewById(R.id.setup_plan_restore_btn).performClick();
        Intent restoreIntent = shadowOf(wizard).getNextStartedActivity();
        // Only create() here, not setup(): the label's views must exist for the watcher to attach,
        // but the screen must not have started listing backups yet.
        ActivityController<RestoreBackupActivity> screen =
                Robolectric.buildActivity(RestoreBackupActivity.class, restoreIntent).create();
        ((TextView) screen.get().findViewById(R.id.backup_file_1)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // The listing writes the first backup's name into this label, so the callback fires at
            // the point the backup is known but before it is fetched.
            public void afterTextChanged(Editable s) {
                onListed.run();
            }
        });
        // The rest of the lifecycle starts the listing. awaitDrive lets the screen's Drive work
        // settle so that callers can assert on its result straight away.
        RestoreBackupActivity restore = screen.start().postCreate(null).resume().visible().get();
        awaitDrive(restore);
        return restore;
    }

    private static File store() {
        // The file path comes from the default Realm configuration, so the copies and byte checks
        // read the same file the app uses.
        return new File(Realm.getDefaultInstance().getPath());
    }

    /** Keeps a copy of the store in the Drive folder as a backup modified at the given time. */
    private File keepBackup(String id, long modified) throws Exception {
        // Each backup gets its own folder named by id, holding a file named default.realm.
        File backup = new File(driveFolder.newFolder(id), "default.realm");
        // REPLACE_EXISTING lets the same id be kept twice without failing on the existing file.
        Files.copy(store().toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A false return would leave the time unset and the newest-backup choice untested, so it
        // fails the test here.
        assertTrue(backup.setLastModified(modified));
        return backup;
    }

    @Test
    public void wizardRestoreReplacesTheStoreWithTheNewestBackupAndStartsAgain() throws Exception {
        // Two backups made on another install: the newest of two subjects, an older one of three.
        long now = System.currentTimeMillis();
        // One review a day on each of the seven weekdays, for two subjects.
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
        keepBackup("newest", now - 3600 * 1000L);
        // Read right after the newest backup is taken, so these bytes are what a correct restore
        // must write back.
        byte[] newest = Files.readAllBytes(store().toPath());
        // The third subject goes only into the backup kept next, so the two backups differ by
        // subject count (two against three).
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(
                new SubjectModel("Chemistry", new ColorModel("c9", "#000000"), ReviewCycle.ONCE)));
        // 2 * 24 * 3600 is 172,800 in int, times 1000L gives 172,800,000 ms, two days, well before
        // the newest backup's one hour.
        keepBackup("older", now - 2 * 24 * 3600 * 1000L);
        // This install is new: no store and no settings.
        assertTrue(store().delete());
        context().getSharedPreferences("date", 0).edit().clear().commit();
        // A zero count confirms the app now sees an empty store before the restore.
        assertEquals(0, Realm.getDefaultInstance().where(SubjectModel.class).count());

        RestoreBackupActivity restore = restoreFromTheWizard(() -> { });
        // Half a second of main-looper time lets the restore finish and post its result dialog.
        shadowOf(restore.getMainLooper()).idleFor(Duration.ofMillis(500));

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        assertEquals("Done! Your data is up to date.",
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        Button ok = done.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        // Byte equality with the one-hour-old copy shows the choice went by modification time and
        // not to the two-day-old one.
        assertArrayEquals(newest, Files.readAllBytes(store().toPath()));
        assertEquals(2, Realm.getDefaultInstance().where(SubjectModel.class).count());

        // OK restarts the app through its launcher (Runtime.exit is not run here, it would end
        // the test JVM): the launcher now opens the main screen on the restored plan.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Reads the launch intent the OK button would use, and builds the launcher from it by
        // hand.
        assertEquals(PreIntroActivity.class.getName(), launch.getComponent().getClassName());
        PreIntroActivity launcher = Robolectric.buildActivity(PreIntroActivity.class, launch).setup().get();
        // With the restored plan in place, the launcher now routes to the main screen and not to
        // the wizard.
        Intent mainIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.main_navigation)).setSelectedItemId(R.id.navigation_subjects);
        RecyclerView subjects = main.findViewById(R.id.fragment_subjects_recycler_view);
        // Two rows match the two subjects of the newest backup.
        assertEquals(2, subjects.getAdapter().getItemCount());
    }

    @Test
    public void aDownloadThatFailsLeavesTheLocalDataAsItWas() throws Exception {
        createCyclePlan(new int[]{1, 1, 1, 1, 1, 1, 1}, "Maths", "History");
        // Modified now, so this is the only and newest backup.
        File backup = keepBackup("lost", System.currentTimeMillis());
        byte[] local = Files.readAllBytes(store().toPath());
        // Settings are cleared as on a new install, but the store is kept, so the test can check
        // that a failed download leaves it untouched.
        context().getSharedPreferences("date", 0).edit().clear().commit();

        // The backup is listed, then gone when its download starts, as when the connection drops.
        RestoreBackupActivity restore = restoreFromTheWizard(() -> assertTrue(backup.delete()));

        // The failure is reported by a toast with the load-failure string.
        assertEquals(restore.getString(R.string.dialog_failed_to_load_data), ShadowToast.getTextOfLatestToast());
        // Same bytes and the same two subjects as before the attempt show that nothing was written
        // over the store.
        assertArrayEquals(local, Files.readAllBytes(store().toPath()));
        assertEquals(2, Realm.getDefaultInstance().where(SubjectModel.class).count());
    }

    @Test
    public void withoutBackupsTheRestoreSaysSoAndCloses() throws Exception {
        // Nothing is kept in the Drive folder here, so the listing finds no backup and onListed
        // has nothing to do.
        RestoreBackupActivity restore = restoreFromTheWizard(() -> { });

        assertEquals("No backup was found.", ShadowToast.getTextOfLatestToast());
        // After 1.2 s of looper time the screen is expected to have finished itself.
        shadowOf(restore.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(restore.isFinishing());
        assertEquals(0, Realm.getDefaultInstance().where(SubjectModel.class).count());
    }
}
