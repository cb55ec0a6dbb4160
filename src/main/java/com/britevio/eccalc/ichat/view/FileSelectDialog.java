/*
 * Keeps two parallel lists for the current folder: entries holds the File behind each ListView row
 * (null for ".."), and the adapter gets the matching names. open rebuilds both lists and clears
 * the checked files. The item click handler reads entries by row position. deliver dismisses the
 * dialog and passes a non-empty list to the listener.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File browser dialog starting at external storage: folders open on tap ("..", first row, goes
 * up). With selectMode 1 a tap on a file picks it at once; otherwise files are checked and the
 * confirm button hands all checked files over.
 */
public class FileSelectDialog extends Dialog {

    public interface OnFilesSelectedListener {
        void onFilesSelected(List<File> fileList);
    }

    /** 1: pick one file by tapping it; any other value: check several and confirm. */
    public int selectMode;

    private final OnFilesSelectedListener listener;
    private final List<File> entries = new ArrayList<>();
    /**
     * Files checked in the current folder in multi mode. It mirrors the ListView's own checks,
     * which toggle on the same tap.
     */
    private final List<File> checked = new ArrayList<>();
    private File current;
    private ListView listView;
    private TextView pathView;
    private Button confirmButton;

    public FileSelectDialog(Context context, OnFilesSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        pathView = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        pathView.setPadding(pad, pad, pad, pad);
        root.addView(pathView);
        listView = new ListView(context);
        listView.setChoiceMode(selectMode == 1 ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        confirmButton = new Button(context);
        confirmButton.setText(InternationalizationHelper.getString("JX_Confirm"));
        confirmButton.setVisibility(selectMode == 1 ? View.GONE : View.VISIBLE);
        // Passes a copy of checked. With nothing checked the dialog just closes, because deliver
        // skips an empty list.
        confirmButton.setOnClickListener(v -> deliver(new ArrayList<>(checked)));
        root.addView(confirmButton);
        setContentView(root);
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (context.getResources().getDisplayMetrics().heightPixels * 0.7f));
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File f = entries.get(position);
            // Only the ".." row has a null entry. open adds that row only when the parent folder
            // is readable, so getParentFile is not null here.
            if (f == null) {
                open(current.getParentFile());
            } else if (f.isDirectory()) {
                open(f);
            } else if (selectMode == 1) {
                List<File> one = new ArrayList<>();
                one.add(f);
                deliver(one);
            } else if (checked.contains(f)) {
                checked.remove(f);
            } else {
                checked.add(f);
            }
        });
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File dir) {
        // A null or unreadable folder is ignored and the current listing stays, for example the
        // parent of the file-system root.
        if (dir == null || !dir.canRead()) {
            return;
        }
        current = dir;
        // Checks are cleared so that files from the old folder are never delivered.
        checked.clear();
        entries.clear();
        List<String> names = new ArrayList<>();
        if (dir.getParentFile() != null && dir.getParentFile().canRead()) {
            entries.add(null);
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            // Folders sort before files, then names compare ignoring case: "b/", "Z/", "a.txt",
            // "B.txt".
            Arrays.sort(files, (a, b) -> {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            });
            for (File f : files) {
                // Hidden files are left out of both lists, so entries and names stay aligned.
                if (f.isHidden()) {
                    continue;
                }
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        pathView.setText(dir.getAbsolutePath());
        int row = selectMode == 1 ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice;
        // Clears the ListView's check marks, which are kept by row position and would otherwise
        // show on the new folder's rows.
        listView.clearChoices();
        listView.setAdapter(new ArrayAdapter<>(getContext(), row, names));
    }

    private void deliver(List<File> files) {
        // The dialog is dismissed before the listener runs, whether or not any files are passed
        // on.
        dismiss();
        if (listener != null && !files.isEmpty()) {
            listener.onFilesSelected(files);
        }
    }
}
