/*
 * Lets the user pick recorded files that are not yet in a given playlist, with live search and a
 * sort menu, and returns RESULT_OK once at least one file is selected. onCreate reads the playlist
 * id, binds views, wires search, resets the static selection and attaches the adapter, then
 * FileLoadTask loads recordings in the background, drops those whose path is already in the
 * playlist and fills allFiles and filteredFiles. Search and sort both rebuild filteredFiles from
 * the sorted allFiles in place, so the adapter keeps the same list instance. The caller reads the
 * chosen files through getSelectedFiles after this activity finishes.
 */
package com.milelia.voice.nonstop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.FileItem;
import unnamed.FileNameUtils;
import unnamed.SelectFileAdapter;
import unnamed.VoiceDatabase;

public class SelectFileActivity extends AdsActivity implements SelectFileAdapter.OnSelectionChangedListener {
    /**
     * Every loaded candidate file, kept in the current sort order; search and sort always start
     * from this list.
     */
    private ArrayList<FileItem> allFiles = new ArrayList<>();
    /**
     * The list the adapter displays; it is the same instance handed to the adapter, so it is only
     * cleared and refilled, never reassigned.
     */
    private ArrayList<FileItem> filteredFiles = new ArrayList<>();
    /**
     * Static so the selection outlives the activity and the caller can read it via
     * getSelectedFiles; onCreate clears it for each new instance.
     */
    private static ArrayList<FileItem> selectedFiles = new ArrayList<>();
    private SelectFileAdapter adapter;
    private ImageView deleteSearchImage;
    private TextView countText;
    private EditText searchEdit;
    private ListView listView;
    private TextView noFileText;
    private int playlistId;

    private void bindViews() {
        findViewById(R.id.btn_back).setOnClickListener(this::onBackClicked);

        listView = findViewById(R.id.listview_file);
        noFileText = findViewById(R.id.tv_no_file);
        countText = findViewById(R.id.tv_count);
        searchEdit = findViewById(R.id.edt_seach);
        deleteSearchImage = findViewById(R.id.image_delete_search);

        findViewById(R.id.iv_save).setOnClickListener(this::saveSelection);
        findViewById(R.id.iv_bt_sort).setOnClickListener(this::onSortClicked);
    }

