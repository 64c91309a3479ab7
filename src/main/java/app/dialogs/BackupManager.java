/*
 * Copies the app's database file to a backup folder on external storage, and copies a content Uri
 * into a file path, each on an AsyncTask so the copy runs off the UI thread. Both tasks report
 * through the one BackupListener: onBackupStarted on the UI thread before the copy, and
 * onBackupFinished with TRUE or FALSE after it. A backup that finishes without error then prunes
 * the folder to the ten most recently modified files.
 */
package app.dialogs;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.brasalio.fadi.tahweelpro.AppPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Each public call starts a new task. The listener and context given to the constructor are shared
 * by all of those tasks, and the context is used only by imports, to reach the ContentResolver.
 */
public class BackupManager {
    BackupListener listener;
    Context context;

    public interface BackupListener {
        void onBackupFinished(Boolean result);
        void onBackupStarted();
    }

    public BackupManager(Context activity, BackupListener listener) {
        this.listener = listener;
        context = activity;
    }

    private class BackupTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Runs the base post-execute step and then hands the result to the listener; onPostExecute
         * routes here, so this runs on the UI thread.
         */
        protected void deliverResult(Boolean result) {
            super.onPostExecute(result);
            listener.onBackupFinished(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onBackupStarted();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Both paths sit under the external storage root: the database is read from
            // tahweelpro/tahweel.db and copies go into tahweelpro_backup.
            File dir = new File(Environment.getExternalStorageDirectory() + "/tahweelpro_backup");
            File dbFile = new File(Environment.getExternalStorageDirectory() + "/tahweelpro/" + "tahweel.db");
            // mkdir creates only this last folder and its result is not checked; if the folder
            // can't be made, opening the output stream throws and the task returns FALSE.
            if (!dir.exists()) {
                dir.mkdir();
            }
            // params[0] becomes the file name inside the backup folder, after
            // AppPrefs.toEnglishDigits. An existing file with that name is overwritten.
            String backupName = AppPrefs.toEnglishDigits(params[0]);
            File backupFile = new File(dir, backupName);
            try (FileInputStream fis = new FileInputStream(dbFile);
                 FileOutputStream fos = new FileOutputStream(backupFile)) {
                int read;
                byte[] buff = new byte[1024];
                // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
                while ((read = fis.read(buff)) > 0) {
                    fos.write(buff, 0, read);
                }
                fos.flush();
                fos.close();
                fis.close();
                // Pruning runs only after a copy that finished without an IOException, so a failed
                // backup does not trigger a prune.
                pruneOldBackups();
            } catch (IOException e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
    }

    private class ImportTask extends AsyncTask<Object, Void, Boolean> {

        protected void deliverResult(Boolean result) {
            super.onPostExecute(result);
            listener.onBackupFinished(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onBackupStarted();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // params must hold a Uri and then a String path, the order in which importFile passes
            // them.
            Uri uri = (Uri) params[0];
            String path = (String) params[1];
            InputStream inputStream = null;
            File file = null;
            try {
                // openInputStream can return null, which the else branch turns into FALSE without
                // touching the target file.
                inputStream = context.getContentResolver().openInputStream(uri);
                file = new File(path);
                if (inputStream != null) {
                    // Missing parent folders are created so the FileOutputStream can open; an
                    // existing file at path is overwritten.
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    FileOutputStream output = new FileOutputStream(file);
                    int read;
                    byte[] buff = new byte[1024];
                    while ((read = inputStream.read(buff)) > 0) {
                        output.write(buff, 0, read);
                    }
                    output.flush();
                    output.close();
                    inputStream.close();
                } else {
                    return Boolean.FALSE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
    }

    /**
     * Keeps the ten most recently modified entries in the backup folder and deletes the rest.
     * listFiles returns null when the folder is missing or can't be read, and then nothing
     * happens.
     */
    public void pruneOldBackups() {
        int filesCount = 10;
        File dir = new File(Environment.getExternalStorageDirectory() + "/tahweelpro_backup");
        File[] files = dir.listFiles();
        if(files != null) {
            if (files.length > filesCount) {
                // Sorts newest first by comparing f2 to f1. With 13 files, indices 0 to 9 stay,
                // and 10, 11 and 12, the three oldest, are deleted.
                Arrays.sort(files, new Comparator<File>() {
                    public int compareByLastModified(File f1, File f2) {
                        return Long.compare(f2.lastModified(), f1.lastModified());
                    }

                    public int compare(File f1, File f2) {
                        return compareByLastModified(f1, f2);
                    }
                });
                int i = filesCount;
                while (i < files.length) {
                    files[i].delete();
                    i++;
                }
            }
        }
    }

    /**
     * An AsyncTask instance can run only once, so every call builds a fresh task; name becomes the
     * backup file name.
     */
    public void createBackup(String name) {
        new BackupTask().execute(name);
    }

    public void importFile(Uri uri, String path) {
        new ImportTask().execute(uri, path);
    }

}
