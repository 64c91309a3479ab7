/*
 * Imports contacts from an older names database into TahweelDatabase and finishes first-time
 * setup. A database file picked with the system chooser is copied to tahweelpro/tahweel_names.db
 * on external storage, read on a background thread by NamesLoadTask into loadedNames, then merged
 * by ImportTask, which skips contacts whose phone pair already exists and deletes the copied file
 * and its journal. When the names load, ImportTask runs at once if the isImportOnly argument was
 * true; otherwise the import section is shown for the user to start it. In full setup the user
 * picks retail or wholesale, and completeSetup stores that choice as the fastfirst setting before
 * opening MainActivity.
 */
package com.brasalio.fadi.tahweelpro.premium.transfer_old;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brasalio.fadi.tahweelpro.AppPrefs;
import com.brasalio.fadi.tahweelpro.MainActivity;
import com.brasalio.fadi.tahweelpro.R;
import com.brasalio.fadi.tahweelpro.Subscriber;
import com.brasalio.fadi.tahweelpro.TahweelDatabase;

import app.model.ArgChecks;
import app.model.ScreenOrientation;
import app.retail.UssdProfile;
import app.dialogs.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import toast.ToastHelper;

import legacy.NamesDbAdapter;

public class TransferFromOldActivity extends AppCompatActivity implements View.OnClickListener {
    ProgressBar progressBar;
    TextView importButton;
    TextView startAppButton;
    TextView importedText;
    TextView filePickerButton;
    LinearLayout wholesaleButton;
    LinearLayout retailButton;
    LinearLayout importNamesLayout;
    LinearLayout chooseServiceLayout;
    /**
     * Filled by NamesLoadTask and read by ImportTask.
     */
    List<Subscriber> loadedNames;
    TahweelDatabase database;
    /**
     * Defaults to retail, so completeSetup stores "1" for fastfirst unless the wholesale button
     * was tapped.
     */
    UssdProfile.ProfileType saleType = UssdProfile.ProfileType.RETAIL;



    /**
     * Streams the picked content URI to toPath in 1 KB chunks, creating parent directories first,
     * and calls onSuccess only after the output is flushed and closed; an IOException shows its
     * message, if any, and calls onFailure. When the resolver returns a null stream, neither
     * callback runs.
     */
    private void copyFile(Context context, Uri fromPath, String toPath, FileCopyCallback callback) {

        try (InputStream in = context.getContentResolver().openInputStream(fromPath)) {
            File f = new File(toPath);
            if (in != null) {
                if (f.getParentFile() != null) {
                    f.getParentFile().mkdirs();
                }
                try (FileOutputStream fileOutputStream = new FileOutputStream(f)) {
                byte[] buffer = new byte[1024];
                int read = 0;
                while ((read = in.read(buffer)) > 0) {

                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                in.close();
                }

                callback.onSuccess();

            }
        } catch (IOException e) {

            if (e.getMessage() != null) {
                ToastHelper.error(TransferFromOldActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }


            e.printStackTrace();
            callback.onFailure();


        }
    }

    /**
     * Must run after setContentView; it leaves the import section hidden until names are loaded or
     * import-only mode shows it.
     */
    private void bindViews() {
        importButton = findViewById(R.id.btnImport);
        startAppButton = findViewById(R.id.btnStartApp);
        importedText = findViewById(R.id.txtImported);
        filePickerButton = findViewById(R.id.btnFilePicker);
        progressBar = findViewById(R.id.progressBar);
        wholesaleButton = findViewById(R.id.btnWholesale);
        retailButton = findViewById(R.id.btnRetail);
        importButton.setOnClickListener(this);
        startAppButton.setOnClickListener(this);
        importNamesLayout = findViewById(R.id.linImportNames);
        chooseServiceLayout = findViewById(R.id.linChooseService);
        importNamesLayout.setVisibility(View.GONE);
        importNamesLayout.setVisibility(View.GONE);
        wholesaleButton.setOnClickListener(this);
        retailButton.setOnClickListener(this);
        filePickerButton.setOnClickListener(this);
    }

    private Boolean isDatabaseFile(Uri u) {
        if (u == null) {
            return false;
        }
        String path = u.getPath();
        if (path != null) {
            return path.contains(".db");
        }
        return false;
    }

    /**
     * Request code 1234 is what onActivityResult checks to recognise this picker's result.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 1234);
    }

    /**
     * Set from the isImportOnly argument in onCreate; NamesLoadTask reads it to decide whether to
     * import without waiting for the button.
     */
    private boolean importOnly = false;
 @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores cancelled picks and results for other request codes.
        if (resultCode == RESULT_OK && requestCode == 1234) {
            if (data != null) {
                Uri u = data.getData();

                if (isDatabaseFile(u)) {
                    // The copy goes to a fixed path, tahweelpro/tahweel_names.db, which
                    // onImportDone deletes afterwards along with its -journal file; a second pick
                    // overwrites it.
                    File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "tahweelpro");
                    final String dbPath = dir + File.separator + "tahweel_names.db";

                    if (!dir.exists()) {
                        dir.mkdir();
                    }

                    copyFile(TransferFromOldActivity.this,
                            u,
                            dbPath,
                            new FileCopyCallback() {

                                @Override
                                public void onSuccess() {
                                    // Loading starts only after the copy has completed, because
                                    // copyFile runs synchronously on the main thread and calls
                                    // onSuccess last.
                                    NamesLoadTask nameTask = new NamesLoadTask();
                                    nameTask.execute(dbPath);
                                }

                                @Override
                                public void onFailure() {
                                    ToastHelper.error(TransferFromOldActivity.this, "فشل نسخ الملف", Toast.LENGTH_SHORT).show();
                                }
                            });

                } else {

                    ToastHelper.error(TransferFromOldActivity.this, "يرجى تحديد ملف قاعدة بيانات", Toast.LENGTH_SHORT).show();
                }
            }
        }


    }

