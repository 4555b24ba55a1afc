package com.milelia.voice.nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.misoundrecorder.Lame;
import com.milelia.voice.nonstop.base.BaseRecorderService;
import com.milelia.voice.nonstop.mp3.RecorderPreference;
import com.milelia.voice.nonstop.wav.RecordServiceWAV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import unnamed.FileItem;
import unnamed.NameUtil;
import unnamed.VoiceDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Samples per microphone read at 16000 Hz under Robolectric (0.5 s). */
    private static final int BLOCK = 8000;
    private final Application app = RuntimeEnvironment.getApplication();
    private FakeMic mic;
    private MainActivity activity;
    private ServiceController<BaseRecorderService> service;
    private ServiceController<RecordServiceWAV> wav;

    @Before
    public void setUp() {
        VoiceDatabase.instance = null;
        NameUtil.currentFile = null;
        RecorderPreference.setSampleRate(app, 16000);
        mic = FakeMic.install();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (wav != null) {
            wav.get().stopRecording();
            wav.destroy();
        }
        Lame.supportLame = true;
    }

    /** From the launcher, with the permissions already granted. */
    private void open() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        PolicyActivity launcher = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
    }

    /** A folder that cannot be made: its parent is a file. */
    private String unusableFolder() throws Exception {
        File parent = new File(app.getFilesDir(), "plain-file");
        assertTrue(parent.createNewFile());
        return parent.getPath() + "/Rec";
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Taps record and runs the service the screen started; returns the new file's path. */
    private String startTake() {
        click(R.id.btn_record_start);
        service = Robolectric.buildService(BaseRecorderService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        FakeMic.waitFor(() -> view(R.id.fl_progress_loading).getVisibility() == View.GONE);
        return NameUtil.currentFile.getPath();
    }

    /** Runs the command the screen last sent to the WAV service. */
    private void wavCommand() {
        wav.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private void stopTake() {
        click(R.id.btn_record_start);
        FakeMic.waitFor(() -> !service.get().recordingThread.isAlive());
        FakeMic.waitFor(() -> view(R.id.fl_progress_loading).getVisibility() == View.GONE);
    }

    /** Samples the MP3 audio frames decode to, less LAME's tag frame and its encoder and decoder delay. */
    private static int mp3Samples(String path) throws Exception {
        byte[] mp3 = Files.readAllBytes(new File(path).toPath());
        int[] mpeg2Kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int frames = 0;
        for (int at = 0; at < mp3.length; frames++) {
            assertEquals(0xFFF3, ((mp3[at] & 0xFF) << 8) | (mp3[at + 1] & 0xFF)); // MPEG-2 layer III
            int kbps = mpeg2Kbps[(mp3[at + 2] >> 4) & 15];
            assertEquals(2, (mp3[at + 2] >> 2) & 3); // 16000 Hz
            at += 72 * kbps * 1000 / 16000 + ((mp3[at + 2] >> 1) & 1);
        }
        return (frames - 1) * 576 - 1105;
    }

    private String bookmarksInDb(String path) {
        try (Cursor c = VoiceDatabase.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT IFNULL(bookmark, '') FROM voice_table WHERE file_path = ?", new String[]{path})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void recordingWithPauseAndBookmarksGivesTheUnpausedAudio() throws Exception {
        RecorderPreference.setAskNewName(app, false);
        open();
        String path = startTake();
        assertEquals("MP3 | 16000Hz", ((TextView) view(R.id.tv_config_info)).getText().toString());
        // Each take and each resume drops 2 warm-up blocks, and 2 blocks still wait to be
        // encoded when it pauses or stops: 6 blocks give 1 s of audio.
        mic.feed(6 * BLOCK);
        click(R.id.tv_add_bookmark);
        mic.feed(2 * BLOCK);
        click(R.id.tv_add_bookmark);
        click(R.id.tv_add_bookmark);
        click(R.id.btn_pause_record);
        mic.feed(3 * BLOCK);
        assertEquals(View.INVISIBLE, view(R.id.tv_add_bookmark).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.btn_pause_record);
        mic.feed(6 * BLOCK);
        assertEquals(2, ((LinearLayout) view(R.id.ln_bookmark)).getChildCount());
        stopTake();

        int samples = mp3Samples(path);
        assertTrue(samples + " samples", samples >= 3 * 16000 && samples < 3 * 16000 + 576);
        assertEquals("00:03", ((TextView) view(R.id.tv_elapse_time)).getText().toString());
        assertEquals("1,2,", bookmarksInDb(path));
    }

    @Test
    public void renameAfterStopRenamesTheFileAndItsRow() {
        open();
        String path = startTake();
        mic.feed(6 * BLOCK);
        stopTake();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText("interview");
        dialog.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();

        File renamed = new File(new File(path).getParent(), "interview.mp3");
        assertTrue(renamed.exists());
        assertFalse(new File(path).exists());
        assertNull(bookmarksInDb(path));
        assertEquals("", bookmarksInDb(renamed.getPath()));
    }

    @Test
    public void deleteAfterStopRemovesTheFileAndItsRow() {
        RecorderPreference.setAskNewName(app, false);
        RecorderPreference.setTrashFunctionEnabled(app, false);
        RecorderPreference.setKeepScreenAlwaysOn(app, true);
        open();
        String path = startTake();
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        mic.feed(6 * BLOCK);
        stopTake();
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        click(R.id.iv_del_recent_file);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        FakeMic.waitFor(() -> view(R.id.layout_file_recording_info).getVisibility() == View.INVISIBLE);
        assertFalse(new File(path).exists());
        assertNull(bookmarksInDb(path));
    }

    @Test
    public void resetStartsTheTakeAgainAtTheSamePathWithoutItsBookmarks() throws Exception {
        RecorderPreference.setAskNewName(app, false);
        open();
        String path = startTake();
        mic.feed(8 * BLOCK);
        click(R.id.tv_add_bookmark);
        click(R.id.btn_reset_recording);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        mic.feed(6 * BLOCK);
        stopTake();

        int samples = mp3Samples(path);
        assertTrue(samples + " samples", samples >= 16000 && samples < 16000 + 576);
        assertEquals("00:01", ((TextView) view(R.id.tv_elapse_time)).getText().toString());
        assertEquals("", bookmarksInDb(path));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void secondStartKeepsTheWakeLockUntilItsTakeStops() {
        String dir = app.getFilesDir().getPath();
        BaseRecorderService.startRecording(app, dir + "/a.mp3", 0, 16000, 1);
        BaseRecorderService.startRecording(app, dir + "/b.mp3", 0, 16000, 1);
        service = Robolectric.buildService(BaseRecorderService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        mic.feed(BLOCK);
        Thread first = service.get().recordingThread;
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        FakeMic.waitFor(() -> !first.isAlive());
        mic.feed(BLOCK);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        BaseRecorderService.requestStop(true);
        FakeMic.waitFor(() -> !service.get().recordingThread.isAlive());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void serviceThatNeverStartsGivesTheTimeoutDialog() {
        open();
        click(R.id.btn_record_start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_start_timeout), shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, view(R.id.fl_progress_loading).getVisibility());
    }

    @Test
    public void grantedMicrophoneProbesTheSampleRates() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1122, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();

        assertTrue(RecorderPreference.isSampleRateChecked(app));
        assertEquals(44100, RecorderPreference.getSampleRate(app));
        assertEquals("MP3 | 44100Hz", ((TextView) view(R.id.tv_config_info)).getText().toString());
    }

    @Test
    public void playOpensTheLastRecordingInThePlayer() {
        RecorderPreference.setAskNewName(app, false);
        open();
        String path = startTake();
        mic.feed(6 * BLOCK);
        stopTake();

        click(R.id.iv_play_recent_file);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(path, ((FileItem) player.getSerializableExtra("INTENT_PARAM_FILE")).getPath());
    }

    @Test
    public void busyMicrophoneEndsWithTheConflictDialog() {
        open();
        startTake();
        mic.busy = true;
        FakeMic.waitFor(() -> !service.get().recordingThread.isAlive());
        FakeMic.waitFor(() -> view(R.id.fl_progress_loading).getVisibility() == View.GONE);

        assertEquals(app.getString(R.string.noti_conflict_recorder),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(BaseRecorderService.isCurrentlyRecording());
    }

    @Test
    public void wavFormatStartsTheWavService() {
        RecorderPreference.setRecordType(app, 1);
        open();
        click(R.id.btn_record_start);

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordServiceWAV.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getStringExtra("file_name").endsWith(".wav"));
        assertEquals(16, start.getIntExtra("chanel", 0));
        assertEquals(16000, start.getIntExtra("sample_rate", 0));
    }

    @Test
    public void wavRecordingShowsPausesAndStopsLikeAnMp3One() throws Exception {
        Lame.supportLame = false;
        RecorderPreference.setAskNewName(app, false);
        open();
        assertEquals("WAV | 16000Hz", ((TextView) view(R.id.tv_config_info)).getText().toString());
        click(R.id.btn_record_start);
        wav = Robolectric.buildService(RecordServiceWAV.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        String path = NameUtil.currentFile.getPath();
        assertEquals(View.VISIBLE, view(R.id.layout_file_recording_info).getVisibility());
        mic.feed(16000);
        assertEquals("00:01", ((TextView) view(R.id.tv_elapse_time)).getText().toString());
        assertEquals("31.3 KB", ((TextView) view(R.id.tv_record_file_size)).getText().toString());
        click(R.id.btn_pause_record);
        wavCommand();
        mic.feed(5000);
        assertEquals(View.INVISIBLE, view(R.id.tv_add_bookmark).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.btn_pause_record);
        wavCommand();
        mic.feed(16000);
        click(R.id.btn_record_start);
        wavCommand();

        assertEquals(app.getString(R.string.file) + " " + new File(path).getName() + " "
                + app.getString(R.string.file_was_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.layout_pause_record).getVisibility());
        assertEquals(View.GONE, view(R.id.fl_progress_loading).getVisibility());
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 64000, file.capacity());
        assertEquals(36 + 64000, file.getInt(4));
        assertEquals(64000, file.getInt(40));
        for (int i = 0; i < 32000; i++) {
            // samples 16000..20999 were read while paused
            assertEquals(FakeMic.sample(i < 16000 ? i : i + 5000), file.getShort(44 + 2 * i));
        }
        assertEquals("", bookmarksInDb(path));
    }

    @Test
    public void tabsOpenTheirScreens() {
        open();
        int[] tabs = {R.id.tab_file_list, R.id.tab_setting, R.id.tab_info_app, R.id.toolbar_bt_setting};
        Class<?>[] screens = {ListFileActivity.class, PlaylistActivity.class, InfoActivity.class, SettingActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void sdCardMessageOffersPhoneStorage() throws Exception {
        RecorderPreference.setRecordLocation(app, unusableFolder());
        open();
        MainActivity.sendServiceMessage(28, 0);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_phone_storage).performClick();

        assertEquals(RecorderPreference.getDefaultRecordLocation(app), RecorderPreference.getRecordLocation(app));
    }

    @Test
    public void unusableRecordFolderIsReportedOnce() throws Exception {
        RecorderPreference.setRecordLocation(app, unusableFolder());
        open();
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.warn_record_folder_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(RecorderPreference.isWarningFolder(app));
    }

    @Test
    public void backClosesTheScreenWithoutAds() {
        open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, RecorderPreference.getExitCount(app));
    }
}
