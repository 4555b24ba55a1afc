package com.milelia.voice.nonstop.cutter;

import static com.milelia.voice.nonstop.ListTesting.openCount;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.milelia.voice.nonstop.R;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;

import unnamed.FileItem;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditActivityTest {
    private static final int RATE = 44100;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RingtoneEditActivity activity;
    private ActivityController<RingtoneEditActivity> controller;

    /** The given seconds of a 440 Hz tone growing louder, 16-bit mono. */
    private static byte[] pcm(int seconds) {
        byte[] pcm = new byte[RATE * seconds * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (Math.sin(i * 2 * Math.PI * 440 / RATE) * 8000 * i / (pcm.length / 2));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** CBR 128 kbps mono MP3, as the app's recorder writes. */
    private File mp3() throws Exception {
        LameEncoder encoder = new LameEncoder(new AudioFormat(RATE, 16, 1, true, false), 128,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        byte[] pcm = pcm(4);
        byte[] buf = new byte[encoder.getMP3BufferSize()];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < pcm.length; off += encoder.getPCMBufferSize()) {
            int len = Math.min(encoder.getPCMBufferSize(), pcm.length - off);
            out.write(buf, 0, encoder.encodeBuffer(Arrays.copyOfRange(pcm, off, off + len), 0, len, buf));
        }
        out.write(buf, 0, encoder.encodeFinish(buf));
        return write("rec.mp3", out.toByteArray());
    }

    /** 16-bit PCM mono RIFF/WAVE, as the app's WAV recorder writes. */
    private File wav() throws Exception {
        return wav(4);
    }

    private File wav(int seconds) throws Exception {
        byte[] pcm = pcm(seconds);
        byte[] file = new byte[44 + pcm.length];
        ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE)
                .putInt(RATE * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
        return write("rec.wav", file);
    }

    private File write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the editor as the player does and waits for the waveform or a failure. */
    private void open(File f) throws Exception {
        int ms = Math.max(4000, (int) ((f.length() - 44) * 1000 / (RATE * 2)));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(f.getPath()));
        controller = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup();
        activity = controller.get();
        await(() -> activity.waveform.isInitialized() && activity.mediaPlayer != null
                || alert() != null);
    }

    /** Types the selection in seconds, as a user does in the time fields. */
    private void select(String start, String end) {
        EditText startText = activity.findViewById(R.id.starttext);
        EditText endText = activity.findViewById(R.id.endtext);
        startText.requestFocus();
        startText.setText(start);
        endText.requestFocus();
        endText.setText(end);
    }

    /** Save, then Save in the name dialog with the given name (null keeps the proposed one). */
    private void save(String name) throws Exception {
        askToSave(name);
        await(() -> activity.isFinishing() || alert() != null);
    }

    private void askToSave(String name) {
        activity.findViewById(R.id.btn_save_preview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.save_as_name)).setText(name);
        }
        dialog.findViewById(R.id.save_as_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message dialog on screen, not a progress one. */
    private static AlertDialog alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert instanceof ProgressDialog || alert == null || !alert.isShowing() ? null : alert;
    }

    private String alertMessage() {
        return shadowOf(alert()).getMessage().toString();
    }

    /** Byte offsets of the frames of the test files, plus the file end. */
    private static int[] frameOffsets(byte[] data, boolean mp3) {
        int[] offsets = new int[data.length];
        int n = 0;
        for (int p = mp3 ? 0 : 44; p < data.length; p += mp3 ? 144000 * 128 / RATE + ((data[p + 2] >> 1) & 1) : 2048) {
            offsets[n++] = p;
        }
        offsets[n++] = data.length;
        return Arrays.copyOf(offsets, n);
    }

    /**
     * Opens each test file, picks 1.00-2.00 s in the given mode, saves under the proposed name and
     * checks that rec_1.* holds the source's frames {a, b) then {c, d), found for the selection's
     * frames s..e out of n by {@code ranges}.
     */
    private void cut(int modeButton, RangeFor ranges) throws Exception {
        for (File source : new File[]{mp3(), wav()}) {
            open(source);
            activity.findViewById(modeButton).performClick();
            select("1.00", "2.00");
            save(null);
            boolean mp3 = source.getName().endsWith(".mp3");
            File out = new File(tmp.getRoot(), mp3 ? "rec_1.mp3" : "rec_1.wav");
            byte[] data = Files.readAllBytes(source.toPath());
            int[] offsets = frameOffsets(data, mp3);
            double framesPerSecond = RATE / (mp3 ? 1152.0 : 1024.0);
            int[] r = ranges.of((int) (framesPerSecond + 0.5), (int) (2 * framesPerSecond + 0.5), offsets.length - 1);
            int len = offsets[r[1]] - offsets[r[0]] + offsets[r[3]] - offsets[r[2]];
            ByteBuffer want = ByteBuffer.allocate((mp3 ? 0 : 44) + len).order(ByteOrder.LITTLE_ENDIAN);
            if (!mp3) {
                // the source's header with the sizes of the new data
                want.put(data, 0, 40).putInt(4, 36 + len).putInt(len);
            }
            want.put(data, offsets[r[0]], offsets[r[1]] - offsets[r[0]]).put(data, offsets[r[2]], offsets[r[3]] - offsets[r[2]]);
            assertArrayEquals(out.getName(), want.array(), Files.readAllBytes(out.toPath()));
            // the source, whose name was tried first, is not left open
            assertEquals(0, openCount(source));
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            FileItem item = (FileItem) shadowOf(activity).getResultIntent().getSerializableExtra("key_play_from_edit");
            assertEquals(out.getPath(), item.getPath());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                    i -> "com.milelia.voice.nonstop.ListFileActivity_ACTION_LIST_FILE_CHANGED".equals(i.getAction())));
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        }
    }

    private interface RangeFor {
        int[] of(int s, int e, int n);
    }

    @Test
    public void trimKeepsTheSelectedFrames() throws Exception {
        cut(R.id.btn_trim, (s, e, n) -> new int[]{s, e, 0, 0});
    }

    @Test
    public void removeKeepsTheFramesAroundTheSelection() throws Exception {
        cut(R.id.btn_middle, (s, e, n) -> new int[]{0, s, e, n});
    }

    @Test
    public void duplicateRepeatsTheSelectedFrames() throws Exception {
        cut(R.id.btn_duplicate, (s, e, n) -> new int[]{0, e, s, n});
    }

    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void fileWithoutExtensionIsReported() throws Exception {
        open(write("memo", new byte[1000]));
        assertEquals(text(R.string.no_extension_error), alertMessage());
    }

    @Test
    public void unsupportedExtensionIsNamed() throws Exception {
        open(write("memo.ogg", new byte[1000]));
        assertEquals(text(R.string.bad_extension_error) + " ogg", alertMessage());
    }

    @Test
    public void unreadableFileIsReported() throws Exception {
        open(write("memo.wav", "not a wave file".getBytes()));
        assertEquals(text(R.string.read_error), alertMessage());
    }

    @Test
    public void tooSmallSelectionIsNotKept() throws Exception {
        open(wav());
        select("1.00", "1.00");
        save("short");
        assertEquals(text(R.string.too_small_error), alertMessage());
        assertFalse(new File(tmp.getRoot(), "short.wav").exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void blankNameIsRefused() throws Exception {
        open(mp3());
        save(" / ");
        assertEquals(text(R.string.no_unique_filename), alertMessage());
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void previewOfTheSelectionMovesTheSeekBar() throws Exception {
        open(mp3());
        select("1.00", "2.00");
        activity.findViewById(R.id.play_preview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar_preview)).getProgress() > 0);
    }

    @Test
    public void ratingScreenIsOfferedAndOpensFromTheGuideButton() throws Exception {
        open(mp3());
        assertEquals("com.milelia.util.rating.OldRatingActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_guide).performClick();
        assertEquals("com.milelia.util.rating.NewRatingActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void touch(android.view.View view, int action, float x) {
        touch(view, 0, action, x);
    }

    private static void touch(android.view.View view, long time, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 10, 0));
    }

    @Test
    public void markersMoveTheSelectionByDragAndKeys() throws Exception {
        open(mp3());
        select("1.00", "2.00");
        assertEquals(38, activity.startMarkerPos);
        assertEquals(77, activity.endMarkerPos);
        // dragging the start marker moves the whole selection
        touch(activity.startMarker, MotionEvent.ACTION_DOWN, 100);
        touch(activity.startMarker, MotionEvent.ACTION_MOVE, 110);
        touch(activity.startMarker, MotionEvent.ACTION_UP, 110);
        assertEquals(48, activity.startMarkerPos);
        assertEquals(87, activity.endMarkerPos);
        // the end marker stops at the start marker
        touch(activity.endMarker, MotionEvent.ACTION_DOWN, 100);
        touch(activity.endMarker, MotionEvent.ACTION_MOVE, 20);
        assertEquals(48, activity.endMarkerPos);
        activity.endMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.startMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(47, activity.startMarkerPos);
        assertEquals(48, activity.endMarkerPos);
    }

    @Test
    public void zoomRescalesTheWaveformAndTheSelection() throws Exception {
        open(mp3());
        select("1.00", "2.00");
        int length = activity.totalFrames;
        activity.findViewById(R.id.zoom_out).performClick();
        assertEquals((length + 1) / 2, activity.totalFrames);
        assertEquals(19, activity.startMarkerPos);
        activity.findViewById(R.id.zoom_in).performClick();
        activity.findViewById(R.id.zoom_in).performClick();
        assertEquals(2 * length, activity.totalFrames);
        assertEquals(76, activity.startMarkerPos);
        assertFalse(activity.findViewById(R.id.zoom_in).isEnabled());
    }

    @Test
    public void playPausesResumesStopsAndATapPlaysFromThere() throws Exception {
        open(mp3());
        android.view.View play = activity.findViewById(R.id.play);
        play.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        play.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        play.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        activity.findViewById(R.id.stop).performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        touch(activity.waveform, MotionEvent.ACTION_DOWN, 77);
        touch(activity.waveform, MotionEvent.ACTION_UP, 77);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(activity.waveform.pixelToMs(77), activity.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void playerThatCannotOpenTheFileIsReported() throws Exception {
        File f = mp3();
        ShadowMediaPlayer[] made = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = shadow);
        ShadowMediaPlayer.addException(DataSource.toDataSource(f.getPath()), new IllegalStateException());
        open(f);
        assertEquals(text(R.string.read_error), alertMessage());
        assertEquals(ShadowMediaPlayer.State.END, made[0].getState());
    }

    @Test
    public void closingTheEditorEndsItsRepeatingTasks() throws Exception {
        open(mp3());
        // a duplicate preview starts the progress task, a paused playback the blinking
        click(R.id.btn_duplicate);
        click(R.id.play_preview);
        click(R.id.play);
        click(R.id.play);
        controller.pause().stop().destroy();
        assertFalse(activity.mainHandler.hasCallbacks(activity.updateTextTask));
        assertFalse(activity.uiHandler.hasCallbacks(activity.updateSoundProgressTask));
        assertFalse(activity.blinkHandler.hasCallbacks(activity.blinkTask));
    }

    @Test
    public void rotationKeepsTheSoundAndTheEditMode() throws Exception {
        open(mp3());
        activity.findViewById(R.id.btn_middle).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(activity, controller.get());
        assertEquals(activity.sourceFileHandle.getNumFrames(), activity.totalFrames);
        assertEquals(R.drawable.bg_theme_kind_edit,
                shadowOf(activity.findViewById(R.id.btn_middle).getBackground()).getCreatedFromResId());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timesAreTypedAndSteppedByHundredths() throws Exception {
        open(mp3());
        select("1.00", "2.00");
        EditText start = activity.findViewById(R.id.starttext);
        EditText end = activity.findViewById(R.id.endtext);
        click(R.id.start_time_ahead);
        click(R.id.start_time_ahead);
        click(R.id.end_time_back);
        assertEquals("1.02 1.99", start.getText() + " " + end.getText());
        assertEquals(39, activity.startMarkerPos);
        assertEquals(76, activity.endMarkerPos);
        // the focused end field: not a number is ignored, a time past the audio is its end
        end.setText("x");
        assertEquals(76, activity.endMarkerPos);
        end.setText("99");
        assertEquals(activity.totalFrames, activity.endMarkerPos);
        start.requestFocus();
        start.setText("0");
        click(R.id.start_time_back);
        assertEquals("0.00", start.getText().toString());
        assertEquals(0, activity.startMarkerPos);
        // the unfocused end field is refreshed, and +0.01 s does not pass the end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(activity.formatFrameTime(activity.totalFrames), end.getText().toString());
        for (int i = 0; i < 3; i++) {
            click(R.id.end_time_ahead);
        }
        assertEquals(activity.totalFrames, activity.endMarkerPos);
    }

    /** Draws the waveform once, as the screen does each frame. */
    private void frame() {
        activity.waveform.draw(new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void dragScrollsTheWaveformAndAFlingGlidesToItsEnd() throws Exception {
        open(wav(12));
        frame();
        touch(activity.waveform, 0, MotionEvent.ACTION_DOWN, 200);
        touch(activity.waveform, 1000, MotionEvent.ACTION_MOVE, 100);
        assertEquals(100, activity.scrollOffset);
        touch(activity.waveform, 2000, MotionEvent.ACTION_DOWN, 300);
        touch(activity.waveform, 2050, MotionEvent.ACTION_MOVE, 250);
        touch(activity.waveform, 2100, MotionEvent.ACTION_UP, 200);
        int frames = 0;
        for (; activity.scrollVelocity != 0; frames++) {
            frame();
        }
        assertTrue(frames > 1);
        assertEquals(activity.totalFrames - activity.waveformWidth / 2, activity.scrollOffset);
    }

    @Test
    public void rewAndFfwdJumpFiveSecondsOrFocusTheMarkers() throws Exception {
        open(wav(12));
        select("8.00", "10.00");
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.ffwd);
        assertEquals(6000, activity.mediaPlayer.getCurrentPosition());
        click(R.id.rew);
        assertEquals(1000, activity.mediaPlayer.getCurrentPosition());
        click(R.id.rew);
        assertEquals(0, activity.mediaPlayer.getCurrentPosition());
        click(R.id.stop);
        click(R.id.rew);
        assertTrue(activity.startMarker.hasFocus());
        assertEquals(activity.startMarkerPos - activity.waveformWidth / 2, activity.targetScrollOffset);
        click(R.id.ffwd);
        assertTrue(activity.endMarker.hasFocus());
        assertEquals(activity.endMarkerPos - activity.waveformWidth / 2, activity.targetScrollOffset);
    }

    @Test
    public void cancellingTheLoadStopsReadingAndCloses() throws Exception {
        File f = wav();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // 1 GB of silence (a sparse file) with the data size unset: reading it takes a while
            r.setLength(1 << 30);
            r.seek(40);
            r.writeInt(0);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        activity = Robolectric.buildActivity(RingtoneEditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.parse(f.getPath()))).setup().get();
        ShadowDialog.getLatestDialog().onBackPressed();
        await(activity::isFinishing);
        assertTrue(activity.sourceFileHandle.getNumFrames() < (1 << 30) / 2048);
    }

    @Test
    public void fullDiskAndWriteFailuresAreReported() throws Exception {
        open(wav());
        // a folder holds the new file's name
        new File(tmp.getRoot(), "dir.wav").mkdir();
        save("dir");
        assertEquals(text(R.string.write_error), alertMessage());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // the new file is linked to /dev/full while the saver waits for the source, now a pipe
        File source = wav();
        open(source);
        assertTrue(source.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", source.getPath()).start().waitFor());
        askToSave("full");
        Files.createSymbolicLink(new File(tmp.getRoot(), "full.wav").toPath(), new File("/dev/full").toPath());
        new FileOutputStream(source).close();
        await(() -> alert() != null);
        assertEquals(text(R.string.no_space_error), alertMessage());
    }

    @Test
    public void previewOfADuplicatePlaysTheSelectionAgain() throws Exception {
        open(mp3());
        click(R.id.btn_duplicate);
        select("1.00", "2.00");
        int start = activity.waveform.pixelToMs(activity.startMarkerPos);
        int end = activity.waveform.pixelToMs(activity.endMarkerPos);
        SeekBar bar = activity.findViewById(R.id.seekbar_preview);
        click(R.id.play_preview);
        assertEquals(activity.waveform.pixelToMs(activity.totalFrames) + end - start, bar.getMax());
        // past the end marker the player goes back to the start marker and the bar runs on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        frame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(start + 500, activity.mediaPlayer.getCurrentPosition());
        assertEquals(start + 500 + end - start, bar.getProgress(), 100);
        // a seek back into the first part plays it again
        touch(bar, MotionEvent.ACTION_DOWN, 50);
        touch(bar, MotionEvent.ACTION_UP, 50);
        int seek = bar.getProgress();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seek < end);
        assertEquals(seek, activity.mediaPlayer.getCurrentPosition());
        for (int i = 0; i < 60 && activity.isPlaying; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frame();
        }
        assertFalse(activity.isPlaying);
    }

    @Test
    public void previewsOneAfterAnotherEachPlayFromTheirStart() throws Exception {
        open(mp3());
        select("1.00", "2.00");
        int start = activity.waveform.pixelToMs(activity.startMarkerPos);
        // each preview starts while the player is where the one before left it, past that start
        int[][] modeAndStart = {{R.id.btn_trim, start}, {R.id.btn_trim, start},
                {R.id.btn_duplicate, 0}, {R.id.btn_middle, 0}};
        for (int[] preview : modeAndStart) {
            click(preview[0]);
            click(R.id.play_preview);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(preview[1] + 500, activity.mediaPlayer.getCurrentPosition());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        }
    }
}
