/*
 * Deletes the file behind the listener's FileItem on a background thread, either through the trash
 * or permanently, and keeps VoiceDatabase in step. On success, it resets the main screen's
 * recording area, but only if the activity is still alive.
 */
package com.milelia.voice.nonstop;

import android.os.AsyncTask;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import unnamed.AppUtils;
import unnamed.VoiceDatabase;

public class DeleteFileTask extends AsyncTask<Void, Integer, Boolean> {
    public final MainDeleteClickListener listener;

    public DeleteFileTask(MainDeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        boolean useTrash = RecorderPreference.isTrashFunctionEnabled(listener.activity);
        if (useTrash) {
            AppUtils.moveToTrash(listener.activity, null, listener.fileItem);
            VoiceDatabase.getInstance(listener.activity).getVoices().remove(listener.fileItem);
        }
        else {
            // The database row is dropped only when File.delete() returns true; a failed delete
            // returns false, so onPostExecute leaves the screen untouched, whereas the trash
            // branch always reports success.
            if (listener.fileItem.getFile().delete())
            VoiceDatabase.getInstance(listener.activity).deleteVoice(listener.fileItem);
            else return false;
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (!listener.activity.isFinishingOrDestroyed() && result) listener.activity.resetRecordingUi();
    }
}
