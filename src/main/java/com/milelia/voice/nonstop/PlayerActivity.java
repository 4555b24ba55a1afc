/*
 * Full-screen player for recorded audio files that drives PlayerService through PlayerController
 * and mirrors its state in the UI. It starts in one of four ways: a playlist handed over in the
 * static playlist field, a one-file preview, a notification tap that reattaches to the running
 * service, or a saved bundle. Each way fills playQueue, curIndex, playPos and viewMode before any
 * view is bound. When the service does not exist yet, onResume starts it, and
 * serviceCreatedReceiver hands over the queue and playback settings once the service announces
 * itself. The service reports back through the PlayerListener callbacks, which update the seek
 * bar, the blinking play button and the bookmark strip, and notify the list and detail screens
 * through broadcasts limited to this package.
 */
package com.milelia.voice.nonstop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.milelia.voice.nonstop.base.BaseRecorderService;
import com.milelia.voice.nonstop.cutter.RingtoneEditActivity;
import com.milelia.voice.nonstop.mediaplayer.PlayerService;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.utils.ViewPagerPlayer;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.Config;
import unnamed.CurrentFileState;
import unnamed.FileItem;
import unnamed.FileNameUtils;
import unnamed.PlaybackPreferences;
import unnamed.PlayerController;
import unnamed.PlayerPagerAdapter;
import unnamed.PlaylistState;
import unnamed.ResourceUtils;
import unnamed.StorageUtil;
import unnamed.VoiceDatabase;

public class PlayerActivity extends FragmentActivity implements PlayerService.PlayerListener {
    /**
     * Carries the list from startPlaylist to initBundle, because the list itself is not put in the
     * intent. It is read only for the START_ACTION_PLAYLIST action.
     */
    public static ArrayList<FileItem> playlist;
    /**
     * Static, so it outlives a single activity instance; onDestroy destroys it and sets it to null
     * when it is set.
     */
    public static AdView adView;
    public static final AdRequest adRequest = new AdRequest.Builder().build();


    /**
     * Comma-separated bookmark entries of the current file, in whole seconds. Each label's tag is
     * its index here, which lets bookmarkClickListener turn an entry into milliseconds.
     */
    public String[] bookmarkTimes;

    public PlayerPagerAdapter pagerAdapter;
    /**
     * Playback position in milliseconds, the same unit as the seek bar. serviceCreatedReceiver
     * passes it to scheduleLoad when the service first appears.
     */
    public int playPos;

    /**
     * Index into playQueue. findCurrentFile returns null when it is out of range, and every dialog
     * action then does nothing.
     */
    public int curIndex;

    /**
     * initBundle sets 2 for a playlist started from the file list and 1 for a one-file preview. In
     * any mode other than 2, onCreate hides the page dots and disables the first, last, repeat and
     * auto-next controls.
     */
    public int viewMode;


    public HorizontalScrollView bookmarkScroll;
    public LinearLayout bookmarkLayout;
    public ArrayList<FileItem> playQueue;


    /**
     * Format used for times of an hour or more, loaded in bindViews; formatTime passes it hours,
     * minutes and seconds.
     */
    public String remainFormat = "";
    public Dialog progressDialog = null;
    public Dialog renameDialog;
    public EditText fileNameInput;
    public String storageRoot;
    public Handler handler;
    public ImageView speedButton;
    /**
     * Pixel sizes set by loadDimensions, which also applies fallbacks when the resource lookup
     * throws.
     */
    public int bookmarkTextSize;
    public int bookmarkMargin;
    public ImageView uploadButton;
    public ImageView deleteButton;
    public ImageView renameButton;
    public ImageView splitButton;
    public ViewPagerPlayer pager;
    public TextView titleText;
    public TextView elapsedText;
    public SeekBar progressSeekBar;
    public TextView durationText;
    public RelativeLayout playPauseLayout;
    public ImageView prevButton;
    public ImageView nextButton;
    public ImageView backButton;
    public ImageView detailButton;
    public ImageView playPauseButton;
    public boolean destroyed;
    public String displayName;

    public ImageView lastButton;
    public ImageView firstButton;
    public ImageView stopButton;
    public ImageView repeatButton;
    public ImageView autoNextButton;
    public ImageView dotFirst;
    public ImageView dotSecond;
    public ViewGroup progressLoading;
    /**
     * Set when a preview or playlist starts before the service exists, so serviceCreatedReceiver
     * starts playback instead of only loading the position.
     */
    public boolean pendingPlay = false;

