package com.milelia.voice.nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


import unnamed.AppUtils;
import unnamed.FileItem;
import unnamed.VoiceDatabase;

/** The inline player bar of SimplePlayerActivity, as the recycle bin shows it. */
@RunWith(RobolectricTestRunner.class)
public class SimplePlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RecycleBinActivity bin;
    private ActivityController<RecycleBinActivity> controller;

    @Before
    public void setUp() {
        VoiceDatabase.instance = null;
    }

    /** Trashes a recording (of lengthMs, or unplayable when 0), opens the recycle bin and taps its row. */
    private void preview(String name, int lengthMs) {
        FileItem item = new FileItem(PlayerTesting.recording(name, 1));
        VoiceDatabase.getInstance(app).addVoice(item);
        AppUtils.moveToTrash(app, null, item);
        if (lengthMs > 0) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getPath()), new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        }
        controller = Robolectric.buildActivity(RecycleBinActivity.class).setup();
        bin = controller.get();
        click(bin.adapter.getView(0, null, bin.listView).findViewById(R.id.ln_item));
    }

    private void click(View view) {
        view.performClick();
        PlayerTesting.idle();
    }

    private String text(int id) {
        return ((android.widget.TextView) bin.findViewById(id)).getText().toString();
    }

    @Test
    public void barPlaysPausesStopsAndSeeks() {
        preview("memo.mp3", 60000);
        assertTrue(bin.player.isPlaying());
        assertEquals("01:00", text(R.id.duration_time));
        click(bin.findViewById(R.id.rl_control_play_pause));
        assertFalse(bin.player.isPlaying());
        click(bin.findViewById(R.id.iv_control_next));
        assertEquals(5000, bin.player.getPosition());
        assertEquals("00:05", text(R.id.elapse_time));
        click(bin.findViewById(R.id.iv_control_pre));
        click(bin.findViewById(R.id.iv_control_pre));
        assertEquals(0, bin.player.getPosition());
        SeekBar bar = bin.findViewById(R.id.progress_seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 42000, true);
        PlayerTesting.idle();
        assertEquals(42000, bin.player.getPosition());
        click(bin.findViewById(R.id.rl_control_play_pause));
        assertTrue(bin.player.isPlaying());
        click(bin.findViewById(R.id.iv_control_stop));
        assertFalse(bin.player.isPlaying());
        assertEquals(0, bin.player.getPosition());
        bin.hideControls();
        assertEquals(View.GONE, bin.controlLayout.getVisibility());
    }

    @Test
    public void leavingThePausedBarStopsItsLoops() {
        preview("memo.mp3", 60000);
        click(bin.findViewById(R.id.rl_control_play_pause));
        controller.pause().stop().destroy();
        assertFalse(bin.blinkHandler.hasCallbacks(bin.blinkRunnable));
        assertFalse(bin.progressHandler.hasCallbacks(bin.progressRunnable));
    }

    @Test
    public void unplayableFileShowsErrorAndHidesTheBar() {
        preview("broken.mp3", 0);
        assertEquals(app.getString(R.string.play_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, bin.controlLayout.getVisibility());
    }
}
