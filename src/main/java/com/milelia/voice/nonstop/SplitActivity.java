/*
 * Splits one audio file, named by the launching intent, into a user-chosen number of pieces, then
 * lists the pieces for playback and sharing. A confirm click sets the static Config.splitMode and
 * starts LoadThread, which builds an AudioSplitter off the main thread. LoadThread posts one task
 * to the main-thread handler: ReloadTask, which loads again from Config.outputPath,
 * StartSplitTask, which starts SplitWorker, or ReadErrorTask. SplitWorker writes the pieces into
 * Config.splitFiles and posts OnSplitDone or OnSplitError. Config.splitMode doubles as the cancel
 * flag: the back dialog clears it, onProgress returns it, and each background step checks it
 * before continuing.
 */
package com.milelia.voice.nonstop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.milelia.voice.nonstop.mediaplayer.SimplePlayerActivity;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.AudioSplitter;
import unnamed.Config;
import unnamed.FileInfoTask;
import unnamed.FileNameUtils;

/**
 * Extends SimplePlayerActivity, so the result list plays pieces with the inherited playFile,
 * controlLayout and hideControls, and overrides showSongInfo and showPlayError to adjust its own
 * views.
 */
public class SplitActivity extends SimplePlayerActivity implements View.OnClickListener {

    /**
     * Created on LoadThread and used by SplitWorker; it is released on the main thread in the
     * done, error and reload tasks, or on LoadThread itself when the split was cancelled during
     * loading.
     */
    private AudioSplitter splitter;
    /**
     * Created in onCreate with no looper argument, so it binds to the main thread and every task
     * posted by the worker threads runs there.
     */
    private Handler handler;

    private TextView titleView;
    private LinearLayout actionLayout;
    private RelativeLayout resultLayout, progressLayout;
    private CircleProgressBar splitProgressBar;