    /**
     * Becomes true only after onCreate has registered the receiver. onDestroy unregisters only in
     * that case, so an activity that finished early in initBundle skips the unregister call.
     */
    public boolean initialized = false;
    /**
     * Runs when PlayerService broadcasts that it was created, which follows startPlayerService. It
     * gives the service the queue, index and mode, and applies the saved speed, repeat-all and
     * auto-next settings.
     */
    public BroadcastReceiver serviceCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.milelia.voice.nonstop.PlayerActivity_BROADCAST_EVENT_SERVICE_CREATED"
                        .equals(action)) {
                    // The broadcast can arrive after the activity has finished, when its views and
                    // queue no longer matter.
                    if (isActivityGone())
                        return;
                    hideLoading();
                    PlayerService guardService = PlayerService.getInstance();
                    if (guardService != null) {
                        guardService.setQueue(playQueue, curIndex, viewMode,
                                PlayerActivity.this);
                        guardService.setSpeed(RecorderPreference.getSpeedPlayMedia(PlayerActivity.this));
                        guardService.setLoopPlaylist(RecorderPreference.isRepeatAll(PlayerActivity.this));
                        guardService.setAutoAdvance(RecorderPreference.isAutoNext(PlayerActivity.this));

                        // A pending start plays the current item. Otherwise the service only loads
                        // the saved position and its notification is stopped, so playback stays
                        // idle until the user presses play.
                        if (pendingPlay) {
                            pendingPlay = false;
                            guardService.schedulePlayCurrent();
                        } else {
                            guardService.scheduleLoad(playPos, 0);
                            guardService.stopNotification();
                        }
                    }
                }
            }
        }
    };
    /**
     * Set in onCreate and cleared in onDestroy, so isRunning() tells whether the player is open.
     */
    public static boolean running = false;

    /**
     * Copies the list into the static field, so later changes to the caller's list do not reach
     * the player. A null list becomes an empty one, which makes initBundle finish the activity.
     * initBundle also range-checks the index and falls back to 0.
     */
    public static void startPlaylist(Context con, ArrayList<FileItem> list, int index) {
        Intent intent = new Intent(con, PlayerActivity.class);
        intent.setAction("START_ACTION_PLAYLIST");
        if (list == null)
            playlist = new ArrayList<FileItem>();
        else
            playlist = new ArrayList<FileItem>(list);
        intent.putExtra("INTENT_PARAM_PLAY_FILE_INDEX", index);
        con.startActivity(intent);
    }

    /**
     * The item travels as a serializable extra, and initBundle builds a one-item queue from it.
     */
    public static void startPreview(Context con, FileItem item) {
        Intent intent = new Intent(con, PlayerActivity.class);
        intent.setAction("START_ACTION_PREVIEW");
        intent.putExtra("INTENT_PARAM_FILE", item);
        con.startActivity(intent);
    }

    /*
     * bookmark ------------------------------------------------------------------------------------------
     */
    public OnClickListener renameClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does not open a second rename dialog while one is already showing.
            if (renameDialog == null || !renameDialog.isShowing()) {
                showRenameDialog();
            }
        }
    };

    public OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteDialog();
        }
    };

    /**
     * Shows both arrows only when the bookmark row is wider than its scroll view. The arrows are
     * hidden by updateBookmarks before each rebuild, not here.
     */
    private void updateSwipeArrows() {
        if (bookmarkScroll.getWidth() < bookmarkLayout.getWidth()) {
            swipeLeft.setVisibility(View.VISIBLE);
            swipeRight.setVisibility(View.VISIBLE);
        }
    }

    public Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public static boolean isRunning() {
        return running;
    }

    /**
     * Rebuilds the bookmark strip for the item, with one clickable label per comma-separated
     * entry, shown as a duration. A null item or a null bookmark string leaves the strip empty and
     * the arrows hidden. Entries that are not integers are skipped, but their index is still used
     * up, so each label's tag keeps matching its position in bookmarkTimes.
     */
    public final void updateBookmarks(FileItem item) {
        bookmarkLayout.removeAllViews();
        swipeLeft.setVisibility(View.INVISIBLE);
        swipeRight.setVisibility(View.INVISIBLE);
        if (item == null) {
            return;
        }
        String bookmarks = item.getBookmark();
        if (bookmarks == null) {
            return;
        }
        bookmarkTimes = bookmarks.split(",");

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(bookmarkMargin, 0, 0, 0);
        int iconId = AppUtils.getAttrResId(this, R.attr.BgColorBookmark);

        for (int i = 0; i < bookmarkTimes.length; i++) {
            TextView bookmarkLabel = new TextView(this);
            try {
                bookmarkLabel.setText(AppUtils.formatDuration(Integer.parseInt(bookmarkTimes[i])));
                bookmarkLabel.setLayoutParams(params);
                // Theme 0 gets white text and any other theme gets black text, to contrast with
                // the bookmark background.
                if (RecorderPreference.getThemeColor(this) == 0) {
                    bookmarkLabel.setTextColor(getResources().getColor(R.color.white));
                } else {
                    bookmarkLabel.setTextColor(getResources().getColor(R.color.black));
                }
                bookmarkLabel.setBackgroundResource(iconId);
                bookmarkLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, bookmarkTextSize);
                bookmarkLabel.setTag(i);
                bookmarkLabel.setOnClickListener(bookmarkClickListener);
                bookmarkLayout.addView(bookmarkLabel);
            } catch (NumberFormatException ignored) {
            }
        }
        // The width check is delayed so the new labels have been laid out; right after addView
        // their measured widths are not yet known.
        new Handler().postDelayed(() -> updateSwipeArrows(), 50);
    }

    /**
     * Milliseconds between visibility toggles of the play/pause button while setPlayingState is in
     * its non-1 state.
     */
    public int blinkInterval = 300;
    public Handler blinkHandler = new Handler();
    /**
     * Toggles the button's visibility every blinkInterval and always reschedules itself. Only
     * removeCallbacks in setPlayingState(1) or onDestroy stops it.
     */
    public Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (playPauseButton.getVisibility() == View.VISIBLE) {
                playPauseButton.setVisibility(View.INVISIBLE);
                blinkHandler.postDelayed(blinkRunnable, blinkInterval);
            } else {
                playPauseButton.setVisibility(View.VISIBLE);
                blinkHandler.postDelayed(blinkRunnable, blinkInterval);
            }
        }
    };

    /*
     * UI ------------------------------------------------------------------------------------------
     */

    public final void bindViews() {
        // Every view that later code touches is looked up here. So this must run before
        // setupPager, updateBookmarks, updateNavButtons and the posted resumeAt or seekToCurrent.
        progressLoading = findViewById(R.id.fl_progress_loading);
        dotFirst = findViewById(R.id.ic_dot_first);
        dotSecond = findViewById(R.id.ic_dot_second);
        autoNextButton = findViewById(R.id.btn_auto_next);
        autoNextButton.setOnClickListener(autoNextClickListener);
        repeatButton = findViewById(R.id.btn_repeat);
        repeatButton.setOnClickListener(repeatClickListener);
        stopButton = findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(stopClickListener);
        speedButton = findViewById(R.id.btn_speed_control);
        // The speed control is hidden before Android 6.0 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            speedButton.setVisibility(View.GONE);
        }
        // Exact float comparison works because the speed dialog stores only these five literal
        // values. Any other saved value leaves the layout's default icon.
        float speed = RecorderPreference.getSpeedPlayMedia(this);
        if (speed == 0.5f) {
            speedButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconSpeed05));
        } else if (speed == 1.0f) {
            speedButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconSpeed10));
        } else if (speed == 1.5f) {
            speedButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconSpeed15));
        } else if (speed == 2.0f) {
            speedButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconSpeed20));
        } else if (speed == 2.5f) {
            speedButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconSpeed25));
        }
        speedButton.setOnClickListener(speedClickListener);
        swipeLeft = findViewById(R.id.iv_swipe_left);
        swipeRight = findViewById(R.id.iv_swipe_right);
        bookmarkScroll = findViewById(R.id.horiz_bookmark);
        swipeLeft.setOnClickListener(scrollLeftListener);
        swipeRight.setOnClickListener(scrollRightListener);

        // Only the selected icons are set here, and the layout's icons stand for the off state.
        // The repeat button looks selected for repeat-all or repeat-one, but repeatClickListener
        // toggles only repeat-all.
        if (RecorderPreference.isAutoNext(this)) {
            autoNextButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconAutoSelected));
        }
        if (RecorderPreference.isRepeatAll(this)) {
            repeatButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconRepeatSelected));
        } else if (RecorderPreference.isRepeatOne(this)) {
            repeatButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconRepeatSelected));
        }
        playPauseButton = findViewById(R.id.btn_play_pause);
        playPauseLayout = findViewById(R.id.ln_play_pause);
        playPauseLayout.setOnClickListener(playPauseClickListener);

        lastButton = findViewById(R.id.btn_last);
        firstButton = findViewById(R.id.btn_first);
        prevButton = findViewById(R.id.btn_prev);
        nextButton = findViewById(R.id.btn_next);
        prevButton.setOnClickListener(rewindClickListener);
        nextButton.setOnClickListener(forwardClickListener);
        // Wires the skip controls for 5, 30 and 60 seconds in each direction, all through
        // seekRelative.
        bindSkipButtons();
        progressSeekBar = findViewById(R.id.progress_seekbar);
        elapsedText = findViewById(R.id.elapse_time);
        durationText = findViewById(R.id.duration_time);
        titleText = findViewById(R.id.tv_title);
        backButton = findViewById(R.id.image_back);
        splitButton = findViewById(R.id.image_split);
        detailButton = findViewById(R.id.image_detail);
        deleteButton = findViewById(R.id.image_delete);
        renameButton = findViewById(R.id.image_rename);
        uploadButton = findViewById(R.id.image_upload);
        remainFormat = getString(R.string.timer_format_remain);

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerController.playFirst();
            }
        });
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerController.playLast();
            }
        });
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from refreshProgressView also fire this callback. Only user
                // drags seek, so programmatic updates do not loop back into the player.
                if (!fromUser) {
                    return;
                }
                setPosition(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileItem item = findCurrentFile();
                if (item == null) {
                    return;
                }
                File sendFile = item.getFile();
                // Files smaller than Config.MAX_SHARE_SIZE bytes go straight to the share chooser.
                // Larger ones get a dialog offering to share or to split.
                if (sendFile.length() < Config.MAX_SHARE_SIZE) {
                    sendAudioFile(sendFile);
                } else {
                    showShareOptions(sendFile);
                }
            }
        });

        splitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileItem item = findCurrentFile();
                if (item == null || item.getFile() == null || !item.getFile().exists()) {
                    return;
                }
                // Playback is paused before the editor opens.
                if (queryPlaying()) {
                    pausePlayer();
                }
                try {
                    Uri uri = Uri.parse(item.getPath());
                    Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                    intent.setClassName(getPackageName(),
                            RingtoneEditActivity.class.getName());
                    // Request code 123 is matched in onActivityResult, which adds the edited
                    // result to the database.
                    startActivityForResult(intent, 123);
                } catch (Exception ignored) {
                }
            }
        });

        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailDialog();
            }
        });

        deleteButton.setOnClickListener(deleteClickListener);
        renameButton.setOnClickListener(renameClickListener);
        // updateBookmarks and the scroll listeners use this row, so they must not run before
        // bindViews finishes.
        bookmarkLayout = findViewById(R.id.ln_bookmark);
    }

    public final void setupPager(int mode) {
        // Builds a new adapter in the given mode, 1 for preview or 2 for playlist. The current
        // path, queue and index are written to CurrentFileState and PlaylistState before the
        // adapter is attached to the pager.
        pagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setMode(mode);
        FileItem item = findCurrentFile();
        CurrentFileState.setPath(item == null ? null : item.getPath());
        PlaylistState.setFiles(playQueue);
        PlaylistState.setCurrentIndex(curIndex);

        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                // Only pages 0 and 1 move the indicator: page 0 highlights the first dot and page
                // 1 the second. Any other position leaves the dots unchanged.
                pageIndex = pos;
                if (pageIndex == 0) {
                    dotFirst.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconPage));
                    dotSecond.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconPageUnselect));
                } else if (pageIndex == 1) {
                    dotSecond.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconPage));
                    dotFirst.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconPageUnselect));
                }
            }

            @Override
            public void onPageScrolled(int pos, float offset, int offsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public final void setDuration(int milis) {
        // The seek bar's range is the duration in milliseconds, so its progress values are
        // positions in milliseconds.
        progressSeekBar.setMax(milis);
        durationText.setText(formatTime(milis));
    }

    public final void setPlayingState(int state) {
        // State 1 stops the blink and leaves the button visible. Any other value sets the pause
        // icon and restarts the blink after one interval. Removing pending callbacks first keeps
        // at most one blink loop running.
        if (state == 1) {
            blinkHandler.removeCallbacks(blinkRunnable);
            playPauseButton.setVisibility(View.VISIBLE);
        } else {
            playPauseButton.setImageResource(AppUtils.getAttrResId(
                    PlayerActivity.this, R.attr.IconPausePlayer));
            blinkHandler.removeCallbacks(blinkRunnable);
            blinkHandler.postDelayed(blinkRunnable, blinkInterval);
        }
    }

    /**
     * Dims and disables the jump buttons at the ends of the queue. For a queue of 3, index 2
     * disables last, index 0 disables first, and in a one-item queue both are disabled.
     */
    public final void updateNavButtons() {
        if (playQueue == null) {
            return;
        }
        int last = playQueue.size() - 1;
        if (curIndex == last) {
            lastButton.setEnabled(false);
            lastButton.setAlpha(0.5f);
        } else {
            lastButton.setEnabled(true);
            lastButton.setAlpha(1f);
        }
        if (curIndex == 0) {
            firstButton.setEnabled(false);
            firstButton.setAlpha(0.5f);
        } else {
            firstButton.setEnabled(true);
            firstButton.setAlpha(1f);
        }
    }

    public int pageIndex = 0;

    /*
     * Show dialog ------------------------------------------------------------------------------------------
     */
    public final void showRenameDialog() {
        // Only a file that still exists can be renamed.
        FileItem item = findCurrentFile();
        if (item == null || item.getFile() == null) {
            return;
        }
        File f = item.getFile();
        if (!f.exists()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for the name field; both dialog buttons hide it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); // show
        // input
        // soft
        // permanent
        // keyboard
        renameDialog = new Dialog(this, R.style.Theme_Dialog);
        renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        renameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        renameDialog.setCanceledOnTouchOutside(false);
        renameDialog.setContentView(R.layout.dialog_rename_file);
        TextView OKbutton = (TextView) renameDialog
                .findViewById(R.id.btn_ok);
        TextView cancelButton = (TextView) renameDialog
                .findViewById(R.id.btn_cancel);
        fileNameInput = (EditText) renameDialog
                .findViewById(R.id.edt_file_name);

        if (fileNameInput != null) {
            fileNameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        final String parentPath = f.getParent();

        final String fileName = f.getName();
        // The name is split at its last dot, so "memo.mp3" shows "memo" for editing and keeps
        // ".mp3" to reattach on save.
        final String extension = fileName.substring(fileName
                .lastIndexOf("."));
        final String fileNameTmp = fileName.substring(0,
                fileName.lastIndexOf("."));

        fileNameInput.setText(fileNameTmp);
        fileNameInput.setSelection(fileNameTmp.length());

        OKbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String newNameTmp = fileNameInput.getText()
                        .toString();
                // The edited name is sanitized, then renamed within the same folder with the
                // original extension.
                String newName = FileNameUtils.sanitize(newNameTmp);
                int id = FileNameUtils.renameFile(PlayerActivity.this,
                        parentPath, fileName, newName, extension);
                // Result 0 means the rename worked: the database entry gets the new path, and the
                // detail and list screens are told. Results 1 and 4 return with the dialog still
                // open so the user can correct the name. Results 2 and 3 show a message and close
                // the dialog.
                switch (id) {
                    case 0:
                        String path = parentPath + "/" + newName + extension;
                        VoiceDatabase.getInstance(PlayerActivity.this).renameVoice(item, path);
                        sendCurrentUpdate(path, queryDuration());
                        sendListUpdate();
                        break;
                    case 1:
                        AppUtils.showToast(PlayerActivity.this, R.string.can_not_rename);
                        return;
                    case 2:
                        AppUtils.showToast(PlayerActivity.this, R.string.file_was_saved);
                        break;
                    case 3:
                        AppUtils.showToast(PlayerActivity.this, R.string.error_file_was_not_be_rename);
                        break;
                    case 4:
                        AppUtils.showToast(PlayerActivity.this, R.string.title_warning_file_exist);
                        return;
                }
                InputMethodManager imm = (InputMethodManager) PlayerActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fileNameInput.getWindowToken(), 0);
                renameDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) PlayerActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fileNameInput.getWindowToken(), 0);
                renameDialog.dismiss();
            }
        });
        renameDialog.show();
    }

    public final void showDeleteDialog() {
        FileItem item = findCurrentFile();
        if (item == null || item.getFile() == null) {
            return;
        }
        // Playback is paused before the confirmation dialog appears.
        if (queryPlaying()) {
            pausePlayer();
        }
        Dialog dialogDelete = new Dialog(this, R.style.Theme_Dialog);
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogDelete.setContentView(R.layout.dialog_delete_a_file);
        TextView tvNamefile = dialogDelete.findViewById(R.id.name_file);

        tvNamefile.setText(item.getFile().getName());
        TextView tvNote = dialogDelete.findViewById(R.id.tv_note);
        // The note depends on the trash setting. When the trash is off, PlayerDeleteTask deletes
        // the file itself, and the note is shown in red.
        if (RecorderPreference.isTrashFunctionEnabled(this)) {
            tvNote.setText(R.string.delete_note_trash_on);
        } else {
            tvNote.setText(R.string.delete_note_trash_off);
            tvNote.setTextColor(ResourceUtils.getColor(this, R.color.red));
        }
        // Confirming hands the work to PlayerDeleteClickListener, which runs the deletion off the main
        // thread.
        dialogDelete.findViewById(R.id.btn_ok).setOnClickListener(new PlayerDeleteClickListener(this, dialogDelete, item));
        dialogDelete.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDelete.dismiss();
            }
        });
        dialogDelete.show();
    }

    public void showDetailDialog() {
        FileItem item = findCurrentFile();
        if (item == null || item.getFile() == null) {
            return;
        }
        Dialog dialogDetail = new Dialog(this);
        dialogDetail.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDetail.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialogDetail.setContentView(R.layout.dialog_detail);
        File f = item.getFile();
        TextView tvName = (TextView) dialogDetail
                .findViewById(R.id.dialog_detail_name);
        tvName.setText(getResources().getString(R.string.detail_name) + ": " + f.getName());

        TextView textTime = (TextView) dialogDetail
                .findViewById(R.id.dialog_detail_time_creat);

        // The time shown is the file's last-modified time, in local time.
        Date lastModDate = new Date(f.lastModified());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.getDefault());
        String dateCreate = dateFormat.format(lastModDate);
        textTime.setText(getResources().getString(R.string.create_time) + " " + dateCreate);

        TextView tvLocation = dialogDetail.findViewById(R.id.dialog_detail_location);
        tvLocation.setText(getResources().getString(R.string.detail_location) + ": " + item.getPath());

        TextView tvSize = (TextView) dialogDetail
                .findViewById(R.id.dialog_detail_size);
        tvSize.setText(getResources().getString(R.string.detail_size) + ": " + MainActivity.formatFileSize(f.length()));

        TextView tvDuration = dialogDetail.findViewById(R.id.dialog_detail_duration);
        // The duration comes from the player, not from the file.
        tvDuration.setText(getResources().getString(R.string.duration) + " " + formatTime(queryDuration()));
        TextView locationInfo = dialogDetail.findViewById(R.id.note_location);
        // getNoteLocation gets false for paths under the external storage root and true for all
        // other paths.
        if (item.getPath().contains(storageRoot)) {
            locationInfo.setText(StorageUtil.getNoteLocation(this, false));
        } else {
            locationInfo.setText(StorageUtil.getNoteLocation(this, true));
        }
        dialogDetail.show();
    }

    public final void showShareOptions(final File file) {
        // A missing file shows a warning instead of the share dialog.
        if (file == null || !file.exists()) {
            FileNameUtils.showMessageDialog(this, getString(R.string.title_warning),
                    getString(R.string.error_to_send_file));
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_share_file);
        dialog.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAudioFile(file);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_split).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openSplitActivity(file);
            }
        });
        dialog.show();
    }

    /**
     * Any earlier progress dialog is closed first so only one is showing. It cannot be cancelled;
     * PlayerDeleteTask.onPostExecute closes it.
     */
    public void showProgressDialog() {
        hideProgressDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInf = LayoutInflater.from(this);
        View dialogView = layoutInf.inflate(R.layout.dlg_iap_processing, null);
        builder.setView(dialogView);
        TextView txtView = dialogView.findViewById(R.id.tv_title);
        txtView.setText(R.string.dlg_message_processing);
        progressDialog = builder.create();

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /*
     * Service manage ------------------------------------------------------------------------------------------
     */
    public final void startPlayerService() {
        // The loading overlay stays up until serviceCreatedReceiver hides it. The intent passes
        // false for KEY_CALL_START_FORGROUNDSERVICE.
        showLoading();
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("com.milelia.voice.nonstop.init_service");
        intent.putExtra("KEY_CALL_START_FORGROUNDSERVICE", false);
        try {
            startService(intent);
        } catch (Exception ex) {
        }
    }

    public final void openSplitActivity(File file) {
        Intent intent = new Intent(PlayerActivity.this, SplitActivity.class);
        Bundle bunble = new Bundle();
        // SplitActivity receives the absolute path under the "path_split_extra" key.
        bunble.putString("path_split_extra", file.getAbsolutePath());
        intent.putExtras(bunble);
        startActivity(intent);
    }

    public final void showLoading() {
        progressLoading.setVisibility(ViewGroup.VISIBLE);
    }

    public final void hideLoading() {
        progressLoading.setVisibility(ViewGroup.GONE);
    }

    public final boolean isActivityGone() {
        // The service callbacks, posted runnables, the receiver and PlayerDeleteTask check this,
        // because they can arrive after finish() or destroy.
        return isFinishing() || isDestroyed();
    }

    public final void sendAudioFile(final File file) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            email.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(this, file));
            email.setType("audio/*");
            startActivity(Intent.createChooser(email, getResources().getString(R.string.common_share)));
        } catch (Exception e) {
            FileNameUtils.showMessageDialog(this,
                    getResources().getString(R.string.title_warning),
                    getResources().getString(R.string.error_to_send_file));
        }
    }

    /*
     * Time utils ------------------------------------------------------------------------------------------
     */
    public final String formatTime(long t) {
        // The input is in milliseconds and is reduced to whole seconds. For 3725000 ms that gives
        // 3725 s, which is over an hour, so remainFormat gets 1, 2 and 5. For 125000 ms it gives
        // 125 s and "02:05".
        t /= 1000;
        if (t >= 3600) {
            return String.format(Locale.US, remainFormat, t / 3600, t / 60 % 60, t % 60);
        } else {
            return String.format(Locale.US, "%02d:%02d", t / 60 % 60, t % 60);
        }
    }

    /**
     * Moves by the given milliseconds, clamped to the range 0 to duration. At 8000 ms, going back
     * 30000 would give -22000, so the position becomes 0. At 58000 ms with a duration of 60000,
     * going forward 5000 gives 63000, which is clamped to 60000.
     */
    public final void seekRelative(int ms, boolean forward) {
        try {
            if (forward) {
                int maxDur = queryDuration();
                final int t = queryPosition() + ms;
                if (t > maxDur) {
                    setPosition(maxDur);
                } else {
                    setPosition(t);
                }
            } else {
                final int t = queryPosition() - ms;
                if (t < 0) {
                    setPosition(0);
                } else {
                    setPosition(t);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void bindSkipButtons() {
        LinearLayout forw5 = findViewById(R.id.ln_forw_5);
        LinearLayout forw30 = findViewById(R.id.ln_forw_30);
        LinearLayout forw60 = findViewById(R.id.ln_forw_60);
        LinearLayout back5 = findViewById(R.id.ln_backw_5);
        LinearLayout back30 = findViewById(R.id.ln_backw_30);
        LinearLayout back60 = findViewById(R.id.ln_backw_60);
        forw5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekRelative(5000, true);
            }
        });
        forw30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekRelative(30000, true);
            }
        });
        forw60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekRelative(60000, true);
            }
        });

        back5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekRelative(5000, false);
            }
        });
        back30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekRelative(30000, false);
            }
        });
        back60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekRelative(60000, false);
            }
        });
    }

    public final void loadDimensions() {
        // Fallback pixel values, kept if the dimension lookup throws.
        bookmarkMargin = 15;
        bookmarkTextSize = 30;
        try {
            Resources r = getResources();
            bookmarkMargin = r.getDimensionPixelSize(R.dimen._5sdp);
            bookmarkTextSize = r.getDimensionPixelSize(R.dimen.home_item_bookmark_text_size);
        } catch (Exception ignored) {
        }
    }

    public final FileItem findCurrentFile() {
        // Returns null for a null queue or an index outside 0 to size minus 1, and callers treat
        // null as nothing to act on.
        if (playQueue != null && curIndex >= 0 && curIndex < playQueue.size()) {
            return playQueue.get(curIndex);
        }
        return null;
    }
    public ImageView swipeLeft;
    public ImageView swipeRight;

    public final void restoreFromService(PlayerService playerService) {
        // Takes the queue, index, position and mode from the live service, then registers this
        // activity as its listener so the service's callbacks reach it.
        playQueue = playerService.getPlaylist();
        curIndex = playerService.getCurrentIndex();
        playPos = playerService.getPosition();
        viewMode = playerService.getStartMode();
        playerService.setListener(this);
    }

    /*
     * Playing controller ------------------------------------------------------------------------------------------
     */
    public final boolean queryPlaying() {
        return PlayerController.isPlaying();
    }

    public final int queryPosition() {
        return PlayerController.getPosition();
    }

    public final int queryDuration() {
        return PlayerController.getDuration();
    }

    public final void setPosition(int pos) {
        // Stores the position, seeks, and refreshes the view at once rather than waiting for the
        // next progress tick.
        playPos = pos;
        PlayerController.seekTo(pos);
        refreshProgressView(pos);
    }

    public final void pausePlayer() {
        PlayerController.pause();
    }

    public final void closeActivity() {
        finish();
    }

    private boolean initBundle(Bundle inBundle, PlayerService runningService) {
        // Returns false after calling finish() when there is nothing to play, and onCreate then
        // returns before binding any views. Without a bundle the intent action picks the source.
        // With a bundle the queue and view mode come from the bundle, while index, position and
        // duration come from PlaybackPreferences.
        if (inBundle == null) {

            Intent intent = getIntent();
            String action = intent.getAction();
            if ("START_ACTION_SHOW".equals(action)) {
                // start from click on notification
                if (runningService == null) {
                    // PlayerService is already destroyed
                    AppUtils.log("start from click notification, but service is destroyed");
                    finish();
                    return false;
                }
                attachToService(runningService);
            } else if ("START_ACTION_PREVIEW".equals(action)) {
                FileItem item = (FileItem) intent.getSerializableExtra("INTENT_PARAM_FILE");
                if (item == null) {
                    AppUtils.log("start play preview, but no file");
                    finish();
                    return false;
                }
                // A preview always plays a one-item queue from its start, in mode 1.
                playQueue = new ArrayList<FileItem>();
                playQueue.add(item);
                curIndex = 0;
                playPos = 0;
                viewMode = 1;

                // A running service loads and plays at once; otherwise pendingPlay hands playback
                // to serviceCreatedReceiver.
                if (runningService != null) {
                    runningService.loadAndPlay(playQueue, curIndex, viewMode, this);
                } else {
                    pendingPlay = true;
                }
            } else if ("START_ACTION_PLAYLIST".equals(action)) {
                // play list file, from file list
                playQueue = playlist;
                if (playQueue == null || playQueue.isEmpty()) {
                    AppUtils.log("start play list file, but no file");
                    finish();
                    return false;
                }
                curIndex = intent.getIntExtra(
                        "INTENT_PARAM_PLAY_FILE_INDEX", 0);
                // An index outside the queue falls back to the first item.
                if (curIndex < 0 || curIndex >= playQueue.size()) {
                    curIndex = 0;
                }
                playPos = 0;
                viewMode = 2;

                if (runningService != null) {
                    runningService.loadAndPlay(playQueue, curIndex, viewMode, this);
                } else {
                    pendingPlay = true;
                }
            } else {
                // unknown action
                AppUtils.log("start playview but unknow action: " + action);
                finish();
                return false;
            }
        } else {
            playQueue = (ArrayList<FileItem>) inBundle
                    .getSerializable("SAVED_PARAM_LIST_FILE");
            if (playQueue == null || playQueue.isEmpty()) {
                AppUtils.log("restore, playing queue empty");
                finish();
                return false;
            }

            playPos = PlaybackPreferences.getPlayPosition(this);
            if (playPos < 0) {
                playPos = 0;
            }

            curIndex = PlaybackPreferences.getCurrentIndex(this);
            // An invalid saved index also resets the position, since that position cannot be
            // trusted for the first item.
            if (curIndex < 0 || curIndex >= playQueue.size()) {
                curIndex = 0;
                playPos = 0;
            }
            viewMode = inBundle.getInt("SAVED_PARAM_VIEW_MODE");

            final int savedDuration = PlaybackPreferences.getDuration(this);
            // Posted so that it runs after onCreate has bound the views that seekAndRefresh
            // updates.
            new Handler().post(() -> resumeAt(savedDuration));
        }
        return true;
    }

    private void resumeAt(int duration) {
        if (isActivityGone())
            return;
        seekAndRefresh(duration);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 123 belongs to the split button's editor. Only a RESULT_OK with a returned
        // item adds that item to the database.
        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                FileItem ringFile = (FileItem) data.getSerializableExtra("key_play_from_edit");
                if (ringFile != null) {
                    VoiceDatabase dbManager = VoiceDatabase.getInstance(this);
                    dbManager.addVoice(ringFile);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature and theme are set before setContentView, because requestWindowFeature
        // must come before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        setContentView(R.layout.activity_player);
        handler = new Handler();
        destroyed = false;
        running = true;
        loadDimensions();
        // Compared with file paths in showDetailDialog to choose the location note.
        storageRoot = Environment.getExternalStorageDirectory().toString();
        PlayerService runningService = PlayerService.getInstance();
        // A fresh start reads the intent. A restored start prefers the live service's state and
        // falls back to the bundle only when the service is gone.
        if (savedInstanceState == null) {
            if (!initBundle(savedInstanceState, runningService)) {
                return;
            }
            bindViews();
            if (viewMode == 2) {
                setupPager(2);
            } else {
                // In preview mode there is no second page and no queue, so the dots are hidden,
                // and the jump, repeat and auto-next controls are dimmed, disabled and shown
                // unselected.
                dotFirst.setVisibility(View.INVISIBLE);
                dotSecond.setVisibility(View.INVISIBLE);
                setupPager(1);
                lastButton.setEnabled(false);
                firstButton.setEnabled(false);
                lastButton.setAlpha(0.5f);
                firstButton.setAlpha(0.5f);
                repeatButton.setEnabled(false);
                autoNextButton.setEnabled(false);
                repeatButton.setAlpha(0.5f);
                autoNextButton.setAlpha(0.5f);
                repeatButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconRepeat));
                autoNextButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconAuto));
            }
            updateBookmarks(findCurrentFile());
            updateNavButtons();
        } else {
            if (runningService == null) {
                if (!initBundle(savedInstanceState, runningService)) {
                    return;
                }
            } else {
                attachToService(runningService);
            }
            bindViews();
            if (viewMode == 2) {
                setupPager(2);
            } else {
                dotFirst.setVisibility(View.INVISIBLE);
                dotSecond.setVisibility(View.INVISIBLE);
                setupPager(1);
                lastButton.setEnabled(false);
                firstButton.setEnabled(false);
                lastButton.setAlpha(0.5f);
                firstButton.setAlpha(0.5f);
                repeatButton.setEnabled(false);
                autoNextButton.setEnabled(false);
                repeatButton.setAlpha(0.5f);
                autoNextButton.setAlpha(0.5f);
                repeatButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconRepeat));
                autoNextButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconAuto));
            }
            updateBookmarks(findCurrentFile());
            updateNavButtons();
        }

        // Registered after the views are bound, because the receiver calls hideLoading and touches
        // the queue fields.
        AppUtils.registerAppReceiver(this, serviceCreatedReceiver,
                new IntentFilter("com.milelia.voice.nonstop.PlayerActivity_BROADCAST_EVENT_SERVICE_CREATED"));
        initialized = true;
    }

    public final void attachToService(PlayerService runningService) {
        restoreFromService(runningService);
        // Posted so the seek bar and labels exist by the time seekToCurrent runs.
        new Handler().post(() -> seekToCurrent());
    }

    private void seekToCurrent() {
        if (isActivityGone()) {
            return;
        }
        // The duration comes from the player's loaded track, which attachToService has just taken
        // over.
        seekAndRefresh(queryDuration());
    }


    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen locale before the activity uses it.
        super.attachBaseContext(RecorderApp.helper.applyLocale(newBase));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        running = false;
        // Pending progress ticks and blinks are removed so no runnable touches the views after
        // destroy.
        handler.removeCallbacks(progressTicker);
        blinkHandler.removeCallbacks(blinkRunnable);
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (initialized) {
            try {
                unregisterReceiver(serviceCreatedReceiver);
                initialized = false;
            } catch (Exception ignored) {
            }
        }
        // Detaches this listener, then stops the service unless it is playing, so audio that is
        // playing continues without the activity.
        PlayerService.clearListener(this);
        PlayerService.stopIfNotPlaying();
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Keeps the screen on only when the preference is set and a recording is in progress.
            // In every other case the flag is cleared.
            if (RecorderPreference.isKeepScreenAlwaysOn(this)) {
                if (BaseRecorderService.isCurrentlyRecording()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }
        // If the service is not running, this starts it, shows the loading overlay and leads to
        // serviceCreatedReceiver.
        if (!PlayerService.isRunning()) {
            startPlayerService();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the queue, index, seek bar position, view mode and seek bar maximum. On restore,
        // initBundle reads the queue and mode from the bundle and the rest from
        // PlaybackPreferences.
        outState.putSerializable("SAVED_PARAM_LIST_FILE", playQueue);
        outState.putInt("SAVED_PARAM_CUR_INDEX", curIndex);
        outState.putInt("SAVED_PARAM_PLAY_POS", progressSeekBar.getProgress());
        outState.putInt("SAVED_PARAM_VIEW_MODE", viewMode);
        outState.putInt("SAVED_PARAM_DURATION", progressSeekBar.getMax());
    }

    public final void sendPositionUpdate(int pos) {
        // Tells the file list which queue index is playing. The intent is limited to this app's
        // package.
        Intent intent = new Intent("com.milelia.voice.nonstop.ListFileFragment_ACTION_UPDATE_POS");
        intent.putExtra("PARAM_POS", pos);
        intent.setPackage("com.milelia.voice.nonstop");
        sendBroadcast(intent);
    }

    public final void sendListUpdate() {
        // PlaylistState gets the current queue before the list screen is told to update.
        PlaylistState.setFiles(playQueue);
        Intent intent = new Intent("com.milelia.voice.nonstop.ListFileFragment_ACTION_UPDATE_LIST");
        intent.setPackage("com.milelia.voice.nonstop");
        sendBroadcast(intent);
    }

    public final void sendCurrentUpdate(String path, int duration) {
        // Tells the detail screen the current file path and its duration in milliseconds.
        Intent intent = new Intent("com.milelia.voice.nonstop.DetailFragment_ACTION_UPDATE_CURRENT");
        intent.putExtra("PARAM_PATH", path);
        intent.putExtra("PARAM_DURATION", duration);
        intent.setPackage("com.milelia.voice.nonstop");
        sendBroadcast(intent);
    }

    public final void sendAllUpdate(int index) {
        // Writes both the queue and the given index before broadcasting; PlayerDeleteTask passes
        // -1 after a delete.
        PlaylistState.setFiles(playQueue);
        PlaylistState.setCurrentIndex(index);
        Intent intent = new Intent("com.milelia.voice.nonstop.ListFileFragment_ACTION_UPDATE_ALL");
        intent.setPackage("com.milelia.voice.nonstop");
        sendBroadcast(intent);
    }

    /*
     * PlayerService.PlayerListener ------------------------------------------------------------------------------------------
     */

    @Override
    public void onError(int errCode) {
        if (isActivityGone())
            return;
        // Only error code 1 shows a message, and every other code is ignored.
        if (errCode == 1) {
            Toast.makeText(PlayerActivity.this, getString(R.string.play_error),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTrackChanged(int curIndex, FileItem curItem) {
        if (isActivityGone())
            return;
        if (curItem == null) {
            return;
        }
        // The parameter shadows the field, so the field is updated explicitly.
        this.curIndex = curIndex;
        // The new track starts at zero, with the seek bar range taken from the player's duration
        // for it.
        int duration = queryDuration();
        setDuration(duration);
        progressSeekBar.setProgress(0);
        elapsedText.setText("00:00");

        updateNavButtons();

        // Notifies the detail screen and the list, then rebuilds the bookmarks for the new item.
        sendCurrentUpdate(curItem.getFile().getAbsolutePath(), duration);
        sendPositionUpdate(this.curIndex);
        updateBookmarks(curItem);
    }

    @Override
    public void onPaused(int curPos) {
        if (isActivityGone())
            return;
        // Keeps the pause position so the view and any later save reflect it.
        playPos = curPos;
        refreshProgressView(curPos);
    }

    @Override
    public void onStopped(int reason) {
        if (isActivityGone())
            return;
        // Reason 3 shows the stopped state with the position reset. Reason 2 keeps the position
        // and makes the button blink. Reason 1 shows the pause icon and starts polling progress.
        // seekAndRefresh picks among them.
        switch (reason) {
            case 3:
                showStoppedState();
                break;
            case 2:
                setPlayingState(0);
                break;
            case 1:
                resumePlayback();
                break;
        }
    }

    public OnClickListener stopClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerController.stop();
        }
    };

    public OnClickListener repeatClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips only the repeat-all preference, then passes the saved value to the controller
            // so the UI and the player agree.
            if (RecorderPreference.isRepeatAll(PlayerActivity.this)) {
                RecorderPreference.setRepeatAll(PlayerActivity.this, false);
                repeatButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconRepeat));
                Toast.makeText(PlayerActivity.this, getResources().getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();
            } else {
                RecorderPreference.setRepeatAll(PlayerActivity.this, true);
                repeatButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconRepeatSelected));
                Toast.makeText(PlayerActivity.this, getResources().getString(R.string.repeat_on), Toast.LENGTH_SHORT).show();
            }
            PlayerController.setRepeat(RecorderPreference.isRepeatAll(PlayerActivity.this));
        }
    };

    public OnClickListener autoNextClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the auto-next preference and passes the saved value to the controller.
            if (RecorderPreference.isAutoNext(PlayerActivity.this)) {
                RecorderPreference.setAutoNext(PlayerActivity.this, false);
                autoNextButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconAuto));
                Toast.makeText(PlayerActivity.this, getResources().getString(R.string.auto_next_off), Toast.LENGTH_SHORT).show();
            } else {
                RecorderPreference.setAutoNext(PlayerActivity.this, true);
                autoNextButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconAutoSelected));
                Toast.makeText(PlayerActivity.this, getResources().getString(R.string.auto_next_on), Toast.LENGTH_SHORT).show();
            }
            PlayerController.setAutoNext(RecorderPreference.isAutoNext(PlayerActivity.this));
        }
    };

    public OnClickListener playPauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PlayerController.togglePlayPause();
        }
    };

    public OnClickListener rewindClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rewinds 10 seconds and does not go below 0; at 4000 ms the result is 0.
            playPos = queryPosition() - 10000;
            if (playPos < 0) {
                playPos = 0;
            }
            setPosition(playPos);
        }
    };

    public OnClickListener forwardClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Skips ahead 10 seconds and does not go past the duration; at 55000 ms of a 60000 ms
            // track the result is 60000.
            playPos = queryPosition() + 10000;
            int maxDur = queryDuration();
            if (playPos > maxDur) {
                playPos = maxDur;
            }
            setPosition(playPos);
        }
    };

    public OnClickListener speedClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final Dialog dialog = new Dialog(PlayerActivity.this, R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_speed);
            RadioGroup radGroup = dialog.findViewById(R.id.rad_group_speed);
            // The current speed is preselected with exact float matches, in the same way as in
            // bindViews.
            float speed = RecorderPreference.getSpeedPlayMedia(PlayerActivity.this);
            if (speed == 0.5f) {
                radGroup.check(R.id.rad_button_0_5);
            } else if (speed == 1.0f) {
                radGroup.check(R.id.rad_button_1_0);
            } else if (speed == 1.5f) {
                radGroup.check(R.id.rad_button_1_5);
            } else if (speed == 2.0f) {
                radGroup.check(R.id.rad_button_2_0);
            } else if (speed == 2.5f) {
                radGroup.check(R.id.rad_button_2_5);
            }
            // The listener is attached after the preselect, so check() above does not save a speed
            // or close the dialog.
            radGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.rad_button_0_5:
                            speedButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconSpeed05));
                            RecorderPreference.setSpeedPlayMedia(PlayerActivity.this, 0.5f);
                            break;
                        case R.id.rad_button_1_0:
                            speedButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconSpeed10));
                            RecorderPreference.setSpeedPlayMedia(PlayerActivity.this, 1.0f);
                            break;
                        case R.id.rad_button_1_5:
                            speedButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconSpeed15));
                            RecorderPreference.setSpeedPlayMedia(PlayerActivity.this, 1.5f);
                            break;
                        case R.id.rad_button_2_0:
                            speedButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconSpeed20));
                            RecorderPreference.setSpeedPlayMedia(PlayerActivity.this, 2.0f);
                            break;
                        case R.id.rad_button_2_5:
                            speedButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconSpeed25));
                            RecorderPreference.setSpeedPlayMedia(PlayerActivity.this, 2.5f);
                            break;
                    }
                    // Pushes the newly saved speed to the player, then closes the dialog.
                    applySpeed();
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.btn_default_speed).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets to 1.0, the same as picking the 1.0 button.
                    speedButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconSpeed10));
                    RecorderPreference.setSpeedPlayMedia(PlayerActivity.this, 1.0f);
                    applySpeed();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };

    public final void applySpeed() {
        // Reads the speed back from preferences, so the player always gets the value that was
        // saved.
        PlayerController.setSpeed(RecorderPreference.getSpeedPlayMedia(this));
    }

    public OnClickListener bookmarkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Converts the tapped entry from seconds to milliseconds; an entry of "75" seeks to
            // 75000 ms.
            int index = (Integer) v.getTag();
            if (index < 0) {
                return;
            }
            int ms = Integer.parseInt(bookmarkTimes[index]) * 1000;
            setPosition(ms);
        }
    };

    public OnClickListener scrollLeftListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scrolls by one label width plus its margin, using the first label as the step size.
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX()
                    - (bookmarkLayout.getChildAt(0).getWidth() + bookmarkMargin), bookmarkScroll
                    .getScrollY());
        }
    };

    public OnClickListener scrollRightListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same step as the left arrow, in the other direction.
            bookmarkScroll.scrollTo(bookmarkScroll.getScrollX()
                    + (bookmarkLayout.getChildAt(0).getWidth() + bookmarkMargin), bookmarkScroll
                    .getScrollY());
        }
    };

    /**
     * Polls the player every 250 ms while it is playing. The loop ends by itself once playback
     * stops, and showStoppedState and onDestroy also remove a pending tick.
     */
    public final void updateProgress() {
        // The position is read again from the player on each tick, so playPos follows the service.
        playPos = queryPosition();
        refreshProgressView(playPos);
        if (queryPlaying()) {
            // reschedule check
            handler.postDelayed(progressTicker, 250);
        }
    }

    public final void seekAndRefresh(int duration) {
        setDuration(duration);
        refreshProgressView(playPos);
        // Picks the state from the player: playing gives 1; stopped with a position above 0 gives
        // 2, the paused blink; stopped at 0 gives 3. So a restored position of 42000 ms while not
        // playing leads to reason 2.
        onStopped(queryPlaying() ? 1 : playPos > 0 ? 2 : 3);
    }

    public final void resumePlayback() {
        // Highlights the current index in the list, shows the pause icon, stops the blink and
        // starts the progress polling loop.
        sendPositionUpdate(curIndex);
        playPauseButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconPausePlayer));
        setPlayingState(1);
        updateProgress();
    }

    public final void showStoppedState() {
        // Shows the play icon and resets the position and labels to zero.
        playPauseButton.setImageResource(AppUtils.getAttrResId(PlayerActivity.this, R.attr.IconPlayPlayer));
        setPlayingState(1);
        playPos = 0;
        progressSeekBar.setProgress(0);
        elapsedText.setText("00:00");

        // Sends -1, which matches no queue index, so the list shows nothing as playing.
        sendPositionUpdate(-1);
        handler.removeCallbacks(progressTicker);
    }

    public final void refreshProgressView(int pos) {
        // Updates the elapsed label and the seek bar together; the seek bar listener ignores this
        // change because it does not come from the user.
        elapsedText.setText(formatTime(pos));
        progressSeekBar.setProgress(pos);
    }
}
