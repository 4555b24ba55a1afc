/*
 * Plays one audio URI handed in by a VIEW intent, on a small screen with a title, a play/pause
 * button, a seek bar and elapsed and total times. handleIntent leads to playUri, which resolves a
 * display path, sets the title, prepares the player synchronously and starts it once audio focus
 * is granted. The prepared flag gates every player call. progressUpdater reposts itself each
 * second while playing. Losing audio focus pauses playback, and leaving the foreground releases
 * the player and finishes the activity.
 */
package com.milelia.voice.nonstop;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.ResourceUtils;

/**
 * Serves as the player's own error and completion listener, registered in preparePlayer only after
 * prepare succeeds.
 */
public class MiniPlayerActivity extends AppCompatActivity implements
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "vr-miniplayer";
    public TextView tvTitle;
    public ImageView play_play;
    public Handler handler;
    public SeekBar play_progress;
    public TextView play_elapsed_time;
    public TextView play_total_time;
    /**
     * True only between a successful prepare and a release or error; while false, the player
     * helpers return 0 or false without touching mediaPlayer.
     */
    public boolean prepared = false;
    /**
     * Length in milliseconds from getDuration, used to map between the 0 to 100 seek bar and
     * player positions.
     */
    public int duration;

    public MediaPlayer mediaPlayer;
    public AudioManager audioManager;
    /**
     * Set by onCompletion so that the next start seeks to 0 first.
     */
    public boolean needsRewind;
    public String filePath;

    /**
     * Full or transient loss pauses playback. Duck loss and gain do nothing, so playback is not
     * resumed when focus returns.
     */
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    pausePlayback();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                default:
            }
        }
    };

    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the activity is going away, so views are not updated after
            // teardown.
            if (isFinishing() || isDestroyed()) return;

            updateProgress();

            // Reposts only while playing. A pause or completion ends the chain until
            // scheduleProgressUpdates starts it again.
            if (isPlaying()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 21, lays the content out under a transparent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_mini_player);
        // Views, the handler and audioManager are all set before handleIntent, because starting
        // playback updates views, requests focus and posts progressUpdater.
        handler = new Handler();

        tvTitle = findViewById(R.id.tvTitle);
        play_play = findViewById(R.id.play_play);
        play_progress = findViewById(R.id.play_progress);
        play_elapsed_time = findViewById(R.id.play_elapsed_time);
        play_total_time = findViewById(R.id.play_total_time);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setupListeners();
        handleIntent(getIntent());
    }

    /**
     * A file URI yields its path directly. Other URIs ask the content resolver for the _data
     * column, giving null when the provider has none. The path only feeds the title.
     */
    public static String getFilePath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return queryDataColumn(context, uri, null, null);
    }

    public static String queryDataColumn(final Context context, final Uri uri,
                                         final String selection, final String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            // Any failure, such as getColumnIndexOrThrow missing the column, is caught and yields
            // null.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including the early return, so the cursor is always closed.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public final void updateProgress() {
        int currentPosition = getPlaybackPosition();
        if (currentPosition < 1000) {
            play_elapsed_time.setText("00:00");
        } else {
            play_elapsed_time.setText(formatTime(currentPosition));
        }
        // The long cast keeps currentPosition * 100 from overflowing int past about 21.4 million
        // ms. For example, 30000 of 120000 gives 25. A duration of 0 or less, as before any
        // prepare, gives 0 instead of dividing by zero.
        int percentage = duration <= 0 ? 0 : (int) ((long) currentPosition * 100 / duration);
        play_progress.setProgress(percentage);
    }

    /**
     * Milliseconds to clock text. 125000 gives "02:05", and 3725000 gives "01:02:05". Hours appear
     * from one hour up.
     */
    public final String formatTime(long duration) {
        // Truncates to whole seconds, so 125999 ms also gives "02:05".
        duration /= 1000;
        if (duration >= 3600) {
            return String.format(Locale.US, "%02d:%02d:%02d",
                    duration / 3600, (duration / 60) % 60, duration % 60);
        } else {
            return String.format(Locale.US, "%02d:%02d",
                    (duration / 60) % 60, duration % 60);
        }
    }

    public final void handleIntent(Intent intent) {
        // Only VIEW intents are acted on. Any exception, including the IOException for missing
        // data, becomes a toast.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            try {
                playFromIntent(intent);
            } catch (Exception e) {
                AppUtils.showToast(this, R.string.play_error);
            }
        }
    }

    public final void setupListeners() {
        play_progress.getThumb().setColorFilter(ResourceUtils.getColor(this, R.color.bg_actionbar), PorterDuff.Mode.SRC_IN);
        play_progress.setProgress(0);
        // With a maximum of 100, the progress value is a percentage of duration.
        play_progress.setMax(100);
        play_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. setProgress calls from updateProgress arrive with fromUser
                // false, so they don't seek back. For example, 40 of 200000 ms gives 80000, shown
                // as "01:20".
                if (fromUser) {
                    int newPosition = (int) ((long) progress * duration / 100);
                    MiniPlayerActivity.this.seekTo(newPosition);
                    play_elapsed_time.setText(formatTime(newPosition));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        play_play.setOnClickListener(this::onPlayClicked);
        // A tap on the root or the close icon finishes the activity; onStop then releases the
        // player.
        findViewById(R.id.rlParent).setOnClickListener(this::onRootClicked);
        findViewById(R.id.iv_close).setOnClickListener(this::onCloseClicked);
    }

    private void onPlayClicked(View view) {
        togglePlayPause();
    }

    private void onRootClicked(View view) {
        finish();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    public final void playFromIntent(Intent intent) throws IOException {
        Uri uri = intent.getData();
        // handleIntent turns this exception into an error toast.
        if (uri == null) {
            Log.d(TAG, "Intent data is null");
            throw new IOException("Intent data is null");
        }
        playUri(uri);
    }

    public final void togglePlayPause() {
        if (isPlaying()) {
            MiniPlayerActivity.this.pausePlayback();
        } else if (!startPlayback()) {
            AppUtils.showToast(MiniPlayerActivity.this, R.string.play_error);
        }
    }

    public final boolean pausePlayback() {
        if (!prepared) {
            return false;
        }

        try {
            mediaPlayer.pause();
            play_play.setImageResource(R.drawable.ic_play_mini_player);
            // Refreshes the display once. Since playback is now paused, no update is reposted and
            // the loop stops.
            scheduleProgressUpdates();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }


    public final void playUri(Uri uri) {
        Log.d(TAG, "playContent() " + uri);
        // May be null for content URIs without _data. Playback itself always uses the URI.
        filePath = getFilePath(this, uri);
        showFileAndPlay(filePath, uri);
    }

    public final int getPlaybackPosition() {
        if (!prepared) {
            return 0;
        }
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public final void releasePlayer() {
        // Also gives up the focus startPlayback asked for, so other apps get it back.
        audioManager.abandonAudioFocus(audioFocusListener);
        // A player whose file failed to prepare is released too.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }

    public final int seekTo(int position) {
        try {
            // When not prepared, nothing seeks but position is still returned. Only an illegal
            // player state gives -1.
            if (prepared) {
                mediaPlayer.seekTo(position);
            }
            return position;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    public final boolean isPlaying() {
        try {
            // Short-circuits on prepared, so a released, null player is never called.
            return prepared && mediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public final void showFileAndPlay(String filePath, Uri uri) {
        // Uses the last path segment as the title. Selecting the view lets a marquee-ellipsized
        // title scroll.
        if (filePath != null) {
            File file = new File(filePath);
            tvTitle.setText(file.getName());
            tvTitle.setSelected(true);
        } else {
            tvTitle.setText("");
        }

        // If prepare fails, prepared stays false, so startPlayback returns false and the toast
        // shows.
        preparePlayer(uri);
        if (!startPlayback()) {
            AppUtils.showToast(this, R.string.play_error);
        }
    }

    public final void preparePlayer(Uri uri) {
        // One player is reused across intents. The partial wake mode keeps the CPU awake during
        // playback.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        }

        try {
            // A player that played another file is reset first, or setDataSource throws.
            prepared = false;
            mediaPlayer.reset();
            // Not needed, because prepare below blocks until ready.
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // On failure, returns with prepared false, and duration and total time still show the
            // earlier file.
            mediaPlayer.prepare();
        } catch (Exception e) {
            return;
        }

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        duration = mediaPlayer.getDuration();
        play_total_time.setText(formatTime(duration));
        // Set last so gated calls see a fully set-up player.
        prepared = true;
    }

    public final boolean startPlayback() {
        if (!prepared) {
            return false;
        }
        try {
            // Focus is requested on every start. If it is denied, nothing starts and needsRewind
            // is kept for the next try.
            int focusGranted = this.audioManager.requestAudioFocus(
                    this.audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (focusGranted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // After completion, restarts from the beginning instead of at the end.
                if (needsRewind) {
                    seekTo(0);
                    needsRewind = false;
                }
                mediaPlayer.start();
                play_play.setImageResource(R.drawable.ic_pause_mini_player);
                // Starts the one-second progress loop.
                scheduleProgressUpdates();
                return true;
            }
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void scheduleProgressUpdates() {
        updateProgress();

        if (handler == null)
            handler = new Handler();
        // Clearing every queued message keeps a single progressUpdater chain even when this is
        // called repeatedly.
        handler.removeCallbacksAndMessages(null);
        if (isPlaying()) {
            handler.postDelayed(progressUpdater, 1000);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        mediaPlayer.release();
        // The next file gets a new player.
        mediaPlayer = null;
        play_play.setImageResource(R.drawable.ic_play_mini_player);
        AppUtils.showToast(this, R.string.play_error);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        play_play.setImageResource(R.drawable.ic_play_mini_player);
        // The player stays prepared after completion. The refresh shows the final position, and
        // the loop stops because nothing is playing.
        needsRewind = true;
        scheduleProgressUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        pausePlayback();
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent to the latest intent; its URI replaces current playback on the reused
        // player.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        // After onStop has run, prepared is false and the player is null, so both calls return
        // early. Catching any exception ensures super.onDestroy still runs.
        try {
            pausePlayback();
            releasePlayer();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
