/*
 * Holds the activity, dialog and file item for the delete dialog's OK button. A click dismisses
 * the dialog and starts a DeleteFileTask, which reads the activity and item back from this
 * listener.
 */
package com.milelia.voice.nonstop;

import android.app.Dialog;
import android.view.View;

import unnamed.FileItem;

public class MainDeleteClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final MainActivity activity;
    public final FileItem fileItem;

    public MainDeleteClickListener(MainActivity activity, Dialog dialog, FileItem item) {
        this.activity = activity;
        this.dialog = dialog;
        fileItem = item;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        new DeleteFileTask(this).execute();
    }
}
