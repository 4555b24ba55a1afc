package com.milelia.voice.nonstop;

import android.app.Dialog;
import android.view.View;

import unnamed.FileItem;

/**
 * Confirm button of the delete dialog. It closes the dialog, shows a blocking progress dialog and
 * deletes in a PlayerDeleteTask.
 */
public class PlayerDeleteClickListener implements View.OnClickListener
{
    public final PlayerActivity activity;
    public final Dialog dialog;
    public final FileItem fileItem;

    public PlayerDeleteClickListener(PlayerActivity activity, Dialog dialogDelete, FileItem fileItem)
    {
        this.activity = activity;
        this.dialog = dialogDelete;
        this.fileItem = fileItem;
    }

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
        activity.showProgressDialog();
        new PlayerDeleteTask(this).execute();

    }
}
