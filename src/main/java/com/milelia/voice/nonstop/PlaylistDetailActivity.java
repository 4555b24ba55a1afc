/*
 * Shows the recordings in one playlist, which arrives as the "PARAM_PLAYLIST" intent extra. The
 * list is loaded from VoiceDatabase on a background AsyncTask, and entries whose files no longer
 * exist are deleted. Two lists are kept: allFiles holds the full sorted list, and displayedFiles
 * holds the search-filtered copy handed to the RecordAdapter. Edits either remove an item from
 * both lists, or re-sort allFiles and re-filter it into displayedFiles. The sort choice is one
 * signed int stored on the playlist and in the database, and manual drag order is saved on a
 * single-thread executor. The flags addEnabled and loadFailed block search, sorting and adding
 * until the first load ends, and dataChanged becomes RESULT_OK when the screen is left.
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milelia.voice.nonstop.base.BaseRecorderService;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.progressbar.CircleProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AdManager;
import unnamed.AdUtils;
import unnamed.AppUtils;
import unnamed.FileItem;
import unnamed.FileListAdapter;
import unnamed.FileNameUtils;
import unnamed.ItemTouchCallback;
import unnamed.Playlist;
import unnamed.RecordAdapter;
import unnamed.VoiceDatabase;

/**
 * The suppression covers the search field's touch listener, which returns false without calling
 * performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class PlaylistDetailActivity extends BaseListActivity implements RecordAdapter.RecordItemListener {

    /**
     * Set in onCreate and used where an outer Activity reference is needed, such as goToMainScreen
     * and the recording progress view.
     */
    private PlaylistDetailActivity thisActivity;
    private RecyclerView fileList;
    private RecordAdapter adapter;
    private EditText searchInput;
    private ImageView clearSearchButton;
    private ImageView backButton;
    private TextView emptyText;
    /**
     * Only ever changed in place with clear, add and remove, never reassigned, so it stays the
     * instance passed to the adapter in onCreate.
     */
    private ArrayList<FileItem> displayedFiles;
    /**
     * Every file in the playlist whose file existed at load time, kept sorted by
     * playlist.getSortOrder(); displayedFiles is rebuilt from it.
     */
    private ArrayList<FileItem> allFiles;
    private RelativeLayout searchLayout;
    private TextView hideSearchButton;
    private ImageView searchButton;
    private Dialog optionsDialog;
    private LinearLayout sortOptionLayout;
    private ImageView sortByDateIcon;
    private ImageView sortByNameIcon;
    private ImageView sortByDurationIcon;
    private ImageView sortBySizeIcon;
    private LinearLayout sortByDateLayout;
    private LinearLayout sortByNameLayout;
    private LinearLayout sortByDurationLayout;
    private LinearLayout sortBySizeLayout;
    private ImageView menuButton;

    /**
     * Path of the item whose options dialog was opened last; the dialog's handlers read this field
     * rather than the item.
     */
    private String selectedPath;
    private Playlist playlist;
    private TextView totalFilesText;
    private CircleProgress progressView;
    private View recorderTab;
    /**
     * Set when the player is launched from this screen, so that onResume reloads the list once on
     * return.
     */
    private boolean launchedPlayer = false;
    /**
     * Becomes true after any change to the playlist's contents, order or sort, and makes the back
     * paths return RESULT_OK.
     */
    private boolean dataChanged = false;
    /**
     * Stays false until the first LoadFilesTask finishes, successful or not; until then search,
     * the sort menu and adding files do nothing.
     */
    private boolean addEnabled = false;
    private boolean loadFailed = false;
    private LinearLayout sortByManualLayout;
    private ImageView sortByManualIcon;
    private LinearLayout ascendingLayout;
    private LinearLayout descendingLayout;
    private ImageView ascendingIcon;
    private ImageView descendingIcon;
    /**
     * Static, so one background thread is shared by all instances, and order saves run one at a
     * time in the order they were submitted.
     */
    private static ExecutorService executor;
    /**
     * The most recently submitted order save; a newer drag cancels it if it has not started yet.
     */
    private SaveOrderTask pendingSaveTask;
    private LinearLayout bottomLayout;

    private final OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Lets the caller know the playlist changed so it can refresh its own view.
            if (dataChanged) {
                setResult(RESULT_OK);
            }
            finish();
        }
    };
    private final OnClickListener searchClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing hides the box and the keyboard but keeps the typed text, so the filter stays
            // applied; onBackPressed is the path that also clears the text.
            if (searchLayout.isShown()) {
                searchButton.setImageResource(AppUtils.getAttrResId(PlaylistDetailActivity.this, R.attr.IconSearchNot));
                searchLayout.setVisibility(View.GONE);
                searchInput.clearFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                return;
            }
            // Opening is ignored while the first load is still running, and refused with a toast
            // if that load failed.
            if (!addEnabled) {
                return;
            }
            if (loadFailed) {
                AppUtils.showToast(PlaylistDetailActivity.this, R.string.iap_system_fail);
                return;
            }
            searchButton.setImageResource(AppUtils.getAttrResId(PlaylistDetailActivity.this, R.attr.IconSearch));
            searchLayout.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    };
    private final OnClickListener recorderTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            goToMainScreen();
        }
    };
    /**
     * Writes one snapshot of the manual order to the database. The cancelled flag is volatile
     * because cancel() is called on the UI thread and run() on the executor thread.
     */
    private class SaveOrderTask implements Runnable {
        private ArrayList<FileItem> files;
        private volatile boolean cancelled = false;

        SaveOrderTask(ArrayList<FileItem> files) {
            this.files = files;
        }
        @Override
        public void run() {
            // Cancelling only prevents a task that has not started; a write already in progress
            // runs to the end.
            if (cancelled) return;
            try {
                VoiceDatabase db = VoiceDatabase.getInstance(PlaylistDetailActivity.this);
                db.updatePlaylistOrder(files);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }

        void cancel() {
            cancelled = true;
        }
    }
    /**
     * Clears back to the file list screen and finishes this one; unlike back, no result is set.
     */
    private void openFileList(View v) {
        Intent intent = new Intent(this, ListFileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    private void openAddFiles(View v) {
        if (!addEnabled) {
            return;
        }
        if (loadFailed) {
            AppUtils.showToast(this, R.string.iap_system_fail);
            return;
        }
        Intent intent = new Intent(this, SelectFileActivity.class);
        intent.putExtra("PARAM_PLAYLIST_ID", playlist.getId());
        // Request code 100 is handled in onActivityResult, which then adds the chosen files with
        // AddFilesTask.
        startActivityForResult(intent, 100);
    }
    @Override
    public void reloadIsBanner() {
        // A banner loads only when AdUtils allows banners and the ad cooldown stored in
        // RecorderPreference is over; showBannerIfAllowed uses the same check.
        if (AdUtils.canShowBanner(this) && RecorderPreference.isAdsCooldownOver(this)) {
            loadIsBanner(R.id.ll_ads, getString(R.string.is_banner_playlist_detail));
        }
    }

    private void showBannerIfAllowed() {
        if (AdUtils.canShowBanner(this) && RecorderPreference.isAdsCooldownOver(this)) {
            loadIsBanner(R.id.ll_ads, getString(R.string.is_banner_playlist_detail));
        }
    }

    /**
     * position indexes displayedFiles and was captured when the dialog opened, while allFiles is
     * searched by the object itself, since its indexes differ under a search.
     */
    private void removeFromPlaylist(FileItem item, int position, View v) {
        optionsDialog.dismiss();
        try {
            VoiceDatabase db = VoiceDatabase.getInstance(this);
            db.deletePlaylistDetail(item.getDetailId());
            dataChanged = true;
            allFiles.remove(item);
            // The item is removed from both lists directly, with no re-sort, because removing one
            // element keeps the rest in order.
            displayedFiles.remove(position);

            if (displayedFiles.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.l_no_file);
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.showToast(this, R.string.iap_system_fail);
        }
    }

    /**
     * Rebuilds displayedFiles from allFiles and the current search text, then shows the empty
     * message if nothing matches. With an empty query filterFiles returns allFiles itself, and
     * copying it into the separate displayedFiles list keeps the two lists distinct.
     */
    private void refreshFilteredList() {
        ArrayList<FileItem> filtered = filterFiles(allFiles, searchInput.getText().toString());
        displayedFiles.clear();
        displayedFiles.addAll(filtered);
        adapter.notifyDataSetChanged();

        if (displayedFiles.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.l_no_file);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * The sign gives the direction and the magnitude gives the field: -4 passes descending to
     * sortByDuration, and 5 passes ascending to sortByOrder. Zero or any magnitude above 5 leaves
     * the list unchanged.
     */
    private void sortList(ArrayList<FileItem> files, int sortOrder) {
        boolean ascending = sortOrder > 0;
        int type = Math.abs(sortOrder);

        if (type == 3) {
            AppUtils.sortByDate(files, ascending);
        } else if (type == 1) {
            AppUtils.sortByName(files, ascending);
        } else if (type == 4) {
            AppUtils.sortByDuration(files, ascending);
        } else if (type == 2) {
            AppUtils.sortBySize(files, ascending);
        } else if (type == 5) {
            AppUtils.sortByOrder(files, ascending);
        }
    }

    /**
     * Loads the playlist from the database. Items whose files are gone are deleted from it, and a
     * null result means failure.
     */
    private class LoadFilesTask extends AsyncTask<Void, Void, ArrayList<FileItem>> {
        @Override
        protected ArrayList<FileItem> doInBackground(Void... args) {
            try {
                VoiceDatabase db = VoiceDatabase.getInstance(PlaylistDetailActivity.this);
                ArrayList<FileItem> result =
                        db.getPlaylistVoices(playlist.getId());
                // A null list from the database counts as a failure, the same as an exception.
                if ( result == null) {
                    return null;
                }
                ArrayList<FileItem> itemsToRemove = new ArrayList<>();
                ArrayList<FileItem> validItems = new ArrayList<>();
                File file;
                for (FileItem item : result) {
                    file = item.getFile();
                    // Entries whose file is missing are collected and deleted in one batch call
                    // instead of one call per item.
                    if (!file.exists()) {
                        itemsToRemove.add(item);
                    } else {
                        validItems.add(item);
                    }
                }
                if (itemsToRemove.size() > 0) {
                    db.deletePlaylistDetails(itemsToRemove);
                    dataChanged = true;
                }
                return validItems;
            } catch (Exception e) {
                AppUtils.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<FileItem> result) {
            // Set before the window check, so the gated buttons work even if the result is
            // dropped.
            addEnabled = true;

            if (isWindowDestroyed()) {
                return;
            }

            if (result == null) {
                // Once set, search, the sort menu and adding stay blocked for the rest of this
                // instance; a later successful reload does not clear the flag.
                loadFailed = true;
                AppUtils.showToast(PlaylistDetailActivity.this, R.string.iap_system_fail);
                emptyText.setText(R.string.l_no_file);
            } else if (result.isEmpty()) {
                allFiles.clear();
                refreshFilteredList();
                emptyText.setText(R.string.l_no_file);
            } else {
                allFiles.clear();
                allFiles.addAll(result);
                // The saved sort is applied to the loaded items before filtering, so the first
                // display is already in the playlist's order.
                sortList(allFiles, playlist.getSortOrder());
                refreshFilteredList();
            }
        }
    }

    private void loadFilesAsync() {
        // Shows the loading text in the empty-state view until onPostExecute replaces it. Reloads
        // from onResume and onActivityResult run the task directly and skip this step.
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.progress_dialog_loading);
        new LoadFilesTask().execute();
    }

    /**
     * Returns files itself, not a copy, when the query is null or empty. Otherwise leading space
     * characters are dropped, while inner and trailing ones are kept, and the rest is lowercased
     * in the default locale. The result holds each item whose file name contains that keyword. For
     * example, "  Mi ke" becomes "mi ke". A query made only of spaces gives an empty keyword,
     * which matches every item with a non-null file.
     */
    public ArrayList<FileItem> filterFiles(ArrayList<FileItem> files, String query) {
        char c;
        if (query == null || query.isEmpty()) {
            return files;
        }

        ArrayList<FileItem> filtered = new ArrayList<>();
        String trimmed = "";
        boolean spaceSeen = false;

        for (int i = 0; i < query.length(); i++) {
            c = query.charAt(i);
            // spaceSeen turns true at the first character that is not a space, and from then on
            // spaces are copied too.
            if (Character.isSpaceChar(c)) {
                if (spaceSeen) {
                    trimmed = trimmed + query.charAt(i);
                }
            } else {
                trimmed = trimmed + query.charAt(i);
                spaceSeen = true;
            }
        }

        String keyword = trimmed.toLowerCase(Locale.getDefault());
        if (query.length() == 0) {
            return filtered;
        }

        for (FileItem file : files) {
            // Items without a File never match a non-empty query.
            boolean match = file.getFile() != null
                    && file.getFile().getName().toLowerCase(Locale.getDefault()).contains(keyword);
            if (match) {
                filtered.add(file);
            }
        }
        return filtered;
    }

    /**
     * Brings the main screen to the front without finishing this activity.
     */
    private void goToMainScreen() {
        Intent intent = new Intent(thisActivity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void hideSortOptions() {
        sortOptionLayout.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE rather than GONE keeps the space of the hidden tick, so the rows do not shift.
     */
    private void updateDirectionIcons(boolean ascending) {
        if (ascending) {
            ascendingIcon.setVisibility(View.VISIBLE);
            descendingIcon.setVisibility(View.INVISIBLE);
        } else {
            ascendingIcon.setVisibility(View.INVISIBLE);
            descendingIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All five ticks are hidden first, then the one for the magnitude is shown; a magnitude
     * outside 1 to 5 leaves none visible.
     */
    private void updateSortIcons(int sortOrder) {
        sortByDateIcon.setVisibility(View.INVISIBLE);
        sortByNameIcon.setVisibility(View.INVISIBLE);
        sortByDurationIcon.setVisibility(View.INVISIBLE);
        sortBySizeIcon.setVisibility(View.INVISIBLE);
        sortByManualIcon.setVisibility(View.INVISIBLE);

        int type = Math.abs(sortOrder);

        if (type == 3) {
            sortByDateIcon.setVisibility(View.VISIBLE);
        } else {
            if (type == 1) {
                sortByNameIcon.setVisibility(View.VISIBLE);
            } else {
                if (type == 4) {
                    sortByDurationIcon.setVisibility(View.VISIBLE);
                } else {
                    if (type == 2) {
                        sortBySizeIcon.setVisibility(View.VISIBLE);
                    } else {
                        if (type == 5) {
                            sortByManualIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Changes the sort field while keeping the current direction. Choosing the field already in
     * use only closes the panel. For example, with -3 stored, choosing field 1 stores -1.
     */
    private void applySortField(int field) {
        if (Math.abs(playlist.getSortOrder()) == field) {
            sortOptionLayout.setVisibility(View.GONE);
            return;
        }
        // Drag reordering is allowed only for field 5 with no search text, because a filtered list
        // would give new positions to only some of the items.
        if (field == 5 && searchInput.getText().toString().trim().isEmpty()) {
            adapter.setDragEnabled(true);
        } else {
            adapter.setDragEnabled(false);
        }
        if (playlist.getSortOrder() < 0) {
            field = -field;
        }
        // The new value is saved to the database first, then set on the in-memory playlist, then
        // used to re-sort.
        VoiceDatabase.getInstance(this).updatePlaylistSort(playlist.getId(), field);
        playlist.setSortOrder(field);
        dataChanged = true;
        resortAndRefresh();
        updateSortIcons(field);
        sortOptionLayout.setVisibility(View.GONE);
    }

    /**
     * The stored value is negated only when the requested direction differs from the playlist's
     * current one; choosing the current direction just closes the panel.
     */
    private void applySortDirection(boolean ascending) {
        if (playlist.isAscending() ^ ascending) {
            playlist.setSortOrder(-playlist.getSortOrder());
            dataChanged = true;
            VoiceDatabase.getInstance(this).updatePlaylistSort(playlist.getId(), playlist.getSortOrder());
            resortAndRefresh();
            updateDirectionIcons(ascending);
        }
        sortOptionLayout.setVisibility(View.GONE);
    }

    /**
     * When displayedFiles is empty nothing is re-filtered, since a new order cannot change which
     * items match the search.
     */
    private void resortAndRefresh() {
        sortList(allFiles, playlist.getSortOrder());
        if (!displayedFiles.isEmpty()) {
            ArrayList<FileItem> filtered = filterFiles(allFiles, searchInput.getText().toString());
            displayedFiles.clear();
            displayedFiles.addAll(filtered);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Queues a save of the current order. A snapshot list is taken so later changes to
     * displayedFiles do not alter what this task writes. Any earlier task still waiting is
     * cancelled, so only the newest order is written.
     */
    private void saveOrderInBackground(ArrayList<FileItem> files) {
        if (pendingSaveTask != null) {
            pendingSaveTask.cancel();
        }

        pendingSaveTask = new SaveOrderTask(new ArrayList<>(files));

        // Create executor lazily if null
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Submit the task
        executor.submit(pendingSaveTask);
    }

    @Override
    public void onPlay(FileItem item, int position) {
        // Marks that playback comes from a playlist, and passes the shown, filtered list with the
        // tapped index to the player.
        RecorderPreference.setPlayingPlaylist(this, true);
        launchedPlayer = true;
        PlayerActivity.startPlaylist(this, displayedFiles, position);
    }

    /**
     * Called after a drag. Each shown item gets an order index in the current direction, then the
     * full list is re-sorted and the order is saved. Ascending, index i gets order i. Descending,
     * the order counts from the end: with three items, index 2 gets 0, index 1 gets 1 and index 0
     * gets 2.
     */
    @Override
    public void onOrderChanged() {
        int order = 0;
        if (playlist.isAscending()) {
            for (int i = 0; i < displayedFiles.size(); i++) {
                displayedFiles.get(i).setOrder(i);
            }
        } else {
            for (int i = displayedFiles.size() - 1; i >= 0; i--) {
                displayedFiles.get(i).setOrder(order);
                order++;
            }
        }
        // Drag only runs with no search text, so the shown list holds every item: the full list
        // takes the new order too, or a later search would show the old one.
        sortList(allFiles, playlist.getSortOrder());
        saveOrderInBackground(displayedFiles);
    }

    @Override
    public void showItemOptions(final FileItem item, final int position) {
        // Only one options dialog is kept; an open one is closed before the new one replaces it.
        if (optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
        optionsDialog = new Dialog(this, R.style.Theme_Dialog);
        optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        optionsDialog.setContentView(R.layout.dialog_list_item_click);
        TextView dialogTitle = optionsDialog.findViewById(R.id.dialog_title);
        LinearLayout dialogDelete = optionsDialog.findViewById(R.id.dialog_delete);
        LinearLayout dialogRename = optionsDialog.findViewById(R.id.dialog_rename);
        LinearLayout dialogCancel = optionsDialog.findViewById(R.id.dialog_view_remove);
        this.selectedPath = item.getPath();
        dialogTitle.setText(item.getFile().getName());
        dialogCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();
            }
        });

        dialogRename.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestRename(item);
                optionsDialog.dismiss();
            }
        });

        dialogDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete is handed to requestDelete; the list update comes later through
                // onFileDeleted, which removes the item by object.
                requestDelete(item, 0);
                optionsDialog.dismiss();
            }
        });

        optionsDialog.findViewById(R.id.dialog_view_detail).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();
                showFileDetails(selectedPath);
            }
        });
        optionsDialog.findViewById(R.id.dialog_play).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();
                // Play and share first check that the file still exists, and quietly close the
                // dialog if it does not.
                if (new File(selectedPath).exists()) {
                    onPlay(item, position);
                }
            }
        });
        optionsDialog.findViewById(R.id.dialog_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(selectedPath);
                if (!file.exists()) {
                    optionsDialog.dismiss();
                    return;
                }
                shareFile(file);
                optionsDialog.dismiss();
            }
        });
        optionsDialog.findViewById(R.id.dialog_cut).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();
                openRingtoneEditor(selectedPath);
            }
        });
        ViewGroup ringtoneRow = optionsDialog.findViewById(R.id.dialog_view_ringtone);
        // The ringtone row and its divider are hidden when AppUtils reports that ringtone use is
        // not available for this path.
        if (AppUtils.isRingtoneUnavailable(this, selectedPath)) {
            ringtoneRow.setVisibility(View.GONE);
            optionsDialog.findViewById(R.id.line_ringtone).setVisibility(View.GONE);
        }
        ringtoneRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsRingtone(selectedPath);
                optionsDialog.dismiss();
            }
        });
        // Removes the entry from the playlist only; removeFromPlaylist does not touch the file on
        // disk.
        optionsDialog.findViewById(R.id.dialog_remove_from_playlist).setOnClickListener(v -> removeFromPlaylist(item, position, v));

        // Closes the sort panel so it is not left open behind the dialog.
        hideSortOptions();
        optionsDialog.show();
    }

    /**
     * A new name can change both the name sort and whether the item matches the search, so the
     * list is re-sorted and re-filtered.
     */
    @Override
    public void onFileRenamed(String oldName, String newName) {
        sortList(allFiles, playlist.getSortOrder());
        refreshFilteredList();
    }

    /**
     * The item is removed from each list by object rather than by position. The file list screen
     * is also told to refresh.
     */
    @Override
    public void onFileDeleted(FileItem item, int position) {
        dataChanged = true;
        allFiles.remove(item);
        displayedFiles.remove(item);

        if (displayedFiles.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.l_no_file);
        }
        adapter.notifyDataSetChanged();
        ListFileActivity.sendListChanged(this);
    }

    /**
     * Adds the chosen files to the playlist in the database, then merges them into allFiles on the
     * UI thread.
     */
    private class AddFilesTask extends AsyncTask<ArrayList<FileItem>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(ArrayList<FileItem>... files) {
            try {
                VoiceDatabase db = VoiceDatabase.getInstance(PlaylistDetailActivity.this);
                db.addVoicesToPlaylist(playlist.getId(), files[0]);
                dataChanged = true;
                return true;
            } catch (Exception e) {
                AppUtils.logException(e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (isWindowDestroyed()) {
                return;
            }

            if (!result) {
                AppUtils.showToast(PlaylistDetailActivity.this, R.string.iap_system_fail);
                return;
            }
            // The files are read again from SelectFileActivity's static selection at this point,
            // not from the list the task was given.
            allFiles.addAll(SelectFileActivity.getSelectedFiles());
            sortList(allFiles, playlist.getSortOrder());
            refreshFilteredList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The circular progress view is shown only while a recording is running.
        if (BaseRecorderService.isCurrentlyRecording()) {
            FileNameUtils.showRecordingProgress(thisActivity, progressView);
        } else {
            progressView.setVisibility(View.GONE);
        }
        sortOptionLayout.setVisibility(View.GONE);
        keepScreenOn();
        // Returning from the player triggers one reload from the database, and the result is
        // reported as changed.
        if (launchedPlayer) {
            launchedPlayer = false;
            dataChanged = true;
            new LoadFilesTask().execute();
        }
        AdManager.onActivityResumed(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 comes from openAddFiles; the selection is written in the background and then
        // merged in. Code 101 with RESULT_OK reloads the whole list.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                new AddFilesTask().execute(SelectFileActivity.getSelectedFiles());
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                dataChanged = true;
                new LoadFilesTask().execute();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back first closes the search box, then the sort panel, and only after that leaves the
     * screen, setting RESULT_OK if anything changed.
     */
    @Override
    public void onBackPressed() {
        if (searchLayout.isShown()) {
            sortOptionLayout.setVisibility(View.GONE);
            searchInput.clearFocus();
            // Clearing the text fires the TextWatcher, which restores the full list and the drag
            // setting for manual sort.
            searchInput.setText("");
            searchButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconSearchNot));
            searchLayout.setVisibility(View.GONE);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        } else if (sortOptionLayout.isShown()) {
            sortOptionLayout.setVisibility(View.GONE);
        } else {
            if (this.dataChanged) {
                setResult(RESULT_OK);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_playlist_detail);
        try {
            // Without a readable playlist the activity finishes before any view is looked up or
            // any listener is set.
            playlist = (Playlist) getIntent().getSerializableExtra("PARAM_PLAYLIST");
            if (playlist == null) {
                finish();
                return;
            }
        } catch (Exception e) {
            finish();
            return;
        }
        thisActivity = this;
        fileList = findViewById(R.id.listview_file);
        searchLayout = findViewById(R.id.layout_search);
        searchInput = findViewById(R.id.edt_seach);
        clearSearchButton = findViewById(R.id.image_delete_search);
        hideSearchButton = findViewById(R.id.tv_hide_box_search);
        searchButton = findViewById(R.id.btn_search_top_bar);
        menuButton = findViewById(R.id.image_menu);
        backButton = findViewById(R.id.btn_back);
        emptyText = findViewById(R.id.tv_no_file);
        bottomLayout = findViewById(R.id.layout_bottom);

        sortOptionLayout = findViewById(R.id.layout_sort_option);
        sortByDateLayout = findViewById(R.id.layout_sort_by_date);
        sortByNameLayout = findViewById(R.id.layout_sort_by_name);
        sortByDurationLayout = findViewById(R.id.layout_sort_by_duration);
        sortBySizeLayout = findViewById(R.id.layout_sort_by_size);
        sortByManualLayout = findViewById(R.id.layout_sort_by_manual);
        ascendingLayout = findViewById(R.id.layout_sort_ascending);
        descendingLayout = findViewById(R.id.layout_sort_descending);
        sortByDateIcon = findViewById(R.id.image_sort_by_date);
        sortByNameIcon = findViewById(R.id.image_sort_by_name);
        sortByDurationIcon = findViewById(R.id.image_sort_by_duration);
        sortBySizeIcon = findViewById(R.id.image_sort_by_size);
        sortByManualIcon = findViewById(R.id.image_sort_by_manual);
        ascendingIcon = findViewById(R.id.image_sort_ascending);
        descendingIcon = findViewById(R.id.image_sort_descending);
        recorderTab = findViewById(R.id.btn_tab_recorder);

        totalFilesText = findViewById(R.id.total_files);

        if (searchInput != null) {
            searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        hideSearchButton.setOnClickListener(searchClickListener);
        searchButton.setOnClickListener(searchClickListener);
        backButton.setOnClickListener(backClickListener);
        recorderTab.setOnClickListener(recorderTabClickListener);
        progressView = findViewById(R.id.circle_progress_new);
        findViewById(R.id.tab_file_list).setOnClickListener(this::openFileList);
        allFiles = new ArrayList<>();
        displayedFiles = new ArrayList<>();
        adapter = new RecordAdapter(this, displayedFiles, this);
        // Drag starts enabled only when the saved sort is manual (magnitude 5), and the
        // ItemTouchHelper below supplies the drag gestures.
        adapter.setDragEnabled(Math.abs(playlist.getSortOrder()) == 5);
        ItemTouchCallback touchCallback = new ItemTouchCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        adapter.setItemTouchHelper(touchHelper);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        fileList.setAdapter(adapter);
        touchHelper.attachToRecyclerView(fileList);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();
                if (query.isEmpty()) {
                    clearSearchButton.setVisibility(View.GONE);
                } else {
                    clearSearchButton.setVisibility(View.VISIBLE);
                }
                // The earlier drag state is recorded so the adapter is notified when the state
                // flips and rows are rebound.
                boolean needRefresh = adapter.isDragEnabled();
                // Search text that is only spaces counts as empty here, so drag is kept for manual
                // sort.
                if (query.trim().isEmpty()) {
                    adapter.setDragEnabled(Math.abs(playlist.getSortOrder()) == 5);
                } else {
                    adapter.setDragEnabled(false);
                }
                if (adapter.isDragEnabled() ^ needRefresh) {
                    adapter.notifyDataSetChanged();
                }
                refreshFilteredList();
            }
        });
        searchInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the search field closes the sort panel. Returning false lets the field
                // handle the touch normally.
                sortOptionLayout.setVisibility(View.GONE);
                return false;
            }
        });
        clearSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sort panel stays closed until the first load finishes, and shows a toast
                // instead if that load failed.
                if (!addEnabled) {
                    return;
                }
                if (loadFailed) {
                    AppUtils.showToast(PlaylistDetailActivity.this, R.string.iap_system_fail);
                } else if (sortOptionLayout.isShown()) {
                    sortOptionLayout.setVisibility(View.GONE);
                } else {
                    sortOptionLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        sortByDateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field codes follow sortList: 1 is name, 2 size, 3 date, 4 duration and 5 the
                // manual order.
                applySortField(3);
            }
        });

        sortByNameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applySortField(1);
            }
        });

        sortByDurationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applySortField(4);
            }
        });
        sortBySizeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applySortField(2);
            }
        });

        sortByManualLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applySortField(5);
            }
        });
        ascendingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applySortDirection(true);
            }
        });
        descendingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applySortDirection(false);
            }
        });
        findViewById(R.id.bt_add).setOnClickListener(this::openAddFiles);

        // Set initial UI state
        updateTotalCount();
        updateSortIcons(playlist.getSortOrder());
        updateDirectionIcons(playlist.isAscending());
        loadFilesAsync();

        // Posting the banner load runs it after onCreate returns, so it is not part of layout
        // setup.
        new Handler().post(this::showBannerIfAllowed);
    }

    @Override
    public void onPause() {
        // adView belongs to the base class and may be null when no banner has loaded.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        // Resets a static selection held by FileListAdapter, so it does not carry over to the next
        // screen that uses it.
        FileListAdapter.setSelectedPosition(-1);
        super.onDestroy();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context passes through RecorderApp.helper.applyLocale before it is attached, so
        // resources follow that helper's locale.
        super.attachBaseContext(RecorderApp.helper.applyLocale(newBase));
    }

    /**
     * Despite its name, this method puts the playlist name in the total_files view and counts
     * nothing.
     */
    public void updateTotalCount() {
        totalFilesText.setText(playlist.getName());
    }
}
