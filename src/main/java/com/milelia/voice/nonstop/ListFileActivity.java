/*
 * Shows the recorded audio files as a searchable, sortable list. Each file can be played, renamed,
 * deleted, shared, trimmed, set as a ringtone or added to a playlist, and several can be deleted
 * at once. loadFiles reads the files off the main thread into allFiles. files is the part of
 * allFiles that the search text lets through, ordered by the saved sort type, and it is the list
 * the adapter, playAt and the count work from. Search keystrokes, sort choices, deletions and the
 * list-changed broadcast all go back through filterByName, sortFiles, the adapter and updateCount.
 * Sort type and direction live in RecorderPreference, while selection mode, search and the menus
 * are only view visibility that the back key closes one layer at a time.
 */
package com.milelia.voice.nonstop;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelia.voice.nonstop.base.BaseRecorderService;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.progressbar.CircleProgress;
import com.util.lib.iap.IAPActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import unnamed.AdManager;
import unnamed.AdUtils;
import unnamed.AppUtils;
import unnamed.FileItem;
import unnamed.FileListAdapter;
import unnamed.FileNameUtils;
import unnamed.ResourceUtils;
import unnamed.VoiceDatabase;

@SuppressLint({"ClickableViewAccessibility"})
public class ListFileActivity extends BaseListActivity {
    // Set to the newest instance in onCreate and never cleared in this class, so it can still
    // point at a destroyed screen.
    public static ListFileActivity instance = null;
    public RelativeLayout searchLayout;
    public boolean destroyed;
    public LinearLayout menuLayout;
    public LinearLayout sortMenuLayout;
    public ImageView deleteTopIcon;
    public ImageView searchTopIcon;
    public LinearLayout removeAdsLayout;
    // Stays null until the search box first changes. filterByName treats null the same as an empty
    // query, so an unset search shows every file.
    public String searchText;
    public TextView noFileText;
    public String deleteModeText;
    public TextView searchHideText;
    public long startTime;
    public View recorderTab;
    public CircleProgress circleProgress;
    public ProgressBar loadingBar;
    public FileListAdapter adapter;
    // Set to this in onCreate and used as the Context for intents, preferences and dialogs.
    public ListFileActivity activity;
    // Path of the row whose action dialog was opened last. The dialog's detail, play, share, cut,
    // delete and ringtone actions read it when tapped, not when the dialog is built.
    public String selectedPath;
    public Dialog itemDialog;
    public ListView listView;
    public EditText searchEdit;
    public ImageView searchDeleteIcon;
    public ImageView searchIcon;
    public ImageView backIcon;
    public ImageView menuIcon;
    public LinearLayout sortOptionLayout;
    public LinearLayout sortByNameLayout;
    public LinearLayout sortByDurationLayout;
    public LinearLayout sortBySizeLayout;
    public LinearLayout sortByDateLayout;
    public LinearLayout sortAscendingLayout;
    public LinearLayout sortDescendingLayout;
    public ImageView sortAscendingIcon;
    public ImageView sortDescendingIcon;
    public ImageView sortByDateIcon;
    public ImageView sortBySizeIcon;
    public ImageView sortByNameIcon;
    public ImageView sortByDurationIcon;
    public LinearLayout bottomListLayout;
    public TextView totalFilesText;
    public TextView cancelListButton;
    public TextView okListButton;
    public LinearLayout bottomLayout;
    // Holds the date, name, duration and size check icons in that order (indices 0 to 3), filled
    // in onCreate. Only updateSortIcons uses it.
    public ImageView[] sortIcons = new ImageView[4];

    private static final String PARAM_VOICE_PATH = "PARAM_VOICE_PATH";
    // The package-qualified action keeps this broadcast apart from any other app's actions.
    // sendListChanged sends it and the receiver below listens for it.
    private static final String ACTION_LIST_FILE_CHANGED = "com.milelia.voice.nonstop.ListFileActivity_ACTION_LIST_FILE_CHANGED";

    // Receives the filtered and sorted list once a background load finishes. It is called on the
    // main thread from onPostExecute, so it may touch views.
    public interface FilesCallback {
        void onLoaded(ArrayList<FileItem> files);
    }

    // The list shown on screen: allFiles after the search filter and sort. When there is no search
    // text, filterByName returns allFiles itself, so the two fields then name the same list
    // object.
    public ArrayList<FileItem> files = new ArrayList<>();
    // Every recorded file from the latest load, before any filtering. Search filters start from
    // this list each time, so a shorter query widens the results again.
    public ArrayList<FileItem> allFiles = new ArrayList<>();

    // Reloads the whole list from storage when another screen sends the list-changed broadcast.
    // Unlike reloadFromStorage, it leaves selection mode as it is.
    public BroadcastReceiver listChangedReceiver = new BroadcastReceiver() {
        private void updateAdapter(ArrayList<FileItem> files) {
            ListFileActivity.this.adapter.setItems(files);
            ListFileActivity.this.updateCount();
        }

        @Override
        public void onReceive(Context receiverCtx, Intent receiverIntent) {
            // ACTION_LIST_FILE_CHANGED is the action that sendListChanged sends and onCreate
            // registers for.
            if (receiverIntent != null && ACTION_LIST_FILE_CHANGED.equals(receiverIntent.getAction())) {
                loadFiles(new FilesCallback() {
                    @Override
                    public void onLoaded(ArrayList<FileItem> files) {
                        updateAdapter(files);
                    }
                });
            }
        }
    };

