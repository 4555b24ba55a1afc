/*
 * Adds one recording, named by its path in the intent, to one or more playlists that do not yet
 * contain it, and lets the user create a new playlist from a dialog. onCreate checks the path,
 * binds views and starts LoadPlaylistsTask, which stores every playlist in playlists and puts
 * those without the recording into playlistItems for the adapter. Creating a playlist requires
 * that loading succeeded, because new names are checked against playlists; AddPlaylistTask inserts
 * the playlist and appends it to both lists. Save writes the recording into each selected playlist
 * and then closes the screen.
 */
package com.milelia.voice.nonstop;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.Playlist;
import unnamed.SelectPlaylistAdapter;
import unnamed.VoiceDatabase;

public class SelectPlaylistActivity extends AdsActivity {
    private SelectPlaylistAdapter adapter;
    /**
     * All playlists from the database; it stays null until loading succeeds and is used for
     * duplicate-name checks. LoadPlaylistsTask assigns it on its background thread.
     */
    private ArrayList<Playlist> playlists;
    /**
     * The adapter's list, holding only playlists that can still receive the recording; it is
     * mutated in place.
     */
    private ArrayList<Playlist> playlistItems = new ArrayList<>();
    private TextView statusText;
    private ListView listView;
    private String voicePath;

    private void bindViews() {
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.bt_add).setOnClickListener(this::onAddClicked);
        findViewById(R.id.iv_save).setOnClickListener(this::onSaveClicked);

        listView = findViewById(R.id.lv_list);
        adapter = new SelectPlaylistAdapter(this, playlistItems);
        listView.setAdapter(adapter);

