/*
 * Plays audio files in a started service driven by intents: sendAction packs an action code, plus
 * a path or seek position, and onStartCommand dispatches it to the matching method. A single
 * static MediaPlayer created in onCreate is shared with static helpers that report duration,
 * position and playing state. playFile sets the source, applies the saved speed and prepares
 * asynchronously, and onPrepared then starts playback. State is kept in PlaybackStatus.state, and
 * start and completion events go to ListFileActivity or PlayerActivity depending on listMode.
 */
package com.milelia.voice.nonstop.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.milelia.voice.nonstop.ListFileActivity;
import com.milelia.voice.nonstop.PlayerActivity;
import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.io.File;

import unnamed.PlaybackStatus;
import unnamed.AppUtils;

public class ServiceMediaPlayer extends Service implements
    MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener {

  /**
   * Action codes sent under KEY_ACTION_MEDIA_PLAYER and dispatched in onStartCommand.
   */
  public static final int ACTION_PLAY_FILE = 1;
  public static final int ACTION_PAUSE = 2;
  public static final int ACTION_RESUME = 3;
  public static final int ACTION_STOP = 4;
  public static final int ACTION_SEEK_TO = 5;
  public static final int ACTION_START = 6;

  /**
   * Intent extra keys for the action code, the file path used by ACTION_PLAY_FILE and the position
   * used by ACTION_SEEK_TO.
   */
  public static final String KEY_ACTION_MEDIA_PLAYER = "key_action_media_player";
  public static final String KEY_ACTION_PATH_FILE = "key_action_path_file";
  public static final String KEY_ACTION_SEEK_TO = "key_action_seekto";

  /**
   * Created in onCreate, then released and cleared in onDestroy, and read by the static helpers.
   */
  public static MediaPlayer player;
  /**
   * False from setting a source until onPrepared, and seekTo ignores requests while it is false.
   */
  public boolean prepared;
  // set in onCreate so the first onStartCommand does not repeat the foreground setup
  public boolean skipStart = false;
  // when set, state changes go to the file list instead of the player screen
  public static boolean listMode;

  /**
   * Only ACTION_PLAY_FILE with a non-null path and ACTION_SEEK_TO add a second extra, and every
   * code, ACTION_START included, is sent as given; for example, sendAction(ctx, null,
   * ACTION_SEEK_TO, 1500) sends action 5 with position 1500.
   */
  public static void sendAction(Context context, String path, int action, int posSeek) {
    Intent intent = new Intent(context, ServiceMediaPlayer.class);
    switch (action){
      case ACTION_PLAY_FILE:
        action = ACTION_PLAY_FILE;
        if(path != null){
          intent.putExtra(KEY_ACTION_PATH_FILE, path);
        }
        break;
      case ACTION_PAUSE:
        action = ACTION_PAUSE;
        break;
      case ACTION_RESUME:
        action = ACTION_RESUME;
        break;
      case ACTION_STOP:
        action = ACTION_STOP;
        break;
      case ACTION_SEEK_TO:
        action = ACTION_SEEK_TO;
        intent.putExtra(KEY_ACTION_SEEK_TO, posSeek);
        break;
      default:
        break;
    }
    intent.putExtra(KEY_ACTION_MEDIA_PLAYER, action);
    AppUtils.startServiceCompat(context, intent);
  }

  public static int getDuration() {
    if (player != null) {
      // Milliseconds as MediaPlayer reports them, or 0 when no player exists.
      return player.getDuration();
    }
    return 0;
  }

  public static boolean isPlaying() {
    if (player != null) {
      return player.isPlaying();
    }else{
      return false;
    }
  }

  public static int getPosition() {
    if (player != null) {
      return player.getCurrentPosition();
    }
    return 0;
  }

  /**
   * With a player, it starts playback, sets state 1 and sends code 1 to the screen listMode
   * selects. Without a player, only the player screen is told, with code 3. An
   * IllegalStateException from start is swallowed, with no notice and no state change.
   */
  public static void startPlayback() {
    try {
      if (player != null) {
        player.start();
        PlaybackStatus.state = 1;
        if(listMode){
          ListFileActivity.updatePlayerState(1, -1);
        }else{
          PlayerActivity.updatePlayerState(1, -1);
        }
      } else {
        if(!listMode){
          PlayerActivity.updatePlayerState(3, -1);
          Log.d("ServiceMediaPlayer", "Alex: startPlayer fail");
        }
      }
    } catch (IllegalStateException ignored) {

    }
  }

  /**
   * Sets state 0 first, then pauses and goes back to the start without dropping the source, so the
   * file can start again without another prepare.
   */
  public static void rewindPlayer() {
    PlaybackStatus.state = 0;
    try {
      if (player != null) {
        player.pause();
        player.seekTo(0);
      }
    } catch (IllegalStateException ignored) {

    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // skipStart keeps onStartCommand from repeating this foreground setup on the first start.
    startForegroundNotification();
    skipStart = true;
    if (player == null) {
      player = new MediaPlayer();
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      player.setOnPreparedListener(this);
      player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
  }

  /**
   * On Android O and later, it creates a minimum-importance channel without a badge and puts the
   * service in the foreground with an icon-only notification; older versions get no foreground
   * notification.
   */
  public void startForegroundNotification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String CHANNEL_ID = "ForegroundService";
      int NOTIFICATION_ID = 2200;
      NotificationChannel notificationChannel =
          new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
              NotificationManager.IMPORTANCE_MIN);
      // hide badge
      notificationChannel.setShowBadge(false);
      NotificationManager notificationManager =
          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Creating a channel with an existing id does not add a second channel, so running this on
      // each start is harmless.
      notificationManager.createNotificationChannel(notificationChannel);
      Notification.Builder notification = new Notification.Builder(this, CHANNEL_ID);
      notification.setSmallIcon(R.drawable.ic_stt);
      // The fixed id means repeated calls update one notification rather than adding more.
      startForeground(NOTIFICATION_ID, notification.build());
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (skipStart) {
      skipStart = false;
    } else {
      startForegroundNotification();
    }
    // The system gives a null intent when it recreates this sticky service after killing it, so
    // there is no action to run.
    if(intent == null){
      return START_STICKY;
    }
    // An intent built by sendAction always carries this extra.
    int action = (int) intent.getExtras().get(KEY_ACTION_MEDIA_PLAYER);
    switch (action) {
      case ACTION_PLAY_FILE:
        playFile((String) intent.getExtras().get(KEY_ACTION_PATH_FILE));
        break;
      case ACTION_PAUSE:
        pausePlayer();
        break;
      case ACTION_RESUME:
        resumePlayer();
        break;
      case ACTION_STOP:
        stopPlayer();
        break;
      case ACTION_SEEK_TO:
        seekTo((int)intent.getExtras().get(KEY_ACTION_SEEK_TO));
        break;
      case ACTION_START:
        startPlayback();
        break;
    }
    // START_STICKY asks the system to recreate the service after it is killed, and that restart
    // arrives with the null intent handled above.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // stopPlayer runs first, so PlaybackStatus.state is 0 before the player is released and the
    // shared field cleared.
    stopPlayer();
    if (player != null) {
      player.release();
      player = null;
    }
    super.onDestroy();
  }

  public final void playFile(String path) {
    // State is reset even when the path is null and the request is then ignored.
    PlaybackStatus.state = 0;
    if (path == null) return;

    if (player != null) {
      player.stop();
      // stop and reset return the player to idle, so a new source can be set.
      player.reset();
    }
    try {
      Uri fileUri = Uri.fromFile(new File(path));
      player.setDataSource(getApplicationContext(), fileUri);
      float speed = RecorderPreference.getSpeedPlayMedia(this);
      // PlaybackParams needs API 23, so older devices play at normal speed whatever the saved
      // preference says.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
      }
      // Seeks sent while the file is loading are dropped until onPrepared sets this.
      prepared = false;
      player.prepareAsync();
    } catch (Exception e) {
      // A file that cannot be loaded ends as a failed preparation does: the screen listMode selects
      // hears completion.
      onCompletion(player);
    }
  }

  public final void pausePlayer() {
    // pausePlayer, resumePlayer and stopPlayer write PlaybackStatus.state before touching the
    // player and, unlike startPlayback, notify no screen.
    PlaybackStatus.state = 2;
    if (player != null) {
      player.pause();
    }
  }

  public final void resumePlayer() {
    PlaybackStatus.state = 1;
    if (player != null) {
      player.start();
    }
  }

  /**
   * After stop the player needs a new prepare before it can start again, which playFile provides
   * by resetting and setting the source.
   */
  public final void stopPlayer() {
    PlaybackStatus.state = 0;
    if (player != null) {
      player.stop();
    }
  }

  public final void seekTo(int position) {
    // If seekTo throws, the player screen gets code 3 unless listMode is set.
    if (!prepared) return;
    try {
      if (player != null) {
        player.seekTo(position);
      }
    } catch (IllegalStateException ignored) {
      if(!listMode){
        PlayerActivity.updatePlayerState(3, -1);
      }
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    PlaybackStatus.state = 0;
    if(listMode){
      ListFileActivity.updatePlayerState(0, -1);
    }else{
      PlayerActivity.updatePlayerState(0, -1);
    }

  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // Returning false leaves the error unhandled, so MediaPlayer follows with onCompletion, which
    // resets state and notifies the selected screen.
    return false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // prepared is set before starting, so seeks work from this point on.
    prepared = true;
    startPlayback();
  }

  public static void stopMediaService(Context context) {
    // Stopping the service runs onDestroy, which stops and releases the shared player.
    context.stopService(new Intent(context, ServiceMediaPlayer.class));
  }
}