    // Used by the cancel button of the selection bar. Only a tap on that button hides the bar, but
    // every tap also drops the search box's focus and keyboard, ends the adapter's selection and
    // closes the sort options.
    public View.OnClickListener cancelSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == cancelListButton) {
                setSelectionMode(false);
            }
            if (searchEdit.isFocused()) {
                searchEdit.clearFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
            adapter.setSelecting(false);
            sortOptionLayout.setVisibility(View.GONE);
        }
    };

    // The back arrow first leaves selection mode if it is active. Otherwise it goes to the main
    // screen, skipping the search and menu layers that onBackPressed closes.
    public View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (adapter != null && adapter.isSelecting()) {
                menuLayout.setVisibility(View.GONE);
                sortOptionLayout.setVisibility(View.GONE);
                setSelectionMode(false);
                adapter.setSelecting(false);
                return;
            }
            goToMain();
        }
    };

    // Bound to the OK button of the selection bar, whose label deleteModeListener sets to the
    // delete text.
    public View.OnClickListener deleteSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            confirmDeleteSelected();
        }
    };

    public View.OnClickListener sortMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            sortOptionLayout.setVisibility(View.VISIBLE);
        }
    };

    // Toggles the search bar. Closing it also clears the query, and the text watcher then
    // refilters, so the full list comes back. Opening it focuses the box and asks for the soft
    // keyboard.
    public View.OnClickListener searchToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);
            if (searchLayout.isShown()) {
                searchTopIcon.setImageResource(AppUtils.getAttrResId(ListFileActivity.this, R.attr.IconSearchNot));
                searchLayout.setVisibility(View.GONE);
                clearSearch();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                return;
            }
            searchTopIcon.setImageResource(AppUtils.getAttrResId(ListFileActivity.this, R.attr.IconSearch));
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    // Opens or closes multi-select delete mode from the top bar. The single-row highlight is reset
    // to -1 and any open menus, sort panel and keyboard are dismissed before the toggle.
    public View.OnClickListener deleteModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            deleteModeText = "";
            menuLayout.setVisibility(View.GONE);
            FileListAdapter.setSelectedPosition(-1);

            if (sortOptionLayout.getVisibility() == View.VISIBLE) {
                sortOptionLayout.setVisibility(View.GONE);
            }
            if (searchLayout.isShown()) {
                searchEdit.clearFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
            // A second tap leaves selection mode
            if (bottomListLayout.isShown()) {
                setSelectionMode(false);
                adapter.setSelecting(false);
                return;
            }
            // The OK label is set on each entry because the same bottom bar serves this delete
            // mode.
            okListButton.setText(getResources().getString(R.string.dialog_delete));
            setSelectionMode(true);
            adapter.setSelecting(true);
        }
    };

    // Closes the overflow menu before opening the recycle bin screen, so the menu is not still
    // open on return.
    public View.OnClickListener recycleBinListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            menuLayout.setVisibility(View.GONE);

            startActivity(new Intent(activity, RecycleBinActivity.class));
        }
    };

    public View.OnClickListener recorderTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goToMain();
        }
    };

    public View.OnClickListener playlistTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, PlaylistActivity.class);
            // finish() then removes this screen from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    // Opens the in-app purchase screen for removing ads. If launching throws, the exception is
    // caught and the tap has no visible effect.
    public View.OnClickListener removeAdsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                IAPActivity.launch(ListFileActivity.this, RemoveAdsActivity.class);
            } catch (Exception unused) {
            }
        }
    };

    // Callback target of the first load in onCreate: puts the loaded list in the adapter and
    // refreshes the count and empty view.
    private void onFilesLoaded(ArrayList<FileItem> files) {
        adapter.setItems(files);
        updateCount();
    }

    // Loads the banner only when the ad helpers allow a banner and the ad cooldown has passed. For
    // users who are not premium and are not exempted by policy, each such load also advances the
    // remove-ads prompt counter.
    private void loadBannerAds() {
        if (AdUtils.canShowBanner(this) && RecorderPreference.isAdsCooldownOver(this)) {
            loadIsBanner(R.id.ll_ads, getString(R.string.is_banner_list));
            if (!AdManager.isPremium(this) && !AdUtils.isAllowedByPolicy(this)) {
                checkRemoveAdsPrompt();
            }
        }
    }

    // Used after a reload that follows a multi-delete, so it first leaves selection mode on both
    // the views and the adapter, then shows the new list.
    private void refreshFiles(ArrayList<FileItem> items) {
        setSelectionMode(false);
        adapter.setSelecting(false);
        adapter.setItems(items);
        updateCount();
    }

    // Closes the row dialog first, then hands only the file path to the playlist picker through
    // the PARAM_VOICE_PATH extra.
    private void addToPlaylist(FileItem file, View anchor) {
        itemDialog.dismiss();
        Intent intent = new Intent(this, SelectPlaylistActivity.class);
        intent.putExtra(PARAM_VOICE_PATH, file.getPath());
        startActivity(intent);
    }

    // setPackage limits delivery to receivers inside this app's package, such as
    // listChangedReceiver.
    public static void sendListChanged(Context context) {
        Intent intent = new Intent(ACTION_LIST_FILE_CHANGED);
        intent.setPackage("com.milelia.voice.nonstop");
        context.sendBroadcast(intent);
    }

    // Only swaps which bars are visible. Callers also call adapter.setSelecting to change the rows
    // themselves, so the two must be kept in step.
    public final void setSelectionMode(final boolean isSelecting) {
        if (isSelecting) {
            bottomListLayout.setVisibility(View.VISIBLE);
            deleteTopIcon.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            bottomListLayout.setVisibility(View.GONE);
            deleteTopIcon.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    // Counts the selected items whose path matches a row in the adapter's current list. For
    // example, three selected files that are all shown give 3. A selected file that is not in the
    // current list adds nothing, and if the count is 0 the nothing-selected notice is shown
    // instead of the dialog.
    public final void confirmDeleteSelected() {
        int selectedCount = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            for (FileItem selected : adapter.getSelectedItems()) {
                FileItem item = adapter.getItems().get(i);
                if (selected.getPath().equals(item.getPath())) {
                    selectedCount++;
                }
            }
        }
        if (selectedCount <= 0) {
            AppUtils.showNothingSelected(activity);
            return;
        }
        // A transparent window background, so only the layout's own background shows.
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        // A transparent window background, so only the layout's own background shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete_multi_file);
        TextView tvCancel = dialog.findViewById(R.id.tv_cancel);
        TextView tvOk = dialog.findViewById(R.id.tv_ok);
        TextView tvMsg = dialog.findViewById(R.id.dialog_msg);
        TextView tvTitle = dialog.findViewById(R.id.dialog_multi_title);
        TextView tvCount = dialog.findViewById(R.id.tv_number_file);

        tvTitle.setText(getString(R.string.confirm_delete_multi_file_title_fix) + ":");
        // The leading space separates the number from the title text, for example " 3".
        tvCount.setText(" " + selectedCount);
        tvMsg.setText(getString(R.string.confirm_delete_multi_file_fix));
        TextView tvNote = dialog.findViewById(R.id.tv_note);
        tvNote.setVisibility(View.VISIBLE);
        // The note depends on the trash setting. With trash on, files go to the recycle bin. With
        // it off, deletion is permanent and the note is shown in red.
        if (RecorderPreference.isTrashFunctionEnabled(activity)) {
            tvNote.setText(R.string.delete_note_trash_on);
        } else {
            tvNote.setText(R.string.delete_note_trash_off);
            tvNote.setTextColor(ResourceUtils.getColor(this, R.color.red));
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The selection is copied before the background work starts, so later changes to
                // the adapter's selection do not change what gets deleted.
                final ArrayList<FileItem> toDeleteFiles = new ArrayList(adapter.getSelectedItems());
                showProcessingDlg();
                // Deletion runs off the main thread, with the processing dialog shown until it
                // ends.
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    public Void doInBackground(Void... voids) {
                        if (RecorderPreference.isTrashFunctionEnabled(activity)) {
                            AppUtils.deleteFiles(activity, toDeleteFiles, null);
                        } else {
                            for (FileItem currentItem : toDeleteFiles) {
                                // Without trash, the recent-list entry and the database row are
                                // removed only if the file was really deleted, so a failed delete
                                // leaves the file's records in place.
                                if (currentItem.getFile().delete()) {
                                    FileNameUtils.removeRecentEntry(activity, currentItem.getPath());
                                    VoiceDatabase.getInstance(activity).removeVoice(currentItem);
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        // The activity may be gone by the time the work ends, so the UI is only
                        // touched while the window still exists. reloadFromStorage then reads the
                        // disk again and leaves selection mode.
                        if (!isWindowDestroyed()) {
                            hideProcessingDlg();
                            reloadFromStorage();
                        }
                    }
                }.execute(new Void[0]);
            }
        });

        dialog.show();
    }

    // Builds the action dialog for one row. Any dialog still showing is dismissed first, so only
    // one is open and itemDialog always refers to the newest one.
    public void showItemDialog(FileItem current, int pos) {
        if (itemDialog != null && itemDialog.isShowing()) {
            itemDialog.dismiss();
        }
        itemDialog = new Dialog(this, R.style.Theme_Dialog);
        itemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        itemDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        itemDialog.setContentView(R.layout.dialog_list_item_click);
        TextView tvTitle = itemDialog.findViewById(R.id.dialog_title);
        final LinearLayout rename = itemDialog.findViewById(R.id.dialog_rename);
        final LinearLayout delete = itemDialog.findViewById(R.id.dialog_delete);
        final LinearLayout cancel = itemDialog.findViewById(R.id.dialog_view_remove);
        // The path is kept in a field that the detail, play, share, cut and ringtone actions read
        // when tapped. Rename, delete and add-to-playlist use the item passed in as current.
        selectedPath = current.getPath();
        // The title comes from the adapter row at pos, while the actions use current and
        // selectedPath, so pos must index the adapter's current items.
        tvTitle.setText(adapter.getItems().get(pos).getFile().getName());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemDialog.dismiss();
            }
        });
        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestRename(current);
                itemDialog.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position passed to requestDelete is looked up again by path, not taken from
                // pos, so it matches the adapter's list as it is at tap time.
                requestDelete(current, adapter.indexOfPath(selectedPath));
                itemDialog.dismiss();
            }
        });
        itemDialog.findViewById(R.id.dialog_view_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemDialog.dismiss();
                showFileDetails(selectedPath);
            }
        });
        itemDialog.findViewById(R.id.dialog_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemDialog.dismiss();
                File currentFile = new File(selectedPath);
                // A file that no longer exists on disk is not played. playAt also ignores any
                // index outside 0 to files.size() minus 1.
                if (currentFile.exists()) {
                    int pos = adapter.indexOfPath(selectedPath);
                    playAt(pos);
                }
            }
        });
        itemDialog.findViewById(R.id.dialog_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File currentFile = new File(selectedPath);
                // If the file has disappeared, the dialog simply closes without sharing.
                if (!currentFile.exists()) {
                    itemDialog.dismiss();
                    return;
                }
                shareFile(currentFile);
                itemDialog.dismiss();
            }
        });
        itemDialog.findViewById(R.id.dialog_cut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemDialog.dismiss();
                openRingtoneEditor(selectedPath);
            }
        });
        final ViewGroup containerRingTone = itemDialog.findViewById(R.id.dialog_view_ringtone);
        // Hides both the ringtone row and its divider line for paths AppUtils reports as
        // unavailable. The listener below is still attached, but a hidden row takes no taps.
        if (AppUtils.isRingtoneUnavailable(this, selectedPath)) {
            containerRingTone.setVisibility(View.GONE);
            itemDialog.findViewById(R.id.line_ringtone).setVisibility(View.GONE);
        }
        containerRingTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsRingtone(selectedPath);
                itemDialog.dismiss();
            }
        });
        // This container's id is dialog_remove_from_playlist, but its icon and text are set here
        // to the add action, and a tap adds the file to a playlist.
        ViewGroup containerAddPlaylist = itemDialog.findViewById(R.id.dialog_remove_from_playlist);
        ImageView iconPlaylist = itemDialog.findViewById(R.id.iv_item_playlist);
        TextView tvPlaylist = itemDialog.findViewById(R.id.tv_item_playlist);
        iconPlaylist.setImageResource(R.drawable.ic_menu_add_to_playlist);
        tvPlaylist.setText(R.string.add_to_playlist);
        containerAddPlaylist.setOnClickListener(v -> {
            addToPlaylist(current, v);
        });
        itemDialog.show();
    }

    // Both buttons close the dialog. OK first tries to open the purchase screen and ignores any
    // exception from it.
    public final void showRemoveAdsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_remove_ads);
        TextView ok = dialog.findViewById(R.id.btn_ok);
        TextView cancel = dialog.findViewById(R.id.btn_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    IAPActivity.launch(ListFileActivity.this, RemoveAdsActivity.class);
                } catch (Exception e) {
                }
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Shows the no-file message when there is no adapter or it has no rows. bringToFront draws the
    // message above the list in its parent.
    public final void updateEmptyView() {
        if (adapter == null || adapter.getCount() <= 0) {
            noFileText.setVisibility(View.VISIBLE);
            noFileText.setText(R.string.l_no_file);
            noFileText.bringToFront();
            return;
        }
        noFileText.setVisibility(View.GONE);
    }

    // Sorts the given list in place by last-modified time and returns the same list. Descending
    // order comes from swapping the arguments, not from reversing the result. Collections.sort is
    // stable, so files with equal times keep their previous order.
    public final ArrayList<FileItem> sortByDate(ArrayList<FileItem> orderedFileList, boolean ascending) {
        if (ascending) {
            Collections.sort(orderedFileList, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem fitem1, FileItem fitem2) {
                    return Long.valueOf(fitem1.getFile().lastModified()).compareTo(Long.valueOf(fitem2.getFile().lastModified()));
                }
            });
        } else {
            Collections.sort(orderedFileList, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem f1, FileItem f2) {
                    return Long.valueOf(f2.getFile().lastModified()).compareTo(Long.valueOf(f1.getFile().lastModified()));
                }
            });
        }
        return orderedFileList;
    }

    // Compares file names ignoring case, so "b.mp3" and "B.mp3" count as equal and keep their
    // previous order. Sorts in place and returns the same list.
    public ArrayList<FileItem> sortByName(ArrayList<FileItem> orderedFileList, boolean ascending) {
        if (ascending) {
            Collections.sort(orderedFileList, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem fItemComp1, FileItem fItemComp2) {
                    return fItemComp1.getFile().getName().compareToIgnoreCase(fItemComp2.getFile().getName());
                }
            });
        } else {
            Collections.sort(orderedFileList, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem e1, FileItem e2) {
                    return e2.getFile().getName().compareToIgnoreCase(e1.getFile().getName());
                }
            });
        }
        return orderedFileList;
    }

    // Orders by file length in bytes, read from disk on each comparison. Descending order swaps
    // which file's length is compared against which.
    public ArrayList<FileItem> sortBySize(ArrayList<FileItem> ordererFileList, boolean ascending) {
        if (ascending) {
            Collections.sort(ordererFileList, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem localfitem1, FileItem localfitem2) {
                    Long value1 = Long.valueOf(localfitem1.getFile().length());
                    return value1.compareTo(Long.valueOf(localfitem2.getFile().length()));
                }
            });
        } else {
            Collections.sort(ordererFileList, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem localfitem1, FileItem localfitem2) {
                    Long value1 = Long.valueOf(localfitem1.getFile().length());
                    return Long.valueOf(localfitem2.getFile().length()).compareTo(value1);
                }
            });
        }
        return ordererFileList;
    }

    // Index is into files, the filtered and sorted list, and the whole list is passed so the
    // player can move on from that position. Out-of-range indices start nothing.
    public void playAt(int index) {
        if (index >= 0 && index < files.size()) {
            PlayerActivity.startPlaylist(this, files, index);
        }
    }

    // Opens the main screen, clearing the task so this screen is not left behind it.
    public final void goToMain() {
        Intent intent = new Intent(activity, MainActivity.class);
        if (AppUtils.restoreFromMain) {
            AppUtils.restoreFromMain = false;
            // The restoreFromMain flag is consumed here, so it applies to one navigation only.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }

    // The remove-ads dialog appears once, when the counter reaches 3
    public final void checkRemoveAdsPrompt() {
        if (RecorderPreference.getShowAdsListview(activity) == 3) {
            showRemoveAdsDialog();
            int count = RecorderPreference.getShowAdsListview(activity);
            RecorderPreference.setShowAdsListview(activity, count + 1);
        } else if (RecorderPreference.getShowAdsListview(activity) < 3) {
            int count2 = RecorderPreference.getShowAdsListview(activity);
            RecorderPreference.setShowAdsListview(activity, count2 + 1);
        }
    }

    // Setting empty text fires the search text watcher, which restores the unfiltered, sorted
    // list.
    public final void clearSearch() {
        searchEdit.setText("");
        searchEdit.clearFocus();
    }

    // Shows the loading bar and reads the recorded files in the background. The search, delete and
    // menu icons stay disabled from onCreate until the first load finishes here.
    public final void loadFiles(final FilesCallback callback) {
        ListFileActivity.this.loadingBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Integer, ArrayList<FileItem>>() {

            @Override
            public ArrayList<FileItem> doInBackground(Void... params) {
                return FileNameUtils.getRecordedFiles(ListFileActivity.this);
            }

            @Override
            public void onPostExecute(ArrayList<FileItem> loadedFiles) {
                // If the window is already destroyed, the load result is dropped without touching
                // views or fields.
                if (ListFileActivity.this.isWindowDestroyed()) {
                    return;
                }
                ListFileActivity.this.loadingBar.setVisibility(View.GONE);
                searchTopIcon.setEnabled(true);
                deleteTopIcon.setEnabled(true);
                menuIcon.setEnabled(true);
                // allFiles is replaced, not merged, so each load fully reflects storage.
                allFiles = loadedFiles;

                // The current search text is applied again, so a reload keeps the user's filter.
                files = filterByName(allFiles, searchText);
                // The return value is not needed here because sortFiles sorts files in place.
                sortFiles(files, RecorderPreference.getSoftType(ListFileActivity.this));
                callback.onLoaded(files);
            }
        }.execute(new Void[0]);
    }

    // Closes both the overflow menu and the sort panel.
    public void hideSortOptions() {
        sortOptionLayout.setVisibility(View.GONE);
        menuLayout.setVisibility(View.GONE);
    }

    // Shows exactly one of the two direction check icons.
    public void updateSortOrderIcons(boolean ascending) {
        if (ascending) {
            ListFileActivity.this.sortAscendingIcon.setVisibility(View.VISIBLE);
            ListFileActivity.this.sortDescendingIcon.setVisibility(View.GONE);
            return;
        }
        ListFileActivity.this.sortAscendingIcon.setVisibility(View.GONE);
        ListFileActivity.this.sortDescendingIcon.setVisibility(View.VISIBLE);
    }

    // Back closes one layer at a time, in this order: selection mode, search bar, overflow menu,
    // sort panel. Only when none is open does it go to the main screen.
    @Override
    public void onBackPressed() {
        if (adapter != null && adapter.isSelecting()) {
            menuLayout.setVisibility(View.GONE);
            sortOptionLayout.setVisibility(View.GONE);
            setSelectionMode(false);
            adapter.setSelecting(false);
        } else if (searchLayout.isShown()) {
            menuLayout.setVisibility(View.GONE);
            sortOptionLayout.setVisibility(View.GONE);
            searchEdit.clearFocus();
            // Clearing the text fires the text watcher, which restores the full list before the
            // search bar is hidden.
            searchEdit.setText("");
            searchTopIcon.setImageResource(AppUtils.getAttrResId(this, R.attr.IconSearchNot));
            searchLayout.setVisibility(View.GONE);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        } else if (menuLayout.isShown()) {
            menuLayout.setVisibility(View.GONE);
        } else if (sortOptionLayout.isShown()) {
            sortOptionLayout.setVisibility(View.GONE);
        } else {
            goToMain();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_list_file);
        // activity and instance are set before any listener can run, because the listeners and
        // preference calls below use them.
        activity = this;
        instance = this;
        destroyed = false;
        this.startTime = System.currentTimeMillis();
        // Clears any single-row highlight kept by the adapter class.
        FileListAdapter.setSelectedPosition(-1);
        listView = findViewById(R.id.listview_file);
        loadingBar = findViewById(R.id.loading_progress);
        searchEdit = findViewById(R.id.edt_seach);
        if (searchEdit != null) {
            // NO_SUGGESTIONS keeps the keyboard from proposing words while searching file names.
            searchEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        searchDeleteIcon = findViewById(R.id.image_delete_search);
        searchHideText = findViewById(R.id.tv_hide_box_search);
        searchHideText.setOnClickListener(searchToggleListener);
        searchIcon = findViewById(R.id.btn_search_list);
        menuIcon = findViewById(R.id.image_menu);
        // The menu, delete and search icons stay disabled until loadFiles finishes, so they cannot
        // act on an empty list.
        menuIcon.setEnabled(false);
        backIcon = findViewById(R.id.btn_back);
        backIcon.setOnClickListener(this.backListener);
        bottomListLayout = findViewById(R.id.layout_bottom_list);
        cancelListButton = findViewById(R.id.btn_cancel_list);
        this.okListButton = findViewById(R.id.btn_ok_list);
        cancelListButton.setOnClickListener(this.cancelSelectionListener);
        this.okListButton.setOnClickListener(this.deleteSelectedListener);
        searchLayout = findViewById(R.id.layout_search);
        noFileText = findViewById(R.id.tv_no_file);
        deleteTopIcon = findViewById(R.id.btn_delete_top_bar);
        deleteTopIcon.setEnabled(false);
        searchTopIcon = findViewById(R.id.btn_search_top_bar);
        searchTopIcon.setEnabled(false);
        deleteTopIcon.setOnClickListener(this.deleteModeListener);
        searchTopIcon.setOnClickListener(this.searchToggleListener);
        this.removeAdsLayout = findViewById(R.id.tv_remove_ads);
        removeAdsLayout.setOnClickListener(this.removeAdsListener);
        // The remove-ads entry is shown only when the ad policy check does not already allow the
        // user to skip ads.
        if (AdUtils.isAllowedByPolicy(this)) {
            removeAdsLayout.setVisibility(View.GONE);
        } else {
            removeAdsLayout.setVisibility(View.VISIBLE);
        }
        menuLayout = findViewById(R.id.layout_menu_option);
        this.sortMenuLayout = findViewById(R.id.layout_menu_sort);
        sortMenuLayout.setOnClickListener(this.sortMenuListener);
        findViewById(R.id.layout_menu_recycle).setOnClickListener(this.recycleBinListener);
        bottomLayout = findViewById(R.id.layout_bottom);
        sortOptionLayout = findViewById(R.id.layout_sort_option);
        sortByDateLayout = findViewById(R.id.layout_sort_by_date);
        sortByNameLayout = findViewById(R.id.layout_sort_by_name);
        sortByDurationLayout = findViewById(R.id.layout_sort_by_duration);
        sortAscendingLayout = findViewById(R.id.layout_sort_ascending);
        sortDescendingLayout = findViewById(R.id.layout_sort_descending);
        sortBySizeLayout = findViewById(R.id.layout_sort_by_size);
        sortByDateIcon = findViewById(R.id.image_sort_by_date);
        sortByNameIcon = findViewById(R.id.image_sort_by_name);
        sortByDurationIcon = findViewById(R.id.image_sort_by_duration);
        sortBySizeIcon = findViewById(R.id.image_sort_by_size);
        sortAscendingIcon = findViewById(R.id.image_sort_ascending);
        sortDescendingIcon = findViewById(R.id.image_sort_descending);
        // The order here must match the sort codes minus one: date, name, duration, size.
        this.sortIcons[0] = sortByDateIcon;
        this.sortIcons[1] = sortByNameIcon;
        this.sortIcons[2] = sortByDurationIcon;
        this.sortIcons[3] = sortBySizeIcon;
        this.recorderTab = findViewById(R.id.btn_tab_recorder);
        this.recorderTab.setOnClickListener(this.recorderTabListener);
        findViewById(R.id.tab_setting).setOnClickListener(this.playlistTabListener);
        this.circleProgress = findViewById(R.id.circle_progress_new);
        this.totalFilesText = findViewById(R.id.total_files);
        updateSortOrderIcons(RecorderPreference.isSortAscending(this.activity));
        // The adapter starts with the still-empty files list, and loadFiles fills it later.
        this.adapter = new FileListAdapter(this, this.files);
        this.listView.setAdapter(this.adapter);

        // Filter and re-sort the list while the search text changes
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A new query is filtered again from allFiles, not from the current files. For
                // example, going from "rec1" back to "rec" shows every name containing "rec"
                // again.
                searchText = s.toString();
                // Both branches hide searchIcon, and only the clear icon depends on whether the
                // box is empty.
                if (s.toString().equals("")) {
                    searchDeleteIcon.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.GONE);
                } else {
                    searchDeleteIcon.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.GONE);
                }

                files = filterByName(allFiles, searchText);
                // sortFiles sorts in place and returns the same list, and the result is always
                // sorted again, even when the filter returned allFiles itself.
                files = sortFiles(files, RecorderPreference.getSoftType(ListFileActivity.this));
                adapter.setItems(files);
                updateCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // The clear icon toggles the keyboard, hiding it if the box has focus and showing it
        // otherwise, and always empties the query.
        searchDeleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchEdit.isFocused()) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                } else {
                    searchEdit.requestFocus();
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                }
                clearSearch();
            }
        });

        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap on the menu icon closes either open panel instead of reopening the
                // menu.
                if (menuLayout.isShown() || sortOptionLayout.isShown()) {
                    menuLayout.setVisibility(View.GONE);
                    sortOptionLayout.setVisibility(View.GONE);
                    return;
                }
                menuLayout.setVisibility(View.VISIBLE);
            }
        });
        sortByDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortOptionLayout.setVisibility(View.GONE);
                // A choice is saved and applied only if it differs from the stored type, so
                // tapping the current type just closes the panel.
                if (RecorderPreference.getSoftType(ListFileActivity.this.activity) != 1) {
                    RecorderPreference.setSoftType(ListFileActivity.this.activity, 1);
                    applySortFromPrefs();
                    updateSortIcons(RecorderPreference.getSoftType(ListFileActivity.this.activity));
                }
            }
        });

        sortByNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortOptionLayout.setVisibility(View.GONE);
                if (RecorderPreference.getSoftType(ListFileActivity.this.activity) != 2) {
                    RecorderPreference.setSoftType(ListFileActivity.this.activity, 2);
                    applySortFromPrefs();
                    updateSortIcons(RecorderPreference.getSoftType(ListFileActivity.this.activity));
                }
            }
        });

        // Duration sorting is done by AppUtils, through the same sortFiles path as the other
        // types.
        sortByDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortOptionLayout.setVisibility(View.GONE);
                if (RecorderPreference.getSoftType(ListFileActivity.this.activity) != 3) {
                    RecorderPreference.setSoftType(ListFileActivity.this.activity, 3);
                    applySortFromPrefs();
                    updateSortIcons(RecorderPreference.getSoftType(ListFileActivity.this.activity));
                }
            }
        });
        sortBySizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortOptionLayout.setVisibility(View.GONE);
                if (RecorderPreference.getSoftType(ListFileActivity.this.activity) != 4) {
                    RecorderPreference.setSoftType(ListFileActivity.this.activity, 4);
                    applySortFromPrefs();
                    updateSortIcons(RecorderPreference.getSoftType(ListFileActivity.this.activity));
                }
            }
        });
        sortAscendingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortOptionLayout.setVisibility(View.GONE);
                // The direction is saved first, because sortFiles reads the direction from
                // preferences, not from its arguments.
                if (!RecorderPreference.isSortAscending(ListFileActivity.this.activity)) {
                    RecorderPreference.setSortAscending(ListFileActivity.this.activity, true);
                    applySortFromPrefs();
                    updateSortOrderIcons(RecorderPreference.isSortAscending(ListFileActivity.this.activity));
                }
            }
        });
        sortDescendingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortOptionLayout.setVisibility(View.GONE);
                if (RecorderPreference.isSortAscending(ListFileActivity.this.activity)) {
                    RecorderPreference.setSortAscending(ListFileActivity.this.activity, false);
                    applySortFromPrefs();
                    updateSortOrderIcons(RecorderPreference.isSortAscending(ListFileActivity.this.activity));
                }
            }
        });
        // Shows the saved sort type's check icon before the first load.
        updateSortIcons(RecorderPreference.getSoftType(this));
        // The first load hands its result to onFilesLoaded, which leaves selection mode untouched.
        this.loadFiles(files -> onFilesLoaded(files));

        // Registered for the action that sendListChanged sends, and unregistered again in
        // onDestroy.
        AppUtils.registerAppReceiver(this, this.listChangedReceiver, new IntentFilter(ACTION_LIST_FILE_CHANGED));

        // Posting defers the banner and the remove-ads prompt until after onCreate returns and the
        // current main-thread message ends.
        new Handler().post(() -> loadBannerAds());
    }

    @Override
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        // Marks the screen as gone before the receiver is removed.
        destroyed = true;
        unregisterReceiver(this.listChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a recording is running, its progress is shown in the circle view each time the screen
        // comes back.
        if (BaseRecorderService.isCurrentlyRecording()) {
            FileNameUtils.showRecordingProgress(ListFileActivity.this.activity, this.circleProgress);
        }
        // Menus are closed on every resume, so an overlay left open before leaving is not shown
        // again.
        menuLayout.setVisibility(View.GONE);
        sortOptionLayout.setVisibility(View.GONE);
        keepScreenOn();
        if (this.adView != null) {
            this.adView.resume();
        }
    }

    @Override
    public void reloadIsBanner() {
        // Same conditions as loadBannerAds, but without advancing the remove-ads prompt counter.
        if (AdUtils.canShowBanner(this) && RecorderPreference.isAdsCooldownOver(this)) {
            loadIsBanner(R.id.ll_ads, getString(R.string.is_banner_list));
        }
    }

    @Override
    public void onFileDeleted(FileItem file, int position) {
        // When there is no search text, files and allFiles are the same list object, so removing
        // from it once is enough. Only a separate filtered list needs its own removal.
        allFiles.remove(file);
        if (files != allFiles) {
            files.remove(file);
        }
        adapter.notifyDataSetChanged();
        updateCount();
    }

    // Only redraws the rows from the current list objects, without reloading from storage or
    // sorting again.
    @Override
    public void onFileRenamed(String oldPath, String newPath) {
        adapter.notifyDataSetChanged();
    }

    // Reads storage again and then leaves selection mode through refreshFiles.
    public final void reloadFromStorage() {
        loadFiles(items -> refreshFiles(items));
    }

    // Re-sorts files in place by the saved type and direction, then tells the adapter its data
    // changed without passing a new list.
    public final void applySortFromPrefs() {
        sortFiles(files, RecorderPreference.getSoftType(this));
        adapter.notifyDataSetChanged();
    }

    // Leading spaces of the query are ignored; matching is case-insensitive
    public ArrayList<FileItem> filterByName(ArrayList<FileItem> originalFiles, String searchStr) {
        // With no query, the input list itself is returned rather than a copy, which is why files
        // can be the same object as allFiles.
        if (searchStr == null || searchStr.isEmpty()) {
            return originalFiles;
        }
        ArrayList<FileItem> result = new ArrayList<>();
        boolean beginString = false;
        String s = "";
        for (int i = 0; i < searchStr.length(); i++) {
            if (Character.isSpaceChar(searchStr.charAt(i))) {
                if (beginString) {
                    s = s + searchStr.charAt(i);
                }
            } else {
                beginString = true;
                s = s + searchStr.charAt(i);
            }
        }
        // Lowercasing uses the device locale for both the query and the names, so the two are
        // compared the same way. For example, "  My Rec " becomes "my rec ", and the trailing
        // space still has to match.
        String query = s.toLowerCase(Locale.getDefault());
        if (searchStr.length() != 0) {
            for (FileItem localItem : originalFiles) {
                // Items with no file are left out. A query made only of spaces ends up empty, so
                // every item that has a file is kept in a new list.
                if (!(localItem.getFile() == null || !localItem.getFile().getName().toLowerCase(Locale.getDefault()).contains(query))) {
                    result.add(localItem);
                }
            }
        }
        return result;
    }

    // Each pass hides icon i and then shows the chosen one, so after the loop only the chosen icon
    // is visible. For soft 2, index 1 ends up visible and 0, 2 and 3 are invisible. Any code
    // outside 1 to 4 leaves all four hidden.
    public final void updateSortIcons(int soft) {
        for (int i = 0; i < 4; i++) {
            this.sortIcons[i].setVisibility(View.INVISIBLE);
            if (soft == 1) {
                this.sortIcons[0].setVisibility(View.VISIBLE);
            } else if (soft == 2) {
                this.sortIcons[1].setVisibility(View.VISIBLE);
            } else if (soft == 3) {
                this.sortIcons[2].setVisibility(View.VISIBLE);
            } else if (soft == 4) {
                this.sortIcons[3].setVisibility(View.VISIBLE);
            }
        }
    }

    // Reads the direction from preferences on every call. Types 1, 2 and 4 use the sort methods of
    // this class, type 3 uses AppUtils, and any other value leaves the order unchanged. Each
    // branch sorts the given list in place and returns it.
    public ArrayList<FileItem> sortFiles(ArrayList<FileItem> localList, int soft) {
        if (soft == 1) {
            return sortByDate(localList, RecorderPreference.isSortAscending(this.activity));
        }
        if (soft == 2) {
            return sortByName(localList, RecorderPreference.isSortAscending(this.activity));
        }
        if (soft == 3) {
            AppUtils.sortByDuration(localList, RecorderPreference.isSortAscending(this.activity));
            return localList;
        }
        if (soft == 4) {
            return sortBySize(localList, RecorderPreference.isSortAscending(this.activity));
        }
        return localList;
    }

    /*
     * Updates the file count title and the empty view
     */
    public void updateCount() {
        // The count is the adapter's row count, which is the filtered count, shown in brackets
        // after the list label, for example "[12]" for twelve matching files.
        this.totalFilesText.setText(getString(R.string.list) + " [" + this.adapter.getCount() + "]");
        updateEmptyView();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen locale before the activity uses it, so
        // strings load in that language.
        super.attachBaseContext(RecorderApp.helper.applyLocale(newBase));
    }
}
