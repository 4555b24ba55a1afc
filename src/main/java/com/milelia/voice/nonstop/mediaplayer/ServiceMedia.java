/*
 * Plays one audio file at a time through a static MediaPlayer that onCreate builds, so static
 * helpers can control playback without binding to the service. playTrack loads a file and prepares
 * it asynchronously, and onPrepared then starts the player. Each state change is sent as a numeric
 * code to both RecycleBinActivity and SplitActivity. The player, prepared and playState are shared
 * by every caller, so playTrack and the controls rely on the player that onCreate creates.
 */
package com.milelia.voice.nonstop.mediaplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import com.milelia.voice.nonstop.RecycleBinActivity;
import com.milelia.voice.nonstop.SplitActivity;

import unnamed.FileItem;

public class ServiceMedia extends Service implements
    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener {

  /**
   * Created once in onCreate, then stopped, released and cleared in onDestroy.
   */
  public static MediaPlayer player;
  /**
   * False from the moment a new source is set until onPrepared runs, and seekTo drops requests
   * while it is false.
   */
  public static boolean prepared;
  // 0 = stopped, 1 = playing, 2 = paused
  public static int playState;
  // set in onCreate so the first onStartCommand does not repeat the foreground setup
  public boolean skipStart = false;

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound, so null means clients cannot bind to it.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    setupForeground();
    skipStart = true;
    // The null check keeps an existing player, with its listeners, when the service is created
    // again while the static field is still set.
    if (player == null) {
      player = new MediaPlayer();
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      player.setOnPreparedListener(this);
      // A partial wake lock keeps the CPU running during playback with the screen off.
      player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
  }

  public void setupForeground() {

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (skipStart) {
      skipStart = false;
    } else {
      setupForeground();
    }
    // If the system kills the process, the service is not recreated until startMediaService is
    // called again.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // stop throws IllegalStateException when the player is idle or was never prepared; catching it
    // lets super.onDestroy still run.
    try {
      if (player != null) {
        player.stop();
        player.release();
        player = null;
      }
    } catch (IllegalStateException e) {

    }
      super.onDestroy();
  }

  public static void playTrack(Context context, FileItem track) {
    // A null track or a track without a file changes nothing.
    if (track != null && track.getFile() != null) {
      if (player != null) {
        player.stop();
        // reset returns the player to the idle state, the only state in which setDataSource is
        // allowed.
        player.reset();
      }
      playState = 0;
      try {
        Uri fileUri = Uri.fromFile(track.getFile());
        player.setDataSource(context, fileUri);
        prepared = false;
        player.prepareAsync();
      } catch (Exception e) {
        // When the source cannot be set, both screens get code 2 and playState stays at 0.
        RecycleBinActivity.updatePlayerState(2);
        SplitActivity.updatePlayerState(2);
      }
    }
  }

  public static void startMediaService(Context context) {
    context.startService(new Intent(context, ServiceMedia.class));
  }

  public static void stopMediaService(Context context) {
    context.stopService(new Intent(context, ServiceMedia.class));
  }

  public static boolean isPlaying() {
    try {
      if (player != null) {
        return player.isPlaying();
      }
    } catch (IllegalStateException e) {
    }
    return false;
  }

  public static int getPosition() {
    if (player != null) {
      // Position and duration are in milliseconds, as MediaPlayer reports them.
      return player.getCurrentPosition();
    }
    return 0;
  }

  public static int getDuration() {
    if (player != null) {
      return player.getDuration();
    }
    return 0;
  }

  public static void pausePlayback() {
    if (player != null) {
      player.pause();
      // Code 5 is sent only on the change into paused: the first call from playState 1 notifies
      // and sets 2, and a second call finds 2 and stays silent.
      if (playState != 2) {
        RecycleBinActivity.updatePlayerState(5);
        SplitActivity.updatePlayerState(5);
      }
      playState = 2;
    }
  }

  /**
   * On success both screens get 3 and then 6; if start throws, only 6 is sent, because the finally
   * block runs either way.
   */
  public static void resumePlayback() {
    try {
      if (player != null) {
        player.start();
        playState = 1;
        RecycleBinActivity.updatePlayerState(3);
        SplitActivity.updatePlayerState(3);
      }
    } catch (IllegalStateException ignored) {

    } finally {
      RecycleBinActivity.updatePlayerState(6);
      SplitActivity.updatePlayerState(6);
    }
  }

  public static void stopPlayback() {
    try {
      if (player != null) {
        player.stop();
        playState = 0;
      }
    } catch (IllegalStateException ignored) {

    }
    // Code 4 is sent even when there is no player or stop throws, but playState is reset to 0 only
    // when stop succeeds.
    RecycleBinActivity.updatePlayerState(4);
    SplitActivity.updatePlayerState(4);
  }

  /**
   * Called from onPrepared. Success sends 1 and then 6, and an IllegalStateException sends 2 and
   * then 6.
   */
  public void startPlayback() {
    try {
      if (player != null) {
        player.start();
        playState = 1;
        RecycleBinActivity.updatePlayerState(1);
        SplitActivity.updatePlayerState(1);
      }
    } catch (IllegalStateException ignored) {
      RecycleBinActivity.updatePlayerState(2);
      SplitActivity.updatePlayerState(2);
    } finally {
      RecycleBinActivity.updatePlayerState(6);
      SplitActivity.updatePlayerState(6);
    }
  }

  public static void seekTo(int position) {
    // Seeks made before onPrepared are dropped, not queued.
    if (!prepared) return;
    try {
      if (player != null) {
        player.seekTo(position);
      }
    } catch (IllegalStateException ignored) {

    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    playState = 0;
    RecycleBinActivity.updatePlayerState(0);
    SplitActivity.updatePlayerState(0);
  }

  /**
   * Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion, which
   * resets playState and sends code 0.
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    return false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // prepared is set before playback starts, so seeks work from this point on.
    prepared = true;
    startPlayback();
  }
}
