/*
 * Checks the first-run path from the welcome screen through TransferFromOldActivity to
 * MainActivity, and importing names from an old database file picked through a content URI. It
 * also covers the notification listener service's status notification, and the unit calculator and
 * IMEI screens. hostFile and picked together act as the host's document picker: one gives a path
 * under external storage, the other makes the content resolver serve that file. BackupTest also
 * uses picked for its restore. setUp builds a fresh database, puts null under isImportOnly, runs
 * AsyncTasks inline and calls TestDb.grantAll.
 */
package com.brasalio.fadi.tahweelpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.orders.services.MyNotificationListenerService;
import com.brasalio.fadi.tahweelpro.premium.transfer_old.TransferFromOldActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.dialogs.StorageUtil;
import app.model.ArgChecks;

/** First-run setup, import of an old names database, and the parts only the host starts. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /** The host's document picker: a content URI the content resolver serves from the given file. */
    static Uri picked(File file) {
        // Only the file name goes into the URI. The stream is opened from the file each time the
        // resolver asks for it, and a missing file surfaces as a RuntimeException.
        Uri uri = Uri.parse("content://host.picker/" + file.getName());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        return uri;
    }

    /**
     * Creates the picked folder if needed and returns a path inside it; the file itself is left to
     * the caller.
     */
    static File hostFile(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "picked");
        dir.mkdirs();
        return new File(dir, name);
    }

    private Application app;
    private TahweelDatabase database;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        database = TestDb.fresh();
        ArgChecks.put(null, "isImportOnly");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestDb.grantAll();
    }

    @Test
    public void setupFromWelcomeStoresWholesaleAndOpensTheMainScreen() {
        welcome first = Robolectric.buildActivity(welcome.class).setup().get();
        Intent setupIntent = shadowOf(first).getNextStartedActivity();
        TransferFromOldActivity setup = Robolectric.buildActivity(TransferFromOldActivity.class, setupIntent).setup().get();
        // When opened from the welcome screen, the setup page hides its file picker.
        assertEquals(View.GONE, setup.findViewById(R.id.btnFilePicker).getVisibility());

        // Choosing wholesale and then starting the app must store fastfirst as "0", open
        // MainActivity, mark the setup page as shown and close the setup screen.
        setup.findViewById(R.id.btnWholesale).performClick();
        setup.findViewById(R.id.btnStartApp).performClick();

        assertEquals("0", database.getSettingValue("fastfirst"));
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(StorageUtil.isSetupPageShown(app));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void importFromBackupAddsOnlyTheNewOldNames() throws Exception {
        // The second old row repeats an existing contact's fields, so of the two old rows only the
        // first should be added.
        Subscriber known = (Subscriber) database.getAllContacts().get(0);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(hostFile("old.db"), null);
        // The old table's code, phone and phonecall columns are expected to land in a contact's
        // phone, altPhone and typeId, which is how the insert below fills them from the known
        // contact and how the check further down reads the new one.
        old.execSQL("CREATE TABLE main(id INTEGER PRIMARY KEY, name TEXT, code TEXT, phone TEXT, phonecall INTEGER, sale_qty REAL, sale_price REAL)");
        old.execSQL("INSERT INTO main(name,code,phone,phonecall,sale_qty,sale_price) VALUES ('سامر','555','0933111222',6,0,0)");
        old.execSQL("INSERT INTO main(name,code,phone,phonecall,sale_qty,sale_price) VALUES (?,?,?,?,0,0)",
                new Object[]{known.name, known.phone, known.altPhone, known.typeId});
        old.close();
        int before = database.getAllContacts().size();

        TestDb.addSims("8996301234567890123456");
        backup screen = Robolectric.buildActivity(backup.class).setup().get();
        // The import button closes the backup screen; the intent it started is used to build the
        // importer.
        screen.findViewById(R.id.btnImport).performClick();
        assertTrue(screen.isFinishing());
        TransferFromOldActivity importer = Robolectric.buildActivity(TransferFromOldActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        importer.findViewById(R.id.btnFilePicker).performClick();
        // The picker is started for a result with ACTION_GET_CONTENT, and each picked file is
        // delivered back through this same request.
        Intent picker = shadowOf(importer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        hostFile("names.txt").createNewFile();
        // -1 is Activity.RESULT_OK. A text file is refused with the toast asking for a database
        // file, and the count check below shows it added nothing.
        shadowOf(importer).receiveResult(picker, -1, new Intent().setData(picked(hostFile("names.txt"))));
        assertEquals("يرجى تحديد ملف قاعدة بيانات", ShadowToast.getTextOfLatestToast());

        // The second answer, with the real old database, imports the new name and confirms with
        // the success toast.
        shadowOf(importer).receiveResult(picker, -1, new Intent().setData(picked(hostFile("old.db"))));
        shadowOf(Looper.getMainLooper()).idle();

        List<Subscriber> contacts = database.getAllContacts();
        assertEquals(before + 1, contacts.size());
        boolean added = false;
        for (Subscriber c : contacts) {
            added |= "سامر".equals(c.name) && "555".equals(c.phone) && "0933111222".equals(c.altPhone) && c.typeId == 6;
        }
        assertTrue(added);
        assertEquals("تم الاستيراد بنجاح", ShadowToast.getTextOfLatestToast());
        // After the import, no tahweel_names.db remains in the app folder.
        assertFalse(new File(AppPrefs.appFolder, "tahweel_names.db").exists());
    }

    @Test
    public void orderServiceShowsItsStatusAndRebuildsItOnServiceEnabled() {
        // The service is created and started once, and its foreground notification must carry the
        // running status text.
        MyNotificationListenerService service = Robolectric.buildService(MyNotificationListenerService.class).create().startCommand(0, 1).get();
        assertEquals("نظام الطلبات يعمل", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString());

        // The local ServiceEnabled broadcast is expected to replace notification 1 with the
        // stopped status text.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ServiceEnabled"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("نظام الطلبات متوقف", shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString());
    }

    @Test
    public void unitCalculatorSumsTheDenominationsAndImeiScreenOpens() {
        // Each field is a count of its denomination, so 3 × 5 + 2 × 100 = 215.
        unitcalc calc = Robolectric.buildActivity(unitcalc.class).setup().get();
        ((EditText) calc.findViewById(R.id.qty_5)).setText("3");
        ((EditText) calc.findViewById(R.id.qty_100)).setText("2");
        assertEquals("المجموع : 215", ((TextView) calc.findViewById(R.id.total)).getText().toString());
        ((EditText) calc.findViewById(R.id.qty_10)).setText("12345678901"); // too long to read: counts as 0
        assertEquals("المجموع : 215", ((TextView) calc.findViewById(R.id.total)).getText().toString());

        // The IMEI screen only has to open without finishing itself.
        imeicheck imei = Robolectric.buildActivity(imeicheck.class).setup().get();
        assertFalse(imei.isFinishing());
    }
}
