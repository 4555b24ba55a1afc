/*
 * Shows the user's playlists and lets them add, rename, delete and play them. onCreate wires the
 * buttons and tabs and starts LoadPlaylistsTask, which fills the shared playlists list that
 * PlaylistAdapter displays and, on success, sets loaded so adding is allowed. Each change goes
 * through a dialog that checks the name, then an AsyncTask that writes to VoiceDatabase in the
 * background. Its onPostExecute then updates the in-memory list on the main thread rather than
 * reloading it. Returning from the detail screen with RESULT_OK reloads the whole list.
 */
package com.milelia.voice.nonstop;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milelia.voice.nonstop.base.BaseRecorderService;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.progressbar.CircleProgress;

import java.util.ArrayList;

import unnamed.AdUtils;
import unnamed.AppUtils;
import unnamed.FileItem;
import unnamed.FileNameUtils;
import unnamed.Playlist;
import unnamed.PlaylistAdapter;
import unnamed.VoiceDatabase;

/**
 * Receives row clicks and menu clicks from PlaylistAdapter through OnPlaylistListener; this class
 * is the listener passed to the adapter's constructor.
 */
public class PlaylistActivity extends AdsActivity implements PlaylistAdapter.OnPlaylistListener {
    private CircleProgress progressBar;
    private ListView listView;
    private PlaylistAdapter adapter;
    /**
     * The same instance handed to the adapter, so it is only cleared, refilled, added to or
     * removed from in place; assigning a new list here would leave the adapter showing the old
     * one.
     */
    private ArrayList<Playlist> playlists = new ArrayList<>();
    private ViewGroup loadingView;
    private TextView statusText;
    /**
     * True only after a successful load, and reset to false while a reload runs, so the
     * duplicate-name check on add never runs against an incomplete list.
     */
    private boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_playlist);
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.bt_add).setOnClickListener(this::onAddPlaylistClick);
        findViewById(R.id.tab_file_list).setOnClickListener(this::onFileListClick);
        progressBar = findViewById(R.id.circle_progress_new);
        findViewById(R.id.btn_tab_recorder).setOnClickListener(this::onRecorderTabClick);
        loadingView = findViewById(R.id.fl_progress_loading);
        listView = findViewById(R.id.lv_list);
        adapter = new PlaylistAdapter(this, playlists, this);
        listView.setAdapter(adapter);
        statusText = findViewById(R.id.tv_status);
        // The status line shows the loading text until LoadPlaylistsTask replaces or hides it.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.progress_dialog_loading);
        loadPlaylists();
        // Posting defers the banner request until after onCreate returns, so it runs on the main
        // looper once the layout is set.
        new Handler().post(this::loadBannerIfAllowed);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onAddPlaylistClick(View view) {
        // Adding is refused until playlists have loaded, because the duplicate check reads the
        // in-memory list.
        if (!loaded) {
            AppUtils.showToast(this, R.string.iap_system_fail);
            return;
        }
        showAddPlaylistDialog();
    }

    private void onFileListClick(View view) {
        Intent intent = new Intent(PlaylistActivity.this, ListFileActivity.class);
        // With CLEAR_TOP, an existing ListFileActivity in the task is brought forward with the
        // activities above it removed; this screen also finishes itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PlaylistActivity.this.startActivity(intent);
        PlaylistActivity.this.finish();
    }

    private void onRecorderTabClick(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Unlike the file-list tab, this keeps the current screen alive.
        startActivity(intent);
    }

    private void loadBannerIfAllowed() {
        if (AdUtils.canShowBanner(this) && RecorderPreference.isAdsCooldownOver(this)) {
            loadIsBanner(R.id.ll_ads, getString(R.string.is_banner_playlist));
        }
    }

    private void showAddPlaylistDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        // The feature must be requested before setContentView or the call throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape show without the default
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only the OK and Cancel buttons close this dialog, so a typed name isn't lost to a stray
        // tap.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_add_new_playlist);
        TextView btnOK = dialog.findViewById(R.id.btn_ok);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        final TextView tvErrMsg = dialog.findViewById(R.id.tv_err_msg);
        final EditText edt_name = dialog.findViewById(R.id.edt_name);
        edt_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edt_name.getText().toString();
                // Whitespace-only input is rejected too: "   " trims to an empty string and shows
                // the empty-name error.
                if ((name == null) || name.trim().isEmpty()) {
                    tvErrMsg.setText(R.string.msg_name_empty);
                } else {
                    name = name.trim();

                    // The dialog stays open on a clash so the user can edit the name.
                    if (hasPlaylistNamed(name)) {
                        tvErrMsg.setText(R.string.msg_name_exist);
                        return;
                    }

                    // The dialog closes at once without waiting for the insert; success or failure
                    // is reported later by a toast from the task.
                    new AddPlaylistTask().execute(name);
                    dialog.dismiss();
                }

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Compares ignoring case against the names currently loaded; for example "Work" matches an
     * existing "WORK". Stored names are compared as they are, without trimming.
     */
    private boolean hasPlaylistNamed(String name) {
        for (Playlist playlist : playlists) {
            if (name.equalsIgnoreCase(playlist.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPlaylistClick(Playlist playlist) {
        Intent intent = new Intent(this, PlaylistDetailActivity.class);
        intent.putExtra("PARAM_PLAYLIST", playlist);
        // Request code 100 is the one onActivityResult checks to decide whether to reload.
        startActivityForResult(intent, 100);
    }

    @Override
    public void onPlaylistMenuClick(final Playlist playlist) {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_menu_playlist);

        TextView dialogTitle = dialog.findViewById(R.id.dialog_title);
        LinearLayout mRename = dialog.findViewById(R.id.dialog_rename);
        LinearLayout mDelete = dialog.findViewById(R.id.dialog_delete);

        dialogTitle.setText(playlist.getName());
        mRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog(playlist);
                dialog.dismiss();
            }
        });

        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(playlist);
                dialog.dismiss();
            }
        });

        final LinearLayout item_play = dialog.findViewById(R.id.dialog_play);
        item_play.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                // The database read runs on the main thread inside the click handler; any
                // exception it or the sort throws falls to the catch below.
                ArrayList<FileItem> fileItems = VoiceDatabase.getInstance(PlaylistActivity.this).getPlaylistVoices(playlist.getId());

                ArrayList<FileItem> files = new ArrayList<>();

                // Entries whose file no longer exists on disk are dropped, so a playlist can have
                // a positive count and still nothing to play.
                for (FileItem fileItem : fileItems) {
                    if (fileItem.getFile().exists()) {
                        files.add(fileItem);
                    }
                }

                if (files.isEmpty()) {
                    AppUtils.showToast(PlaylistActivity.this, R.string.l_no_file);
                } else {
                    // Files are ordered by the playlist's stored sort order before playback starts
                    // at index 0.
                    applySortOrder(files, playlist.getSortOrder());
                    // The playing-playlist flag is set before the player is started.
                    RecorderPreference.setPlayingPlaylist(this, true);
                    PlayerActivity.startPlaylist(this, files, 0);
                }
            } catch (Exception e) {
                AppUtils.showToast(this, R.string.iap_system_fail);
            }
        });
        // The count comes from LoadPlaylistsTask, so the play item and its divider are hidden for
        // playlists that had no voices at load time.
        if (playlist.getFileCount() <= 0) {
            item_play.setVisibility(View.GONE);
            dialog.findViewById(R.id.line_item_play).setVisibility(View.GONE);
        }

        dialog.show();
    }

    /**
     * Reuses the add-playlist layout, retitled and with a different hint.
     */
    private void showRenameDialog(final Playlist playlist) {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_add_new_playlist);
        TextView btnOK = dialog.findViewById(R.id.btn_ok);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);
        final TextView tvErrMsg = dialog.findViewById(R.id.tv_err_msg);
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.rename_playlist);
        final EditText edt_name = dialog.findViewById(R.id.edt_name);
        edt_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edt_name.setHint(R.string.playlist_hint_new_name);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edt_name.getText().toString();
                if ((name == null) || name.trim().isEmpty()) {
                    tvErrMsg.setText(R.string.msg_name_empty);
                } else {
                    name = name.trim();

                    // The check includes the playlist being renamed, so changing only its letter
                    // case, such as "work" to "Work", is rejected as an existing name.
                    if (hasPlaylistNamed(name)) {
                        tvErrMsg.setText(R.string.msg_name_exist);
                        return;
                    }

                    // This object only carries the new name to the task; the id and other fields
                    // stay on the original playlist.
                    Playlist newPlaylist = new Playlist();
                    newPlaylist.setName(name);

                    new RenamePlaylistTask().execute(playlist, newPlaylist);

                    dialog.dismiss();
                }

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showDeleteDialog(final Playlist playlist) {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_playlist);
        TextView tvName = dialog.findViewById(R.id.name_file);
        tvName.setText(playlist.getName());
        TextView okBut = dialog.findViewById(R.id.btn_ok);
        TextView cancelBut = dialog.findViewById(R.id.btn_cancel);
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs only after this confirmation; the dialog closes without waiting
                // for the result.
                new DeletePlaylistTask().execute(playlist);
                dialog.dismiss();
            }
        });
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void loadPlaylists() {
        new LoadPlaylistsTask().execute();
    }

    // A positive order sorts ascending; its absolute value selects the sort key.
    private void applySortOrder(ArrayList<FileItem> files, int order) {
        boolean isASC = order > 0;
        // Example: order -3 gives isASC false and key 3, so files are sorted by date descending. A
        // value of 0 or any absolute value above 5 matches no branch and leaves the list in
        // database order.
        order = Math.abs(order);
        if (order == 3) {
            AppUtils.sortByDate(files, isASC);
        } else if (order == 1) {
            AppUtils.sortByName(files, isASC);
        } else if (order == 4) {
            AppUtils.sortByDuration(files, isASC);
        } else if (order == 2) {
            AppUtils.sortBySize(files, isASC);
        } else if (order == 5) {
            AppUtils.sortByOrder(files, isASC);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AddPlaylistTask extends AsyncTask<String, Void, Playlist> {
        @Override
        protected Playlist doInBackground(String... strings) {
            try {
                String name = strings[0];

                VoiceDatabase voiceDatabase = VoiceDatabase.getInstance(PlaylistActivity.this);
                Playlist playlist = new Playlist();
                playlist.setName(name);
                // The creation time is stamped here in milliseconds, before the insert.
                playlist.setCreateTime(System.currentTimeMillis());
                int newId = voiceDatabase.insertPlaylist(playlist);
                // Only an id above zero counts as success; any other value, or an exception,
                // yields null and the failure toast.
                if (newId > 0) {
                    playlist.setId(newId);
                    return playlist;
                } else {
                    return null;
                }
            } catch (Exception e) {
                AppUtils.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Playlist playlist) {
            if (isWindowDestroyed()) {
                return;
            }
            if (playlist == null) {
                AppUtils.showToast(PlaylistActivity.this, R.string.iap_system_fail);
            } else {
                // The new playlist is appended locally rather than reloading; its file count is
                // left unset.
                playlists.add(playlist);
                adapter.notifyDataSetChanged();
                // The list now has at least one entry, so the empty-state text is hidden.
                statusText.setVisibility(View.GONE);
                AppUtils.showToast(PlaylistActivity.this, R.string.playlist_add_success);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RenamePlaylistTask extends AsyncTask<Playlist, Void, Boolean> {
        /**
         * Kept so onPostExecute renames the shared list element on the main thread, where the
         * adapter reads it.
         */
        private Playlist oldPlaylist;
        /**
         * Holds only the new name, read back in onPostExecute.
         */
        private Playlist newPlaylist;

        @Override
        protected Boolean doInBackground(Playlist... playlists) {
            try {
                // Both fields are assigned in the background and read in onPostExecute; AsyncTask
                // makes these writes visible on the main thread.
                oldPlaylist = playlists[0];
                newPlaylist = playlists[1];

                VoiceDatabase voiceDatabase = VoiceDatabase.getInstance(PlaylistActivity.this);
                return voiceDatabase.renamePlaylist(oldPlaylist, newPlaylist.getName());
            } catch (Exception e) {
                AppUtils.logException(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (isWindowDestroyed()) {
                return;
            }
            if (!success) {
                AppUtils.showToast(PlaylistActivity.this, R.string.iap_system_fail);
            } else {
                // Only the name is copied across, so the id, file count and sort order of the
                // displayed playlist stay as they were.
                oldPlaylist.setName(newPlaylist.getName());
                adapter.notifyDataSetChanged();
                AppUtils.showToast(PlaylistActivity.this, R.string.msg_rename_ok);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DeletePlaylistTask extends AsyncTask<Playlist, Void, Boolean> {
        private Playlist playlist;

        @Override
        protected Boolean doInBackground(Playlist... playlists) {
            try {
                // Saved so onPostExecute knows which entry to remove from the list.
                playlist = playlists[0];
                VoiceDatabase voiceDatabase = VoiceDatabase.getInstance(PlaylistActivity.this);
                return voiceDatabase.deletePlaylist(playlist.getId());
            } catch (Exception e) {
                AppUtils.logException(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (isWindowDestroyed()) {
                return;
            }
            if (!success) {
                AppUtils.showToast(PlaylistActivity.this, R.string.iap_system_fail);
            } else {
                // Removes the first element that equals this playlist, then refreshes the list.
                playlists.remove(playlist);
                adapter.notifyDataSetChanged();

                // When the last playlist is removed, the empty-state text replaces the list.
                if (playlists.isEmpty()) {
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.note_no_playlist);
                }

                AppUtils.showToast(PlaylistActivity.this, R.string.alert_title_success);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadPlaylistsTask extends AsyncTask<Void, Void, ArrayList<Playlist>> {
        @Override
        protected ArrayList<Playlist> doInBackground(Void... voids) {
            try {
                VoiceDatabase voiceDatabase = VoiceDatabase.getInstance(PlaylistActivity.this);

                ArrayList<Playlist> playlists = voiceDatabase.getPlaylists();
                // A null result from the database is passed through and handled as a failure in
                // onPostExecute.
                if (playlists != null) {
                    for (Playlist playlist : playlists) {
                        int count = voiceDatabase.countPlaylistVoices(playlist.getId());
                        playlist.setFileCount(count);
                    }
                }
                return playlists;
            } catch (Exception e) {
                AppUtils.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> playlists) {
            if (isWindowDestroyed()) {
                return;
            }
            // The loading overlay is hidden for both success and failure.
            loadingView.setVisibility(View.GONE);
            if (playlists == null) {
                // On failure loaded stays false, so adding stays blocked until a later load
                // succeeds.
                AppUtils.showToast(PlaylistActivity.this, R.string.iap_system_fail);
                statusText.setText(R.string.note_no_playlist);
            } else {
                loaded = true;
                if (playlists.isEmpty()) {
                    // The list is cleared in both branches, so entries left over from before a
                    // reload never remain.
                    PlaylistActivity.this.playlists.clear();
                    adapter.notifyDataSetChanged();
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.note_no_playlist);
                } else {
                    PlaylistActivity.this.playlists.clear();
                    PlaylistActivity.this.playlists.addAll(playlists);
                    adapter.notifyDataSetChanged();
                    statusText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BaseRecorderService.isCurrentlyRecording()) {
            FileNameUtils.showRecordingProgress(this, progressBar);

        } else {
            progressBar.setVisibility(View.GONE);
        }
        keepScreenOn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 100 are handled here; other request codes go to the
        // superclass.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // The overlay is shown again and adding is blocked until the fresh list arrives.
                loadingView.setVisibility(View.VISIBLE);
                loaded = false;
                new LoadPlaylistsTask().execute();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void reloadIsBanner() {
        if (AdUtils.canShowBanner(this) && RecorderPreference.isAdsCooldownOver(this)) {
            loadIsBanner(R.id.ll_ads, getString(R.string.is_banner_playlist));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RecorderApp.helper.applyLocale(newBase));
    }
}
