package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the android-file-chooser library's ChooserDialog, which can't be had here, written
 * for this app with only the calls backup makes. An AlertDialog lists the folders of the current
 * directory, with ".." to go up; a tap steps into a folder, and OK hands the current folder to the
 * listener. Without dirOnly, files are listed too and a tap on one hands it over at once.
 */
public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private final Context context;
    private boolean dirOnly;
    private boolean allowHidden;
    private File currentDir = Environment.getExternalStorageDirectory();
    private int titleRes;
    private int okRes = android.R.string.ok;
    private int cancelRes = android.R.string.cancel;
    private Result result;
    private AlertDialog dialog;
    private ArrayAdapter<String> adapter;
    private final List<File> entries = new ArrayList<>();

    public ChooserDialog(Context context) {
        this.context = context;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        return this;
    }

    /**
     * A folder path opens that folder; a file path opens the folder that holds it.
     */
    public ChooserDialog withStartFile(String startFile) {
        File file = new File(startFile);
        currentDir = file.isDirectory() ? file : file.getParentFile();
        return this;
    }

    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.okRes = okRes;
        this.cancelRes = cancelRes;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog build() {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File picked = entries.get(position);
                if (picked.isDirectory()) {
                    currentDir = picked;
                    refresh();
                } else {
                    dialog.dismiss();
                    if (result != null) {
                        result.onChoosePath(picked.getAbsolutePath(), picked);
                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(listView)
                .setPositiveButton(okRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (result != null) {
                            result.onChoosePath(currentDir.getAbsolutePath(), currentDir);
                        }
                    }
                })
                .setNegativeButton(cancelRes, null);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        dialog = builder.create();
        refresh();
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }

    /**
     * Lists currentDir: ".." first when it has a parent, then its folders (and, without dirOnly,
     * its files) by name. Hidden entries are left out unless allowHidden.
     */
    private void refresh() {
        entries.clear();
        List<String> names = new ArrayList<>();
        File parent = currentDir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add("..");
        }
        List<File> children = new ArrayList<>();
        File[] files = currentDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!allowHidden && f.getName().startsWith(".")) {
                    continue;
                }
                if (dirOnly && !f.isDirectory()) {
                    continue;
                }
                children.add(f);
            }
        }
        Collections.sort(children);
        for (File f : children) {
            entries.add(f);
            names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        adapter.clear();
        adapter.addAll(names);
        adapter.notifyDataSetChanged();
    }
}