        statusText = findViewById(R.id.tv_status);
        // The status line shows loading text until LoadPlaylistsTask reports a result.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.progress_dialog_loading);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RecorderApp.helper.applyLocale(newBase));
    }

    private void onAddClicked(View anchor) {
        // A null list means loading has not finished or has failed, so no name check is possible
        // and creation is refused.
        if (playlists == null) {
            AppUtils.showToast(this, R.string.iap_system_fail);
            return;
        }

        showAddPlaylistDialog();
    }

    private void showAddPlaylistDialog() {
        Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches are ignored; only Cancel or a successful create closes the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_add_new_playlist);

        TextView textViewCreate = dialog.findViewById(R.id.btn_ok);
        TextView textViewCancel = dialog.findViewById(R.id.btn_cancel);
        TextView textErr = dialog.findViewById(R.id.tv_err_msg);
        EditText edtName = dialog.findViewById(R.id.edt_name);
        edtName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        textViewCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String textName = edtName.getText().toString();
                if ((textName == null) || textName.trim().isEmpty()) {
                    textErr.setText(R.string.msg_name_empty);
                } else {
                    // The trimmed name is used both for the check and for the insert, so "  Work "
                    // is stored as "Work".
                    String trimmedName = textName.trim();
                    if (playlistNameExists(trimmedName)) {
                        textErr.setText(R.string.msg_name_exist);
                    } else {
                        new AddPlaylistTask().execute(trimmedName);
                        // The dialog closes before the insert finishes; an insert failure is
                        // reported later by a toast from AddPlaylistTask.
                        dialog.dismiss();
                    }
                }
            }
        });

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The name is compared case-insensitively with every playlist, including the hidden ones that
     * already hold the recording, so "work" is rejected when "Work" exists.
     */
    private boolean playlistNameExists(String name) {
        for (Playlist playlist : playlists) {
            if (name.equalsIgnoreCase(playlist.getName())) {
                return true;
            }
        }

        return false;
    }

    private void loadPlaylists() {
        new LoadPlaylistsTask().execute();
    }

    /**
     * Runs the database writes on the calling thread. An exception stops the loop at that playlist
     * and shows the failure toast; the screen closes either way, but stays open when nothing is
     * selected.
     */
    private void addVoiceToPlaylists() {
        ArrayList<Playlist> selectedPlaylists = adapter.getSelectedPlaylists();
        if (selectedPlaylists.isEmpty()) {
            AppUtils.showToast(this, R.string.msg_add_at_least_one_playlist);
            return;
        }

        try {
            VoiceDatabase database = VoiceDatabase.getInstance(this);
            for (Playlist playlist : selectedPlaylists) {
                database.addVoiceToPlaylist(playlist.getId(), voicePath);
            }

            AppUtils.showToast(this, R.string.alert_title_success);
        } catch (Exception e) {

            AppUtils.showToast(this, R.string.iap_system_fail);
        }

        finish();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onSaveClicked(View view) {
        addVoiceToPlaylists();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_select_playlist);

        try {
            voicePath = getIntent().getStringExtra("PARAM_VOICE_PATH");

            if (voicePath == null || voicePath.trim().isEmpty()) {

                finish();

                return;
            }

        } catch (Exception e) {

            finish();

            return;
        }

        bindViews();

        loadPlaylists();
    }

    private class LoadPlaylistsTask extends AsyncTask<Void, Void, ArrayList<Playlist>> {
        @Override
        protected ArrayList<Playlist> doInBackground(Void... params) {
            try {
                // This list stays null when getPlaylists returns null, so onPostExecute treats
                // that case as a failure.
                ArrayList<Playlist> availablePlaylists = null;
                VoiceDatabase database = VoiceDatabase.getInstance(SelectPlaylistActivity.this);

                playlists = database.getPlaylists();
                if (playlists != null) {
                    // Only playlists that do not contain this voice yet
                    availablePlaylists = new ArrayList<>();
                    for (Playlist playlist : playlists) {
                        // Issues one database query per playlist to check whether it already holds
                        // the recording.
                        if (!database.isVoiceInPlaylist(playlist.getId(), voicePath)) {
                            availablePlaylists.add(playlist);
                        }
                    }
                }

                return availablePlaylists;
            } catch (Exception e) {
                AppUtils.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> result) {
            if (isWindowDestroyed()) {
                return;
            }

            if (result == null) {
                AppUtils.showToast(SelectPlaylistActivity.this, R.string.iap_system_fail);
                // A failure also shows the empty-playlist text, so the status line does not keep
                // showing the loading message.
                statusText.setText(R.string.playlist_empty);
                return;
            }

            if (result.isEmpty()) {
                statusText.setText(R.string.playlist_empty);
                return;
            }

            playlistItems.clear();
            playlistItems.addAll(result);
            adapter.notifyDataSetChanged();

            statusText.setVisibility(View.GONE);
        }
    }

    private class AddPlaylistTask extends AsyncTask<String, Void, Playlist> {
        @Override
        protected Playlist doInBackground(String... names) {
            try {
                String playlistName = names[0];
                VoiceDatabase database = VoiceDatabase.getInstance(SelectPlaylistActivity.this);
                Playlist playlist = new Playlist();
                playlist.setName(playlistName);
                // The creation time is stored in milliseconds since the epoch.
                playlist.setCreateTime(System.currentTimeMillis());
                int playlistId = database.insertPlaylist(playlist);
                // Only a positive id from the insert counts as success; any other value returns
                // null and leads to the failure toast.
                if (playlistId > 0) {
                    playlist.setId(playlistId);
                    return playlist;
                }

                return null;
            } catch (Exception e) {
                AppUtils.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Playlist result) {
            if (isWindowDestroyed()) {
                return;
            }

            if (result == null) {
                AppUtils.showToast(SelectPlaylistActivity.this, R.string.iap_system_fail);
                return;
            }

            // The new playlist cannot hold the recording yet, so it joins the visible list; it is
            // also added to playlists so later duplicate-name checks see it. The status line is
            // hidden in case the list was empty before.
            playlistItems.add(result);
            playlists.add(result);
            adapter.notifyDataSetChanged();

            statusText.setVisibility(View.GONE);

            AppUtils.showToast(SelectPlaylistActivity.this, R.string.playlist_add_success);
        }
    }
}