    private void setupSearch() {
        if (searchEdit != null) {
            searchEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                deleteSearchImage
                    .setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);

                // For a blank query filterFiles returns allFiles itself, so the clear-and-addAll
                // below gives filteredFiles a full copy; filtered is never the filteredFiles
                // instance, so clearing first does not lose data.
                ArrayList<FileItem> filtered = filterFiles(allFiles, text);
                filteredFiles.clear();
                filteredFiles.addAll(filtered);
                adapter.notifyDataSetChanged();

                if (filteredFiles.isEmpty()) {
                    noFileText.setText(R.string.l_no_file);
                    noFileText.setVisibility(View.VISIBLE);
                } else {
                    noFileText.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        deleteSearchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged, which hides this icon and restores the
                // full list.
                searchEdit.setText("");
            }
        });
    }

    /**
     * Refuses to finish with an empty selection; the result carries no data, because the selection
     * lives in the static list.
     */
    private void saveSelection(View anchor) {
        if (selectedFiles.isEmpty()) {
            AppUtils.showToast(this, R.string.notification_choose_file);
            return;
        }

        setResult(RESULT_OK);
        finish();
    }

    private void loadFiles() {
        // The loading text stays in noFileText until FileLoadTask finishes; it is hidden only when
        // files were found.
        noFileText.setVisibility(View.VISIBLE);
        noFileText.setText(R.string.progress_dialog_loading);
        new FileLoadTask().execute(playlistId);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RecorderApp.helper.applyLocale(newBase));
    }

    private void onSortClicked(View anchor) {
        showSortMenu(anchor);
    }

    private void showSortMenu(View anchor) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View popupView = inflater.inflate(R.layout.layout_sort, null);

        // Measuring with 0, which is MeasureSpec.UNSPECIFIED, gives the popup its content's
        // natural size for the width and height below.
        popupView.measure(0, 0);
        PopupWindow popupWindow = new PopupWindow(popupView,
            popupView.getMeasuredWidth(),
            popupView.getMeasuredHeight(),
            true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set so that touches outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout byDate = popupView.findViewById(R.id.layout_sort_by_date);
        LinearLayout byName = popupView.findViewById(R.id.layout_sort_by_name);
        LinearLayout byDuration = popupView.findViewById(R.id.layout_sort_by_duration);
        LinearLayout bySize = popupView.findViewById(R.id.layout_sort_by_size);

        LinearLayout ascending = popupView.findViewById(R.id.layout_sort_ascending);
        LinearLayout descending = popupView.findViewById(R.id.layout_sort_descending);

        ImageView check_date = popupView.findViewById(R.id.image_sort_by_date);
        ImageView check_name = popupView.findViewById(R.id.image_sort_by_name);
        ImageView check_duration = popupView.findViewById(R.id.image_sort_by_duration);
        ImageView check_size = popupView.findViewById(R.id.image_sort_by_size);

        ImageView check_asc = popupView.findViewById(R.id.image_sort_ascending);
        ImageView check_des = popupView.findViewById(R.id.image_sort_descending);

        // The popup is rebuilt on each open, so the check marks always reflect the stored sort
        // settings; an unknown stored value shows no type check.
        int currentOption = RecorderPreference.getSortTypeAdd2Playlist(this);

        // 1 = date, 2 = name, 3 = duration, 4 = size
        switch (currentOption) {
            case 1:
                check_date.setVisibility(View.VISIBLE);
                break;

            case 2:
                check_name.setVisibility(View.VISIBLE);
                break;

            case 3:
                check_duration.setVisibility(View.VISIBLE);
                break;

            case 4:
                check_size.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        if (RecorderPreference.isSortAscendingAdd2Playlist(this)) {
            check_asc.setVisibility(View.VISIBLE);
        } else {
            check_des.setVisibility(View.VISIBLE);
        }

        // Each option dismisses the popup first, then applies the choice; choosing the option
        // already stored does nothing.
        byDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                applySortBy(1);
            }
        });

        byName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                applySortBy(2);
            }
        });

        byDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                applySortBy(3);
            }
        });

        bySize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                applySortBy(4);
            }
        });

        ascending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                applySortAscending(true);
            }
        });

        descending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                applySortAscending(false);
            }
        });

        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Saves the new sort type, re-sorts allFiles with the stored direction, then re-applies the
     * current search text so the visible list keeps its filter.
     */
    private void applySortBy(int sortType) {
        if (RecorderPreference.getSortTypeAdd2Playlist(this) == sortType) {
            return;
        }

        RecorderPreference.setSortTypeAdd2Playlist(this, sortType);
        sortFiles(allFiles, sortType);

        ArrayList<FileItem> filtered = filterFiles(allFiles, searchEdit.getText().toString());
        filteredFiles.clear();
        filteredFiles.addAll(filtered);

        adapter.notifyDataSetChanged();
    }

    /**
     * Sorts the given list in place with the direction read from preferences on each call; an
     * unknown type leaves the order unchanged.
     */
    public void sortFiles(ArrayList<FileItem> files, int sortType) {
        switch (sortType) {
            case 1:
                AppUtils.sortByDate(files, RecorderPreference.isSortAscendingAdd2Playlist(this));
                break;

            case 2:
                AppUtils.sortByName(files, RecorderPreference.isSortAscendingAdd2Playlist(this));
                break;

            case 3:
                AppUtils.sortByDuration(files, RecorderPreference.isSortAscendingAdd2Playlist(this));
                break;

            case 4:
                AppUtils.sortBySize(files, RecorderPreference.isSortAscendingAdd2Playlist(this));
                break;

            default:
                break;
        }
    }

    private void applySortAscending(boolean ascending) {
        boolean currentAscending = RecorderPreference.isSortAscendingAdd2Playlist(this);
        if (currentAscending == ascending) {
            return;
        }

        // The preference must be written before sortFiles, because sortFiles reads the direction
        // from preferences rather than from this parameter.
        RecorderPreference.setSortAscendingAdd2Playlist(this, ascending);
        sortFiles(allFiles, RecorderPreference.getSortTypeAdd2Playlist(this));

        ArrayList<FileItem> filtered = filterFiles(allFiles, searchEdit.getText().toString());
        filteredFiles.clear();
        filteredFiles.addAll(filtered);

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the input list itself, not a copy, for a null or blank keyword; otherwise it returns
     * a new list of items whose file name contains the keyword, ignoring case under the default
     * locale.
     */
    private ArrayList<FileItem> filterFiles(ArrayList<FileItem> files, String keyword) {
        if ((keyword == null) || keyword.trim().isEmpty()) {
            return files;
        }

        keyword = keyword.trim();
        ArrayList<FileItem> result = new ArrayList<>();
        String lowerKeyword = "";
        boolean hasNonSpace = false;

        // Drop leading space characters
        for (int i = 0; i < keyword.length(); i++) {
            char ch = keyword.charAt(i);
            if (Character.isSpaceChar(ch)) {
                if (hasNonSpace) {
                    lowerKeyword += ch;
                }
            } else {
                hasNonSpace = true;
                lowerKeyword += ch;
            }
        }

        lowerKeyword = lowerKeyword.toLowerCase(Locale.getDefault());
        // Items without a file are skipped; for example, the keyword "Rec" becomes "rec" and
        // matches "my_recording.mp3".
        for (FileItem file : files) {
            if ((file.getFile() != null)
                && file.getFile()
                    .getName()
                    .toLowerCase(Locale.getDefault())
                    .contains(lowerKeyword)) {
                result.add(file);
            }
        }

        return result;
    }

    /**
     * Called by the adapter when the selection changes; three selected files show "[3]", and the
     * counter is hidden when none are selected.
     */
    @Override
    public void updateCount() {
        if (selectedFiles.isEmpty()) {
            countText.setVisibility(View.GONE);
            return;
        }

        countText.setVisibility(View.VISIBLE);
        countText.setText("[" + selectedFiles.size() + "]");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout is inflated with it.
        setTheme(R.style.AppTheme_My_Theme_Blue);

        setContentView(R.layout.activity_select_files);

        try {
            // A missing extra yields 0, so an absent id and a non-positive id both close the
            // screen.
            playlistId = getIntent().getIntExtra("PARAM_PLAYLIST_ID", 0);

            if (playlistId <= 0) {

                finish();

                return;
            }

        } catch (Exception ex) {

            finish();

            return;
        }

        bindViews();

        setupSearch();

        // Cleared before the adapter is built, so a selection left from an earlier instance is
        // neither shown nor returned.
        selectedFiles.clear();

        adapter = new SelectFileAdapter(this, filteredFiles, selectedFiles, this);

        listView.setAdapter(adapter);

        loadFiles();
    }

    /**
     * Returns the live static list, not a copy.
     */
    public static ArrayList<FileItem> getSelectedFiles() {
        return selectedFiles;
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Takes the playlist id as its only parameter. It returns null on failure, an empty list when
     * no recordings exist, and otherwise the recordings not yet in that playlist.
     */
    private class FileLoadTask extends AsyncTask<Integer, Void, ArrayList<FileItem>> {
        @Override
        protected ArrayList<FileItem> doInBackground(Integer... params) {
            try {
                ArrayList<FileItem> files = FileNameUtils.getRecordedFiles(SelectFileActivity.this);

                // With no recordings, the database query is skipped.
                if (files.isEmpty()) {
                    return files;
                }

                ArrayList<FileItem> playlistVoices =
                    VoiceDatabase.getInstance(SelectFileActivity.this)
                        .getPlaylistVoices(params[0]);

                // A null playlist result is treated as a failure, and onPostExecute shows the
                // error toast.
                if (playlistVoices == null) {
                    return null;
                }

                // An empty playlist returns every recording unsorted here; onPostExecute sorts all
                // results, so the order is still applied.
                if (playlistVoices.isEmpty()) {
                    return files;
                }

                // Leave out files that are already in the playlist
                HashSet<String> playlistPaths = new HashSet<>(playlistVoices.size());
                for (FileItem item : playlistVoices) {
                    playlistPaths.add(item.getPath());
                }

                ArrayList<FileItem> availableFiles = new ArrayList<>();
                for (FileItem file : files) {
                    if (!playlistPaths.contains(file.getPath())) {
                        availableFiles.add(file);
                    }
                }

                sortFiles(availableFiles,
                    RecorderPreference.getSortTypeAdd2Playlist(SelectFileActivity.this));

                return availableFiles;
            } catch (Exception e) {
                AppUtils.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> result) {
            // Skips all UI work when isWindowDestroyed() returns true, for example after the user
            // left before loading finished.
            if (isWindowDestroyed()) {
                return;
            }

            if (result == null) {
                // On failure, noFileText stays visible, since loadFiles made it visible, and
                // switches from the loading text to the no-file text.
                AppUtils.showToast(SelectFileActivity.this, R.string.iap_system_fail);
                noFileText.setText(R.string.l_no_file);
                return;
            }

            if (result.isEmpty()) {
                noFileText.setText(R.string.l_no_file);
                return;
            }

            allFiles.clear();
            allFiles.addAll(result);
            // Sorted here as well, because the empty-playlist path in doInBackground returns the
            // recordings unsorted.
            sortFiles(allFiles,
                RecorderPreference.getSortTypeAdd2Playlist(SelectFileActivity.this));

            filteredFiles.clear();
            filteredFiles.addAll(allFiles);

            adapter.notifyDataSetChanged();
            noFileText.setVisibility(View.GONE);
        }
    }
}
