/*
 * Plays a list of FileItem tracks through a SongPlayer on a dedicated playback HandlerThread, and
 * mirrors its state into a MediaSessionCompat and a notification. The control methods play,
 * pausePlayback, seekTo and stopPlayback check the calling looper. When called from any other
 * thread, they re-send themselves to PlaybackHandler as messages, so all engine work runs in order
 * on that one thread. Results reach a single PlayerListener through the main-thread Handler. Media
 * buttons, session transport controls, notification custom actions, start-command actions, audio
 * focus changes and becoming-noisy broadcasts all feed into those same methods. onCreate starts
 * with an empty playlist and index -1, so setQueue or loadAndPlay must supply tracks before a
 * track is opened.
 */
package com.milelia.voice.nonstop.mediaplayer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.milelia.voice.nonstop.PlayerActivity;
import com.milelia.voice.nonstop.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.FileItem;
import unnamed.LegacyNotification;
import unnamed.MediaStyleNotification;
import unnamed.NotificationController;
import unnamed.PlaybackPreferences;

public class PlayerService extends Service implements SongPlayer.PlayerListener{

    /**
     * LocalBinder declares no members, so a bound client gets nothing from it beyond the binding
     * itself; the static instance field is the in-file way to reach the running service.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Set in onCreate before super.onCreate and cleared in onDestroy; isRunning, getInstance,
     * clearListener, stopIfNotPlaying, getPlaylist and getCurrentIndex all read it.
     */
    public static PlayerService instance;
    /**
     * Its looper is the one play, pausePlayback, seekTo and stopPlayback compare against to decide
     * whether to act directly or queue a message.
     */
    public HandlerThread playbackThread;
    public PlaybackHandler playbackHandler;
    public SongPlayer playbackEngine;
    public Handler mainHandler;

    public NotificationController notificationController;
    public AudioManager audioManager;

    public PowerManager.WakeLock wakeLock;
    /**
     * True only after a transient focus loss actually interrupted playback; a later focus gain
     * resumes only when it is set.
     */
    public boolean pausedByFocus;
    public MediaSessionCompat mediaSession;

    public ArrayList<FileItem> playlist;
    /**
     * Stays -1 until a queue is set; getCurrentTrack turns any out-of-range value into null.
     */
    public int currentIndex;
    /**
     * Value 1 makes onCompletion rewind and stop instead of advancing, and makes skipNext and
     * skipPrevious do nothing; it is also copied into media button intents.
     */
    public int startMode;
    /**
     * Together with loopPlaylist, this decides what onCompletion does at a track's end.
     */
    public boolean autoAdvance;
    /**
     * Only one listener is held; setQueue, setListener and clearListener replace it, and every
     * callback is delivered through postToMainThread.
     */
    public PlayerListener listener;
    public boolean loopPlaylist;
    public boolean created = false;
    public boolean destroyed = false;

    public interface PlayerListener {
        void onTrackChanged(int index, FileItem media);
        void onPaused(int reason);
        void onStopped(int reason);
        void onError(int reason);
    }

    /**
     * Clears only when the given listener is still the registered one, so a client detaching late
     * cannot drop a listener that a newer client installed.
     */
    public static void clearListener(PlayerListener listener) {
        if (instance != null && instance.listener == listener) {
            instance.listener = null;
        }
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Forwards each focus change to the playback thread as message 6, with the change code in
     * arg1, so focus handling runs in order with the other playback messages.
     */
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange ->
            playbackHandler.obtainMessage(6, focusChange, 0).sendToTarget();

    private void postErrorToListener(int reason) {
        if (listener != null) {
            listener.onError(reason);
        }
    }

    private void notifyListenerPaused(int reason) {
        if (listener != null) {
            listener.onPaused(reason);
        }
    }

    private void notifyListenerStopped(int reason) {
        if (listener != null) {
            listener.onStopped(reason);
        }
    }

    public static void stopIfNotPlaying() {
        if (instance != null && !instance.isPlaying()) {
            instance.stopService();
        }
    }

    /**
     * Reads through the static instance rather than this object, and returns null when no service
     * instance exists.
     */
    public ArrayList<FileItem> getPlaylist() {
        if (instance != null) {
            return instance.playlist;
        }
        return null;
    }

    /**
     * Builds one broadcast PendingIntent aimed at MediaButtonIntentReceiver and gives it to both
     * the session constructor and setMediaButtonReceiver. Each transport callback calls a service
     * method that moves itself onto the playback thread when needed.
     */
    public final void initMediaSession() {
        final ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        final PendingIntent mbrIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, AppUtils.getPendingIntentFlags(0));

        mediaSession = new MediaSessionCompat(this, "voiceplayer", mediaButtonReceiver, mbrIntent);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onStop() {
                PlayerService.this.quitOrPause();
            }

            @Override
            public void onPlay() {
                PlayerService.this.play();
            }

            @Override
            public void onPause() {
                PlayerService.this.pausePlayback(true);
            }

            @Override
            public void onSkipToNext() {
                PlayerService.this.skipNext();
            }

            @Override
            public void onSkipToPrevious() {
                PlayerService.this.skipPrevious();
            }

            // The current play state and start mode are added to the button intent as extras
            // before MediaButtonIntentReceiver handles it.
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                mediaButtonEvent.putExtra("state", PlayerService.this.isPlaying());
                mediaButtonEvent.putExtra("startMode", PlayerService.this.startMode);
                return MediaButtonIntentReceiver.handleMediaButton(PlayerService.this, mediaButtonEvent);
            }

