package com.milelia.voice.nonstop;

import static com.milelia.voice.nonstop.ListTesting.click;
import static com.milelia.voice.nonstop.ListTesting.clickInDialog;
import static com.milelia.voice.nonstop.ListTesting.idle;
import static com.milelia.voice.nonstop.ListTesting.openCount;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import unnamed.AudioSplitter;
import unnamed.Config;
import unnamed.Mp3Splitter;

@RunWith(RobolectricTestRunner.class)
public class SplitActivityTest {
    private File dir;

    @Before
    public void setUp() {
        dir = ListTesting.setUp();
    }

    /** seconds of a tone encoded by LAME (jump3r) as the recorder does: 44.1 kHz mono, at kbps. */
    private static byte[] encode(int seconds, int kbps, boolean vbr) {
        LameEncoder encoder = new LameEncoder(new AudioFormat(44100, 16, 1, true, false), kbps,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, vbr);
        byte[] pcm = new byte[44100 * 2 * seconds];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100) * (1 + Math.sin(i / 3000.0)));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[encoder.getMP3BufferSize()];
        for (int off = 0; off < pcm.length; off += encoder.getPCMBufferSize()) {
            out.write(buf, 0, encoder.encodeBuffer(pcm, off, Math.min(encoder.getPCMBufferSize(), pcm.length - off), buf));
        }
        out.write(buf, 0, encoder.encodeFinish(buf));
        encoder.close();
        return out.toByteArray();
    }

    /** An ID3v2 tag of size bytes, all padding. */
    private static byte[] id3(int size) {
        byte[] tag = new byte[size];
        int body = size - 10;
        System.arraycopy(new byte[]{'I', 'D', '3', 4, 0, 0}, 0, tag, 0, 6);
        for (int i = 0; i < 4; i++) {
            tag[9 - i] = (byte) ((body >> (7 * i)) & 0x7F);
        }
        return tag;
    }

    /**
     * The MPEG-1 Layer III frames after any ID3 tag, joined, leaving out the first: LAME's tag
     * frame, which the pieces don't carry.
     */
    private static byte[] framesAfterTheFirst(byte[] mp3) {
        int pos = 0;
        if (mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
            pos = 10 + ((mp3[6] & 0x7F) << 21 | (mp3[7] & 0x7F) << 14 | (mp3[8] & 0x7F) << 7 | (mp3[9] & 0x7F));
        }
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int n = 0; pos + 4 <= mp3.length; n++) {
            assertEquals(0xFFFB, ((mp3[pos] & 0xFF) << 8 | (mp3[pos + 1] & 0xFF)) & 0xFFFF);
            int rate = new int[]{44100, 48000, 32000}[(mp3[pos + 2] & 0x0C) >> 2];
            int size = 144 * 1000 * kbps[(mp3[pos + 2] & 0xF0) >> 4] / rate + ((mp3[pos + 2] & 2) >> 1);
            if (n > 0) {
                frames.write(mp3, pos, Math.min(size, mp3.length - pos));
            }
            pos += size;
        }
        return frames.toByteArray();
    }

    private File source(String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private SplitActivity start(File file) {
        Intent intent = new Intent(ListTesting.app(), SplitActivity.class).putExtra("path_split_extra", file.getAbsolutePath());
        SplitActivity activity = Robolectric.buildActivity(SplitActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the split's threads and their posts until the result list shows. */
    private static void awaitResult(SplitActivity activity) throws InterruptedException {
        for (int i = 0; i < 3000 && activity.findViewById(R.id.rl_result).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_result).getVisibility());
    }

    private static byte[] joined(ArrayList<File> pieces) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (File piece : pieces) {
            assertTrue(piece.length() > 0);
            out.write(Files.readAllBytes(piece.toPath()));
        }
        return out.toByteArray();
    }

    /** Splits with the count button given; the pieces are then in Config.splitFiles. */
    private SplitActivity split(File file, int countButton) throws InterruptedException {
        SplitActivity activity = start(file);
        click(activity, countButton);
        click(activity, R.id.confirm);
        awaitResult(activity);
        assertFalse(Config.splitMode);
        return activity;
    }

    @Test
    public void splitsARecordingIntoPiecesHoldingItsFrames() throws Exception {
        byte[] mp3 = encode(8, 128, false);
        split(source("rec.mp3", mp3), R.id.rb_4);
        ArrayList<File> pieces = Config.splitFiles;
        assertEquals(4, pieces.size());
        assertEquals(new File(dir, "rec_1.mp3"), pieces.get(0));
        assertArrayEquals(framesAfterTheFirst(mp3), joined(pieces));
    }

    @Test
    public void keepsTheFirstFrameOfAFileWithNoTagFrame() throws Exception {
        // At 32 kbps LAME's tag doesn't fit in a frame, so the file is audio frames only.
        byte[] mp3 = encode(4, 32, false);
        split(source("low.mp3", mp3), R.id.rb_2);
        assertArrayEquals(mp3, joined(Config.splitFiles));
    }

    @Test
    public void endsTheLastPieceWhereTheFileEnds() throws Exception {
        byte[] mp3 = encode(4, 32, false);
        mp3 = Arrays.copyOf(mp3, mp3.length - 50);
        split(source("cut.mp3", mp3), R.id.rb_2);
        assertArrayEquals(mp3, joined(Config.splitFiles));
    }

    @Test
    public void refusesAFileOfThreeFrames() throws Exception {
        File file = source("short.mp3", Arrays.copyOf(encode(1, 32, false), 250));
        AudioSplitter splitter = AudioSplitter.create(file.getPath(), null);
        assertThrows(IOException.class, () -> splitter.splitInto(Config.createSplitFiles(file.getPath(), 2)));
    }

    @Test
    public void splitsAVbrFileWithAnId3Tag() throws Exception {
        byte[] audio = encode(4, 128, true);
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.write(id3(audio.length / 8));
        mp3.write(audio);
        split(source("tagged.mp3", mp3.toByteArray()), R.id.rb_2);
        ArrayList<File> pieces = Config.splitFiles;
        assertEquals(2, pieces.size());
        assertArrayEquals(framesAfterTheFirst(mp3.toByteArray()), joined(pieces));
    }

    @Test
    public void averagesTheBitratesOfAVbrFilesAudioFrames() throws Exception {
        byte[] mp3 = encode(1, 128, true);
        Mp3Splitter splitter = (Mp3Splitter) AudioSplitter.create(source("vbr.mp3", mp3).getPath(), null);
        int sum = 0;
        for (int offset : splitter.frameOffsets) {
            sum += Mp3Splitter.bitratesMpeg1[(mp3[offset + 2] & 0xF0) >> 4];
        }
        assertEquals(sum / splitter.frameCount, splitter.averageBitrate);
    }

    @Test
    public void aFailedSplitClosesTheRecording() throws Exception {
        File file = source("rec.mp3", encode(4, 128, false));
        AudioSplitter splitter = AudioSplitter.create(file.getPath(), null);
        ArrayList<File> pieces = new ArrayList<>(Arrays.asList(new File(dir, "rec_1.mp3"), new File(dir, "no/rec_2.mp3")));
        assertThrows(FileNotFoundException.class, () -> splitter.splitInto(pieces));
        assertEquals(0, openCount(file));
    }

    @Test
    public void cancelLeavesNoPieces() throws Exception {
        // 20 MB of CBR frames: long enough to be cancelled while the pieces are written.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        File file = new File(dir, "long.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 50000; i++) {
                out.write(frame);
            }
        }
        SplitActivity activity = start(file);
        click(activity, R.id.confirm);
        for (int i = 0; i < 3000 && Config.splitFiles == null; i++) {
            Thread.sleep(1);
            idle();
        }
        activity.onBackPressed();
        assertFalse(clickInDialog(R.id.btn_ok).isShowing());
        assertTrue(activity.isFinishing());
        joinSplitThreads();
        idle();
        assertArrayEquals(new String[]{"long.mp3"}, dir.list());
    }

    @Test
    public void cancelBeforeTheWriterStartsLeavesNoPieces() throws Exception {
        SplitActivity activity = start(source("rec.mp3", encode(4, 128, false)));
        activity.findViewById(R.id.confirm).performClick();
        joinSplitThreads();
        activity.onBackPressed();
        clickInDialog(R.id.btn_ok);
        joinSplitThreads();
        assertArrayEquals(new String[]{"rec.mp3"}, dir.list());
    }

    private static void joinSplitThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(SplitActivity.class.getName())) {
                thread.join();
            }
        }
    }

    @Test
    public void playsAndSharesAPiece() throws Exception {
        SplitActivity activity = split(source("rec.mp3", encode(4, 128, false)), R.id.rb_2);
        File piece = Config.splitFiles.get(1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(piece.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ListView list = activity.findViewById(R.id.list_split);
        View row = list.getAdapter().getView(1, null, list);
        click(row.findViewById(R.id.ln_item));
        assertEquals(View.VISIBLE, activity.controlLayout.getVisibility());
        assertEquals(piece.getName(), activity.songNameView.getText().toString());
        assertTrue(activity.player.isPlaying());

        click(row.findViewById(R.id.iv_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(piece.getName()));
    }
}
