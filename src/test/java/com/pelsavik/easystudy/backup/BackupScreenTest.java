/*
 * Tests the backup screen against the Drive folder set up by DriveTestCase. The screen is opened
 * from settings on a paid plan, and each Drive call is awaited before anything is checked. "Back
 * up now" must upload a byte-identical copy of the Realm file and show its size and time. A second
 * backup must overwrite the same Drive file. When an older backup file already exists, the screen
 * must show that file's modified time.
 */
package com.pelsavik.easystudy.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.text.format.Formatter;

import com.pelsavik.easystudy.R;
import com.pelsavik.easystudy.auxiliary.backup.BackupActivity;
import com.pelsavik.easystudy.enums.ReviewCycle;
import com.pelsavik.easystudy.models.realm.ColorModel;
import com.pelsavik.easystudy.models.realm.SubjectModel;
import com.pelsavik.easystudy.navigation.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;

/** The backup screen: account, last backup, back up now. */
public class BackupScreenTest extends DriveTestCase {

    /**
     * Backup is a paid feature. The paywall tests show the backup row opening the paywall on an
     * unpaid plan, so each test here first buys access back.
     */
    @Before
    public void paidPlan() {
        makePaidPlan();
    }

    private static BackupActivity openBackupScreen() throws Exception {
        MainActivity main = openSettings();
        main.findViewById(R.id.settings_category_backup).performClick();
        // awaitDrive waits for the Drive calls the screen makes on opening, which fill in the
        // account and the last backup.
        BackupActivity screen = next(main, BackupActivity.class);
        awaitDrive(screen);
        return screen;
    }

    private static byte[] store() throws Exception {
        // The raw bytes of the default Realm file, for comparing against what was uploaded.
        return Files.readAllBytes(new File(Realm.getDefaultInstance().getPath()).toPath());
    }

    @Test
    public void backUpNowUploadsTheStoreThenUpdatesTheSameFile() throws Exception {
        BackupActivity screen = openBackupScreen();
        // The account shown is the JVM's user.name followed by "@localhost".
        assertEquals(System.getProperty("user.name") + "@localhost", text(screen, R.id.backup_text7));
        // With no backup yet, the date part of the label is left blank around the " - ".
        assertEquals("Last backup:  - ", text(screen, R.id.backup_text1));

        screen.findViewById(R.id.backup_btn).performClick();
        awaitDrive(screen);

        List<File> files = driveFiles();
        assertEquals(1, files.size());
        File backup = files.get(0);
        // The uploaded file must match the store byte for byte.
        assertArrayEquals(store(), Files.readAllBytes(backup.toPath()));
        assertEquals("Backup created.", ShadowToast.getTextOfLatestToast());
        String size = Formatter.formatShortFileSize(screen, backup.length());
        // When the upload is complete, the progress reads size/size.
        assertEquals("Size: " + size + "/" + size, text(screen, R.id.backup_upload_text));
        Date modified = new Date(backup.lastModified());
        assertEquals("Last backup: " + new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.getDefault()).format(modified),
                text(screen, R.id.backup_text1));
        assertEquals("Size: " + size, text(screen, R.id.backup_text2));

        // A later backup updates the same Drive file with the changed store.
        byte[] before = store();
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(
                new SubjectModel("Chemistry", new ColorModel("c9", "#000000"), ReviewCycle.ONCE)));
        // The store's length must change, otherwise the second byte comparison could not tell an
        // update from no upload.
        assertNotEquals(before.length, store().length);
        screen.findViewById(R.id.backup_btn).performClick();
        awaitDrive(screen);
        // The same list of files means the existing Drive file was overwritten and no second file
        // was made.
        assertEquals(files, driveFiles());
        assertArrayEquals(store(), Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void screenShowsTheDateOfTheLastBackupNotToday() throws Exception {
        // The file is placed in its own subfolder, which is the layout driveFiles reads: one file
        // per subfolder.
        File old = new File(driveFolder.newFolder("old"), "default.realm");
        Files.write(old.toPath(), store());
        // 3 * 24 * 3600 * 1000 = 259,200,000 ms, three days back.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
        old.setLastModified(threeDaysAgo);

        BackupActivity screen = openBackupScreen();

        assertEquals("Last backup: " + new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.getDefault())
                .format(new Date(old.lastModified())), text(screen, R.id.backup_text1));
    }
}
