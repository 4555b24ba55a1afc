/*
 * Plays one audio file with a SongPlayer and a control bar. initViews must run first, because it
 * creates both handlers, the player and every view reference, and wires the buttons. playFile then
 * starts asynchronous preparation, and the player's callbacks drive the UI: onPrepared shows the
 * file and starts playback, while onCompletion and onError reset or hide the controls. While
 * playing, a 250 ms loop on progressHandler keeps the bar and elapsed time in step. While paused,
 * blinkHandler flashes the play/pause icon.
 */
package com.milelia.voice.nonstop.mediaplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milelia.voice.nonstop.AdsActivity;
import com.milelia.voice.nonstop.R;
import com.milelia.voice.nonstop.RecorderApp;

import java.io.File;
import java.util.Locale;

import unnamed.AppUtils;

public class SimplePlayerActivity extends AdsActivity implements SongPlayer.PlayerListener {

	public LinearLayout controlLayout;
	/**
	 * Each run schedules the next through scheduleProgressUpdate, and only while the player is
	 * still playing.
	 */
	public Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			scheduleProgressUpdate();
		}
	};
	public Handler blinkHandler;
	public int blinkInterval = 300;// each 300ms
	/**
	 * Toggles the play/pause icon's visibility and reposts itself every blinkInterval ms, so
	 * blinking continues until setBlinkState(1) or onDestroy removes the callback.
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
	public String timerFormat;
	public SongPlayer player;
	public File file;
	public TextView songNameView;
	public TextView elapsedTimeView;
	public TextView durationView;
	public SeekBar progressBar;
	public ImageView prevButton, stopButton, playPauseButton, nextButton;
	public RelativeLayout playPauseLayout;


	public Handler progressHandler;

	@Override
	public void attachBaseContext(Context base) {
		// The context returned by RecorderApp.helper.applyLocale is the one attached, so resources
		// loaded later come from it.
		super.attachBaseContext(RecorderApp.helper.applyLocale(base));
	}

	/**
	 * Converts milliseconds to a clock string, truncating to whole seconds. Under an hour it shows
	 * minutes and seconds: 125000 ms is 125 s, which is 2 min 5 s, giving "02:05". From an hour up
	 * it also splits out hours: 3725000 ms gives 1 h, 2 min and 5 s, which are passed to
	 * timerFormat. If formatting throws, "00:00" is returned.
	 */
	private String formatTime(long millis) {
		long totalSecond = (millis) / 1000;
		String result = "";
		if (totalSecond >= 3600) {
			long hour = totalSecond / 3600;
			totalSecond -= 3600 * hour;

			long minute = totalSecond / 60;
			totalSecond -= 60 * minute;
			long second = totalSecond;
			try {
				result = String.format(Locale.US, timerFormat, hour, minute, second);
			} catch (Exception e) {
				result = "00:00";
			}
		} else {
			long minute = totalSecond / 60;
			totalSecond -= 60 * minute;
			long second = totalSecond;
			try {
				result = String.format(Locale.US, "%02d:%02d", minute, second);
			} catch (Exception e) {
				result = "00:00";
			}
		}
		return result;
	}

	/**
	 * Any state other than 1 shows the pause icon and starts the blink loop. State 1 stops the
	 * loop and forces the icon visible, so it never stays hidden mid-blink.
	 */
	private void setBlinkState(int state) {
		switch (state) {
			default: {
				playPauseButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconPauseMini));

				blinkHandler.postDelayed(blinkRunnable, blinkInterval);
				break;
			}
			case 1: {
				blinkHandler.removeCallbacks(blinkRunnable);
				playPauseButton.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	/**
	 * The bar uses milliseconds, because showSongInfo sets its maximum to the duration.
	 */
	private void updateProgress(int progress) {
		progressBar.setProgress(progress);
		elapsedTimeView.setText(formatTime(progress));
	}

	@Override
	public boolean onError(int what) {
		if (isWindowDestroyed()) {
			return true;
		}
		showPlayError();
		return true;
	}

	@Override
	public void onPrepared() {
		if (isWindowDestroyed()) {
			return;
		}
		showSongInfo();
		resumePlayback();
	}


	@Override
	public void onCompletion() {
		if (isWindowDestroyed()) {
			return;
		}
		// The bar is forced to its end because the progress loop stops once playback ends and may
		// have last drawn an earlier position.
		playPauseButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconPlayMini));
		int pos = progressBar.getMax();
		updateProgress(pos);
		setBlinkState(1);
	}

	@Override
	public void onDestroy() {
		// player and both handlers are all set in initViews, so a non-null player means both
		// handlers exist too.
		if (player != null) {
			player.release();
			progressHandler.removeCallbacks(progressRunnable);
			blinkHandler.removeCallbacks(blinkRunnable);
		}
		super.onDestroy();
	}

	public void hideControls() {
		player.pause();
		setBlinkState(1);
		controlLayout.setVisibility(View.GONE);
	}

	public void initViews() {
		progressHandler = new Handler();
		blinkHandler = new Handler();
		timerFormat = getString(R.string.timer_format_remain);
		player = new SongPlayer(this);
		player.setListener(this);
		controlLayout = findViewById(R.id.layout_control);
		prevButton = findViewById(R.id.iv_control_pre);
		stopButton = findViewById(R.id.iv_control_stop);
		playPauseButton = findViewById(R.id.iv_control_play_pause);
		nextButton = findViewById(R.id.iv_control_next);
		songNameView = findViewById(R.id.tv_name_song);
		elapsedTimeView = findViewById(R.id.elapse_time);
		durationView = findViewById(R.id.duration_time);
		progressBar = findViewById(R.id.progress_seekbar);
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek. Values set by updateProgress arrive with fromUser false
				// and would otherwise seek to the position just reported.
				if (fromUser) {
					player.seekTo(progress);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		progressBar.getThumb().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
		playPauseLayout = findViewById(R.id.rl_control_play_pause);
		playPauseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SongPlayer reports not playing before preparation, so a tap then goes to
				// resumePlayback, whose play() fails and leaves the UI unchanged.
				if (player.isPlaying()) {
					pausePlayback();
				} else {
					resumePlayback();
				}
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rewinds and redraws here, because the progress loop does not run while paused.
				player.pause();
				player.seekTo(0);
				playPauseButton.setImageResource(AppUtils.getAttrResId(SimplePlayerActivity.this, R.attr.IconPlayMini));
				setBlinkState(1);
				updateProgress(0);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips ahead 5000 ms, clamped to the maximum: with progress 58000 and max 60000,
				// 63000 becomes 60000. When paused, no loop redraws the bar, so it is updated
				// here.
				int pos = progressBar.getProgress();
				pos += 5000;
				if (pos > progressBar.getMax()) {
					pos = progressBar.getMax();
				}
				player.seekTo(pos);
				if (!player.isPlaying()) {
					updateProgress(pos);
				}
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips back 5000 ms, clamped at 0: a progress of 3000 becomes -2000, then 0.
				int pos = progressBar.getProgress();
				pos -= 5000;
				if (pos < 0) {
					pos = 0;
				}
				player.seekTo(pos);
				if (!player.isPlaying()) {
					updateProgress(pos);
				}
			}
		});
	}

	public void pausePlayback() {
		player.pause();// comes to blink state
		setBlinkState(0);
	}

	public void playFile(File playFile) {
		file = playFile;
		// true only means preparation has started. Song info and playback follow in onPrepared,
		// and later failures arrive in onError.
		boolean asyncOpen = player.openAsync(file.getAbsolutePath());
		if (!asyncOpen) {
			showPlayError();
		}
	}

	public void resumePlayback() {
		// The UI switches to the playing state only if play() succeeded. It fails before
		// preparation or when starting throws.
		boolean play = player.play();
		if (play) {
			playPauseButton.setImageResource(AppUtils.getAttrResId(this, R.attr.IconPauseMini));
			setBlinkState(1);
			scheduleProgressUpdate();
		}
	}

	public final void scheduleProgressUpdate() {
		// The UI is refreshed even when not playing. The next run is posted only while playing, so
		// the loop ends on pause or completion.
		int position = player.getPosition();
		updateProgress(position);
		if (player.isPlaying()) {// Repeat every 250 ms
			progressHandler.postDelayed(progressRunnable, 250);
		}
	}

	public void showSongInfo() {
		controlLayout.setVisibility(View.VISIBLE);
		String name = file.getName();
		songNameView.setText(name);
		// getDuration gives 0 if the player is not prepared, and the bar's maximum is then 0.
		int duration = player.getDuration();
		progressBar.setMax(duration);
		durationView.setText(formatTime(duration));
		updateProgress(0);
	}

	public void showPlayError() {
		Toast.makeText(this, getString(R.string.play_error), Toast.LENGTH_SHORT).show();
		controlLayout.setVisibility(View.GONE);
	}
}
