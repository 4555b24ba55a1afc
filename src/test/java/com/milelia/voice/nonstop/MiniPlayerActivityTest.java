package com.milelia.voice.nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String text(MiniPlayerActivity mini, int id) {
        return ((TextView) mini.findViewById(id)).getText().toString();
    }

    @Test
    public void viewIntentPlaysPausesSeeksAndCloses() {
        File file = PlayerTesting.recording("song.mp3", 25200000);
        Uri uri = Uri.fromFile(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(25200000, 0));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*");
        assertEquals(MiniPlayerActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        MiniPlayerActivity mini = Robolectric.buildActivity(MiniPlayerActivity.class, view).setup().get();
        assertEquals("song.mp3", text(mini, R.id.tvTitle));
        assertEquals("07:00:00", text(mini, R.id.play_total_time));
        assertTrue(mini.isPlaying());
        mini.findViewById(R.id.play_play).performClick();
        assertFalse(mini.isPlaying());
        SeekBar bar = mini.findViewById(R.id.play_progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90, true);
        ShadowLooper.idleMainLooper();
        assertEquals(22680000, mini.getPlaybackPosition());
        assertEquals("06:18:00", text(mini, R.id.play_elapsed_time));
        mini.findViewById(R.id.play_play).performClick();
        assertTrue(mini.isPlaying());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(90, bar.getProgress());
        mini.findViewById(R.id.iv_close).performClick();
        assertTrue(mini.isFinishing());
    }

    /** A VIEW intent for a recording of that length, sent where Android resolves it. */
    private Intent view(String name, int lengthMs) {
        Uri uri = Uri.fromFile(PlayerTesting.recording(name, lengthMs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*");
        return view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Test
    public void aFileSentToTheOpenPlayerPlaysThatFileAlsoAfterAnError() {
        ActivityController<MiniPlayerActivity> controller =
                Robolectric.buildActivity(MiniPlayerActivity.class, view("first.mp3", 60000)).setup();
        MiniPlayerActivity mini = controller.get();
        // As on a device, a call in a state that does not allow it throws.
        shadowOf(mini.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        Intent second = view("second.mp3", 5000);
        controller.newIntent(second);
        assertEquals("second.mp3", text(mini, R.id.tvTitle));
        assertEquals("00:05", text(mini, R.id.play_total_time));
        assertTrue(mini.isPlaying());
        assertEquals(DataSource.toDataSource(app, second.getData()), shadowOf(mini.mediaPlayer).getDataSource());
        shadowOf(mini.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(mini.isPlaying());
        controller.newIntent(view("third.mp3", 120000));
        assertEquals("02:00", text(mini, R.id.play_total_time));
        assertTrue(mini.isPlaying());
    }

    @Test
    public void anUnreadableFileShowsTheErrorAndStoppingReleasesThePlayerAndTheFocus() {
        ActivityController<MiniPlayerActivity> controller =
                Robolectric.buildActivity(MiniPlayerActivity.class, view("first.mp3", 60000)).setup();
        MiniPlayerActivity mini = controller.get();
        Intent unreadable = view("broken.mp3", 5000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, unreadable.getData()), new IOException("unreadable"));
        controller.newIntent(unreadable);
        assertFalse(mini.isPlaying());
        assertEquals(app.getString(R.string.play_error), ShadowToast.getTextOfLatestToast());
        MediaPlayer player = mini.mediaPlayer;
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertSame(mini.audioFocusListener,
                shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }
}