            @Override
            public void onSeekTo(long pos) {
                PlayerService.this.seekTo((int) pos);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                PlayerService.this.handleCustomAction(action, extras);
            }
        });
        // 3 combines the compat library's FLAG_HANDLES_MEDIA_BUTTONS and
        // FLAG_HANDLES_TRANSPORT_CONTROLS.
        mediaSession.setFlags(3);
        mediaSession.setMediaButtonReceiver(mbrIntent);
        mediaSession.setActive(true);

    }

    /**
     * Holds the service only weakly, so a queued message does not keep a destroyed service alive;
     * once the service is collected, messages are dropped. fadeVolume is shared by the fade-down
     * and fade-up messages and is only touched on the playback thread.
     */
    public static final class PlaybackHandler extends Handler {
        public final WeakReference<PlayerService> serviceRef;
        public float fadeVolume = 1.0f;

        public PlaybackHandler(PlayerService service, Looper looper) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerService service = serviceRef.get();
            if (service == null) return;
            switch (msg.what) {
                case 0: // RELEASE_WAKELOCK
                    service.releaseWakeLock();
                    break;
                case 3: // OPEN_CURRENT
                    // The index is saved before opening, and the duration and a zero position
                    // after, so the stored values describe the track just opened. currentIndex
                    // must point at a playlist entry here, because the track returned by
                    // getCurrentTrack is dereferenced.
                    PlaybackPreferences.saveCurrentIndex(service, service.currentIndex);
                    final boolean isOpenSucceeded = service.playbackEngine.open(service.getCurrentTrack().getFile().getAbsolutePath());
                    PlaybackPreferences.saveDuration(service,
                            service.getDuration());
                    PlaybackPreferences.savePosition(service, 0);

                    service.updateMetadata();

                    if (service.listener != null) {
                        // The listener is checked again inside the posted runnable, because it may
                        // be cleared before the main thread runs it.
                        service.postToMainThread(() -> notifyTrackChanged(service));
                    }
                    // When the open fails, play is never tried; the state is dispatched with code
                    // 3 and the listener gets onError(1) followed by onStopped(3).
                    if (!isOpenSucceeded) {
                        service.dispatchStateChangeWithCode("com.milelia.voice.nonstop.playstatechanged", 3);
                        if (service.listener != null) {
                            service.postToMainThread(() -> notifyPlayFailed(service));
                        }
                        break;
                    }
                    // This runs on the playback thread, so play starts the engine directly instead
                    // of queueing message 10 again.
                    if (!service.play()) {
                        service.dispatchStateChangeWithCode("com.milelia.voice.nonstop.playstatechanged", 3);
                        if (service.listener != null) {
                            service.postToMainThread(() -> notifyStartFailed(service));
                        }
                    }
                    break;
                // Opens the current track without starting it. arg1 is the start position. Bit 2
                // of arg2 reports the track change to the listener, and bit 1 picks the full state
                // dispatch over the no-update one. Example: removeCurrentTrack sends (0, 3), which
                // sets both bits and skips the seek because the position is 0.
                case 20: // SCHEDULE_LOAD
                    PlaybackPreferences.saveCurrentIndex(service, service.currentIndex);
                    final boolean loadSucceeded = service.playbackEngine.open(service.getCurrentTrack().getFile().getAbsolutePath());
                    PlaybackPreferences.saveDuration(service,
                            service.getDuration());
                    PlaybackPreferences.savePosition(service, msg.arg1);
                    service.updateMetadata();

                    if (loadSucceeded && msg.arg1 > 0) {
                        service.playbackEngine.seekTo(msg.arg1);
                    }
                    if ((msg.arg2 & 2) != 0 && service.listener != null) {
                        service.postToMainThread(() -> notifyTrackChangedNow(service));
                    }
                    if ((msg.arg2 & 1) != 0) {
                        service.dispatchStateChangeWithCode("com.milelia.voice.nonstop.playstatechanged", 2);
                    } else {
                        service.dispatchStateChangeNoUpdate("com.milelia.voice.nonstop.playstatechangednoupdate");
                    }
                    break;
                case 10: // START_PLAYBACK
                    service.play();
                    break;
                case 11: // SEEK_TO
                    service.seekTo(msg.arg1);
                    break;
                case 101: // PAUSE
                    service.pausePlayback(msg.arg1 == 1);
                    break;
                case 100: // TOGGLE_PAUSE
                    service.togglePlayPause();
                    break;
                case 102: // STOP
                    service.stopPlayback();
                    break;
                case 6: // AUDIO_FOCUS_CHANGE
                    switch (msg.arg1) {
                        // Resumes only if a transient loss paused real playback and the
                        // notification is still shown. It then cancels any fade-down in progress
                        // and starts fading back up.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            if (!service.isPlaying() && service.pausedByFocus
                                    && service.isNotificationActive()) {
                                service.play();
                            }
                            service.pausedByFocus = false;
                            removeMessages(7);
                            sendEmptyMessage(8);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            removeMessages(8);
                            sendEmptyMessage(7);
                            break;
                        // wasPlaying is read before pausing because pauseIfPlaying resets
                        // pausedByFocus to false; setting the flag after the pause keeps it.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            boolean wasPlaying = service.isPlaying();
                            service.pausePlayback(true);
                            service.pausedByFocus = wasPlaying;
                            break;
                        // A permanent loss leaves pausedByFocus false, because pauseIfPlaying
                        // clears it, so a later focus gain does not resume playback.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            service.pausePlayback(true);
                            break;
                    }
                    break;
                case 7: // VOLUME_FADE_DOWN
                    // Lowers the volume by 0.05 every 10 ms and re-posts itself while above 0.2,
                    // then clamps to 0.2. From 1.0 that takes about 16 steps, roughly 160 ms.
                    fadeVolume -= 0.05f;
                    if (fadeVolume > 0.2f) {
                        sendEmptyMessageDelayed(7, 10L);
                    } else {
                        fadeVolume = 0.2f;
                    }
                    service.setVolume(fadeVolume, fadeVolume);
                    break;
                case 8: // VOLUME_FADE_UP
                    // Raises the volume by 0.03 every 10 ms up to 1.0. From 0.2 that takes about
                    // 27 steps. Starting from 1.0, the first step overshoots and is clamped back
                    // to 1.0 at once.
                    fadeVolume += 0.03f;
                    if (fadeVolume < 1.0f) {
                        sendEmptyMessageDelayed(8, 10L);
                    } else {
                        fadeVolume = 1.0f;
                    }
                    service.setVolume(fadeVolume, fadeVolume);
                    break;
            }
        }

        /**
         * Runs on the main thread and reads currentIndex and the track at that moment; the
         * listener is re-checked because it may have been cleared after posting.
         */
        private static void notifyTrackChanged(PlayerService service) {
            if (service.listener != null)
                service.listener.onTrackChanged(service.currentIndex, service.getCurrentTrack());
        }

        /**
         * Calls onError(1) and then onStopped(3), in that order, on the main thread.
         */
        private static void notifyPlayFailed(PlayerService service) {
            if (service.listener != null) {
                service.listener.onError(1);
                service.listener.onStopped(3);
            }
        }

        private static void notifyStartFailed(PlayerService service) {
            if (service.listener != null) {
                service.listener.onError(1);
                service.listener.onStopped(3);
            }
        }

        private static void notifyTrackChangedNow(PlayerService service) {
            if (service.listener != null)
                service.listener.onTrackChanged(service.currentIndex, service.getCurrentTrack());
        }
    }

    public void startForegroundNotification() {
        if (notificationController != null)
            notificationController.start();
    }

    /**
     * At the last index it wraps to 0 when looping, and otherwise stays on the last index.
     * Example: size 5, index 4, no loop gives 4, so skipNext reopens the same track.
     */
    public final int getNextIndex() {
        if (currentIndex < playlist.size() - 1) {
            return currentIndex + 1;
        } else if (loopPlaylist) {
            return 0;
        } else {
            return playlist.size() - 1;
        }
    }

    /**
     * At index 0 it wraps to the last index when looping, and otherwise stays at 0.
     */
    public final int getPreviousIndex() {
        if (currentIndex > 0) {
            return currentIndex - 1;
        } else if (loopPlaylist) {
            return playlist.size() - 1;
        } else {
            return 0;
        }
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Starts the notification only on API 31 and up, only when called on the main thread, and only
     * when the notification is not already active.
     */
    public final void ensureForeground() {
        if (Build.VERSION.SDK_INT >= 31 && Looper.myLooper() == Looper.getMainLooper() &&
                notificationController != null && !notificationController.isActive()) {
            notificationController.start();
        }
    }

    /**
     * On the playback thread it pauses if needed and rewinds to 0. The state is dispatched only
     * when something was actually playing, but the listener always gets onStopped(3).
     */
    public void stopPlayback() {
        if (Looper.myLooper() != playbackThread.getLooper()) {
            sendToHandler(102, 0, 0, null);
            return;
        }
        if (pauseIfPlaying()) {
            seekTo(0);
            dispatchStateChangeWithCode("com.milelia.voice.nonstop.playstatechanged", 3);
        } else {
            seekTo(0);
        }
        postStoppedLater(3);
    }

    public static PlayerService getInstance() {
        return instance;
    }

    public int getCurrentIndex() {
        if (instance != null)
            return instance.currentIndex;
        else
            return -1;
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            pausePlayback(true);
        } else {
            play();
        }
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Publishes the file name as the title and a 1-based track number, with empty artist and album
     * strings; the track count is added on API 21 and up. Returns early when there is no current
     * track.
     */
    public final void updateMetadata() {
        final FileItem currentFile = getCurrentTrack();
        if (currentFile == null) {
            return;
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString("android.media.metadata.ARTIST", "")
                .putString("android.media.metadata.ALBUM_ARTIST", "")
                .putString("android.media.metadata.ALBUM", "")
                .putString("android.media.metadata.TITLE", currentFile.getFile().getName())
                .putLong("android.media.metadata.DURATION", getDuration())
                .putLong("android.media.metadata.TRACK_NUMBER", currentIndex + 1)
                .putBitmap("android.media.metadata.ALBUM_ART", null);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.putLong("android.media.metadata.NUM_TRACKS", playlist.size());
        }

        mediaSession.setMetadata(builder.build());
    }

    /**
     * Skip actions are advertised only when the queue holds more than one item. Any state other
     * than playing is reported as paused. Exceptions are swallowed, so a failing session update
     * never interrupts the caller.
     */
    public final void updatePlaybackState() {
        try {
            long position = playbackEngine != null ? playbackEngine.getPosition() : 0L;
            float speed = playbackEngine != null ? playbackEngine.getSpeed() : 1f;

            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                    .setActions(getQueueSize() > 1 ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP :
                            PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                    .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, position, speed);
            addCustomActions(stateBuilder);

            mediaSession.setPlaybackState(stateBuilder.build());
        } catch (Exception ignored) {
        }
    }

    public int getDuration() {
        if (playbackEngine != null)
            return playbackEngine.getDuration();
        else
            return 0;

    }

    public void updateNotification() {
        if (notificationController != null)
            notificationController.update();
    }

    public int getPosition() {
        if (playbackEngine != null) {
            return playbackEngine.getPosition();
        } else {
            return 0;
        }
    }

    /**
     * The no-update action refreshes the notification only while it is active, and the seek action
     * touches only the session. The full action also refreshes when the code is 1, which is what a
     * successful play passes, so starting playback can bring back an inactive notification.
     * Unknown actions do nothing.
     */
    public final void dispatchStateChange(String action, int notificationReason) {
        switch (action) {
            case "com.milelia.voice.nonstop.playstatechangednoupdate":
                updatePlaybackState();
                if (isNotificationActive()) {
                    updateNotification();
                }
                break;
            case "com.milelia.voice.nonstop.playstatechangedseekto":
                updatePlaybackState();
                break;
            case "com.milelia.voice.nonstop.playstatechanged":
                updatePlaybackState();
                if (notificationReason == 1 || isNotificationActive()) {
                    updateNotification();
                }
                break;
        }
    }

    /**
     * Unlike setSpeed, this also refreshes the session state, so the reported playback speed
     * follows the change.
     */
    public void setSpeedAndNotify(float speed) {
        if (playbackEngine != null) {
            playbackEngine.setSpeed(speed);
            dispatchStateChangeNoUpdate("com.milelia.voice.nonstop.playstatechangednoupdate");
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (playbackEngine != null) {
            try {
                playbackEngine.setVolume(leftVolume, rightVolume);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Stores the caller's list reference and index without opening anything; the index must be
     * valid before schedulePlayCurrent or message 3 runs.
     */
    public void setQueue(ArrayList<FileItem> list, int position, int startMode, PlayerListener listener) {
        this.playlist = list;
        this.currentIndex = position;
        this.startMode = startMode;
        this.listener = listener;
    }

    public void initNotificationController() {
        if (Build.VERSION.SDK_INT >= 21) {
            this.notificationController = new MediaStyleNotification();
        } else {
            this.notificationController = new LegacyNotification();
        }
        this.notificationController.init(this);
    }

    /**
     * Unlike getCurrentTrack, this lets the exception from ArrayList.get escape when currentIndex
     * is out of range, for example -1 before a queue is set.
     */
    public String getCurrentTitle() {
        return playlist.get(currentIndex).getFile().getName();
    }


    /**
     * Catches any exception, including a null playlist, and returns null.
     */
    public FileItem getCurrentTrack() {
        try {
            return playlist.get(currentIndex);
        } catch (Exception e) {
            return null;
        }
    }

    public int getQueueSize() {
        if (playlist == null) return 0;
        return playlist.size();
    }

    /**
     * Example: currentIndex 2 with 5 tracks gives "3/5".
     */
    public String getTrackPositionLabel() {
        return (currentIndex + 1) + "/" + playlist.size();
    }

    public int getStartMode() {
        return startMode;
    }

    public boolean isNotificationActive() {
        if (notificationController == null)
            return false;
        return notificationController.isActive();
    }

    public boolean isPlaying() {
        return playbackEngine != null && playbackEngine.isPlaying();
    }

    public final void dispatchStateChangeNoUpdate(String action) {
        dispatchStateChange(action, 0);
    }

    public final void dispatchStateChangeWithCode(String action, int notificationReason) {
        dispatchStateChange(action, notificationReason);
    }

    @Override
    public void onPrepared() {

    }

    @Override
    public boolean onError(int what) {
        // Reports the engine error to the listener as onError(3) on the main thread.
        postErrorLater(3);
        return true;
    }

    /**
     * With startMode 1, the track rewinds and stops at its end and never advances; skipNext and
     * skipPrevious are also ignored in that mode.
     */
    @Override
    public void onCompletion() {
        if (startMode == 1) {
            seekTo(0);
            dispatchStateChangeWithCode("com.milelia.voice.nonstop.playstatechanged", 3);
            postStoppedLater(3);
            return;
        }
        // With autoAdvance, the last track either wraps to index 0 when looping or rewinds and
        // stops; any other track moves to the next one. Without it, looping replays the same track
        // and non-looping rewinds and stops. Example: 3 tracks, index 2, autoAdvance on, loop off
        // leaves the index at 2 and rewinds.
        if (autoAdvance) {
            if (currentIndex == playlist.size() - 1) {
                if (loopPlaylist) {
                    currentIndex = 0;
                    schedulePlayCurrent();
                } else {
                    seekTo(0);
                    dispatchStateChangeWithCode("com.milelia.voice.nonstop.playstatechanged", 3);
                    postStoppedLater(3);
                }
            } else {
                currentIndex++;
                schedulePlayCurrent();
            }
        } else {
            if (loopPlaylist) {
                seekTo(0);
                // If the replay cannot start, the track is reported as stopped in the same way as
                // the non-looping case.
                if (!play()) {
                    dispatchStateChangeWithCode("com.milelia.voice.nonstop.playstatechanged", 3);
                    postStoppedLater(3);
                }
            } else {
                seekTo(0);
                dispatchStateChangeWithCode("com.milelia.voice.nonstop.playstatechanged", 3);
                postStoppedLater(3);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * mainHandler is created in onCreate with the no-argument Handler constructor, so these tasks
     * run on the looper of the thread that ran onCreate.
     */
    public void postToMainThread(Runnable task) {
        mainHandler.post(task);
    }

    public void stopService() {
        stopSelf();
    }

    /**
     * The rewind and close actions are added only on API 33 and up; their ids must match the
     * strings checked in handleCustomAction.
     */
    public final void addCustomActions(PlaybackStateCompat.Builder stateBuilder) {
        if (Build.VERSION.SDK_INT >= 33) {
            stateBuilder.addCustomAction("media_custom_action_rewind10s",
                    "rewind", R.drawable.ic_noti_bt_pre10);
            stateBuilder.addCustomAction("media_custom_action_close_noti", getString(R.string.text_close), R.drawable.ic_noti_bt_close);
        }
    }

    public final void handleCustomAction(String action, Bundle extras) {
        if ("media_custom_action_rewind10s".equals(action)) {
            rewindTenSeconds();
        } else if ("media_custom_action_close_noti".equals(action)) {
            quitOrPause();
        }
    }

    /**
     * Ignores indexes out of range and does nothing if that index is already playing. Otherwise
     * any pending open is removed, so only the latest request is opened.
     */
    public void playAt(int index) {
        if (index >= 0 && index < playlist.size()) {
            if (index == currentIndex && isPlaying()) {
                return;
            }
            currentIndex = index;
            ensureForeground();
            playbackHandler.removeMessages(3);
            playbackHandler.obtainMessage(3, 0, 0).sendToTarget();
        }
    }

    /**
     * Off the playback thread, notify travels as arg1 of message 101. notify true dispatches the
     * full state change with code 2, false the no-update variant. The listener gets onStopped(2)
     * only when something was actually paused.
     */
    public void pausePlayback(boolean notify) {
        if (Looper.myLooper() != playbackThread.getLooper()) {
            sendToHandler(101, notify ? 1 : 0, 0, null);
            return;
        }
        if (pauseIfPlaying()) {
            if (notify) {
                dispatchStateChangeWithCode("com.milelia.voice.nonstop.playstatechanged", 2);
            } else {
                dispatchStateChangeNoUpdate("com.milelia.voice.nonstop.playstatechangednoupdate");
            }
            postStoppedLater(2);
        }
    }

    /**
     * Removing pending message 3 merges rapid calls into one open. The handler reads currentIndex
     * when it runs, so the last index set wins.
     */
    public void schedulePlayCurrent() {
        ensureForeground();
        playbackHandler.removeMessages(3);
        playbackHandler.obtainMessage(3, 0, 0).sendToTarget();
    }

    public void loadAndPlay(ArrayList<FileItem> list, int startIndex, int startMode, PlayerListener listener) {
        setQueue(list, startIndex, startMode, listener);
        schedulePlayCurrent();
    }

    /**
     * seekPos and notifyFlags ride in arg1 and arg2 of message 20; see that case for how the flag
     * bits are used.
     */
    public void scheduleLoad(int seekPos, int notifyFlags) {
        playbackHandler.removeMessages(20);
        playbackHandler.obtainMessage(20, seekPos, notifyFlags).sendToTarget();
    }

    /**
     * Drops any pending message with the same code first, so two quick seeks leave only the latest
     * position queued.
     */
    public final void sendToHandler(int what, int arg1, int arg2, Object obj) {
        playbackHandler.removeMessages(what);
        playbackHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }

    /**
     * The listener is checked here at post time and again in the target method when it runs.
     */
    public final void postPausedLater(int reason) {
        if (listener != null)
            postToMainThread(() -> notifyListenerPaused(reason));
    }

    public final void postErrorLater(int reason) {
        if (listener != null)
            postToMainThread(() -> postErrorToListener(reason));
    }

    public final void postStoppedLater(int reason) {
        if (listener != null)
            postToMainThread(() -> notifyListenerStopped(reason));
    }

    /**
     * The lock is not reference-counted, and it is released only if currently held.
     */
    public void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses with a notification refresh when audio output is about to become noisy, for
            // example when headphones are unplugged.
            if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                pausePlayback(true);
        }
    };

    @Override
    public void onCreate() {
        Log.d("PlayerService", "service create");
        // instance is published first, so static helpers see the service even while the rest of
        // onCreate runs.
        instance = this;
        super.onCreate();
        initNotificationController();
        created = true;
        // A failure to start the foreground notification is swallowed so creation can continue.
        try {
            startForegroundNotification();
        } catch (Exception ignored) {
        }
        this.wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        wakeLock.setReferenceCounted(false);

        // The thread must be started before its looper is passed to PlaybackHandler.
        playbackThread = new HandlerThread("PlaybackHandler");
        playbackThread.start();

        playbackHandler = new PlaybackHandler(this, playbackThread.getLooper());
        playbackEngine = new SongPlayer(this);
        playbackEngine.setListener(this);
        playlist = new ArrayList<>();
        currentIndex = -1;

        initMediaSession();

        mainHandler = new Handler();
        IntentFilter becomingNoisyFilter = new IntentFilter(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, becomingNoisyFilter);

        // The creation broadcast is limited to this app's package.
        Intent broadcastIntent = new Intent("com.milelia.voice.nonstop.PlayerActivity_BROADCAST_EVENT_SERVICE_CREATED");
        broadcastIntent.setPackage("com.milelia.voice.nonstop");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        Log.d("PlayerService", "service destroyed");
        destroyed = true;
        // The receiver is unregistered first so a late noisy broadcast cannot queue a pause during
        // teardown.
        unregisterReceiver(noisyReceiver);

        // The pause and focus release run before releaseResources, which clears the message queue
        // and releases the engine and session.
        stopAndRelease();
        mediaSession.setActive(false);
        releaseResources();

        wakeLock.release();
        instance = null;
        super.onDestroy();
    }

    public void stopNotification() {
        if (notificationController != null)
            notificationController.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PlayerService",
                "start command: " + (intent == null ? "i-null" : intent.getAction()));
        // The extra defaults to true, so only an explicit false skips starting the foreground
        // notification.
        boolean callStartForeground = true;
        if (intent != null) {
            callStartForeground = intent.getBooleanExtra("KEY_CALL_START_FORGROUNDSERVICE", true);
        }
        if (callStartForeground) {
            startForegroundNotification();
        }
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // Any action except init_service stops the service when the playlist is empty, and is
            // not handled. A null intent or null action also stops it.
            if (!action.equals("com.milelia.voice.nonstop.init_service")) {
                boolean emptyList = playlist == null || playlist.isEmpty();
                if (emptyList) {
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }
            }
            handleAction(action);
        } else {
            stopSelf();
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Unknown actions are ignored; stop and quitservice both just stop the service.
     */
    public final void handleAction(String action) {
        if (action == null) return;
        switch (action) {
            case "com.milelia.voice.nonstop.quitorpause":
                quitOrPause();
                break;
            case "com.milelia.voice.nonstop.stop":
            case "com.milelia.voice.nonstop.quitservice":
                stopService();
                break;
            case "com.milelia.voice.nonstop.togglepause":
                if (isPlaying()) {
                    pausePlayback(true);
                } else {
                    play();
                }
                break;
            case "com.milelia.voice.nonstop.pause":
                pausePlayback(true);
                break;
            case "com.milelia.voice.nonstop.play":
                play();
                break;
            case "com.milelia.voice.nonstop.rewind":
                skipPrevious();
                break;
            case "com.milelia.voice.nonstop.skip":
                skipNext();
                break;
            case "com.milelia.voice.nonstop.pre10s":
                rewindTenSeconds();
                break;
        }
    }

    /**
     * seekBy clamps at zero; example: a position of 4000 ms gives -6000, which is seeked as 0.
     */
    public final void rewindTenSeconds() {
        seekBy(-10000);
    }

    /**
     * Pauses quietly without a full notification refresh, moves the index, then queues the open.
     * In single-track start mode it does nothing.
     */
    public void skipNext() {
        if (startMode == 1) {
            return;
        }
        pausePlayback(false);
        currentIndex = getNextIndex();
        schedulePlayCurrent();
    }

    public void skipPrevious() {
        if (startMode == 1) {
            return;
        }
        pausePlayback(false);
        currentIndex = getPreviousIndex();
        schedulePlayCurrent();
    }

    /**
     * With PlayerActivity running, the whole service stops. Otherwise it removes the notification
     * and pauses quietly, so the service stays alive.
     */
    public final void quitOrPause() {
        if (PlayerActivity.isRunning())
            stopService();
        else {
            if (notificationController != null)
                notificationController.stop();
            pausePlayback(false);
        }
    }

    /**
     * Only the lower bound is clamped; positions past the end are passed to seekTo as is.
     */
    public final void seekBy(int milliseconds) {
        int newPosition = getPosition() + milliseconds;
        if (newPosition < 0) {
            newPosition = 0;
        }
        seekTo(newPosition);
    }

    public final void releaseResources() {
        // Queued messages are cleared first, so nothing runs against the engine after it is
        // released. quitSafely lets the current message finish, and the join waits up to 2500 ms
        // for it.
        playbackHandler.removeCallbacksAndMessages(null);
        playbackThread.quitSafely();
        try {
            playbackThread.join(2500);
        } catch (InterruptedException ignored) {
        }
        playbackEngine.release();
        playbackEngine = null;
        mediaSession.release();
    }

    public void stopAndRelease() {
        // Called from onDestroy on the main thread, where pausePlayback would only queue a pause
        // that releaseResources then removes; the pause is done here, on this thread.
        if (pauseIfPlaying()) {
            postStoppedLater(2);
        }
        // Releases the notification and then abandons audio focus, so no focus callback queues
        // more work after teardown.
        this.notificationController.release();
        getAudioManager().abandonAudioFocus(audioFocusListener);
    }

    /**
     * Off the playback thread it only queues message 10 and returns true, meaning the request was
     * queued, not that playback started.
     */
    public boolean play() {
        if (Looper.myLooper() != playbackThread.getLooper()) {
            ensureForeground();
            sendToHandler(10, 0, 0, null);
            return true;
        }
        // On the thread it returns false when there is no engine or it is already playing. A
        // denied focus request reports onError(2), and an engine failure reports onError(3).
        if (playbackEngine == null || playbackEngine.isPlaying()) {
            return false;
        }
        if (!requestAudioFocus()) {
            postErrorLater(2);
            return false;
        }
        if (!playbackEngine.play()) {
            postErrorLater(3);
            return false;
        }

        // Cancels any fade-down and starts a fade-up, so volume lowered by ducking comes back.
        playbackHandler.removeMessages(7);
        playbackHandler.sendEmptyMessage(8);
        dispatchStateChangeWithCode("com.milelia.voice.nonstop.playstatechanged", 1);
        postStoppedLater(1);
        return true;
    }

    /**
     * After the removal, an index past the end moves to the new last entry. Example: 3 tracks at
     * index 2 leave 2 tracks at index 1. The remaining track is loaded with flags 3 without
     * playing, and an empty list stops the service.
     */
    public void removeCurrentTrack() {
        playlist.remove(currentIndex);
        if (playlist.size() <= currentIndex) {
            currentIndex = playlist.size() - 1;
        }
        if (playlist.size() > 0) {
            scheduleLoad(0, 3);
        } else {
            stopService();
        }
    }

    /**
     * Off the playback thread it queues message 11. On it, the position is saved and the session
     * and active notification are refreshed. When paused, the listener's onPaused receives the new
     * position value.
     */
    public void seekTo(int position) {
        if (Looper.myLooper() != playbackThread.getLooper()) {
            sendToHandler(11, position, 0, null);
            return;
        }
        if (playbackEngine != null) {
            playbackEngine.seekTo(position);
            PlaybackPreferences.savePosition(this, position);
            updatePlaybackState();
            if (isNotificationActive()) {
                updateNotification();
            }
            if (!isPlaying()) {
                postPausedLater(position);
            }
        }
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public void setLoopPlaylist(boolean loopPlaylist) {
        this.loopPlaylist = loopPlaylist;
    }

    /**
     * Looked up on first use and cached.
     */
    public final AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * Requests permanent focus on the music stream, and counts only a granted result as success.
     */
    public final boolean requestAudioFocus() {
        return getAudioManager().requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Clears pausedByFocus on every call, even when nothing is playing. It returns true only when
     * it actually paused, and then saves the position it paused at.
     */
    public final boolean pauseIfPlaying() {
        pausedByFocus = false;
        if (playbackEngine != null && playbackEngine.isPlaying()) {
            playbackEngine.pause();
            PlaybackPreferences.savePosition(this, getPosition());
            return true;
        }
        return false;
    }

    /**
     * Changes the engine speed without refreshing the session state; setSpeedAndNotify does both.
     */
    public void setSpeed(float speed) {
        if (playbackEngine != null) {
            playbackEngine.setSpeed(speed);
        }
    }

}
