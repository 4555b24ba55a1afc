package com.milelia.voice.nonstop;

import static com.milelia.voice.nonstop.PlayerTesting.idle;
import static com.milelia.voice.nonstop.PlayerTesting.item;
import static com.milelia.voice.nonstop.PlayerTesting.play;
import static com.milelia.voice.nonstop.PlayerTesting.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milelia.voice.nonstop.mediaplayer.PlayerService;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import unnamed.FileItem;
import unnamed.NameUtil;
import unnamed.VoiceDatabase;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlayerService> service;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private ArrayList<FileItem> items;

    @Before
    public void setUp() {
        ListTesting.setUp();
        NameUtil.currentFile = null;
    }

    @After
    public void tearDown() {
        if (activity != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        if (PlayerService.getInstance() != null) service.destroy();
    }

    /** a.mp3 (60 s), b.mp3 (120 s), c.mp3 (30 s), newest first in the list; a tap on row index opens the player. */
    private void openPlaylist(int index) {
        int[] lengths = {60000, 120000, 30000};
        for (int i = 0; i < 3; i++) {
            PlayerTesting.recording((char) ('a' + i) + ".mp3", lengths[i]).setLastModified(3000000 - i * 1000000);
        }
        ListFileActivity list = Robolectric.buildActivity(ListFileActivity.class).setup().get();
        idle();
        click(list.adapter.getView(index, null, list.listView).findViewById(R.id.ln_item));
        open(shadowOf(list).getNextStartedActivity(), null);
        items = activity.playQueue;
    }

    /** The main screen's play button on its current recording opens the player on that one file. */
    private void openPreview(FileItem item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NameUtil.currentFile = item;
        main.currentFilePath = item.getPath();
        click(main.findViewById(R.id.iv_play_recent_file));
        open(shadowOf(main).getNextStartedActivity(), null);
    }

    /** The player screen; its onResume asks for PlayerService, which is then started. */
    private void open(Intent intent, Bundle saved) {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get();
        Intent asked;
        do {
            asked = shadowOf(app).getNextStartedService();
        } while (!PlayerService.class.getName().equals(asked.getComponent().getClassName()));
        service = startService();
    }

    private PlayerService player() {
        return PlayerService.getInstance();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void screenStaysOnWhileARecordingRuns() {
        RecorderPreference.setKeepScreenAlwaysOn(app, true);
        FakeMic.install();
        com.milelia.voice.nonstop.base.BaseRecorderService.startRecording(app, PlayerTesting.recording("now.mp3", 1000).getPath(), 0, 16000, 1);
        ServiceController<com.milelia.voice.nonstop.base.BaseRecorderService> recorder = Robolectric.buildService(
                com.milelia.voice.nonstop.base.BaseRecorderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        openPreview(item("memo.mp3", 60000));
        int flags = activity.getWindow().getAttributes().flags;
        com.milelia.voice.nonstop.base.BaseRecorderService.requestStop(true);
        FakeMic.waitFor(() -> !recorder.get().recordingThread.isAlive());
        recorder.destroy();
        assertTrue((flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void previewPlaysOneFileWithoutNavigation() {
        openPreview(item("memo.mp3", 60000));
        assertTrue(player().isPlaying());
        assertEquals(1, player().getQueueSize());
        assertEquals("01:00", text(R.id.duration_time));
        assertEquals(1, activity.pager.getAdapter().getCount());
        assertFalse(activity.findViewById(R.id.btn_repeat).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_last).isEnabled());
    }

    @Test
    public void playlistStartsAtIndexAndMovesFirstLastAndByQueuePage() {
        openPlaylist(1);
        assertEquals(1, player().currentIndex);
        assertTrue(player().isPlaying());
        click(R.id.btn_last);
        assertEquals(2, player().currentIndex);
        assertEquals("00:30", text(R.id.duration_time));
        assertFalse(activity.findViewById(R.id.btn_last).isEnabled());
        click(R.id.btn_first);
        assertEquals(0, player().currentIndex);
        // second page: the queue, with the playing entry checked; a tap plays that entry
        activity.pager.setCurrentItem(1);
        idle();
        ImageView dot = activity.findViewById(R.id.ic_dot_second);
        assertEquals(R.drawable.ic_theme_page, shadowOf(dot.getDrawable()).getCreatedFromResId());
        ListView queue = (ListView) activity.pager.getChildAt(1);
        assertEquals(0, queue.getCheckedItemPosition());
        queue.performItemClick(queue, 2, 2);
        idle();
        assertEquals(2, player().currentIndex);
        assertEquals(2, queue.getCheckedItemPosition());
    }

    @Test
    public void playPauseStopSeekAndJumps() {
        openPlaylist(0);
        play(20000);
        click(R.id.ln_play_pause);
        assertFalse(player().isPlaying());
        assertEquals(20000, player().getPosition(), 100);
        SeekBar bar = activity.findViewById(R.id.progress_seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        idle();
        click(R.id.btn_next);
        assertEquals(30000, player().getPosition());
        click(R.id.ln_forw_60);
        assertEquals(60000, player().getPosition());
        click(R.id.ln_backw_30);
        click(R.id.btn_prev);
        assertEquals(20000, player().getPosition());
        click(R.id.ln_backw_60);
        assertEquals(0, player().getPosition());
        click(R.id.ln_forw_30);
        click(R.id.ln_forw_5);
        click(R.id.ln_backw_5);
        assertEquals(30000, player().getPosition());
        assertEquals("00:30", text(R.id.elapse_time));
        click(R.id.ln_play_pause);
        assertTrue(player().isPlaying());
        click(R.id.btn_stop);
        assertFalse(player().isPlaying());
        assertEquals(0, player().getPosition());
        assertEquals("00:00", text(R.id.elapse_time));
    }

    @Test
    public void pauseReportedTwiceBlinksOnceAPeriodAndLeavingStopsTheLoops() {
        openPlaylist(0);
        click(R.id.ln_play_pause);
        activity.onStopped(2); // the pause reported again, as a restore does
        play(300);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_play_pause).getVisibility());
        click(R.id.ln_play_pause);
        click(R.id.ln_play_pause); // paused again: blinking, and the progress tick still pending
        controller.pause().stop().destroy();
        assertFalse(activity.blinkHandler.hasCallbacks(activity.blinkRunnable));
        assertFalse(activity.handler.hasCallbacks(activity.progressTicker));
    }

    /** A player that takes playback parameters, as a device's does; this host's has none. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedPlayer extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() { return params; }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) { this.params = params; }
    }

    @Test
    @Config(shadows = ShadowSpeedPlayer.class)
    public void repeatAutoNextAndSpeedAreStoredAndApplied() {
        openPlaylist(0);
        click(R.id.btn_repeat);
        assertTrue(RecorderPreference.isRepeatAll(app));
        assertTrue(player().loopPlaylist);
        assertEquals(app.getString(R.string.repeat_on), ShadowToast.getTextOfLatestToast());
        click(R.id.btn_auto_next);
        assertTrue(RecorderPreference.isAutoNext(app));
        assertTrue(player().autoAdvance);
        click(R.id.btn_auto_next);
        assertFalse(player().autoAdvance);
        click(R.id.btn_speed_control);
        dialog().findViewById(R.id.rad_button_1_5).performClick();
        idle();
        assertEquals(1.5f, RecorderPreference.getSpeedPlayMedia(app), 0);
        assertEquals(1.5f, player().playbackEngine.getSpeed(), 0);
        click(R.id.btn_speed_control);
        click(dialog().findViewById(R.id.btn_default_speed));
        assertEquals(1.0f, player().playbackEngine.getSpeed(), 0);
    }

    @Test
    public void bookmarkLabelJumpsToItsSecond() {
        FileItem memo = item("memo.mp3", 120000);
        memo.setBookmark("5,75");
        openPreview(memo);
        LinearLayout row = activity.findViewById(R.id.ln_bookmark);
        assertEquals("01:15", ((TextView) row.getChildAt(1)).getText().toString());
        click(row.getChildAt(1));
        assertEquals(75000, player().getPosition());
    }

    @Test
    public void renameRenamesFileAndDatabaseRow() {
        openPlaylist(0);
        File old = items.get(0).getFile();
        click(R.id.image_rename);
        ((EditText) dialog().findViewById(R.id.edt_file_name)).setText("talk");
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) dialog().findViewById(R.id.edt_file_name)).getInputType() & InputType.TYPE_MASK_CLASS);
        click(dialog().findViewById(R.id.btn_ok));
        File renamed = new File(old.getParent(), "talk.mp3");
        assertFalse(old.exists());
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), items.get(0).getPath());
        assertNotNull(VoiceDatabase.getInstance(app).findVoiceByPath(renamed.getPath()));
        assertNull(VoiceDatabase.getInstance(app).findVoiceByPath(old.getPath()));
    }

    /** Waits for the delete task (a background thread) and its result on the main thread. */
    private void clickDeleteOk() throws InterruptedException {
        click(R.id.image_delete);
        click(dialog().findViewById(R.id.btn_ok));
        for (int i = 0; i < 500 && activity.progressDialog.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void deleteForGoodRemovesFileAndRowAndLoadsTheNext() throws Exception {
        RecorderPreference.setTrashFunctionEnabled(app, false);
        openPlaylist(0);
        File a = items.get(0).getFile();
        assertNotNull(VoiceDatabase.getInstance(app).findVoiceByPath(a.getPath()));
        clickDeleteOk();
        assertFalse(a.exists());
        assertNull(VoiceDatabase.getInstance(app).findVoiceByPath(a.getPath()));
        assertEquals(2, player().getQueueSize());
        assertEquals("b.mp3", player().getCurrentTitle());
        assertFalse(player().isPlaying());
        assertEquals("02:00", text(R.id.duration_time));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteToTrashOfTheOnlyFileClosesThePlayer() throws Exception {
        RecorderPreference.setTrashFunctionEnabled(app, true);
        File memo = item("memo.mp3", 60000).getFile();
        openPreview(new FileItem(memo));
        clickDeleteOk();
        assertFalse(memo.exists());
        assertTrue(new File(memo.getParent(), ".trash/memo.mp3").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailShowsNameAndAnHourAsHours() {
        openPreview(item("hour.mp3", 3600000));
        assertEquals("01:00:00", text(R.id.duration_time));
        click(R.id.image_detail);
        assertEquals("Name: hour.mp3", ((TextView) dialog().findViewById(R.id.dialog_detail_name)).getText().toString());
        assertEquals("Duration: 01:00:00", ((TextView) dialog().findViewById(R.id.dialog_detail_duration)).getText().toString());
    }

    @Test
    public void shareSendsSmallFileAndOffersSplitForLargeOne() throws Exception {
        openPlaylist(0);
        click(R.id.image_upload);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        try (RandomAccessFile big = new RandomAccessFile(items.get(0).getFile(), "rw")) {
            big.setLength(25L * 1024 * 1024);
        }
        click(R.id.image_upload);
        click(dialog().findViewById(R.id.btn_split));
        Intent split = shadowOf(app).getNextStartedActivity();
        assertEquals(SplitActivity.class.getName(), split.getComponent().getClassName());
        assertEquals(items.get(0).getFile().getAbsolutePath(), split.getStringExtra("path_split_extra"));
    }

    @Test
    public void cutOpensEditorAndItsResultIsAddedToTheDatabase() {
        openPlaylist(0);
        click(R.id.image_split);
        assertFalse(player().isPlaying());
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        FileItem cut = new FileItem(PlayerTesting.recording("a_cut.mp3", 10000));
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("key_play_from_edit", cut));
        assertNotNull(VoiceDatabase.getInstance(app).findVoiceByPath(cut.getPath()));
    }

    @Test
    public void notificationReopensThePlayerOnTheServiceQueue() {
        openPlaylist(1);
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).setAction("START_ACTION_SHOW")).setup().get();
        idle();
        assertEquals(1, again.curIndex);
        assertEquals(3, again.playQueue.size());
        assertEquals("02:00", ((TextView) again.findViewById(R.id.duration_time)).getText().toString());
    }

    @Test
    public void recreatedPlayerLoadsSavedTrackWithoutPlaying() {
        openPlaylist(1);
        play(7000);
        click(R.id.ln_play_pause);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();
        service.destroy();
        open(new Intent(app, PlayerActivity.class), saved);
        assertEquals(1, player().currentIndex);
        assertFalse(player().isPlaying());
        assertEquals(7000, player().getPosition(), 100);
        assertEquals("00:07", text(R.id.elapse_time));
    }

    @Test
    public void closingThePausedPlayerStopsTheService() {
        openPlaylist(0);
        click(R.id.ln_play_pause);
        click(R.id.image_back);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void closingTheNotificationWithThePlayerOpenStopsTheService() {
        openPlaylist(0);
        PlayerTesting.command(service, "quitorpause");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unplayableFileShowsPlayError() throws Exception {
        File broken = new File(RecorderPreference.getRecordLocation(app), "broken.mp3");
        assertTrue(broken.createNewFile());
        openPreview(new FileItem(broken));
        assertEquals(app.getString(R.string.play_error), ShadowToast.getTextOfLatestToast());
        assertFalse(player().isPlaying());
    }
}
