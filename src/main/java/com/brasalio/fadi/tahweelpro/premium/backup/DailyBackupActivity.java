/*
 * Starts a backup as soon as the screen is created, showing a progress bar while BackupManager
 * works. On success it records the backup time through BackupTimestamps and closes; on failure it
 * shows an error toast and stays open.
 */
package com.brasalio.fadi.tahweelpro.premium.backup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brasalio.fadi.tahweelpro.R;

import app.dialogs.BackupManager;
import app.dialogs.BackupTimestamps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import toast.ToastHelper;

public class DailyBackupActivity extends AppCompatActivity implements View.OnClickListener {
    ProgressBar progressBar;

    private void startBackup() {
        String backupFileName = buildBackupFileName();
        BackupManager backupManager = new BackupManager(this, new BackupManager.BackupListener() {

            @Override
            public void onBackupStarted() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBackupFinished(Boolean success) {
                progressBar.setVisibility(View.GONE);

                if (success) {
                    // The time is recorded only on success, so a failed run does not change the
                    // last recorded backup time here.
                    BackupTimestamps.recordBackupTime(DailyBackupActivity.this);
                    ToastHelper.success(DailyBackupActivity.this, "تم النسخ الاحتياطي اليومي بنجاح", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    ToastHelper.error(DailyBackupActivity.this, "فشلت عملية النسخ", Toast.LENGTH_LONG).show();
                }
            }
        });

        backupManager.createBackup(backupFileName);
    }

    /**
     * Uses day precision, in the form daily_dd-MM-yyyy.db, so two backups on the same day share
     * one file name.
     */
    private String buildBackupFileName() {
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        Date d = new Date();
        return "daily_" + f.format(d) + ".db";
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_backup);
        // progressBar must be bound before startBackup, whose listener shows and hides it.
        progressBar = findViewById(R.id.progressBar);
        startBackup();
    }
}
