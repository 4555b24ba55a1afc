/*
 * Deletes one recording off the main thread and reports back to the activity that started it. With
 * the trash option on, the item goes through AppUtils.moveToTrash. Otherwise the file is deleted,
 * and only if that works is the path rescanned and the database entry removed. onPostExecute
 * closes the processing dialog and calls onFileDeleted when the result is true.
 */
package com.milelia.voice.nonstop;

import android.os.AsyncTask;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import unnamed.AppUtils;
import unnamed.FileNameUtils;
import unnamed.VoiceDatabase;

public class DeleteTask extends AsyncTask<Void, Integer, Boolean> {
    private final DeleteClickListener clickListener;

    public DeleteTask(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        boolean success = true;
        if (RecorderPreference.isTrashFunctionEnabled(clickListener.activity)) {
           AppUtils.moveToTrash( clickListener.activity, null, clickListener.item);
        } else {
            success = clickListener.item.getFile().delete();
            if (success) {
                FileNameUtils.scanMedia(clickListener.activity, clickListener.path);
                VoiceDatabase.getInstance(clickListener.activity).removeVoice(clickListener.item);
            }
        }
        return success;
    }

    @Override
    public void onPostExecute(Boolean success) {
        // Skipped when the activity reports its window destroyed, so neither the dialog nor the
        // list is touched then.
        if (!clickListener.activity.isWindowDestroyed()) {
            clickListener.activity.hideProcessingDlg();
            if (success) {
                clickListener.activity.onFileDeleted(clickListener.item, clickListener.position);
            }
        }
    }
}
