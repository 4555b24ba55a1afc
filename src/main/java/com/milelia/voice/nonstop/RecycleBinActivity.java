/*
 * Lists the recordings that sit in the trash and lets the user play, restore or permanently delete
 * one of them, view its details, or empty the whole trash. onCreate builds the adapter from
 * loadTrashFiles, which reads the moved voices from VoiceDatabase and purges any beyond the
 * configured trash size; initViews then wires the buttons and notes. Item actions go through
 * showFileMenu to a confirmation dialog. Each confirmed action does its file and database work in
 * an AsyncTask and updates the adapter and title count on the UI thread, but only while the window
 * is still alive. selectedFile records which item the inherited player has loaded, so deleting or
 * restoring that item resets the player first.
 */
package com.milelia.voice.nonstop;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milelia.voice.nonstop.mediaplayer.SimplePlayerActivity;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.FileItem;
import unnamed.FileNameUtils;
import unnamed.TrashAdapter;
import unnamed.VoiceDatabase;

public class RecycleBinActivity extends SimplePlayerActivity {
    public ImageView backButton;
    public ImageView clearAllButton;
    public TrashAdapter adapter;
    public ListView listView;

    public TextView noteText;

    public TextView noteOffText;
    /**
     * The item last passed to setSelectedFile. The delete and restore dialogs compare it by
     * reference to decide whether playback must be stopped.
     */
    public FileItem selectedFile;
    public TextView totalFilesText;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_recycle_bin);
        // The adapter has to exist before initViews, because initViews reads adapter.getCount()
        // for the title and for the clear-all button; swapping these two lines would throw a
        // NullPointerException.
        this.adapter = new TrashAdapter(this, loadTrashFiles());
        initViews();
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onDestroy() {
        this.player.release();
        super.onDestroy();
    }

    @Override
    public void initViews() {
        super.initViews();
        this.listView = findViewById(R.id.listview);
        this.totalFilesText = findViewById(R.id.total_files);
        this.clearAllButton = findViewById(R.id.btn_clear_all);
        this.backButton = findViewById(R.id.btn_back);
        this.noteText = findViewById(R.id.tv_note);
        this.noteOffText = findViewById(R.id.tv_note_off);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecycleBinActivity.this.onBackPressed();
            }
        });
        this.clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is paused before the confirmation dialog opens, so nothing keeps
                // playing while the user decides.
                RecycleBinActivity.this.pausePlayback();
                RecycleBinActivity.this.showDeleteAllDialog();
            }
        });
        updateTitleCount();
        // The off-note is shown only when the trash function is disabled in preferences.
        if (RecorderPreference.isTrashFunctionEnabled(this)) {
            this.noteOffText.setVisibility(View.GONE);
        } else {
            this.noteOffText.setVisibility(View.VISIBLE);
        }
        if (this.adapter.getCount() <= 0) {
            // INVISIBLE hides the button but keeps its layout space; this check runs only
            // once, at creation.
            this.clearAllButton.setVisibility(View.INVISIBLE);
        }
        // The note combines string resources with the configured trash size. With a size of 50 it
        // reads "<tr_note_trash> 50 <st_files>. <tr_note_trash_2>".
        String note = (getString(R.string.tr_note_trash) + " " + RecorderPreference.getFileTrashSize(this)) + " " + getString(R.string.st_files) + ". " + getString(R.string.tr_note_trash_2);
        this.noteText.setText(note);
    }

    @Override
    public void showSongInfo() {
        super.showSongInfo();
        // The note is hidden while track info is shown, and showPlayError below brings it back.
        this.noteText.setVisibility(View.GONE);
    }

    @Override
    public void showPlayError() {
        super.showPlayError();
        this.noteText.setVisibility(View.VISIBLE);
    }

    /**
     * Comparison is by reference, so tapping the item that is already selected does not restart
     * it. A null argument does nothing only while nothing is selected; otherwise getFile() would
     * be called on null.
     */
    public void setSelectedFile(FileItem fileItem) {
        if (this.selectedFile != fileItem) {
            this.selectedFile = fileItem;
            playFile(fileItem.getFile());
        }
    }

    /**
     * Does nothing for a null item or a null file. Restore and delete pause playback before
     * opening their dialogs; details does not.
     */
    public void showFileMenu(FileItem fileItem) {
        if (fileItem != null && fileItem.getFile() != null) {
            Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_menu_trash_file);
            TextView nameText = dialog.findViewById(R.id.tv_song);
            View restoreRow = dialog.findViewById(R.id.ln_restore);
            View deleteRow = dialog.findViewById(R.id.ln_delete);
            View detailRow = dialog.findViewById(R.id.ln_detail);
            nameText.setText(fileItem.getFile().getName());
            restoreRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RecycleBinActivity.this.pausePlayback();
                    RecycleBinActivity.this.showRestoreDialog(fileItem);
                    dialog.dismiss();
                }
            });
            deleteRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RecycleBinActivity.this.pausePlayback();
                    RecycleBinActivity.this.showDeleteFileDialog(fileItem);
                    dialog.dismiss();
                }
            });
            detailRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RecycleBinActivity.this.showFileDetailDialog(fileItem);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    public final void updateTitleCount() {
        // With three items in the adapter this yields "<tr_trash> [3]".
        String title = getString(R.string.tr_trash) + " [" + this.adapter.getCount() + "]";
        this.totalFilesText.setText(title);
    }

    /**
     * Called from the restore dialog's background task. It returns false when no free path exists
     * (an empty string) or when renameTo fails. The database is updated only after the file has
     * actually moved, and both the new path and the item's own path are media-scanned so the media
     * index can pick up the change.
     */
    public final boolean restoreFile(FileItem fileItem) {
        String restorePath = findRestorePath(fileItem);
        if (restorePath.isEmpty() || !fileItem.getFile().renameTo(new File(restorePath))) {
            return false;
        }
        FileNameUtils.scanMedia(this, restorePath);
        FileNameUtils.scanMedia(this, fileItem.getPath());
        VoiceDatabase.getInstance(this).restoreVoice(fileItem, restorePath);
        return true;
    }

    // Picks a free path in the original folder, adding a "Recycle_N_" prefix while the name is taken.
    public final String findRestorePath(FileItem fileItem) {
        RandomAccessFile randomAccessFile;
        // An item with no recorded original folder is restored into the current recording
        // location.
        String folder = fileItem.getOriginalFolder();
        if (folder.isEmpty()) {
            folder = RecorderPreference.getRecordLocation(this);
        }
        int i = 0;
        // Tries up to 101 candidates: first the plain name, then Recycle_1_ through Recycle_100_.
        // If "a.mp3" and "Recycle_1_a.mp3" both exist, the result is folder/Recycle_2_a.mp3. A
        // candidate counts as taken when it opens for reading, and any exception counts as free.
        while (i <= 100) {
            String candidate = i > 0 ? folder + "/Recycle_" + i + "_" + fileItem.getFile().getName() : folder + "/" + fileItem.getFile().getName();
            try {
                randomAccessFile = new RandomAccessFile(new File(candidate), "r");
            } catch (Exception notFound) {
                randomAccessFile = null;
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException closeError) {
                }
                i++;
            } else {
                return candidate;
            }
        }
        // Reached only when all 101 candidates are taken; restoreFile treats the empty string as a
        // failure.
        return "";
    }

    // Sorted by timestamp, descending; items beyond the trash limit are purged.
    public final ArrayList<FileItem> loadTrashFiles() {
        // The database result is copied into a new list, so sorting and removing do not touch the
        // database's own list.
        ArrayList<FileItem> trashFiles = new ArrayList<>(VoiceDatabase.getInstance(this).getMovedVoices());
        int trashLimit = RecorderPreference.getFileTrashSize(this);
        Collections.sort(trashFiles, (first, second) -> compareByTimestamp(first, second));
        // The list is sorted newest first, so this loop drops the oldest entries past the limit,
        // working from the end so earlier indices stay valid. With 12 items and a limit of 10,
        // indices 11 and 10 are removed, and their files are deleted, dropped from the trash
        // records and rescanned. Lists at or under the limit are left as they are.
        for (int index = trashFiles.size() - 1; index >= trashLimit; index--) {
            FileItem fileItem = trashFiles.get(index);
            trashFiles.remove(index);
            fileItem.getFile().delete();
            AppUtils.removeFromTrash(this, fileItem);
            FileNameUtils.scanMedia(this, fileItem.getFile().getPath());
        }
        return trashFiles;
    }

    /**
     * Orders items by trash time, descending. The long difference is tested by sign instead of
     * being cast to int, so large gaps cannot truncate to the wrong sign. For example, trash times
     * 2000 and 1000 give a difference of 1000, which returns -1, so the newer item sorts first.
     */
    public static int compareByTimestamp(FileItem fileItem, FileItem fileItem2) {
        long difference = fileItem.getTrashTime() - fileItem2.getTrashTime();
        if (difference < 0) {
            return 1;
        }
        return difference != 0 ? -1 : 0;
    }

    public final void showDeleteAllDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_multi_file);
        TextView cancelText = dialog.findViewById(R.id.tv_cancel);
        TextView okText = dialog.findViewById(R.id.tv_ok);
        TextView messageText = dialog.findViewById(R.id.dialog_msg);
        ((TextView) dialog.findViewById(R.id.dialog_multi_title)).setText(getString(R.string.confirm_delete_multi_file_title) + " " + this.adapter.getCount());
        messageText.setText(getString(R.string.tr_title_dialog_delete));
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The player is reset before the files are cleared, so nothing is left holding a
                // file that is about to be removed.
                RecycleBinActivity.this.player.resetPlayer();
                RecycleBinActivity.this.showProcessingDlg();
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    public Void doInBackground(Void... voidArr) {
                        RecycleBinActivity.this.adapter.clearAll();
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        // The activity may be gone by the time the background work ends; in that
                        // case the views are left untouched.
                        if (!RecycleBinActivity.this.isWindowDestroyed()) {
                            RecycleBinActivity.this.hideProcessingDlg();
                            RecycleBinActivity.this.controlLayout.setVisibility(View.GONE);
                            RecycleBinActivity.this.noteText.setVisibility(View.VISIBLE);
                            // The adapter was cleared off the UI thread, so the list is refreshed
                            // here, followed by the title count.
                            RecycleBinActivity.this.adapter.notifyDataSetChanged();
                            RecycleBinActivity.this.updateTitleCount();
                        }
                    }
                }.execute(new Void[0]);
            }
        });
        dialog.show();
    }

    public final void showDeleteFileDialog(final FileItem fileItem) {
        if (fileItem != null && fileItem.getFile() != null) {
            final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_delete_trash_file);
            ((TextView) dialog.findViewById(R.id.name_file)).setText(fileItem.getFile().getName());
            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Playback is stopped and its controls hidden only when the item being deleted
                    // is the one currently loaded in the player.
                    if (fileItem == RecycleBinActivity.this.selectedFile) {
                        RecycleBinActivity.this.controlLayout.setVisibility(View.GONE);
                        RecycleBinActivity.this.noteText.setVisibility(View.VISIBLE);
                        RecycleBinActivity.this.player.resetPlayer();
                    }
                    dialog.dismiss();
                    RecycleBinActivity.this.showProcessingDlg();
                    new AsyncTask<Void, Integer, Boolean>() {
                        @Override
                        public Boolean doInBackground(Void... voidArr) {
                            boolean delete = fileItem.getFile().delete();
                            // A file that is already missing counts as deleted, so its stale
                            // database record can still be removed. The record is removed only
                            // once the file is gone.
                            if (!delete && !fileItem.getFile().exists()) {
                                delete = true;
                            }
                            if (delete) {
                                VoiceDatabase.getInstance(RecycleBinActivity.this).deleteMovedVoice(fileItem);
                            }
                            return delete;
                        }

                        @Override
                        public void onPostExecute(Boolean success) {
                            if (!RecycleBinActivity.this.isWindowDestroyed()) {
                                RecycleBinActivity.this.hideProcessingDlg();
                                if (success) {
                                    // On failure the item stays in the list and no message is
                                    // shown.
                                    RecycleBinActivity.this.adapter.removeItem(fileItem);
                                    RecycleBinActivity.this.updateTitleCount();
                                }
                            }
                        }
                    }.execute(new Void[0]);
                }
            });
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    public final void showFileDetailDialog(final FileItem fileItem) {
        if (fileItem != null && fileItem.getFile() != null) {
            Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_detail);
            File file = fileItem.getFile();
            String path = file.getPath();
            TextView nameText = dialog.findViewById(R.id.dialog_detail_name);
            nameText.setText(file.getName());
            TextView timeText = dialog.findViewById(R.id.dialog_detail_time_creat);
            // lastModified() is the file's modification time in milliseconds. It is formatted in
            // the default locale and time zone with two spaces between the date and the time.
            Date date = new Date(file.lastModified());
            timeText.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault()).format(date));
            TextView deleteTimeText = dialog.findViewById(R.id.dialog_detail_time_delete);
            // The delete time comes from the item's own record, and both the delete-time value and
            // its label are made visible here.
            deleteTimeText.setText(fileItem.getDeleteTime());
            deleteTimeText.setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.title_delete_time).setVisibility(View.VISIBLE);
            ((TextView) dialog.findViewById(R.id.dialog_detail_location)).setText(file.getPath() + "");
            ((TextView) dialog.findViewById(R.id.dialog_detail_size)).setText(MainActivity.formatFileSize(file.length()));
            TextView durationText = dialog.findViewById(R.id.dialog_detail_duration);
            try {
                durationText.setText(FileNameUtils.getDurationString(path));
            } catch (Exception e) {
                // Duration stays empty when it cannot be read.
            }
            dialog.show();
        }
    }

    public final void showRestoreDialog(final FileItem fileItem) {
        if (fileItem != null && fileItem.getFile() != null) {
            final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_restore_file);
            ((TextView) dialog.findViewById(R.id.name_file)).setText(fileItem.getFile().getName());
            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same rule as in the delete dialog: the player is reset only if this item is
                    // the one loaded.
                    if (fileItem == RecycleBinActivity.this.selectedFile) {
                        RecycleBinActivity.this.controlLayout.setVisibility(View.GONE);
                        RecycleBinActivity.this.noteText.setVisibility(View.VISIBLE);
                        RecycleBinActivity.this.player.resetPlayer();
                    }
                    dialog.dismiss();
                    RecycleBinActivity.this.showProcessingDlg();
                    new AsyncTask<Void, Integer, Boolean>() {
                        @Override
                        public Boolean doInBackground(Void... voidArr) {
                            // restoreFile renames the file and updates the database, so it runs
                            // here off the UI thread.
                            return Boolean.valueOf(RecycleBinActivity.this.restoreFile(fileItem));
                        }

                        @Override
                        public void onPostExecute(Boolean success) {
                            if (!RecycleBinActivity.this.isWindowDestroyed()) {
                                RecycleBinActivity.this.hideProcessingDlg();
                                if (success.booleanValue()) {
                                    RecycleBinActivity.this.adapter.removeItem(fileItem);
                                    RecycleBinActivity.this.updateTitleCount();
                                    // The change is broadcast to ListFileActivity only after a
                                    // successful restore.
                                    ListFileActivity.sendListChanged(RecycleBinActivity.this);
                                    return;
                                }
                                // On failure the item stays in the trash.
                                Toast.makeText(RecycleBinActivity.this, R.string.iap_system_fail, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute(new Void[0]);
                }
            });
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
