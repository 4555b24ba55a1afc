/*
 * An Android activity that loads an audio file, draws its waveform with a start and an end marker
 * around a selection, plays the audio or a preview of the edit, and saves a new file. The edit
 * mode is 0 (keep the selection), 1 (drop it) or 2 (play it twice). Loading runs on two worker
 * threads: one builds the SoundFile behind a progress dialog, the other prepares the MediaPlayer,
 * and both report back through mainHandler. Markers and scrolling are kept in waveform units, the
 * same units as totalFrames, and the waveform converts them to milliseconds for the player.
 * updateLayout is the central redraw: it moves the playback cursor, eases or flings the scroll,
 * and places the markers. Self-reposting tasks on mainHandler, uiHandler and blinkHandler refresh
 * the time texts, the seek bar and the blinking play button until onDestroy removes them.
 */
package com.milelia.voice.nonstop.cutter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.milelia.voice.nonstop.ListFileActivity;
import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.RecorderApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.FileItem;
import unnamed.FileNameUtils;
import unnamed.PlaybackHelper;
import unnamed.RateDialog;
import unnamed.RatingPrefs;
import unnamed.RenameDialog;
import unnamed.SeekSupport;
import unnamed.SongMetadata;

public class RingtoneEditActivity extends Activity
        implements MarkerView.MarkerListener,
        WaveformView.WaveformListener {
    /**
     * End marker position last written into endText; -1 forces the next TimeTextUpdater run to
     * rewrite it.
     */
    public int lastEndText;
    /**
     * Start marker position when a marker press began, so drags move relative to it.
     */
    public int dragStartMarkerPos;
    /**
     * Start marker position last written into startText; -1 forces a rewrite on the next update.
     */
    public int lastStartText;
    /**
     * X coordinate where the current waveform touch or marker press began.
     */
    public float dragStartX;
    /**
     * Cleared when the loading dialog is cancelled; ProgressListener hands it back to the loader,
     * so false asks loading to stop.
     */
    public boolean keepLoading;
    public ImageView waveBackground;
    /**
     * Time of the last progress dialog update, used to limit updates to one every 100 ms.
     */
    public long lastProgressTime;
    /**
     * Time of the last waveform touch-down; onWaveformTap counts a touch as a tap only if it
     * lasted under 300 ms.
     */
    public long touchDownTime;
    public long loadStartTime;
    public WaveformView waveform;
    /**
     * Measured waveform width, refreshed on every draw; half of it is used to centre a marker or
     * the cursor.
     */
    public int waveformWidth;
    public int fileBitrate;
    public int markerBottomMargin;
    public ImageView zoomInButton;
    public int buttonSize;
    public int buttonSizeLarge;
    public ImageView zoomOutButton;
    public int markerLeftMargin;
    public int markerWidth;
    /**
     * Length of the waveform in its own units and the upper bound for clampToRange; it changes
     * with zoom.
     */
    public int totalFrames;
    public ImageView backButton;
    public int savedRingtoneId;
    public ImageView playPreviewButton;
    /**
     * Waveform position currently shown at the left edge of the view.
     */
    public int scrollOffset;
    public ImageView saveButton;
    /**
     * Scroll position that updateLayout moves scrollOffset towards, a tenth of the distance per
     * redraw.
     */
    public int targetScrollOffset;
    public RelativeLayout trimButtonLayout;
    public ImageView playEditButton;
    public RelativeLayout middleButtonLayout;
    public ImageView stopButton;
    public RelativeLayout duplicateButtonLayout;
    /**
     * End of the range being played, in file milliseconds.
     */
    public int playbackEndMs;
    /**
     * Start of the range being played, in file milliseconds.
     */
    public int playbackStartMs;
    public SeekBar previewSeekBar;
    /**
     * Milliseconds added to the player's own position to give file time; it equals playbackStartMs
     * for a player prepared on a byte subset and 0 otherwise.
     */
    public int playbackOffset;
    public MediaPlayer mediaPlayer;
    /**
     * 0 keeps the selection, 1 removes it and 2 duplicates it; the switches in playback, preview
     * timing and saving all branch on it.
     */
    public int editMode;
    public String albumName;
    public ProgressDialog progressDialog;
    public TextView previewDurationText;
    public String artistName;
    public String tempFilePath;
    public TextView timerText;
    public TextView audioNameText;
    public Uri tempUri;
    public int navigationBarHeight;
    /**
     * Result of the seek test in PlayerInitThread; playRange builds a player on a byte subset of
     * the file only when it is true.
     */
    public boolean seekSupported;
    public ImageView rewButton;
    public PlaybackHelper playbackHelper;
    public float density;
    public ImageView guideButton;
    public String outputPath;
    public MarkerView endMarker;
    public RelativeLayout playButtonLayout;
    public int endMarkerPos;
    public int screenHeight;
    public Context appContext;
    public TextView endText;
    public int screenWidth;
    public ImageView endTimeAheadButton;
    public SoundFile sourceFileHandle;
    public ImageView endTimeBackButton;
    public MarkerView startMarker;
    public boolean endMarkerVisible;
    public int startMarkerPos;
    public String fileExtension;
    public TextView startText;
    public ImageView ffwdButton;
    public ImageView startTimeAheadButton;
    public ImageView startTimeBackButton;
    public File sourceFile;
    public boolean startMarkerVisible;
    /**
     * Runs the seek bar progress tasks; updatePreviewProgress clears it completely before
     * reposting.
     */
    public Handler uiHandler;
    public String outputDirectory;
    public String sourcePath;
    /**
     * Fling speed, reduced by 80 on each updateLayout until it reaches zero.
     */
    public int scrollVelocity;
    public AdView adView;
    public String genre;
    /**
     * Main-thread handler that receives results from the worker threads and runs the time text
     * task.
     */
    public Handler mainHandler;
    /**
     * False until updateLayout has set the fixed layout params of the waveform and its background;
     * onConfigurationChanged resets it for the new views.
     */
    public boolean layoutApplied;
    public String titleText;
    public TextView infoText;
    /**
     * True while a waveform touch or marker press is in progress, which stops fling and target
     * scrolling in updateLayout.
     */
    public boolean isDragging;
    public int endDragStartPos;
    public boolean isPlaying;
    /**
     * Set while a marker is moved with keys and cleared on key-up or focus, so onWaveformDraw does
     * not keep easing the scroll during that time.
     */
    public boolean isMarkerDragging;
    public int scrollDragStart;
    /**
     * Zoom in is allowed only while this is at least 1; zoom in takes one off and zoom out adds
     * one, so the view can zoom in at most one step further than it has zoomed out.
     */
    public int zoomCount = 1;
    public int markerStep = 5;
    /**
     * True when the current playback is a preview of the edit result rather than plain playback of
     * the file.
     */
    public boolean isPreviewing = false;
    /**
     * Set by pausePlayback; the next startPlayback then resumes the paused player instead of
     * seeking again.
     */
    public boolean pausedFlag = false;
    /**
     * Length in ms of the previewed result, used as the seek bar maximum.
     */
    public int playbackLength = 0;
    /**
     * In mode 1, true once playback has moved on to the part after the end marker.
     */
    public boolean previewFromStart = false;
    /**
     * In mode 1, length in ms of the part before the start marker; seek bar positions of the part
     * after the selection are shifted by it.
     */
    public int selectionOffset = 0;
    /** Where the player was last asked to seek, until the seek completes; -1 when none is pending. */
    public int seekingToMs = -1;

    /**
     * Moves the start marker back by 0.01 s from the time typed in startText, never below zero.
     * For example "1.23" becomes 1.22 and the marker moves to that time; text that is not a number
     * is ignored by the catch.
     */
    public View.OnClickListener startTimeBackListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    try {
                        double seconds = Double.parseDouble(startText.getText().toString()) - 0.01;
                        if (seconds < 0.0) {
                            seconds = 0.0;
                        }
                        // secondsToPixels turns the time into the waveform units the markers use.
                        startMarkerPos = waveform.secondsToPixels(seconds);
                        startText.setText(String.format(Locale.US, "%.2f", seconds).replace(",", "."));
                        refreshPreviewTime();
                        updateLayout();
                    } catch (Exception e) {
                    }
                }
            };

    /**
     * Moves the end marker back by 0.01 s from the time in endText, never below zero, and rewrites
     * the text with two decimals.
     */
    public View.OnClickListener endTimeBackListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    try {
                        double seconds = Double.parseDouble(endText.getText().toString()) - 0.01;
                        if (seconds < 0.0) {
                            seconds = 0.0;
                        }
                        endMarkerPos = waveform.secondsToPixels(seconds);
                        endText.setText(String.format(Locale.US, "%.2f", seconds).replace(",", "."));
                        refreshPreviewTime();
                        updateLayout();
                    } catch (Exception e) {
                    }
                }
            };

    /**
     * Moves the start marker forward by 0.01 s from the time typed in startText and rewrites the
     * text with two decimals.
     */
    public View.OnClickListener startTimeAheadListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    try {
                        double seconds = Double.parseDouble(startText.getText().toString()) + 0.01;
                        if (seconds < 0.0) {
                            seconds = 0.0;
                        }
                        startMarkerPos = waveform.secondsToPixels(seconds);
                        startText.setText(String.format(Locale.US, "%.2f", seconds).replace(",", "."));
                        refreshPreviewTime();
                        updateLayout();
                    } catch (Exception e) {
                    }
                }
            };

    /**
     * Moves the end marker forward by 0.01 s from the time in endText.
     */
    public View.OnClickListener endTimeAheadListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    try {
                        double seconds = Double.parseDouble(endText.getText().toString()) + 0.01;
                        if (seconds < 0.0) {
                            seconds = 0.0;
                        }
                        // the end marker may not move past the end of the audio
                        if (totalFrames < waveform.secondsToPixels(seconds)) {
                            return;
                        }
                        endMarkerPos = waveform.secondsToPixels(seconds);
                        endText.setText(String.format(Locale.US, "%.2f", seconds).replace(",", "."));
                        refreshPreviewTime();
                        updateLayout();
                    } catch (Exception e) {
                    }
                }
            };

    /**
     * Task that updateProgress posts on uiHandler to call itself again.
     */
    public Runnable updateSoundProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Task that updatePreviewProgress posts on uiHandler to call itself again.
     */
    public Runnable updatePreviewTask = new Runnable() {
        @Override
        public void run() {
            updatePreviewProgress();
        }
    };

    public int blinkCount = 0;
    /**
     * Half the blink period in ms: the play button is hidden for 300 ms, then shown for 300 ms.
     */
    public int blinkDelayMs = 300;
    public Handler blinkHandler = new Handler();

    /** Makes the play button blink while playback is paused. */
    public Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            // Each run flips the visibility and posts itself again, so the blinking goes on until
            // scheduleControlsHide(1) removes the task; the surrounding layout is enabled only
            // while the button is hidden.
            if (playEditButton.getVisibility() == View.VISIBLE) {
                playEditButton.setVisibility(View.INVISIBLE);
                playButtonLayout.setEnabled(true);
                blinkHandler.postDelayed(blinkTask, blinkDelayMs);
            } else {
                playEditButton.setVisibility(View.VISIBLE);
                playButtonLayout.setEnabled(false);
                blinkHandler.postDelayed(blinkTask, blinkDelayMs);
            }
        }
    };

    /**
     * Format, sample rate, bitrate and length of the loaded file, kept so setupLayout can show it
     * again after the views are rebuilt.
     */
    public String infoString = "";
    public PopupMenu popupMenu = null;
    /**
     * Refreshes the start and end time texts every 200 ms once onCreate first posts it.
     */
    public Runnable updateTextTask = new TimeTextUpdater();

    /**
     * Stops any playback and asks for a name before saving.
     */
    public View.OnClickListener saveClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    showFileRenameDialog();
                }
            };

    /**
     * Wired to the guide button in setupLayout; opens the rate dialog.
     */
    public View.OnClickListener rateClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    new RateDialog(RingtoneEditActivity.this, true).show();
                }
            };

    public View.OnTouchListener seekBarTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // consume the event while seeking isn't possible
                    return !playbackHelper.isActive();
                }
            };

    /**
     * Turns a seek bar position, counted in ms along the previewed result, into a player seek for
     * the current edit mode. Only changes made by the user are handled.
     */
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        int seekZone = playbackHelper.getSeekZone(progress);

                        switch (editMode) {
                            // Mode 0: bar position 0 is the start marker, so the seek adds
                            // playbackStartMs.
                            case 0:
                                mediaPlayer.seekTo(progress + playbackStartMs);
                                break;
                            // Mode 1: positions below selectionOffset fall into the part before
                            // the selection; later ones map past it. For example, with a selection
                            // of 10–15 s, selectionOffset is 10000, and bar 12000 seeks to 12000 -
                            // 10000 + 15000 = 17000.
                            case 1:
                                if (progress < selectionOffset) {
                                    playbackStartMs = 0;
                                    playbackEndMs = waveform.pixelToMs(startMarkerPos);
                                    previewFromStart = false;
                                    mediaPlayer.seekTo(progress);
                                } else {
                                    playbackStartMs = waveform.pixelToMs(endMarkerPos);
                                    playbackEndMs = waveform.pixelToMs(totalFrames);
                                    previewFromStart = true;
                                    mediaPlayer.seekTo(progress - selectionOffset + playbackStartMs);
                                }
                                break;
                            // Mode 2: the zone from PlaybackHelper.getSeekZone chooses which part
                            // of the duplicated result is played, then the seek subtracts the
                            // helper's offset when it has one.
                            case 2:
                                if (seekZone == 0) {
                                    playbackHelper.setActive(false);
                                    // isPlaying is cleared first because playRange treats a call
                                    // while playing as a stop toggle.
                                    isPlaying = false;
                                    playbackHelper.setLooping(true);
                                    playRange(playbackHelper.isLooping(), 0, 0, endMarkerPos);
                                    if (playbackHelper.hasOffset()) {
                                        mediaPlayer.seekTo(progress - playbackHelper.getOffset());
                                    } else {
                                        mediaPlayer.seekTo(progress);
                                    }
                                } else if (seekZone == 1) {
                                    if (playbackHelper.hasOffset()) {
                                        mediaPlayer.seekTo(progress - playbackHelper.getOffset());
                                    } else {
                                        mediaPlayer.seekTo(progress);
                                    }
                                } else if (seekZone == 2) {
                                    // Zone 2 plays from the start marker to the end of the file
                                    // without looping, which is the second part of the duplicated
                                    // result.
                                    playbackHelper.setActive(true);
                                    isPlaying = false;
                                    playbackHelper.setLooping(false);
                                    playRange(playbackHelper.isLooping(), 0, startMarkerPos, totalFrames);
                                    if (playbackHelper.hasOffset()) {
                                        mediaPlayer.seekTo(progress - playbackHelper.getOffset());
                                    } else {
                                        mediaPlayer.seekTo(progress);
                                    }
                                }
                                break;
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

    /**
     * Switches to mode 0, stops playback and gives the waveform and buttons the look of that mode.
     */
    public View.OnClickListener trimClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    editMode = 0;
                    updateMarkerBackgrounds();
                    refreshPreviewTime();
                    stopPlayback();
                    waveform.setBackgroundResource(AppUtils.getAttrResId(RingtoneEditActivity.this, R.attr.BgVisualizerFocus));
                    waveform.setColorMask(editMode);
                }
            };

    /**
     * Switches to mode 1; only this mode uses the unfocused waveform background.
     */
    public View.OnClickListener middleClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    editMode = 1;
                    updateMarkerBackgrounds();
                    refreshPreviewTime();
                    stopPlayback();
                    waveform.setBackgroundResource(AppUtils.getAttrResId(RingtoneEditActivity.this, R.attr.BgVisualizer));
                    waveform.setColorMask(editMode);
                }
            };

    /**
     * Switches to mode 2 with the same reset steps as the other mode buttons.
     */
    public View.OnClickListener duplicateClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    editMode = 2;
                    updateMarkerBackgrounds();
                    refreshPreviewTime();
                    stopPlayback();
                    waveform.setBackgroundResource(AppUtils.getAttrResId(RingtoneEditActivity.this, R.attr.BgVisualizerFocus));
                    waveform.setColorMask(editMode);
                }
            };

    /**
     * Plain playback from the start of the file; startPlayback pauses instead when this playback
     * is already running.
     */
    public View.OnClickListener playClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    // a running preview is stopped before the main playback starts
                    if (isPlaying && isPreviewing) {
                        stopPlayback();
                    }
                    refreshPreviewTime();
                    isPreviewing = false;
                    startPlayback(0);
                }
            };

    public View.OnClickListener stopClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    stopPlayback();
                }
            };

    /**
     * Toggles a preview of the edit result. refreshPreviewTime writes only while nothing plays, so
     * it is called again after a plain playback has been stopped.
     */
    public View.OnClickListener playPreviewListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    playEditButton.setImageResource(AppUtils.getAttrResId(RingtoneEditActivity.this, R.attr.IconPlayEdit));
                    scheduleControlsHide(1);
                    refreshPreviewTime();
                    if (isPlaying && !isPreviewing) {
                        stopPlayback();
                    }
                    refreshPreviewTime();
                    isPreviewing = true;
                    playAccordingToMode();
                }
            };

    public View.OnClickListener backClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    onBackPressed();
                }
            };

    /**
     * Zooming rescales the waveform units, so the marker positions, frame count and scroll offset
     * are read back from the waveform after the zoom.
     */
    public View.OnClickListener zoomInClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    if (zoomCount >= 1) {
                        waveform.zoomIn();
                        startMarkerPos = waveform.getStart();
                        endMarkerPos = waveform.getEnd();
                        totalFrames = waveform.getNumFrames();
                        scrollOffset = waveform.getOffset();
                        targetScrollOffset = scrollOffset;
                        updateZoomButtons();
                        updateLayout();
                        zoomCount--;
                    }
                }
            };

    /**
     * Zooms out and reads back the rescaled positions in the same way as zoom in.
     */
    public View.OnClickListener zoomOutClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    waveform.zoomOut();
                    startMarkerPos = waveform.getStart();
                    endMarkerPos = waveform.getEnd();
                    totalFrames = waveform.getNumFrames();
                    scrollOffset = waveform.getOffset();
                    targetScrollOffset = scrollOffset;
                    updateZoomButtons();
                    updateLayout();
                    zoomCount++;
                }
            };

    /**
     * While plain playback runs, jumps back 5 s but not before playbackStartMs: at 7000 ms with a
     * start of 4000 it seeks to 4000. When stopped, it focuses and scrolls to the start marker
     * instead. Previews ignore it.
     */
    public View.OnClickListener rewClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    if (isPreviewing) {
                        return;
                    }
                    if (isPlaying) {
                        int newPos = mediaPlayer.getCurrentPosition() - 5000;
                        if (newPos < playbackStartMs) {
                            newPos = playbackStartMs;
                        }
                        mediaPlayer.seekTo(newPos);
                        return;
                    }
                    startMarker.requestFocus();
                    onMarkerFocus(startMarker);
                }
            };

    /**
     * While plain playback runs, jumps ahead 5 s but not past playbackEndMs; when stopped, it
     * focuses and scrolls to the end marker. Previews ignore it.
     */
    public View.OnClickListener ffwdClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    if (isPreviewing) {
                        return;
                    }
                    if (isPlaying) {
                        int newPos = mediaPlayer.getCurrentPosition() + 5000;
                        if (newPos > playbackEndMs) {
                            newPos = playbackEndMs;
                        }
                        mediaPlayer.seekTo(newPos);
                        return;
                    }
                    endMarker.requestFocus();
                    onMarkerFocus(endMarker);
                }
            };

    public View.OnClickListener markStartClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    if (isPlaying) {
                        startMarkerPos = waveform.msToPixel(mediaPlayer.getCurrentPosition() + playbackOffset);
                        updateLayout();
                    }
                }
            };

    public View.OnClickListener markEndClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    if (isPlaying) {
                        endMarkerPos = waveform.msToPixel(mediaPlayer.getCurrentPosition() + playbackOffset);
                        updateLayout();
                        stopPlayback();
                    }
                }
            };

    /**
     * Only the field that has focus, which is the one the user is typing in, moves its marker, so
     * the texts that TimeTextUpdater writes into unfocused fields do not feed back into the
     * markers.
     */
    public TextWatcher timeWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (startText.hasFocus()) {
                try {
                    startMarkerPos = waveform.secondsToPixels(Double.parseDouble(startText.getText().toString()));
                    updateLayout();
                } catch (NumberFormatException e) {
                }
            }
            if (endText.hasFocus()) {
                try {
                    // An end time past the audio puts the end marker at totalFrames instead; text
                    // that is not a number leaves the markers unchanged.
                    if (totalFrames < waveform.secondsToPixels(Double.parseDouble(endText.getText().toString()))) {
                        endMarkerPos = totalFrames;
                    } else {
                        endMarkerPos = waveform.secondsToPixels(Double.parseDouble(endText.getText().toString()));
                    }
                    updateLayout();
                } catch (NumberFormatException e) {
                }
            }
            refreshPreviewTime();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Converts density-independent pixels to pixels with the display metrics of the context.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the display size available to the app, which excludes system decorations such as the
     * navigation bar.
     */
    @SuppressLint("NewApi")
    public static Point getDisplaySize(Context c) {
        Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point result = new Point();
        display.getSize(result);
        return result;
    }

    /** Size of the screen area not covered by the app window (the navigation bar). */
    public static Point getSpareSize(Context c) {
        Point d = getDisplaySize(c);
        Point r = getRealDisplaySize(c);
        // A bar at the side shows up as a width difference, for example a real width of 2340
        // against 2210 gives (130, height).
        if (d.x < r.x) {
            return new Point(r.x - d.x, d.y);
        }
        // A bar at the bottom shows up as a height difference, for example 2340 real against 2210
        // gives (width, 130); with no difference the result is (0, 0).
        if (d.y < r.y) {
            return new Point(d.x, r.y - d.y);
        }
        return new Point();
    }

    /**
     * Returns the full physical display size, including the system bars.
     */
    @SuppressLint("NewApi")
    public static Point getRealDisplaySize(Context c) {
        Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point result = new Point();
        display.getRealSize(result);
        return result;
    }

    /**
     * Output files of 512 bytes or less are deleted and reported as invalid, which makes
     * SaveThread show the too-small message.
     */
    public final boolean validateOutputFile(CharSequence newFileKindName, String outPath, File f, int duration) {
        if (f.length() <= 512L) {
            f.delete();
            return false;
        }
        return true;
    }

    /**
     * While playing, only the icon of the active button, preview or plain play, turns into a pause
     * icon; when stopped, both show play.
     */
    public final void updatePlayButtons() {
        if (isPlaying) {
            if (isPreviewing) {
                playPreviewButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconPausePreview));
            } else {
                playEditButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconPauseEdit));
            }
            return;
        }
        playPreviewButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconPlayPreview));
        playEditButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconPlayEdit));
    }

    public final void updateZoomButtons() {
        zoomOutButton.setEnabled(waveform.canZoomOut());
        zoomInButton.setEnabled(waveform.canZoomIn());
    }

    /**
     * Runs on the main thread once the SoundFile has loaded: it hands the file to the waveform,
     * resets the scroll and sets the default 0–15 s selection. In a 10 s file the 15 s end is
     * clamped to totalFrames.
     */
    public final void onSoundFileLoaded() {
        waveform.setSoundFile(sourceFileHandle);
        waveform.setDensity(density);
        totalFrames = waveform.getNumFrames();
        lastStartText = -1;
        lastEndText = -1;
        isDragging = false;
        scrollOffset = 0;
        targetScrollOffset = 0;
        scrollVelocity = 0;
        initDefaultRange();
        if (endMarkerPos > totalFrames) {
            endMarkerPos = totalFrames;
        }
        infoString = sourceFileHandle.getFormatName() + ", " +
                sourceFileHandle.getSampleRate() + " Hz, " +
                sourceFileHandle.getBitrate() + " kbps, " +
                formatFrameTime(totalFrames) + " " + getResources().getString(R.string.time_seconds);
        infoText.setText(infoString);
        updateLayout();
    }

    /**
     * Rounds to hundredths and carries into the seconds. For example 2.996 gives 99.6 + 0.5, which
     * truncates to 100, so the result is "3.00"; 1.05 gives "1.05".
     */
    public final String formatSeconds(double secs) {
        int secs1 = (int) secs;
        int hundredths = (int) ((secs - secs1) * 100.0 + 0.5);
        if (hundredths >= 100) {
            secs1++;
            hundredths -= 100;
            if (hundredths < 10) {
                hundredths *= 10;
            }
        }
        if (hundredths < 10) {
            return secs1 + ".0" + hundredths;
        }
        return secs1 + "." + hundredths;
    }

    /**
     * Formats a waveform position as seconds; the result is empty until the waveform has a sound
     * file.
     */
    public final String formatFrameTime(int frames) {
        if (waveform != null && waveform.isInitialized()) {
            return formatSeconds(waveform.frameToSeconds(frames));
        }
        return "";
    }

    /**
     * Given a file, return its extension (including the leading '.')
     * or ".null" if the file doesn't exist or its name has no '.'.
     */
    public final String getFileExtension(File file) {
        // lastIndexOf takes the final extension, so "a.b.mp3" gives ".mp3".
        if (file.exists() && file.getName().contains(".")) {
            return file.getName().substring(file.getName().lastIndexOf("."));
        }
        return ".null";
    }

    /** Return the file name of the currently loaded audio file. */
    public final String getDisplayFileName() {
        // sourcePath comes from the intent data string; when it is not an existing file path, the
        // raw string is shown.
        File file = new File(sourcePath);
        return file.exists() ? file.getName() : sourcePath;
    }

    /**
     * Shows a failure dialog whose OK button leaves the editor. Nothing is shown once the activity
     * is finishing or destroyed, and if the dialog cannot be shown, a toast appears and the editor
     * closes.
     */
    public final void showFailureDialog(CharSequence errorTag, CharSequence message, Throwable error) {
        if (isActivityDestroyed()) {
            return;
        }
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_ok_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    onBackPressed();
                                }
                            })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            Toast.makeText(this,
                    getResources().getString(R.string.alert_title_failure) + ": " + message,
                    Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    /**
     * Pauses rather than stops the player, so the same prepared player can be started again after
     * a seek. It resets the seek bar, timer, helper flags and all playback flags; setPlayback(-1)
     * removes the cursor from the waveform. It is synchronized with the completion callbacks that
     * call it.
     */
    public final synchronized void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        previewSeekBar.setProgress(0);
        timerText.setText("0.00");
        playbackHelper.setOffset(0);
        playbackHelper.setLooping(false);
        playbackHelper.setActive(false);
        playbackHelper.setPreviewing(false);
        waveform.setPlayback(-1);
        isPlaying = false;
        isPreviewing = false;
        pausedFlag = false;
        updatePlayButtons();
        updateLayout();
        scheduleControlsHide(1);
    }

    /**
     * Keeps the player's position; pausedFlag makes the next startPlayback resume from it, and
     * state 0 starts the play button blinking.
     */
    public final synchronized void pausePlayback(boolean animate) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        pausedFlag = true;
        isPlaying = false;
        scheduleControlsHide(0);
    }

    @Override
    public void onWaveformTouchStart(float x) {
        isDragging = true;
        dragStartX = x;
        scrollDragStart = scrollOffset;
        scrollVelocity = 0;
        touchDownTime = System.currentTimeMillis();
    }

    @Override
    public void onWaveformTap() {
        isDragging = false;
        targetScrollOffset = scrollOffset;
        // only a short touch counts as a tap
        if (System.currentTimeMillis() - touchDownTime >= 300L) {
            return;
        }
        if (isPlaying) {
            int seekMs = waveform.pixelToMs((int) (dragStartX + scrollOffset));
            if (seekMs >= playbackStartMs && seekMs < playbackEndMs) {
                // A subset player counts from 0 at playbackStartMs, so playbackOffset is taken off
                // the file time.
                mediaPlayer.seekTo(seekMs - playbackOffset);
                return;
            }
            stopPlayback();
            return;
        }
        playbackHelper.setPreviewing(false);
        scheduleControlsHide(1);
        startPlayback((int) (dragStartX + scrollOffset));
    }

    /**
     * Called right after the path is set - this is where the audio file
     * is loaded and its waveform prepared.
     */
    public final void loadAudioFile() {
        sourceFile = new File(sourcePath);
        outputDirectory = sourceFile.getParent();
        fileExtension = getFileExtension(sourceFile);
        // Title, artist, album, bitrate and genre come from the file's metadata; the title is
        // shown as "title - artist" when an artist is known.
        SongMetadata metadata = new SongMetadata(this, sourcePath);
        titleText = metadata.title;
        artistName = metadata.artist;
        albumName = metadata.album;
        fileBitrate = metadata.bitrate;
        genre = metadata.genre;
        setTitle(artistName != null && artistName.length() > 0 ? titleText + " - " + artistName : titleText);
        loadStartTime = System.currentTimeMillis();
        lastProgressTime = System.currentTimeMillis();
        keepLoading = true;
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        // Cancelling the dialog clears keepLoading, which ProgressListener hands back to the
        // loader.
        progressDialog.setOnCancelListener(new CancelListener());
        progressDialog.show();
        ProgressListener listener = new ProgressListener();
        // Stays false until the seek test in PlayerInitThread has run.
        seekSupported = false;
        // Both threads run at once; mediaPlayer stays null until PlayerInitThread sets it, and the
        // play methods return early until then.
        new PlayerInitThread().start();
        new SoundFileLoader(listener).start();
    }

    @Override
    public void onMarkerAdjust(MarkerView marker, int frames) {
        isMarkerDragging = true;
        if (marker == startMarker) {
            int old = startMarkerPos;
            startMarkerPos = clampToRange(old - frames);
            endMarkerPos = clampToRange(endMarkerPos - (old - startMarkerPos));
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            if (endMarkerPos == startMarkerPos) {
                startMarkerPos = clampToRange(startMarkerPos - frames);
                endMarkerPos = startMarkerPos;
            } else {
                endMarkerPos = clampToRange(endMarkerPos - frames);
            }
            scrollToEndMarker();
        }
        updateLayout();
    }

    /**
     * Called from both onCreate and onConfigurationChanged to
     * initialize the UI elements for this activity.
     */
    public final void setupLayout() {
        setContentView(R.layout.activity_editor);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Marker and button sizes below are dp values scaled by this density, so 20 dp is 40 px at
        // density 2.
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        if (screenHeight <= 800) {
            markerStep = 6;
        }
        buttonSize = (int) (46.0F * density);
        buttonSizeLarge = (int) (48.0F * density);
        markerLeftMargin = (int) (density * 20.0F);
        markerBottomMargin = (int) (density * 20.0F);
        markerWidth = (int) dpToPx(this, 45.0F);

        startText = findViewById(R.id.starttext);
        startText.addTextChangedListener(timeWatcher);
        endText = findViewById(R.id.endtext);
        endText.addTextChangedListener(timeWatcher);

        playEditButton = findViewById(R.id.play);
        playEditButton.setOnClickListener(playClickListener);
        playButtonLayout = findViewById(R.id.rl_play);
        playButtonLayout.setOnClickListener(playClickListener);

        stopButton = findViewById(R.id.stop);
        stopButton.setOnClickListener(stopClickListener);

        playPreviewButton = findViewById(R.id.play_preview);
        playPreviewButton.setOnClickListener(playPreviewListener);

        navigationBarHeight = getSpareSize(this).y;

        previewDurationText = findViewById(R.id.time_size_preview);
        timerText = findViewById(R.id.timer_current_preview);

        rewButton = findViewById(R.id.rew);
        rewButton.setOnClickListener(rewClickListener);

        ffwdButton = findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(ffwdClickListener);

        zoomInButton = findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(zoomInClickListener);
        zoomInButton.bringToFront();

        zoomOutButton = findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(zoomOutClickListener);
        zoomOutButton.bringToFront();

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(backClickListener);

        trimButtonLayout = findViewById(R.id.btn_trim);
        trimButtonLayout.setOnClickListener(trimClickListener);

        previewSeekBar = findViewById(R.id.seekbar_preview);
        previewSeekBar.setOnTouchListener(seekBarTouchListener);
        previewSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        middleButtonLayout = findViewById(R.id.btn_middle);
        middleButtonLayout.setOnClickListener(middleClickListener);

        duplicateButtonLayout = findViewById(R.id.btn_duplicate);
        duplicateButtonLayout.setOnClickListener(duplicateClickListener);

        guideButton = findViewById(R.id.btn_guide);
        guideButton.setOnClickListener(rateClickListener);

        saveButton = findViewById(R.id.btn_save_preview);
        saveButton.setOnClickListener(saveClickListener);

        startTimeBackButton = findViewById(R.id.start_time_back);
        startTimeBackButton.setOnClickListener(startTimeBackListener);

        startTimeAheadButton = findViewById(R.id.start_time_ahead);
        startTimeAheadButton.setOnClickListener(startTimeAheadListener);

        endTimeBackButton = findViewById(R.id.end_time_back);
        endTimeBackButton.setOnClickListener(endTimeBackListener);

        endTimeAheadButton = findViewById(R.id.end_time_ahead);
        endTimeAheadButton.setOnClickListener(endTimeAheadListener);

        waveBackground = findViewById(R.id.wave_background);

        updatePlayButtons();

        waveform = findViewById(R.id.waveform);
        waveform.setListener(this);

        infoText = findViewById(R.id.info);
        infoText.setText(infoString);

        // After a configuration change the sound file already exists, so the new waveform view
        // gets it and its frame count right away.
        totalFrames = 0;
        lastStartText = -1;
        lastEndText = -1;
        if (sourceFileHandle != null) {
            waveform.setSoundFile(sourceFileHandle);
            waveform.setDensity(density);
            totalFrames = waveform.getNumFrames();
        }

        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        // The new marker views start fully visible, matching the visibility flags that
        // updateLayout checks.
        startMarker.setAlpha(1.0f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(1.0f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        audioNameText = findViewById(R.id.audio_name);
        audioNameText.setText(getDisplayFileName());
        updateLayout();
    }

    @Override
    public void onWaveformFling(float vx) {
        isDragging = false;
        targetScrollOffset = scrollOffset;
        scrollVelocity = (int) -vx;
        updateLayout();
    }

    /**
     * Returns the first path in the output folder that cannot be opened for reading, trying
     * "name.ext", then "name_1.ext" up to "name_99.ext". It returns null for a blank name or when
     * all 100 are taken.
     */
    public final String buildUniqueFileName(CharSequence textFilename, String extension) {
        String destinationFolder = outputDirectory;
        String filename = FileNameUtils.sanitize(textFilename.toString());
        if (FileNameUtils.isBlank(filename)) {
            return null;
        }
        // try names with growing suffixes until one doesn't exist yet
        for (int i = 0; i < 100; i++) {
            String p;
            if (i > 0) {
                p = destinationFolder + "/" + filename + "_" + i + extension;
            } else {
                p = destinationFolder + "/" + filename + extension;
            }
            try {
                new RandomAccessFile(new File(p), "r").close();
            } catch (Exception e) {
                return p;
            }
        }
        return null;
    }

    @Override
    public void onMarkerReleased(MarkerView marker) {
        isDragging = false;
        if (marker == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }

    /**
     * Plain playback toggle: while playing it pauses, while paused it resumes from the paused
     * position (startPx is then ignored), and otherwise it plays the whole-file player from
     * startPx to the end of the file.
     */
    public final synchronized void startPlayback(int startPx) {
        if (isPlaying) {
            pausePlayback(true);
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        if (pausedFlag) {
            mediaPlayer.start();
            isPlaying = true;
            updateLayout();
            updatePlayButtons();
            scheduleControlsHide(1);
            return;
        }
        try {
            playbackStartMs = waveform.pixelToMs(startPx);
            playbackEndMs = waveform.pixelToMs(totalFrames);
            playbackOffset = 0;
            isPlaying = true;
            // The seek goes through seekPlayer, so updateLayout reads the target position while
            // the asynchronous seek is still running.
            seekPlayer(playbackStartMs);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(MediaPlayer player) {
                    stopPlayback();
                }
            });
            updateLayout();
            updatePlayButtons();
        } catch (Exception e) {
            showErrorRes(e, R.string.play_error);
        }
    }

    @Override
    public void onWaveformDraw() {
        waveformWidth = waveform.getMeasuredWidth();
        if (targetScrollOffset != scrollOffset && !isMarkerDragging) {
            updateLayout();
        } else if (isPlaying) {
            updateLayout();
        } else if (scrollVelocity != 0) {
            updateLayout();
        }
    }

    /** Play a selection of the audio. */
    public final synchronized void playRange(final boolean looping, int maxProgress, int startPx, int endPx) {
        if (isPlaying) {
            stopPlayback();
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (looping && endMarkerPos == startMarkerPos) {
                isPlaying = false;
                playRange(false, maxProgress, 0, totalFrames);
                return;
            }
            playbackStartMs = waveform.pixelToMs(startPx);
            playbackEndMs = waveform.pixelToMs(endPx);
            playbackOffset = 0;
            // Milliseconds are turned into seconds and then SoundFile frames so the byte offsets
            // can be looked up; for example 2500 ms becomes 2.5 s.
            int startFrame = waveform.secondsToFrames(playbackStartMs * 0.001);
            int endFrame = waveform.secondsToFrames(playbackEndMs * 0.001);
            int startByte = sourceFileHandle.getSeekableFrameOffset(startFrame);
            int endByte = sourceFileHandle.getSeekableFrameOffset(endFrame);
            if (seekSupported && startByte >= 0 && endByte >= 0) {
                try {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setLooping(false);
                    // The stream is closed once setDataSource returns; the MediaPlayer API allows
                    // the caller to close the descriptor at that point.
                    try (FileInputStream in = new FileInputStream(sourceFile.getAbsolutePath())) {
                        mediaPlayer.setDataSource(in.getFD(), startByte, endByte - startByte);
                    }
                    mediaPlayer.prepare();
                    if (isPreviewing) {
                        playbackHelper.setPreviewing(true);
                    }
                    playbackOffset = playbackStartMs;
                    if (maxProgress > 0) {
                        previewSeekBar.setMax(maxProgress);
                    }
                    updateProgress();
                } catch (Exception e) {
                    System.out.println("Exception trying to play file subset");
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(sourceFile.getAbsolutePath());
                    mediaPlayer.prepare();
                    playbackOffset = 0;
                }
            }
            isPlaying = true;
            // Only a whole-file player needs a seek; a subset player already begins at the range
            // start.
            if (playbackOffset == 0) {
                seekPlayer(playbackStartMs);
            }
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(MediaPlayer player) {
                    // When a looping range ends, playback goes on without looping from the start
                    // marker to the end of the file. In mode 2 this plays the selection a second
                    // time.
                    if (looping) {
                        playbackHelper.setActive(true);
                        isPlaying = false;
                        playbackHelper.setLooping(false);
                        playRange(playbackHelper.isLooping(), 0, startMarkerPos, totalFrames);
                    } else {
                        stopPlayback();
                    }
                }
            });
            updateLayout();
            updatePlayButtons();
        } catch (Exception e) {
            showErrorRes(e, R.string.play_error);
        }
    }

    /** Seeks the player. seekTo is asynchronous, so until it completes `playerPosition` gives ms. */
    public final void seekPlayer(int ms) {
        seekingToMs = ms;
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer player) {
                seekingToMs = -1;
            }
        });
        mediaPlayer.seekTo(ms);
    }

    /**
     * For example, right after seekPlayer(5000) this returns 5000, even while getCurrentPosition
     * still reports the old position.
     */
    public final int playerPosition() {
        return seekingToMs >= 0 ? seekingToMs : mediaPlayer.getCurrentPosition();
    }

    @Override
    public void onMarkerPressed(MarkerView marker, float pressX) {
        isDragging = true;
        dragStartX = pressX;
        dragStartMarkerPos = startMarkerPos;
        endDragStartPos = endMarkerPos;
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(marker.getWindowToken(), 0);
    }

    /** Toggle playback of the result of the current edit mode. */
    public final synchronized void playAccordingToMode() {
        if (isPlaying) {
            stopPlayback();
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        try {
            switch (editMode) {
                case 0:
                    // Mode 0 plays from the start marker to the end marker; the seek bar maximum
                    // is the length of that range, and updatePreviewProgress ends the preview
                    // there.
                    playbackStartMs = waveform.pixelToMs(startMarkerPos);
                    playbackEndMs = waveform.pixelToMs(endMarkerPos);
                    playbackLength = playbackEndMs - playbackStartMs;
                    if (playbackLength > 0) {
                        isPlaying = true;
                        seekPlayer(playbackStartMs);
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public synchronized void onCompletion(MediaPlayer player) {
                                stopPlayback();
                            }
                        });
                        if (isPreviewing) {
                            playbackHelper.setPreviewing(true);
                        }
                        previewSeekBar.setMax(playbackLength);
                        updatePreviewProgress();
                        updateLayout();
                        updatePlayButtons();
                    }
                    break;
                case 1:
                    // play the part before the selection first, then the part after it
                    if (startMarkerPos <= 0) {
                        playbackStartMs = waveform.pixelToMs(endMarkerPos);
                        playbackEndMs = waveform.pixelToMs(totalFrames);
                        previewFromStart = true;
                        selectionOffset = 0;
                    } else {
                        previewFromStart = false;
                        playbackStartMs = 0;
                        playbackEndMs = waveform.pixelToMs(startMarkerPos);
                        selectionOffset = playbackEndMs;
                    }
                    if (playbackEndMs - playbackStartMs > 0) {
                        playbackOffset = 0;
                        isPlaying = true;
                        seekPlayer(playbackStartMs);
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public synchronized void onCompletion(MediaPlayer player) {
                                stopPlayback();
                            }
                        });
                        if (isPreviewing) {
                            playbackHelper.setPreviewing(true);
                        }
                        playbackLength = waveform.pixelToMs(totalFrames)
                                - (waveform.pixelToMs(endMarkerPos) - waveform.pixelToMs(startMarkerPos));
                        previewSeekBar.setMax(playbackLength);
                        updatePreviewProgress();
                        updateLayout();
                        updatePlayButtons();
                    }
                    break;
                case 2:
                    // play up to the end marker, then from the start marker to the end: the
                    // second part shows on the bar after the first, shifted by the selection
                    playbackStartMs = waveform.pixelToMs(startMarkerPos);
                    playbackEndMs = waveform.pixelToMs(endMarkerPos);
                    playbackLength = waveform.pixelToMs(totalFrames) + playbackEndMs - playbackStartMs;
                    previewSeekBar.setMax(playbackLength);
                    if (isPreviewing) {
                        playbackHelper.setPreviewing(true);
                    }
                    playbackHelper.setBorder(playbackEndMs);
                    playbackHelper.setOffset(playbackEndMs - playbackStartMs);
                    playbackHelper.setLooping(true);
                    playRange(playbackHelper.isLooping(), playbackLength, 0, endMarkerPos);
                    // playRange may already have started an updateProgress chain, so the pending
                    // task is removed first; otherwise the call below would start a second one.
                    uiHandler.removeCallbacks(updateSoundProgressTask);
                    updateProgress();
                    break;
            }
        } catch (Exception e) {
            showErrorRes(e, R.string.play_error);
        }
    }

    @Override
    public void onMarkerDragged(MarkerView marker, float x) {
        float delta = x - dragStartX;
        if (marker == startMarker) {
            startMarkerPos = clampToRange((int) (dragStartMarkerPos + delta));
            endMarkerPos = clampToRange((int) (endDragStartPos + delta));
        } else {
            endMarkerPos = clampToRange((int) (endDragStartPos + delta));
            if (endMarkerPos < startMarkerPos) {
                endMarkerPos = startMarkerPos;
            }
        }
        updateLayout();
    }

    /** Dialog for asking the user to name the saved file. */
    public final void showFileRenameDialog() {
        if (isPlaying) {
            stopPlayback();
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        new RenameDialog(this, getResources(),
                sourceFile.getName().substring(0, sourceFile.getName().lastIndexOf(".")),
                Message.obtain(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        CharSequence ringName = (CharSequence) msg.obj;
                        savedRingtoneId = msg.arg1;
                        saveRingtone(ringName);
                    }
                })).show();
    }

    /**
     * The default selection runs from 0 to 15 s; onSoundFileLoaded clamps the end to short files.
     */
    public final void initDefaultRange() {
        startMarkerPos = waveform.secondsToPixels(0.0);
        endMarkerPos = waveform.secondsToPixels(15.0);
    }

    @Override
    public void onWaveformTouchMove(float x) {
        scrollOffset = clampToRange((int) (scrollDragStart + (dragStartX - x)));
        updateLayout();
    }

    /**
     * Turns the marker times into frame ranges for the current mode, shows a spinner that cannot
     * be cancelled, and writes the file on SaveThread. A start after the end is moved to the end.
     */
    public final void saveRingtone(CharSequence newFileKindName) {
        String outPath = buildUniqueFileName(newFileKindName, fileExtension);
        if (outPath == null) {
            showErrorRes(new Exception(), R.string.no_unique_filename);
            return;
        }
        outputPath = outPath;
        double startTime = waveform.frameToSeconds(startMarkerPos);
        double endTime = waveform.frameToSeconds(endMarkerPos);
        if (startTime > endTime) {
            startTime = endTime;
        }
        int startFrame;
        int endFrame;
        int secondStartFrame;
        int secondEndFrame;
        int duration;
        switch (editMode) {
            case 0:
                startFrame = waveform.secondsToFrames(startTime);
                endFrame = waveform.secondsToFrames(endTime);
                // Duration is rounded to whole seconds, so 4.6 s becomes 5.
                duration = (int) (endTime - startTime + 0.5);
                secondStartFrame = 0;
                secondEndFrame = 0;
                break;
            case 1: {
                // keep everything except the selection
                double totalTime = waveform.frameToSeconds(totalFrames);
                startFrame = waveform.secondsToFrames(0.0);
                endFrame = waveform.secondsToFrames(startTime);
                secondStartFrame = waveform.secondsToFrames(endTime);
                secondEndFrame = waveform.secondsToFrames(totalTime);
                duration = (int) (totalTime - (endTime - startTime));
                break;
            }
            case 2: {
                // write the audio up to the selection end, then the selection again and the rest
                double totalTime = waveform.frameToSeconds(totalFrames);
                // For example, a 60 s file with a selection of 10–15 s writes 0–15 s and then
                // 10–60 s, a duration of 65 s.
                startFrame = waveform.secondsToFrames(0.0);
                endFrame = waveform.secondsToFrames(endTime);
                secondStartFrame = waveform.secondsToFrames(startTime);
                secondEndFrame = waveform.secondsToFrames(totalTime);
                duration = (int) (totalTime + (endTime - startTime));
                break;
            }
            default:
                startFrame = 0;
                endFrame = 0;
                secondStartFrame = 0;
                secondEndFrame = 0;
                duration = 0;
                break;
        }

        progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new SaveThread(editMode, outPath, startFrame, endFrame,
                secondStartFrame, secondEndFrame, newFileKindName, duration).start();
    }

    @Override
    public void onMarkerKeyUp() {
        isMarkerDragging = false;
        updateLayout();
    }

    public final void updateProgress() {
        // The bar position is the player position plus the helper's offset when it has one; with
        // offset 5000, player position 12000 shows as 17000.
        if (mediaPlayer != null && mediaPlayer.isPlaying() && playbackHelper.isActive()) {
            int position;
            if (playbackHelper.hasOffset()) {
                position = playerPosition() + playbackHelper.getOffset();
                previewSeekBar.setProgress(position);
            } else {
                position = playerPosition();
                previewSeekBar.setProgress(position);
            }
            // Locale.US gives a dot as the decimal separator; 1234 ms is shown as "1.23".
            String seconds = String.format(Locale.US, "%.2f", position / 1000.0);
            try {
                seconds = seconds.replace(",", ".");
            } catch (NullPointerException e) {
            }
            timerText.setText(seconds);
        }
        // Reposts itself every 100 ms whether or not anything is playing. Only
        // `updatePreviewProgress` and `onDestroy` clear it.
        uiHandler.postDelayed(updateSoundProgressTask, 100L);
    }

    /**
     * Advances the seek bar and timer for mode 0 and 1 previews, and ends them at the right time.
     * Near the end, the next check is scheduled after the remaining time instead of 100 ms, so the
     * stop is not late: 60 ms left means the next run comes after 60 ms.
     */
    public final void updatePreviewProgress() {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && playbackHelper.isActive()) {
            int delay = 100;
            switch (editMode) {
                case 0: {
                    int currentPosition = playerPosition();
                    int remaining = playbackEndMs - currentPosition;
                    // Within 20 ms of the end marker, the bar is set to its full length and the
                    // preview stops.
                    if (remaining <= 20) {
                        int length = playbackLength;
                        previewSeekBar.setProgress(length);
                        timerText.setText(formatSecondsText(length / 1000.0F));
                        stopPlayback();
                        return;
                    }
                    if (remaining < 100) {
                        delay = remaining;
                    }
                    int progress = currentPosition - playbackStartMs;
                    previewSeekBar.setProgress(progress);
                    timerText.setText(formatSecondsText(progress / 1000.0F));
                    break;
                }
                case 1:
                    // After the selection, bar progress continues from selectionOffset: at 16000
                    // ms with the part starting at 15000 and an offset of 10000, the bar shows
                    // 11000.
                    if (previewFromStart) {
                        int currentPosition = playerPosition();
                        int remaining = playbackEndMs - currentPosition;
                        if (remaining <= 0) {
                            int length = playbackLength;
                            previewSeekBar.setProgress(length);
                            timerText.setText(formatSecondsText(length / 1000.0F));
                            stopPlayback();
                            return;
                        }
                        if (remaining < 100) {
                            delay = remaining;
                        }
                        int progress = currentPosition - playbackStartMs + selectionOffset;
                        previewSeekBar.setProgress(progress);
                        timerText.setText(formatSecondsText(progress / 1000.0F));
                    } else {
                        int currentPosition = playerPosition();
                        int remaining = playbackEndMs - currentPosition;
                        // Within 20 ms of the start marker, the player jumps to the end marker and
                        // the bar continues from selectionOffset. If nothing follows the
                        // selection, the preview ends.
                        if (remaining <= 20) {
                            // jump over the selection to the part after it
                            previewFromStart = true;
                            playbackStartMs = waveform.pixelToMs(endMarkerPos);
                            int end = waveform.pixelToMs(totalFrames);
                            playbackEndMs = end;
                            if (end - playbackStartMs <= 0) {
                                mediaPlayer.seekTo(end);
                                int length = playbackLength;
                                previewSeekBar.setProgress(length);
                                timerText.setText(formatSecondsText(length / 1000.0F));
                                stopPlayback();
                                return;
                            }
                            mediaPlayer.seekTo(playbackStartMs);
                            int progress = selectionOffset;
                            previewSeekBar.setProgress(progress);
                            timerText.setText(formatSecondsText(progress / 1000.0F));
                        } else {
                            if (remaining < 100) {
                                delay = remaining;
                            }
                            // The part before the selection starts at 0 ms, so the player position
                            // is also the bar position.
                            previewSeekBar.setProgress(currentPosition);
                            timerText.setText(formatSecondsText(currentPosition / 1000.0F));
                        }
                    }
                    break;
            }
            // Clearing everything on uiHandler also ends any updateProgress chain, so only this
            // preview task keeps running.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler.postDelayed(updatePreviewTask, delay);
        }
    }

    @Override
    public void onMarkerFocus(MarkerView marker) {
        isMarkerDragging = false;
        if (marker == startMarker) {
            centerStartMarker();
        } else {
            centerEndMarker();
        }
        mainHandler.postDelayed(new UpdateLayoutTask(), 100L);
    }

    @Override
    public void onMarkerShift(MarkerView marker, int frames) {
        isMarkerDragging = true;
        if (marker == startMarker) {
            int old = startMarkerPos;
            startMarkerPos = old + frames;
            if (startMarkerPos > totalFrames) {
                startMarkerPos = totalFrames;
            }
            endMarkerPos += startMarkerPos - old;
            if (endMarkerPos > totalFrames) {
                endMarkerPos = totalFrames;
            }
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            endMarkerPos += frames;
            if (endMarkerPos > totalFrames) {
                endMarkerPos = totalFrames;
            }
            scrollToEndMarker();
        }
        updateLayout();
    }

    /**
     * Shows the length of the edit result. For example, in a 60 s file with a selection of 10–15
     * s, mode 0 shows "5.00", mode 1 "55.00" and mode 2 "65.00". The text is not changed while
     * playing.
     */
    public final void refreshPreviewTime() {
        String creationText;
        switch (editMode) {
            case 0:
                creationText = formatFrameTime(endMarkerPos - startMarkerPos);
                break;
            case 1:
                creationText = formatFrameTime(totalFrames - (endMarkerPos - startMarkerPos));
                break;
            case 2:
                creationText = formatFrameTime(totalFrames + (endMarkerPos - startMarkerPos));
                break;
            default:
                creationText = "00:00";
                break;
        }
        if (!isPlaying) {
            previewDurationText.setText(creationText);
        }
    }

    /**
     * Sets a clamped scroll target and redraws at once; updateLayout then eases towards it.
     */
    public final void scrollToFrame(int offset) {
        clampScroll(offset);
        updateLayout();
    }

    @Override
    public void onBackPressed() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int zoomLevel = waveform.getZoomLevel();
        super.onConfigurationChanged(newConfig);
        layoutApplied = false;
        setupLayout();
        // the new views get the look of the current edit mode
        updateMarkerBackgrounds();
        waveform.setBackgroundResource(AppUtils.getAttrResId(this, editMode == 1 ? R.attr.BgVisualizer : R.attr.BgVisualizerFocus));
        waveform.setColorMask(editMode);
        updateZoomButtons();
        mainHandler.postDelayed(new ZoomRestoreTask(zoomLevel), 500L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.AppTheme_My_Theme_Blue);
        appContext = this;
        tempFilePath = null;
        tempUri = null;
        mediaPlayer = null;
        isPlaying = false;
        layoutApplied = false;
        uiHandler = new Handler();
        if (getIntent() != null && getIntent().getData() != null) {
            sourcePath = getIntent().getData().toString();
            sourceFileHandle = null;
            isMarkerDragging = false;
            editMode = 0;
            mainHandler = new Handler();
            playbackHelper = new PlaybackHelper();
            setupLayout();
            // Starts the self-reposting refresh of the time texts.
            mainHandler.postDelayed(updateTextTask, 200L);
            loadAudioFile();
            refreshPreviewTime();
            if (!RatingPrefs.isRated(this) && RatingPrefs.getLaunchCount(this) < 3) {
                new RateDialog(this, false).show();
            }
            return;
        }
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        // the self-reposting time text, progress and blink tasks end with the editor
        if (mainHandler != null) {
            mainHandler.removeCallbacks(updateTextTask);
        }
        uiHandler.removeCallbacksAndMessages(null);
        blinkHandler.removeCallbacks(blinkTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (tempFilePath != null) {
            try {
                if (!new File(tempFilePath).delete()) {
                    showErrorRes(new Exception(), R.string.delete_tmp_error);
                }
                getContentResolver().delete(tempUri, null, null);
            } catch (Exception e) {
                showErrorRes(e, R.string.delete_tmp_error);
            }
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_SPACE) {
            return super.onKeyDown(keyCode, event);
        }
        playbackHelper.setPreviewing(false);
        scheduleControlsHide(1);
        startPlayback(startMarkerPos);
        return true;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /** Sets the scroll target, kept inside the waveform, without redrawing. */
    public final void clampScroll(int offset) {
        if (!isDragging) {
            targetScrollOffset = offset;
            // For example, with a width of 400 and totalFrames 1000, an offset of 900 becomes 800,
            // so the end of the audio sits at the centre of the view.
            if (offset + waveformWidth / 2 > totalFrames) {
                targetScrollOffset = totalFrames - waveformWidth / 2;
            }
            if (targetScrollOffset < 0) {
                targetScrollOffset = 0;
            }
        }
    }

    /**
     * Highlights the button of the current mode; any mode other than 1 or 2 highlights trim.
     */
    public final void updateMarkerBackgrounds() {
        int resId = AppUtils.getAttrResId(this, R.attr.BgKindEdit);
        switch (editMode) {
            case 1:
                trimButtonLayout.setBackgroundResource(android.R.color.transparent);
                middleButtonLayout.setBackgroundResource(resId);
                duplicateButtonLayout.setBackgroundResource(android.R.color.transparent);
                break;
            case 2:
                trimButtonLayout.setBackgroundResource(android.R.color.transparent);
                middleButtonLayout.setBackgroundResource(android.R.color.transparent);
                duplicateButtonLayout.setBackgroundResource(resId);
                break;
            default:
                trimButtonLayout.setBackgroundResource(resId);
                middleButtonLayout.setBackgroundResource(android.R.color.transparent);
                duplicateButtonLayout.setBackgroundResource(android.R.color.transparent);
                break;
        }
    }

    /**
     * A failure also sets RESULT_CANCELED; the OK button leaves the editor in both cases.
     */
    public final void showResultDialog(Exception err, CharSequence message) {
        CharSequence title;
        if (err != null) {
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            title = getResources().getText(R.string.alert_title_success);
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onBackPressed();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /** State 1 stops the play button blinking; any other state starts it. */
    public final void scheduleControlsHide(int state) {
        if (state == 1) {
            blinkHandler.removeCallbacks(blinkTask);
            playEditButton.setVisibility(View.VISIBLE);
            playEditButton.setEnabled(true);
            return;
        }
        blinkHandler.postDelayed(blinkTask, blinkDelayMs);
    }

    /**
     * Synchronized with the playback methods and completion callbacks, which change the same
     * playback fields.
     */
    public final synchronized void updateLayout() {
        if (mediaPlayer != null && isPlaying) {
            // File time is the player position plus playbackOffset; the cursor is drawn there and
            // the scroll target keeps it centred.
            int now = playerPosition() + playbackOffset;
            int frames = waveform.msToPixel(now);
            waveform.setPlayback(frames);
            clampScroll(frames - waveformWidth / 2);
            // A non-looping range stops at its end.
            if (now >= playbackEndMs && !playbackHelper.isLooping()) {
                stopPlayback();
            } else if (now >= playbackEndMs) {
                // a whole-file player runs on past the looped first part: go on as a subset
                // player's completion does
                playbackHelper.setActive(true);
                isPlaying = false;
                playbackHelper.setLooping(false);
                playRange(playbackHelper.isLooping(), 0, startMarkerPos, totalFrames);
            }
        }

        if (!isDragging) {
            if (scrollVelocity != 0) {
                // For example, a velocity of 500 scrolls 16 and drops to 420; from 80 down to -80
                // it stops after this step. Hitting either end of the waveform also stops it.
                int delta = scrollVelocity / 30;
                if (scrollVelocity > 80) {
                    scrollVelocity -= 80;
                } else if (scrollVelocity < -80) {
                    scrollVelocity += 80;
                } else {
                    scrollVelocity = 0;
                }
                scrollOffset += delta;
                if (scrollOffset + waveformWidth / 2 > totalFrames) {
                    scrollOffset = totalFrames - waveformWidth / 2;
                    scrollVelocity = 0;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    scrollVelocity = 0;
                }
                targetScrollOffset = scrollOffset;
            } else {
                // move a tenth of the way towards the target, at least one pixel
                int scrollStep = targetScrollOffset - scrollOffset;
                int move;
                if (scrollStep > 10) {
                    move = scrollStep / 10;
                } else if (scrollStep > 0) {
                    move = 1;
                } else if (scrollStep < -10) {
                    move = scrollStep / 10;
                } else if (scrollStep < 0) {
                    move = -1;
                } else {
                    move = 0;
                }
                scrollOffset += move;
            }
        }

        waveform.setParameters(startMarkerPos, endMarkerPos, scrollOffset);
        waveform.invalidate();

        // Each marker is centred on its position. A marker scrolled off the left edge is hidden
        // through alpha and pinned at x 0, and it is shown again by a posted task once it comes
        // back.
        int sx = startMarkerPos - scrollOffset - startMarker.getWidth() / 2;
        if (startMarker.getWidth() + sx < 0) {
            if (startMarkerVisible) {
                startMarker.setAlpha(0.0f);
                startMarkerVisible = false;
            }
            sx = 0;
        } else if (!startMarkerVisible) {
            mainHandler.postDelayed(new StartMarkerShower(), 0L);
        }

        int ex = endMarkerPos - scrollOffset - endMarker.getWidth() / 2;
        if (endMarker.getWidth() + ex < 0) {
            if (endMarkerVisible) {
                endMarker.setAlpha(0.0f);
                endMarkerVisible = false;
            }
            ex = 0;
        } else if (!endMarkerVisible) {
            mainHandler.postDelayed(new EndMarkerShower(), 0L);
        }

        // The waveform and its background keep fixed layout params, set once per set of views.
        if (!layoutApplied) {
            waveBackground.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth,
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
            waveform.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                    AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
            layoutApplied = true;
        }

        // The start marker sits markerLeftMargin from the top; the end marker sits
        // markerBottomMargin above the bottom of the waveform.
        startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(markerWidth, markerWidth, sx, markerLeftMargin));
        endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(markerWidth, markerWidth, ex,
                waveform.getMeasuredHeight() - endMarker.getHeight() - markerBottomMargin));
    }

    public final String formatSecondsText(double secs) {
        return String.format(Locale.US, "%.2f", secs);
    }

    public final boolean isActivityDestroyed() {
        // True once the activity is finishing or destroyed, so dialogs are no longer shown.
        return isFinishing() || isDestroyed();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(RecorderApp.helper.applyLocale(base));
    }

    @Override
    public void onZoomEnd() {
    }

    @Override
    public void onMarkerEnter(MarkerView marker) {
    }

    /**
     * Leaves the editor after a save, through the same path as the back button.
     */
    public final void goBack() {
        onBackPressed();
    }

    /**
     * Scrolls so the end marker comes to the centre of the view, redrawing at once.
     */
    public final void scrollToEndMarker() {
        scrollToFrame(endMarkerPos - waveformWidth / 2);
    }

    /**
     * Sets the scroll target to centre the end marker without redrawing.
     */
    public final void centerEndMarker() {
        clampScroll(endMarkerPos - waveformWidth / 2);
    }

    /**
     * Scrolls so the start marker comes to the centre of the view, redrawing at once.
     */
    public final void scrollToStartMarker() {
        scrollToFrame(startMarkerPos - waveformWidth / 2);
    }

    /**
     * Sets the scroll target to centre the start marker without redrawing.
     */
    public final void centerStartMarker() {
        clampScroll(startMarkerPos - waveformWidth / 2);
    }

    /**
     * Shows a result dialog with a message from a string resource; a non-null exception makes it a
     * failure.
     */
    public final void showErrorRes(Exception e, int msgResId) {
        showResultDialog(e, getResources().getText(msgResId));
    }

    /**
     * Keeps a position between 0 and totalFrames: -5 gives 0, and with totalFrames 1000, 1200
     * gives 1000.
     */
    public final int clampToRange(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > totalFrames) {
            return totalFrames;
        }
        return value;
    }

    /**
     * Updates the loading dialog at most every 100 ms; for example, a fraction of 0.5 with a
     * maximum of 100 gives 50. The loader gets keepLoading back.
     */
    public class ProgressListener implements SoundFile.ProgressListener {
        @Override
        public boolean reportProgress(double fractionComplete) {
            long now = System.currentTimeMillis();
            if (now - lastProgressTime > 100L) {
                progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
                lastProgressTime = now;
            }
            return keepLoading;
        }
    }

    /** Refreshes the start and end time texts unless the user is editing them. */
    public class TimeTextUpdater implements Runnable {
        @Override
        public void run() {
            if (startMarkerPos != lastStartText && !startText.hasFocus()) {
                startText.setText(formatFrameTime(startMarkerPos));
                lastStartText = startMarkerPos;
            }
            if (endMarkerPos != lastEndText && !endText.hasFocus()) {
                endText.setText(formatFrameTime(endMarkerPos));
                lastEndText = endMarkerPos;
            }
            // Reposts itself every 200 ms until onDestroy removes it.
            mainHandler.postDelayed(updateTextTask, 200L);
        }
    }

    /**
     * Posted by updateLayout when the end marker comes back into view.
     */
    public class EndMarkerShower implements Runnable {
        @Override
        public void run() {
            endMarkerVisible = true;
            endMarker.setAlpha(1.0f);
        }
    }

    /**
     * Posted by updateLayout when the start marker comes back into view.
     */
    public class StartMarkerShower implements Runnable {
        @Override
        public void run() {
            startMarkerVisible = true;
            startMarker.setAlpha(1.0f);
        }
    }

    /**
     * Builds the SoundFile off the main thread and posts the result to mainHandler. A null result
     * is reported as an unsupported file, with an error message built from the name: "clip.xyz"
     * names "xyz", and "clip" gets the no-extension message. A cancelled load closes the editor,
     * and any throwable is shown as a read error.
     */
    public class SoundFileLoader extends Thread {
        public final SoundFile.ProgressListener progressListener;

        public SoundFileLoader(SoundFile.ProgressListener listener) {
            progressListener = listener;
        }

        @Override
        public void run() {
            try {
                sourceFileHandle = SoundFile.create(sourceFile.getAbsolutePath(), progressListener);
                if (sourceFileHandle == null) {
                    progressDialog.dismiss();
                    String[] components = sourceFile.getName().toLowerCase(Locale.getDefault()).split("\\.");
                    String errorMessage = components.length < 2
                            ? getResources().getString(R.string.no_extension_error)
                            : getResources().getString(R.string.bad_extension_error) + " "
                            + components[components.length - 1];
                    mainHandler.post(new UnsupportedExtensionTask(errorMessage));
                    return;
                }
                progressDialog.dismiss();
                if (keepLoading) {
                    mainHandler.post(new FinishLoadingTask());
                    return;
                }
                onBackPressed();
            } catch (Throwable t) {
                progressDialog.dismiss();
                mainHandler.post(new ReadErrorTask(t));
            }
        }

        /**
         * Hands the loaded file to onSoundFileLoaded on the main thread.
         */
        public class FinishLoadingTask implements Runnable {
            @Override
            public void run() {
                onSoundFileLoaded();
            }
        }

        /**
         * Shows the read-error failure dialog on the main thread.
         */
        public class ReadErrorTask implements Runnable {
            public final Throwable error;

            public ReadErrorTask(Throwable error) {
                this.error = error;
            }

            @Override
            public void run() {
                showFailureDialog("ReadError", getResources().getText(R.string.read_error), error);
            }
        }

        /**
         * Shows the unsupported-file message in a failure dialog on the main thread.
         */
        public class UnsupportedExtensionTask implements Runnable {
            public final String message;

            public UnsupportedExtensionTask(String message) {
                this.message = message;
            }

            @Override
            public void run() {
                showFailureDialog("UnsupportedExtension", message, new Exception());
            }
        }
    }

    /** Creates the media player in the background. */
    public class PlayerInitThread extends Thread {
        @Override
        public void run() {
            // The seek test result is stored before the player is created, and playRange reads it.
            seekSupported = SeekSupport.canSeekAccurately(getPreferences(Context.MODE_PRIVATE));
            System.out.println("Seek test done, creating media player.");
            MediaPlayer player = null;
            try {
                player = new MediaPlayer();
                player.setDataSource(sourceFile.getAbsolutePath());
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
                // mediaPlayer is set only after prepare succeeds; on failure the half-built player
                // is released and a read error is posted.
                mediaPlayer = player;
            } catch (Exception e) {
                if (player != null) {
                    player.release();
                }
                mainHandler.post(new PlayerErrorTask(e));
            }
        }

        /**
         * Shows the read-error failure dialog when the player could not be prepared.
         */
        public class PlayerErrorTask implements Runnable {
            public final Exception error;

            public PlayerErrorTask(Exception error) {
                this.error = error;
            }

            @Override
            public void run() {
                showFailureDialog("ReadError", getResources().getText(R.string.read_error), error);
            }
        }
    }

    /**
     * Only clears keepLoading; the loader then stops and closes the editor.
     */
    public class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            keepLoading = false;
        }
    }

    /**
     * Redraws after a delay, as used by onMarkerFocus.
     */
    public class UpdateLayoutTask implements Runnable {
        @Override
        public void run() {
            updateLayout();
        }
    }

    /**
     * After a configuration change, focuses the start marker and restores the earlier zoom level
     * and density on the new waveform.
     */
    public class ZoomRestoreTask implements Runnable {
        public final int zoomLevel;

        public ZoomRestoreTask(int zoom) {
            zoomLevel = zoom;
        }

        @Override
        public void run() {
            startMarker.requestFocus();
            onMarkerFocus(startMarker);
            waveform.setZoomLevel(zoomLevel);
            waveform.setDensity(density);
            updateLayout();
        }
    }

    /**
     * Writes the edited file on a worker thread and posts the result to the main thread. The
     * SoundFile writers get (start, count) frame pairs: one range in mode 0, two in modes 1 and 2.
     */
    public class SaveThread extends Thread {
        public final String outPath;
        public final int startFrame;
        public final int endFrame;
        public final CharSequence titleText;
        public final int duration;
        public final int secondStartFrame;
        public final int secondEndFrame;
        public final int mode;

        public SaveThread(int mode, String outPath, int startFrame, int endFrame,
                          int secondStartFrame, int secondEndFrame, CharSequence titleText, int duration) {
            this.outPath = outPath;
            this.startFrame = startFrame;
            this.endFrame = endFrame;
            this.titleText = titleText;
            this.duration = duration;
            this.secondStartFrame = secondStartFrame;
            this.secondEndFrame = secondEndFrame;
            this.mode = mode;
        }

        @Override
        public void run() {
            File outFile = new File(outPath);
            try {
                switch (mode) {
                    case 0:
                        sourceFileHandle.writeFile(outFile, startFrame, endFrame - startFrame);
                        break;
                    case 1:
                        sourceFileHandle.writeFileWithoutMiddle(outFile, startFrame, endFrame - startFrame,
                                secondStartFrame, secondEndFrame - secondStartFrame);
                        break;
                    case 2:
                        sourceFileHandle.writeFileWithDuplicate(outFile, startFrame, endFrame - startFrame,
                                secondStartFrame, secondEndFrame - secondStartFrame);
                        break;
                }
                // On success the new file is passed back as a FileItem under "key_play_from_edit",
                // the file list is notified, a media scan is requested, and the editor closes. A
                // file that is too small shows an alert and leaves the editor open.
                final boolean valid = validateOutputFile(titleText, outPath, outFile, duration);
                final FileItem fileItem = new FileItem(outFile);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (valid) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("key_play_from_edit", fileItem);
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);
                            Toast.makeText(RingtoneEditActivity.this,
                                    R.string.save_success_message, Toast.LENGTH_SHORT).show();
                            ListFileActivity.sendListChanged(RingtoneEditActivity.this);
                            FileNameUtils.scanMedia(getApplicationContext(), fileItem.getPath());
                            goBack();
                        } else {
                            new AlertDialog.Builder(RingtoneEditActivity.this)
                                    .setTitle(R.string.alert_title_failure)
                                    .setMessage(R.string.too_small_error)
                                    .setPositiveButton(R.string.alert_ok_button, null)
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                });
            } catch (Exception e) {
                CharSequence errorMessage;
                Exception error;
                // An exception with this exact message is shown as the no-space error, without an
                // exception attached.
                if ("No space left on device".equals(e.getMessage())) {
                    errorMessage = getResources().getText(R.string.no_space_error);
                    error = null;
                } else {
                    errorMessage = getResources().getText(R.string.write_error);
                    error = e;
                }
                final WriteErrorTask errorTask = new WriteErrorTask(errorMessage, error);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        errorTask.run();
                    }
                });
            }
        }

        /**
         * Shows a write failure dialog, which leaves the editor when confirmed.
         */
        public class WriteErrorTask implements Runnable {
            public final CharSequence message;
            public final Exception error;

            public WriteErrorTask(CharSequence message, Exception error) {
                this.message = message;
                this.error = error;
            }

            @Override
            public void run() {
                showFailureDialog("WriteError", message, error);
            }
        }
    }
}