    private RadioGroup splitGroup1, splitGroup2;
    private ListView fileList;
    private FileListAdapter fileAdapter;
    /**
     * The source path from the intent; ReloadTask replaces it with Config.outputPath before the
     * second load.
     */
    private String filePath;
    /**
     * Time in milliseconds of the last drawn progress update; read and written only inside
     * runOnUiThread blocks, so it needs no locking.
     */
    private long lastProgressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and theme are set before setContentView, because a window feature
        // cannot be requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        // A missing extra, an empty path or a file that doesn't exist all finish the activity
        // before any layout or field is set, so the rest of the class can assume a real file.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().hasExtra("path_split_extra")) {
            finish();
            return;
        }
        filePath = getIntent().getExtras().getString("path_split_extra");

        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_split);
        initViews();

        handler = new Handler();

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.back_and_del).setOnClickListener(this);
        findViewById(R.id.back_split).setOnClickListener(this);

        titleView = findViewById(R.id.title_split);
        actionLayout = findViewById(R.id.ln_action);
        resultLayout = findViewById(R.id.rl_result);
        progressLayout = findViewById(R.id.rl_progress);

        splitProgressBar = findViewById(R.id.custom_progress);

        // The bitmap is decoded only to size the progress bar square at 70.5% of its width; a 400
        // px wide bitmap gives a 282 by 282 bar.
        Bitmap elipse = BitmapFactory.decodeResource(getResources(), R.drawable.bg_loading_split_light);
        if (elipse != null) {
            splitProgressBar.getLayoutParams().width = (int) (elipse.getWidth() * 0.705);
            splitProgressBar.getLayoutParams().height = (int) (elipse.getWidth() * 0.705);
        }

        TextView detailLocationButton = findViewById(R.id.detail_location);
        detailLocationButton.setText(file.getName());

        // Size, duration in seconds, and the modification day; java.sql.Date prints only the
        // yyyy-mm-dd part.
        String inforText = MainActivity.formatFileSize(file.length()) + " | "
                + FileNameUtils.getDurationSeconds(filePath) + "s | "
                + new Date(file.lastModified()).toString();
        ((TextView) findViewById(R.id.detail_info)).setText(inforText);

        splitGroup1 = findViewById(R.id.rg_split_1);
        splitGroup2 = findViewById(R.id.rg_split_2);

        splitGroup1.setOnCheckedChangeListener(group1Listener);
        splitGroup2.setOnCheckedChangeListener(group2Listener);
        // file size in units of 20 MB picks the default split count
        double p = file.length() / 2.097152E7;
        if (p <= 2.0) splitGroup1.check(R.id.rb_2);
        else if (p <= 4.0) splitGroup1.check(R.id.rb_4);
        else if (p <= 6.0) splitGroup1.check(R.id.rb_6);
        else if (p <= 8.0) splitGroup2.check(R.id.rb_8);
        else if (p <= 10.0) splitGroup2.check(R.id.rb_10);
        else splitGroup2.check(R.id.rb_12);
        fileList = findViewById(R.id.list_split);
    }

    /**
     * The two radio groups act as one six-way choice. The other group's listener is detached
     * around clearCheck, so that clearing it cannot run that listener, which would otherwise clear
     * this group in turn.
     */
    private RadioGroup.OnCheckedChangeListener group1Listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            splitGroup2.setOnCheckedChangeListener(null);
            splitGroup2.clearCheck();
            splitGroup2.setOnCheckedChangeListener(group2Listener);
            // A cleared group reports id -1, which matches no case, so nothing is saved for it.
            switch (checkedId) {
                case R.id.rb_2:
                    saveSplitCount(2);
                    break;
                case R.id.rb_4:
                    saveSplitCount(4);
                    break;
                case R.id.rb_6:
                    saveSplitCount(6);
                    break;
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener group2Listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            splitGroup1.setOnCheckedChangeListener(null);
            splitGroup1.clearCheck();
            splitGroup1.setOnCheckedChangeListener(group1Listener);
            switch (checkedId) {
                case R.id.rb_8:
                    saveSplitCount(8);
                    break;
                case R.id.rb_10:
                    saveSplitCount(10);
                    break;
                case R.id.rb_12:
                    saveSplitCount(12);
                    break;
            }
        }

    };

    /**
     * The saved count is read back by SplitWorker through RecorderPreference.getCountSplit when it
     * creates the piece files.
     */
    private void saveSplitCount(int count) {
        RecorderPreference.setCountSplit(this, count);
    }

    @Override
    public void onBackPressed() {
        // While a split runs, back asks for confirmation instead of leaving. Otherwise, an open
        // player is closed first: the header views come back and the selection is cleared, and
        // only a second back leaves the screen.
        if (Config.splitMode) {
            showBackDialog();
        } else {
            if (controlLayout.isShown()) {
                hideControls();
                findViewById(R.id.back_and_del).setVisibility(View.VISIBLE);
                findViewById(R.id.txt_note).setVisibility(View.VISIBLE);
                fileAdapter.setSelectedIndex(-1);
                fileAdapter.notifyDataSetChanged();
            } else
                super.onBackPressed();
        }
    }

    /**
     * Confirming clears splitMode before anything else. The next onProgress then returns false,
     * the worker threads take their release paths, and the call to onBackPressed goes down the
     * non-split branch.
     */
    private void showBackDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_back_split);
        TextView confirmButton = dialog.findViewById(R.id.btn_ok);
        TextView cancelButton = dialog.findViewById(R.id.btn_cancel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.splitMode = false;
                deleteSplitFiles();
                dialog.dismiss();
                onBackPressed();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Deletes every non-null entry of Config.splitFiles, and does nothing when the list is null.
     * It runs on cancel, on a write error, and from SplitWorker when a cancel arrives mid-write.
     */
    public void deleteSplitFiles() {
        if (Config.splitFiles != null) {
            for (File splitFile : Config.splitFiles) {
                if (splitFile != null) {
                    splitFile.delete();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // All three back buttons go through onBackPressed, so each of them gets the cancel
        // confirmation during a split.
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.back_split:
            case R.id.back_and_del:
                onBackPressed();
                break;
            case R.id.confirm:
                setActionVisible(false);
                setProgressVisible(true);

                // splitMode is set before the thread starts so LoadThread sees it. splitFiles is
                // cleared so a cancel or error before new pieces are created deletes nothing left
                // over from an earlier run.
                Config.splitMode = true;
                Config.splitFiles = null;
                LoadThread thread = new LoadThread(new ProgressListener());
                thread.start();

                break;
        }
    }

    @Override
    public void showSongInfo() {
        super.showSongInfo();

        // While a piece plays, the delete-and-back button and the note are hidden; showPlayError
        // shows them again and clears the row selection.
        findViewById(R.id.back_and_del).setVisibility(View.GONE);
        findViewById(R.id.txt_note).setVisibility(View.GONE);
    }

    @Override
    public void showPlayError() {
        super.showPlayError();

        findViewById(R.id.back_and_del).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_note).setVisibility(View.VISIBLE);
        fileAdapter.setSelectedIndex(-1);
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Each of these visibility setters runs through runOnUiThread, so worker threads can call
     * them. Each visible branch also retitles the screen for that stage.
     */
    public void setActionVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    titleView.setText(getString(R.string.split));
                    actionLayout.setVisibility(View.VISIBLE);
                } else {
                    actionLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setProgressVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    titleView.setText(getString(R.string.split_files));
                    progressLayout.setVisibility(View.VISIBLE);
                } else progressLayout.setVisibility(View.GONE);
            }
        });
    }

    public void setResultVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    titleView.setText(getString(R.string.result_split));
                    resultLayout.setVisibility(View.VISIBLE);
                } else resultLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a fresh adapter over the current Config.splitFiles each time. The adapter keeps that
     * list itself, so it shows exactly the pieces from this run.
     */
    public void showSplitResults() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fileList != null) {
                    fileAdapter = new FileListAdapter(SplitActivity.this, Config.splitFiles);
                    fileList.setAdapter(fileAdapter);
                    setProgressVisible(false);
                    setResultVisible(true);
                }
            }
        });
    }

    /**
     * Loads the source off the main thread, then routes the result to the main thread as one
     * posted task; nothing is posted when a cancel arrived during loading.
     */
    private class LoadThread extends Thread {

        private final AudioSplitter.SplitProgressListener listener;

        public LoadThread(AudioSplitter.SplitProgressListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                // Cleared here, so the check below reads true only if the flag was set again while
                // create ran.
                Config.splitFilesReady = false;
                splitter = AudioSplitter.create(filePath, listener);

                // A null splitter is thrown as an exception, so it ends in the same read-error
                // path as a failed create.
                if (splitter == null) throw new Exception();


                if (Config.splitMode) {
                    if (Config.splitFilesReady) handler.post(new ReloadTask());
                    else handler.post(new StartSplitTask());
                } else splitter.release();
            } catch (Exception e) {
                // Any failure, including a null splitter, posts ReadErrorTask, which restores the
                // choice screen and deletes the file at Config.outputPath.
                handler.post(new ReadErrorTask(getString(R.string.read_error)));
            }
        }

        private class StartSplitTask implements Runnable {

            @Override
            public void run() {
                new SplitWorker().start();
            }
        }

        private class ReadErrorTask implements Runnable {

            private final String message;

            public ReadErrorTask(String message) {
                this.message = message;
            }

            @Override
            public void run() {
                Toast.makeText(SplitActivity.this, message, Toast.LENGTH_SHORT).show();
                Config.splitMode = false;
                setActionVisible(true);
                setProgressVisible(false);
                new File(Config.outputPath).delete();
            }
        }

        /**
         * Switches the source to Config.outputPath, releases the current splitter and starts
         * another LoadThread with the same listener. That thread resets splitFilesReady and routes
         * its result the same way.
         */
        private class ReloadTask implements Runnable {

            @Override
            public void run() {
                filePath = Config.outputPath;
                splitter.release();
                new LoadThread(listener).start();
            }
        }
    }

    private class SplitWorker extends Thread {

        @Override
        public void run() {
            try {
                // Piece files are created from the current filePath and the saved count unless
                // splitFilesReady says Config.splitFiles already holds them.
                if (!Config.splitFilesReady) {
                    Config.splitFiles = Config.createSplitFiles(filePath, RecorderPreference.getCountSplit(SplitActivity.this));
                }
                // Progress during this write reaches ProgressListener, whose return value is the
                // current splitMode.
                splitter.writePieces(Config.splitFiles);

                if (Config.splitMode) handler.post(new OnSplitDone());
                else {
                    // Pieces opened after the cancel dialog deleted the others go too.
                    splitter.release();
                    deleteSplitFiles();
                }
            } catch (Exception e) {
                String message;
                // A message containing the device-full text gets its own string; every other
                // failure shows the generic write error.
                if (e.getMessage() != null && e.getMessage().contains("No space left on device"))
                    message = getString(R.string.no_space_error);
                else message = getString(R.string.write_error);
                handler.post(new OnSplitError(message, e));
            }
        }

        /**
         * Runs on the main thread. splitMode is cleared first so back no longer asks for
         * confirmation; then the splitter and the file at Config.outputPath are released and
         * deleted, the results are shown, and the file list screen is notified.
         */
        private class OnSplitDone implements Runnable {

            @Override
            public void run() {
                Config.splitMode = false;
                splitter.release();
                new File(Config.outputPath).delete();
                showSplitResults();
                ListFileActivity.sendListChanged(SplitActivity.this);
            }
        }

        /**
         * Restores the count-choice screen and removes both the partial pieces and the file at
         * Config.outputPath, leaving no output from the failed run.
         */
        private class OnSplitError implements Runnable {

            private final Exception cause;
            private final CharSequence message;

            public OnSplitError(CharSequence message, Exception cause) {
                this.message = message;
                this.cause = cause;
            }

            @Override
            public void run() {
                Toast.makeText(SplitActivity.this, message, Toast.LENGTH_SHORT).show();
                Config.splitMode = false;
                splitter.release();
                setActionVisible(true);
                setProgressVisible(false);
                deleteSplitFiles();
                new File(Config.outputPath).delete();
            }
        }
    }

    /**
     * The bar update goes through runOnUiThread, which works from any thread. The returned
     * splitMode lets a cancel reach the splitter at its next progress call. With a max of 100, a
     * progress of 0.437 draws 43.
     */
    private class ProgressListener implements AudioSplitter.SplitProgressListener {

        @Override
        public boolean onProgress(final double progress) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    long now = System.currentTimeMillis();

                    // throttle progress bar updates to one per 100 ms
                    if (now - lastProgressTime > 100) {
                        splitProgressBar.setProgress((int) (splitProgressBar.getMax() * progress));
                        lastProgressTime = now;
                    }
                }
            });
            return Config.splitMode;
        }

    }

    /**
     * Picks the unit from the bit length: for 1500000, 63 minus the leading zeros is 20, and 20 /
     * 10 = 2 gives 'M', so 1500000 / 1048576 prints "1.4 MB". Locale.US keeps the decimal point a
     * dot. Sizes below 1024 never reach index 0 of the unit string.
     */
    private String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        int z = (63 - Long.numberOfLeadingZeros(size)) / 10;
        return String.format(Locale.US, "%.1f %sB", (double) size / (1L << (z * 10)), " KMGTPE".charAt(z));
    }

    /**
     * Backed by the list it is given rather than ArrayAdapter's own storage; getCount and getItem
     * read that list. A selectedIndex of -1 means no row is selected.
     */
    public class FileListAdapter extends ArrayAdapter<File> {

        private ArrayList<File> files = new ArrayList<File>();

        private int selectedIndex;

        protected ItemHolder holder = null;

        public FileListAdapter(Activity activity, ArrayList<File> files) {
            super(activity, R.layout.item_split);
            this.files = files;
            selectedIndex = -1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final File file = files.get(position);
            View view = convertView;
            // A holder is created once per inflated row and stored as its tag, so a recycled row
            // reuses its looked-up views.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_split, parent, false);
                holder = new ItemHolder();
                holder.nameView = view.findViewById(R.id.tv_name);
                holder.sizeView = view.findViewById(R.id.tv_size);
                holder.shareButton = view.findViewById(R.id.iv_share);
                holder.itemLayout = view.findViewById(R.id.ln_item);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }
            // A null entry returns the row unchanged, still showing whatever it was last bound to.
            if (file == null) {
                return view;
            }

            if (holder.durationView != null) {
                FileInfoTask infoTask = new FileInfoTask(holder.durationView);
                infoTask.execute(file);
            }

            holder.nameView.setText(file.getName());
            holder.sizeView.setText(formatSize(file.length()));

            // Both branches set a background, because a recycled row would otherwise keep the
            // highlight from the position it showed before.
            if (position == selectedIndex) {
                holder.itemLayout.setBackgroundResource(AppUtils.getAttrResId(getContext(), R.attr.BgItemListSelected));
            } else {
                holder.itemLayout.setBackgroundResource(AppUtils.getAttrResId(getContext(), R.attr.BgItemList));
            }
            // The listener is replaced on every bind so it captures this row's position. Tapping
            // the row that is already selected does nothing; any other row is selected, the list
            // redraws, and that piece plays.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (position != selectedIndex) {
                        setSelectedIndex(position);
                        notifyDataSetChanged();
                        playPiece(files.get(position));
                    }

                }
            });
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the piece as a stream through the system chooser, using the URI that
                    // AppUtils.getFileUri builds.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    shareIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(getContext(), file));
                    shareIntent.setType("audio/*");
                    startActivity(Intent.createChooser(shareIntent, getContext().getResources().getString(R.string.common_share)));
                }
            });
            return view;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public File getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        /**
         * Only stores the index; callers must call notifyDataSetChanged for the highlight to
         * change.
         */
        public final void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        protected class ItemHolder {
            TextView nameView;
            TextView sizeView;
            TextView durationView;
            ImageView shareButton;
            LinearLayout itemLayout;

        }
    }


    /**
     * Hands the file to the inherited player; showSongInfo or showPlayError then adjusts this
     * screen's views.
     */
    public void playPiece(File file) {
        playFile(file);
    }
}