    /**
     * The INSERT ... WHERE NOT EXISTS adds a fastfirst row with id 8 only when no row with that id
     * exists, so repeating setup adds no second row; setSetting then writes "1" for retail or "0"
     * for wholesale.
     */
    private void completeSetup() {
        // Set fastfirst in new db
        String fastFirstId = "8";
        database.execute("INSERT INTO settings(id,name,value) SELECT " + fastFirstId + ", 'fastfirst' ,1 WHERE NOT EXISTS(SELECT 1 FROM settings WHERE id = " + fastFirstId + " );");
        database.setSetting("fastfirst", saleType == UssdProfile.ProfileType.RETAIL ? "1" : "0");
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        StorageUtil.markSetupPageShown(this);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == importButton) {
            // ImportTask reads loadedNames, so this needs NamesLoadTask to have finished first.
            new ImportTask().execute(new Void[0]);
        } else if (v == retailButton) {
            saleType = UssdProfile.ProfileType.RETAIL;
            // Only the two background drawables show which sale type is selected; saleType itself
            // is read in completeSetup.
            retailButton.setBackgroundResource(R.drawable.back_selected);
            wholesaleButton.setBackgroundResource(R.drawable.back_unselected);
        } else if (v == wholesaleButton) {
            saleType = UssdProfile.ProfileType.WHOLESALE;
            retailButton.setBackgroundResource(R.drawable.back_unselected);
            wholesaleButton.setBackgroundResource(R.drawable.back_selected);
        } else if (v == startAppButton) {
            completeSetup();
        } else if (v == filePickerButton) {
            openFilePicker();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_from_old);
        ScreenOrientation.setPortrait(this);
        File path = new File(Environment.getExternalStorageDirectory() + File.separator + "tahweelpro");
        // AppPrefs.appFolder is set to the same tahweelpro folder used for the copied database.
        AppPrefs.appFolder = path.getPath();
        database = TahweelDatabase.getInstance(this);
        bindViews();

