/*
 * Click handler for the delete dialog's OK button. It closes the dialog, shows the activity's
 * processing dialog and starts a DeleteTask, which reads the saved activity, item, path and
 * position from this object's fields.
 */
package com.milelia.voice.nonstop;

import android.app.Dialog;
import android.view.View;

import unnamed.FileItem;

public class DeleteClickListener implements View.OnClickListener {
    public final BaseListActivity activity;
    public final Dialog dialog;
    public final FileItem item;
    public final String path;
    public final int position;

    public DeleteClickListener(BaseListActivity activity, Dialog dialog, FileItem item, String path, int position) {
        this.activity = activity;
        this.dialog = dialog;
        this.item = item;
        this.path = path;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.showProcessingDlg();
        new DeleteTask(this).execute();
    }
}
