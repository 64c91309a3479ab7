/*
 * Checks copying the app database into the tahweelpro_backup folder, restoring it from a picked
 * file, the refusals of the backup screen, and the daily backup that MainActivity starts. Before
 * each test, setUp builds a fresh database, makes AsyncTasks run inline and calls TestDb.grantAll.
 * After that, one idle() of the main looper is enough before the files and collected results are
 * checked. Every BackupManager made by engine() appends to the same results list, so a backup
 * followed by a restore yields two entries in call order.
 */
package com.brasalio.fadi.tahweelpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.brasalio.fadi.tahweelpro.premium.backup.DailyBackupActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.dialogs.Base64SwapDecoder;
import app.dialogs.BackupManager;
import app.dialogs.BackupTimestamps;

/** Backup now, restore, the deletes behind the identity check, and the daily backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private Application app;
    private TahweelDatabase database;
    private File backups;
    /**
     * Gets one entry per finished backup or restore, in call order, from every manager that
     * engine() builds within a test.
     */
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        database = TestDb.fresh();
        backups = new File(Environment.getExternalStorageDirectory(), "tahweelpro_backup");
        // With an inline executor, background work finishes inside the call that starts it, and
        // only posted main-thread work still waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestDb.grantAll();
    }

    /**
     * Each call makes a new manager; the start callback is ignored and only the finished result is
     * recorded.
     */
    private BackupManager engine() {
        return new BackupManager(app, new BackupManager.BackupListener() {
            @Override
            public void onBackupFinished(Boolean result) {
                results.add(result);
            }

            @Override
            public void onBackupStarted() {
            }
        });
    }

    /**
     * Stores one transfer dated today, so the event table holds exactly one row to count later.
     */
    private void addTransfer() {
        TransactionRecord transfer = new TransactionRecord();
        transfer.code = AppPrefs.getCurrentDate();
        transfer.count = 5000;
        database.insertEvent(transfer);
    }

    private long count(String table) {
        return DatabaseUtils.queryNumEntries(database.getReadableDatabase(), table);
    }

    @Test
    public void backupScreenRefusesEveryActionWhileNotActivated() {
        TestDb.addSims("8996301234567890123456");
        DeviceIdentity.appContext = app;
        addTransfer();
        backup screen = Robolectric.buildActivity(backup.class).setup().get();
        // The expected refusal is whatever text the app decodes from this resource, compared as it
        // is.
        String refusal = Base64SwapDecoder.decodeText(app.getString(R.string.dkdk33k));

        ((EditText) screen.findViewById(R.id.T_filename)).setText("mine");
        // Each of the nine buttons must show the refusal toast. The toast record is reset first so
        // that one left over from the previous button cannot satisfy the check.
        for (int id : new int[]{R.id.btn_backup, R.id.btnShare, R.id.btnRestore, R.id.btnBackupDir,
                R.id.btnDeleteevent, R.id.btnDeleteCashEvent, R.id.btnDeleteDaysEvent, R.id.btndelete1, R.id.btnDelete}) {
            ShadowToast.reset();
            screen.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        }
        // After all the clicks there is no named backup file, no dialog and no new screen; the
        // transfer is still stored and tahweel.db is still in the app folder.
        assertFalse(new File(backups, "mine.db").exists());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, count("event"));
        assertTrue(new File(AppPrefs.appFolder, "tahweel.db").exists());
    }

    @Test
    public void backupCopiesTheDatabaseAndRestoreBringsItsRowsBack() throws Exception {
        // The restore must return the contact count to this value, which shows that the contact
        // inserted after the backup was overwritten.
        long contacts = count("main");
        engine().createBackup("T_01-02-2025_10-30.db");
        shadowOf(Looper.getMainLooper()).idle();
        File copy = new File(backups, "T_01-02-2025_10-30.db");
        // The backup must equal tahweel.db in the app folder byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(AppPrefs.appFolder, "tahweel.db").toPath()), Files.readAllBytes(copy.toPath()));

        database.insertContacts(Arrays.asList(new Subscriber()));
        assertEquals(contacts + 1, count("main"));
        engine().importFile(FirstRunTest.picked(copy), AppPrefs.appFolder + "/tahweel.db");
        shadowOf(Looper.getMainLooper()).idle();

        // One true for the backup and then one for the restore.
        assertEquals(Arrays.asList(true, true), results);
        assertEquals(contacts, count("main"));
    }

    @Test
    public void backupKeepsOnlyTheTenNewestAndWritesEnglishDigits() throws Exception {
        // Eleven old files get rising modification times (100000 ms up to 1100000 ms). With the
        // new backup that makes twelve files, and keeping ten must drop old1 and old2, the two
        // oldest.
        backups.mkdirs();
        for (int i = 1; i <= 11; i++) {
            File old = new File(backups, "old" + i + ".db");
            old.createNewFile();
            old.setLastModified(i * 100000L);
        }
        // The requested name holds Arabic-Indic digits, and it is expected on disk as T_03.db.
        engine().createBackup("T_٠٣.db");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> kept = Arrays.asList(backups.list());
        assertEquals(10, kept.size());
        assertTrue(kept.contains("T_03.db"));
        assertFalse(kept.contains("old1.db") || kept.contains("old2.db"));
    }

    @Test
    public void mainScreenStartsTheDailyBackupOnceADay() throws Exception {
        // The server is stopped in the finally block, so it goes down even when an assertion
        // fails.
        HttpServer server = TestDb.server();
        try {
            TestDb.addSims("8996301234567890123456");
            Robolectric.buildActivity(MainActivity.class).setup();
            // The intent that the first MainActivity start queued for DailyBackupActivity is used
            // to build that screen.
            Intent daily = startedOf(DailyBackupActivity.class);
            DailyBackupActivity screen = Robolectric.buildActivity(DailyBackupActivity.class, daily).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            // The expected file name uses today's date as dd-MM-yyyy in the default locale, so it
            // holds whatever digits that locale writes.
            String name = "daily_" + new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()) + ".db";
            assertTrue(new File(backups, name).exists());
            assertTrue(BackupTimestamps.isBackupTakenToday(app));
            assertTrue(screen.isFinishing());

            // A second MainActivity start on the same day must not queue the daily backup again.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(startedOf(DailyBackupActivity.class));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Drains the application's queue of started activities until an intent for the given class
     * turns up. Earlier intents are discarded, and null means no such intent was queued.
     */
    private Intent startedOf(Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void dailyBackupThatFailsStaysOpenAndIsNotRecorded() throws Exception {
        // A plain file is created at the backup folder's path, so the daily copy is expected to
        // fail.
        backups.createNewFile();
        DailyBackupActivity screen = Robolectric.buildActivity(DailyBackupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // On failure the screen shows the failure toast, stays open and records no backup for
        // today.
        assertEquals("فشلت عملية النسخ", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(BackupTimestamps.isBackupTakenToday(app));
    }

    @Test
    public void deleteAllRecordsEmptiesTheLogsAndReportsBack() throws Exception {
        addTransfer();
        assertEquals(1, count("event"));
        CountDownLatch done = new CountDownLatch(1);
        // The latch is released from the completion callback, and the table is counted only after
        // it, waiting at most ten seconds.
        database.clearAllDataAsync(status -> done.countDown());

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(0, count("event"));
    }
}