        // A null argument means full setup and hides the file picker; a true value switches to
        // import-only mode, hiding the service choice and start button and showing the import
        // section; false leaves the layout as bindViews set it.
        Object importOnlyObject = ArgChecks.get("isImportOnly");
        if (importOnlyObject != null) {
            Boolean isImportOnly = (Boolean) importOnlyObject;
            if (isImportOnly) {
                importOnly = true;
                chooseServiceLayout.setVisibility(View.GONE);
                startAppButton.setVisibility(View.GONE);
                importNamesLayout.setVisibility(View.VISIBLE);
                importButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        } else {
            filePickerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Result of copyFile; both methods run on the caller's thread, inside copyFile.
     */
    interface FileCopyCallback {

        void onSuccess();

        void onFailure();
    }

    /**
     * AsyncTask that merges loadedNames into the database off the main thread, then hides the
     * import section, reports success and deletes the copied file.
     */
    private class ImportTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return doImport((Void[]) objects);
        }

        /**
         * A loaded contact is skipped when some existing contact with a non-zero type id has the
         * same phone and the same alternative phone, where two nulls count as equal; e.g. new
         * (555, null) matches old (555, null) but not old (555, 777). Existing contacts of type 0
         * never count as matches, and duplicates within loadedNames itself are all inserted
         * because they are only compared against existing rows.
         */
        protected Void doImport(Void... voids) {
            List<Subscriber> existingContacts = database.getAllContacts();
            List<Subscriber> finalOutput = new ArrayList<>();
            for (Subscriber newSub : loadedNames) {
                boolean thisContactExists = false;
                for (Subscriber old : existingContacts) {
                    if (old.getTypeId() == 0) {
                        continue;
                    }
                    boolean sameAltPhone = (newSub.getAltPhone() == null && old.getAltPhone() == null) || (newSub.getAltPhone() != null && newSub.getAltPhone().equals(old.getAltPhone()));
                    boolean sameNormalPhone = (newSub.getPhone() == null && old.getPhone() == null) || (newSub.getPhone() != null && newSub.getPhone().equals(old.getPhone()));
                    if (sameAltPhone && sameNormalPhone) {
                        thisContactExists = true;
                        break;
                    }
                }
                if (!thisContactExists) {
                    finalOutput.add(newSub);
                }
            }

            // Skips the insert call entirely when every loaded contact already exists.
            if (!finalOutput.isEmpty()) {
                database.insertContacts(finalOutput);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            onImportDone((Void) o);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            importButton.setVisibility(View.INVISIBLE);
        }

        /**
         * Runs on the main thread after the insert; the copied database and its SQLite -journal
         * file are deleted once their rows are in the main database.
         */
        protected void onImportDone(Void unused) {
            importNamesLayout.setVisibility(View.GONE);
            importedText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            ToastHelper.success(TransferFromOldActivity.this, "تم الاستيراد بنجاح", Toast.LENGTH_LONG).show();
            AppPrefs.contactsChanged = true;
            Log.d("mainObjs", String.valueOf(loadedNames.size()));

            File f = new File(Environment.getExternalStorageDirectory() + File.separator + "tahweelpro" + File.separator + "tahweel_names.db");
            if (f.exists()) {
                f.delete();
            }
            File j = new File(Environment.getExternalStorageDirectory() + File.separator + "tahweelpro" + File.separator + "tahweel_names.db" + "-journal");
            if (j.exists()) {
                j.delete();
            }
        }
    }

    /**
     * Opens the copied database through NamesDbAdapter on a background thread, with the path
     * passed as the first execute argument, and hands readAll's list to onNamesLoaded on the main
     * thread.
     */
    private class NamesLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            String path = objects[0].toString();
            NamesDbAdapter adapter = NamesDbAdapter.open(TransferFromOldActivity.this, path);
            return adapter.readAll();
        }

        @Override
        protected void onPostExecute(Object o) {
            onNamesLoaded((List) o);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            importNamesLayout.setVisibility(View.GONE);
        }

        /**
         * An empty list stops here with the import section still hidden; otherwise import-only
         * mode starts ImportTask at once and full setup reveals the import section.
         */
        protected void onNamesLoaded(List value) {
            loadedNames = value;
            progressBar.setVisibility(View.GONE);
            if (loadedNames.isEmpty()) {
                return;
            }

            if (importOnly == false) {

                importNamesLayout.setVisibility(View.VISIBLE);
            } else {
                // automatic import
                ImportTask importTask = new ImportTask();
                importTask.execute(new Void[0]);
            }
        }
    }
}
