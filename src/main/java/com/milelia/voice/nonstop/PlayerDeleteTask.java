/*
 * Deletes the chosen recording off the main thread and then updates the player. With trash
 * enabled, the file is moved to trash, its entry is removed from the in-memory voice list, and the
 * result is always success. Otherwise the file is deleted, and its database entry is removed only
 * if that worked. onPostExecute closes the progress dialog and then refreshes or closes the
 * player.
 */
package com.milelia.voice.nonstop;

import android.os.AsyncTask;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import unnamed.AppUtils;
import unnamed.PlayerController;
import unnamed.VoiceDatabase;

public class PlayerDeleteTask extends AsyncTask<Void, Integer, Boolean>
{
    public final PlayerDeleteClickListener listener;

    public PlayerDeleteTask(PlayerDeleteClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Boolean doInBackground(Void... params)
    {
        boolean success;
        if (RecorderPreference.isTrashFunctionEnabled(listener.activity))
        {
            success = true;
            AppUtils.moveToTrash(listener.activity, null, listener.fileItem);
            VoiceDatabase.getInstance(listener.activity).getVoices().remove(listener.fileItem);
        }
        else
        {
            success = listener.fileItem.getFile().delete();
            if(success)
            {
                VoiceDatabase.getInstance(listener.activity).deleteVoice(listener.fileItem);
            }

        }
        return success;
    }

    @Override
    public void onPostExecute(Boolean isDelSuccess)
    {
        // A finished activity is left alone.
        if (listener.activity.isActivityGone())
        {
            return;
        }
        listener.activity.hideProgressDialog();
        if (isDelSuccess)
        {
            ListFileActivity.sendListChanged(listener.activity);
            // A queue of one means the deleted file was the only item, so the player closes.
            // Otherwise it shows the stopped state, sends index -1 and notifies the controller.
            if (listener.activity.playQueue.size() == 1)
            {
                listener.activity.finish();
            }
            else
            {
                listener.activity.showStoppedState();
                listener.activity.sendAllUpdate(-1);
                PlayerController.onCurrentFileDeleted();
            }

        }
    }
}
