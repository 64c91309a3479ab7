/*
 * Provides a settings screen for the database file kept under tahweelpro on external storage:
 * backup, restore, share, full wipe and removal of event records. onCreate binds the views and
 * routes most clicks to onClick, which first requires DeviceIdentity.checkIdentity to pass and
 * then dispatches by view id. Destructive actions go through a ConfirmDialog, and the wipe and
 * event deletions end in restartApp, which relaunches the app and ends the process. Restore runs
 * the picker, then onActivityResult, then restoreFromUri; backup and restore report through
 * BackupManager listener callbacks that show and hide progressBar.
 */
package com.brasalio.fadi.tahweelpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brasalio.fadi.tahweelpro.premium.transfer_old.TransferFromOldActivity;

import app.dialogs.BackupManager;
import app.dialogs.Base64SwapDecoder;
import app.model.ArgChecks;
import com.obsez.android.lib.filechooser.ChooserDialog;
import toast.ToastHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class backup extends AppCompatActivity implements View.OnClickListener {
    ImageButton showBackupButton,
            btnBackupDir,
            btnDelete;
    Button btnBackup,
            btnShare;
    TextView btndelete1,
            mrestore;
    EditText etFilename,
            t_backupDir;
    ProgressBar progressBar;
    LinearLayout limportLayout;
    TahweelDatabase database;
    LinearLayout deleteEventsLayout,
            backupLayout,
            deleteCashEventsLayout,
            deleteDaysEventsLayout;

    CheckBox autoName;
    /**
     * Start folder for the folder chooser, computed once when the activity object is built.
     */
    final String backupDirPath = Environment.getExternalStorageDirectory() + "/";
    EditText edt_KeepEvent;

    /**
     * Does restore operation
     */
    private void restoreFromUri(Uri uri, String path) {
        // Shows progressBar while importing and hides it when done, with a toast chosen by the
        // success flag. The import writes to the path built in onActivityResult.
        BackupManager backupManager = new BackupManager(this,
                new BackupManager.BackupListener() {
                    @Override
                    public void onBackupStarted() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onBackupFinished(Boolean success) {
                        (success ? ToastHelper.success(backup.this, "تم الاستعادة", Toast.LENGTH_SHORT) :
                                ToastHelper.error(backup.this, "Copy failed!", Toast.LENGTH_SHORT))
                                .show();
                        progressBar.setVisibility(View.GONE);
                    }
                });

        backupManager.importFile(uri, path);
    }

    private void confirmDeleteData() {
        ConfirmDialog dialog = new ConfirmDialog(this, "تصفير قاعدة البيانات",
                "هل انت متاكد من الحذف", "نعم", "لا");
        dialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onPrimaryAction() {
                deleteDatabaseFile();
            }

            @Override
            public void onSecondaryAction() {
                // Do Nothing
            }
        });
        dialog.show();
    }

    /**
     * Restore starts only after confirmation; the picker's result then arrives in onActivityResult
     * under request code 1233.
     */
    private void confirmRestore() {
        ConfirmDialog dialog = new ConfirmDialog(this, "استعادة البيانات",
                "هل انت متاكد من استعادة البيانات" + "  " +
                        "تاكد من اخذ نسخة احتياطية قبل الاستعادة", "نعم", "لا");
        dialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onPrimaryAction() {
                openFilePicker();
            }

            @Override
            public void onSecondaryAction() {
            }
        });
        dialog.show();
    }

    private void confirmDeleteCashEvents() {
        ConfirmDialog dialog = new ConfirmDialog(this, "حذف السجلات",
                "هل أنت متاكد من حذف السجلات", "نعم", "لا");
        dialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onPrimaryAction() {
                // The callback may arrive off the main thread, so the restart is posted with
                // runOnUiThread. The app restarts whether or not the deletion succeeded.
                database.deleteCashEventsAsync(new TahweelDatabase.ResultCallback() {
                    public void onFinished(boolean isSuccessfull) {
                        restartOnUiThread(isSuccessfull);
                    }

                    private void restartOnUiThread(boolean isSuccessfull) {
                        runOnUiThread(() -> restart());
                    }

                    private void restart() {
                        restartApp();
                    }
                });
            }

            @Override
            public void onSecondaryAction() {
                // Do Nothing
            }
        });
        dialog.show();
    }

    private void deleteDatabaseFile() {
        // Deletes the live database directly. The restart follows even if delete returns false,
        // for example when the file is missing.
        String path = Environment.getExternalStorageDirectory() + "/tahweelpro/tahweel.db";
        File file = new File(path);
        file.delete();
        restartApp();
    }

    private void confirmDeleteDaysEvents() {
        String keepDaysStr = edt_KeepEvent.getText().toString();
        // Non-digits are stripped first. An empty result counts as 0 and is refused, so a non-zero
        // day count must be entered. A digit string above Integer.MAX_VALUE makes parseInt throw
        // NumberFormatException.
        keepDaysStr = AppPrefs.extractDigits(keepDaysStr);
        int keepDays = keepDaysStr.isEmpty() ? 0 : Integer.parseInt(keepDaysStr);

        if (keepDays == 0) {
            ToastHelper.error(this, "يرجى ادخال عدد الايام", Toast.LENGTH_SHORT).show();
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(this, "حذف السجلات",
                "هل أنت متاكد من حذف السجلات", "نعم", "لا");
        dialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onPrimaryAction() {
                // keepDays is the value read when the dialog opened; editing the field afterwards
                // does not change this deletion.
                database.deleteEventsOlderThan(keepDays, new TahweelDatabase.ResultCallback() {
                    public void onFinished(boolean isSuccessfull) {
                        restartOnUiThread(isSuccessfull);
                    }

                    private void restartOnUiThread(boolean isSuccessfull) {
                        runOnUiThread(() -> restart());
                    }

                    private void restart() {
                        restartApp();
                    }
                });
            }

            @Override
            public void onSecondaryAction() {
                // Do Nothing
            }

        });
        dialog.show();
    }
    private void confirmDeleteEvents() {
        ConfirmDialog dialog = new ConfirmDialog(this, "حذف السجلات",
                "هل أنت متاكد من حذف السجلات", "نعم", "لا");
        dialog.setListener(new ConfirmDialog.ResponseListener() {
            @Override
            public void onPrimaryAction() {
                // Uses the same restart pattern as the other deletions, here after clearing all
                // data.
                database.clearAllDataAsync(new TahweelDatabase.ResultCallback() {
                    public void onFinished(boolean isSuccessfull) {
                        restartOnUiThread(isSuccessfull);
                    }

                    private void restartOnUiThread(boolean isSuccessfull) {
                        runOnUiThread(() -> restart());
                    }

                    private void restart() {
                        restartApp();
                    }
                });
            }

            @Override
            public void onSecondaryAction() {
                // Do Nothing
            }
        });
        dialog.show();
    }

    private void onInitComplete() {
    }

    /**
     * Checks whether the selected uri points to a database file
     *
     * @return true if the uri's path contains ".db"
     */
    private Boolean isDatabaseUri(Uri uri) {
        // Checks only the text of the path: any path containing ".db" anywhere, such as
        // "/x/a.db.txt", is accepted, and a null uri or path is rejected.
        if (uri == null) {
            return false;
        }
        String fileUri = uri.getPath();
        if (fileUri != null)
            return fileUri.contains(".db");
        return false;
    }


    // Open File Picker
    private void openFilePicker() {
        // Any MIME type is offered, and isDatabaseUri filters the choice afterwards.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, 1233);
    }

    public void restartApp() {
        try {
            // If the package has no launch intent, nothing happens and the process keeps running.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

            if (intent != null) {
                // Clear the back stack so the user can't 'Back' into a broken state
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // CLEAR_TASK together with NEW_TASK starts a fresh task for the launcher activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);

                // Ending the process drops all static state held in memory, so the relaunched app
                // starts again from what is on disk.
                System.exit(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean deleteFile(final String path) {
        try {
            File file = new File(path);
            return file.delete();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick for request 1233 that carries data is handled; a cancelled picker
        // does nothing.
        if (requestCode == 1233 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (isDatabaseUri(uri)) {
                // Copy the database from the selected database file to the new file
                String path = Environment.getExternalStorageDirectory() + File.separator + "tahweelpro";
                File folder = new File(path);
                String databasePath = folder + File.separator + "tahweel.db";
                // mkdir creates only the last folder, which is enough here because the parent is
                // the storage root.
                if (!folder.exists()) {
                    folder.mkdir();
                }
                restoreFromUri(uri, databasePath);
            } else {
                ToastHelper.error(this, "يرجى تحديد ملف قاعدة بيانات", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every button routed here is blocked when the check fails; the message is decoded from a
        // string resource before it is shown.
        if (!DeviceIdentity.checkIdentity()) {
            // Get encoded message from resources and decode it
            String encryptedMessage = getString(R.string.dkdk33k);
            String message = Base64SwapDecoder.decodeText(encryptedMessage);

            // Show toast
            AppPrefs.showToast(this, message, 1);
            return;
        }
        // This is a plain if, not part of the chain below. None of the ids overlap, so at most one
        // branch runs.
        if (v.getId() == R.id.btnDelete || v.getId() == R.id.btndelete1) {
            confirmDeleteData();
        }

        if (v.getId() == R.id.btnRestore) {
            confirmRestore();
        }
        else if (v.getId() == R.id.btnDeleteevent) {
            confirmDeleteEvents();
        } else if (v.getId() == R.id.btn_backup) {
            // When autoName is checked the field already holds the generated name, so this
            // triggers only for a manual entry left blank.
            if (etFilename.getText().toString().isEmpty()) {
                etFilename.setError("يرجى اختيار اسم الملف");
                return;
            }

            BackupManager backupManager = new BackupManager(this,
                    new BackupManager.BackupListener() {
                        @Override
                        public void onBackupStarted() {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onBackupFinished(Boolean success) {
                            progressBar.setVisibility(View.GONE);
                            (success ? ToastHelper.success(backup.this, "تم النسخ بنجاح", Toast.LENGTH_LONG) :
                                    ToastHelper.error(backup.this, "فشلت عملية النسخ", Toast.LENGTH_LONG))
                                    .show();
                        }
                    });

            String requestedFileName = etFilename.getText().toString();
            // Adds the extension so isDatabaseUri accepts the file on a later restore: "shop"
            // becomes "shop.db", while "shop.db" stays as it is.
            if (!requestedFileName.endsWith(".db")) {
                requestedFileName = requestedFileName + ".db";
            }

            backupManager.createBackup(requestedFileName);
        } else if (v.getId() == R.id.btnShare) {
            // Shares the live database file, not a named backup.
            String backupPath = Environment.getExternalStorageDirectory() + "/tahweelpro/tahweel.db";
            AppPrefs.shareFile(backupPath, this);
        } else if (v.getId() == R.id.btnDeleteCashEvent) {
            confirmDeleteCashEvents();
        } else if (v.getId() == R.id.btnDeleteDaysEvent) {
            confirmDeleteDaysEvents();
        } else if (v.getId() == R.id.C_autoName) {
            // When checked, the field is locked and filled with "T_" plus the current time,
            // formatted in the device locale as day-month-year_hour-minute. When unchecked, the
            // field is cleared for typing.
            if (autoName.isChecked()) {
                etFilename.setEnabled(false);
                // Format as dd-MM-yyyy_HH-mm
                String timeTag = new SimpleDateFormat("dd-MM-yyyy_HH-mm", Locale.getDefault()).format(new Date());
                etFilename.setText("T_" + timeTag);
            } else {
                etFilename.setEnabled(true);
                etFilename.setText("");
            }
        } else if (v.getId() == R.id.btnBackupDir) {
            // Clears any earlier error before the chosen path is written into the field.
            t_backupDir.setError(null);
            new ChooserDialog(this).withFilter(true, false).withStartFile(backupDirPath)
                    .withResources(R.string.title_choose_file, R.string.title_choose,
                            R.string.dialog_cancel)
                    .withChosenListener(new ChooserDialog.Result() {
                        @Override
                        public void onChoosePath(String path, File file) {
                            t_backupDir.setText(path);
                        }
                    }).build().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        // Initialize variables
        showBackupButton = (ImageButton) findViewById(R.id.btnshowBackup);
        mrestore = (TextView) findViewById(R.id.btnRestore);
        deleteCashEventsLayout = (LinearLayout) findViewById(R.id.btnDeleteCashEvent);
        limportLayout = (LinearLayout) findViewById(R.id.btnImport);

        btnBackupDir = (ImageButton) findViewById(R.id.btnBackupDir);
        btnDelete = (ImageButton) findViewById(R.id.btnDelete);
        btndelete1 = (TextView) findViewById(R.id.btndelete1);
        deleteDaysEventsLayout = (LinearLayout) findViewById(R.id.btnDeleteDaysEvent);

        btndelete1.setOnClickListener(this);
        deleteDaysEventsLayout.setOnClickListener(this);

        // Sets the isImportOnly flag before opening the transfer screen, then closes this one so
        // Back does not return here.
        limportLayout.setOnClickListener(v -> {
            ArgChecks.put(true, "isImportOnly");
            startActivity(new Intent(this, TransferFromOldActivity.class));
            finish();
        });

        t_backupDir = (EditText) findViewById(R.id.T_backupDir);
        etFilename = (EditText) findViewById(R.id.T_filename);
        edt_KeepEvent = (EditText) findViewById(R.id.edtKeepEventDays);
        autoName = (CheckBox) findViewById(R.id.C_autoName);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnBackup = (Button) findViewById(R.id.btn_backup);
        btnShare = (Button) findViewById(R.id.btnShare);
        deleteEventsLayout = (LinearLayout) findViewById(R.id.btnDeleteevent);
        backupLayout = (LinearLayout) findViewById(R.id.L_backup);

        database = TahweelDatabase.getInstance(this);

        // The backup folder shown comes from the stored "backupdir" setting.
        String dir = database.getSettingValue("backupdir");
        t_backupDir.setText(dir);

        showBackupButton.setOnClickListener(this);
        mrestore.setOnClickListener(this);
        deleteCashEventsLayout.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnBackup.setOnClickListener(this);
        btnBackupDir.setOnClickListener(this);
        autoName.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        deleteEventsLayout.setOnClickListener(this);

        // The field's null initializer runs at construction, before onCreate, so this assigned
        // value is kept.
        connectionString = getString(R.string.connectionString);

        // Keeps the keyboard hidden when the screen opens, even though it has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        onInitComplete();
    }


    String connectionString = null;


}
