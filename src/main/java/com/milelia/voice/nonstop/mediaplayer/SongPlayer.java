/*
 * Wraps one MediaPlayer and guards it with a prepared flag. Until a file is prepared, position,
 * duration and playing state read as 0 or false, and pause, seek and play do nothing. open
 * prepares synchronously and sets the flag at once, while openAsync leaves it to onPrepared.
 * Completion, error and prepared events go to a single PlayerListener. A requested speed is kept
 * in speed, and when it cannot be applied at once, play() applies it after start.
 */
package com.milelia.voice.nonstop.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

public class SongPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	public MediaPlayer mediaPlayer;
	public String path;
	public float speed;
	// set when a speed change must be applied on the next start
	public boolean speedPending = false;
	public PlayerListener listener;
	/**
	 * The flag is false after reset, release or a new open, and true once preparation finishes.
	 * The guard in each player method keeps MediaPlayer calls out of states it rejects.
	 */
	public boolean prepared = false;
	public Context context;

	public SongPlayer(Context context) {
		this.context = context;
		initPlayer();
	}

	public int getPosition() {
		if (!prepared) {
			return 0;
		}
		try {
			if (isAvailable()) {
				return mediaPlayer.getCurrentPosition();
			}
			return 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	public int getDuration() {
		if (!prepared) {
			return 0;
		}
		try {
			if (isAvailable()) {
				return mediaPlayer.getDuration();
			}
			return 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	public final void initPlayer() {
		mediaPlayer = new MediaPlayer();
		// A partial wake lock keeps the CPU running during playback with the screen off, which
		// needs the WAKE_LOCK permission.
		mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		speed = 1.0f;
		speedPending = false;
	}

	public boolean isPlaying() {
		if (!prepared) {
			return false;
		}
		try {
			if (isAvailable()) {
				return mediaPlayer.isPlaying();
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	public void pause() {
		if (!prepared) {
			return;
		}
		try {
			if (isAvailable()) {
				mediaPlayer.pause();
			}
		} catch (Exception ex) {
		}
	}

	public boolean open(String path) {
		this.path = path;
		// Cleared first, so a failed open leaves every guarded method returning defaults.
		prepared = false;
		if (isAvailable()) {
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
				// A speed other than 1.0, set for an earlier file, is reapplied on the next
				// play().
				if (this.speed != 1.0f) {
					speedPending = true;
				}
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnCompletionListener(this);
				prepared = true;
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	public boolean openAsync(String path) {
		this.path = path;
		prepared = false;
		if (isAvailable()) {
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(path);
				mediaPlayer.setOnPreparedListener(this);
				// This returns before preparation finishes. onPrepared later sets prepared and
				// notifies the listener.
				mediaPlayer.prepareAsync();
				if (this.speed != 1.0f) {
					speedPending = true;
				}
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnCompletionListener(this);
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	public final void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// The released MediaPlayer stays in the field, and clearing prepared makes the guarded
			// methods stop using it.
			prepared = false;
		}
	}

	public void resetPlayer() {
		try {
			mediaPlayer.reset();
		} catch (Exception ex) {

		}
		prepared = false;
	}

	public void seekTo(int pos) {
		if (!prepared) {
			return;
		}
		try {
			if (isAvailable()) {
				mediaPlayer.seekTo(pos);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * This always returns true, so every isAvailable check passes.
	 */
	public final boolean isAvailable() {
		return true;
	}

	public void setSpeed(float speed) {
		if (this.speed != speed) {
			try {
				if (isAvailable() && Build.VERSION.SDK_INT >= 23) {
					// The speed is changed directly only while playing. Otherwise it is stored,
					// and play() applies it after start. A speed the player rejects is not stored.
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
					} else {
						speedPending = true;
					}
				}
				this.speed = speed;
			} catch (Exception ex) {

			}
		}
	}

	public void setVolume(float left, float right) {
		if (isAvailable()) {
			mediaPlayer.setVolume(left, right);
		}
	}

	public boolean play() {
		// Returns false before preparation, or if start or the speed change throws.
		if (!prepared) {
			return false;
		}
		try {
			if (isAvailable()) {
				mediaPlayer.start();
				if (speedPending) {
					speedPending = false;
					mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
				}
				return true;
			}
			return false;
		} catch (Exception ex) {
			return false;
		}
	}

	public float getSpeed() {
		return speed;
	}

	public void release() {
		releasePlayer();
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (listener != null) {
			listener.onCompletion();
		}
	}


	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// The listener's answer is passed back to MediaPlayer. A false result, also returned when
		// no listener is set, makes MediaPlayer call onCompletion next.
		if (listener != null) {
			return listener.onError(what);
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (listener != null) {
			listener.onPrepared();
		}
	}

	public interface PlayerListener {
		 boolean onError(int what);

		 void onCompletion();

		 void onPrepared();
	}
}
