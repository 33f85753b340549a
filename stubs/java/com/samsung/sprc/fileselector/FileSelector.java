package com.samsung.sprc.fileselector;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/*
 * Stand-in for the file-selector library (com.samsung.sprc.fileselector), which can't be had.
 * Only what SaveLoadClickListener calls and what constructing and showing the selector needs:
 * a dialog listing the files of a folder (starting at the external storage), a name field and a
 * confirm button handled by SaveLoadClickListener. Tapping a folder (or "..") opens it, tapping a
 * file puts its name in the name field.
 */
public class FileSelector {
    final OnHandleFileListener mOnHandleFileListener;
    private final Dialog mDialog;
    private final EditText mFileName;
    private final ArrayAdapter<String> mFiles;
    private File mCurrentLocation;

    public FileSelector(Context context, FileOperation operation, OnHandleFileListener onHandleFileListener) {
        mOnHandleFileListener = onHandleFileListener;
        mFiles = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(mFiles);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = mFiles.getItem(position);
                File file = name.equals("..") ? mCurrentLocation.getParentFile() : new File(mCurrentLocation, name);
                if (file.isDirectory()) {
                    open(file);
                } else {
                    mFileName.setText(name);
                }
            }
        });
        mFileName = new EditText(context);
        Button confirm = new Button(context);
        confirm.setText(operation == FileOperation.SAVE ? "Save" : "Load");
        confirm.setOnClickListener(new SaveLoadClickListener(operation, this, context));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(mFileName);
        layout.addView(confirm);
        mDialog = new Dialog(context);
        mDialog.setTitle(confirm.getText());
        mDialog.setContentView(layout);
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File folder) {
        mCurrentLocation = folder;
        mFiles.clear();
        if (folder.getParentFile() != null) {
            mFiles.add("..");
        }
        String[] names = folder.list();
        if (names != null) {
            Arrays.sort(names);
            mFiles.addAll(names);
        }
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public String getSelectedFileName() {
        return mFileName.getText().toString();
    }

    public File getCurrentLocation() {
        return mCurrentLocation;
    }
}
