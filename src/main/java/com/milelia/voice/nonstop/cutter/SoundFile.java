package com.milelia.voice.nonstop.cutter;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import unnamed.Mp3Splitter;
import unnamed.WavRecorder;

/**
 * An MP3 or WAV recording cut into frames. MP3 frames are the stream's own frames; WAV frames are
 * runs of {@link #WAV_SAMPLES_PER_FRAME} samples. Each frame has a gain (RMS of its decoded
 * samples) for the waveform, and the write methods copy chosen frames into a new file of the
 * source format.
 */
public class SoundFile {
    public interface ProgressListener {
        /** Returns false to stop reading. */
        boolean reportProgress(double fractionComplete);
    }

    private static final int WAV_SAMPLES_PER_FRAME = 1024;

    private final File file;
    private final boolean mp3;
    private int numFrames;
    private int[] frameOffsets = new int[256];
    private int[] frameLens = new int[256];
    private int[] frameGains = new int[256];
    private int sampleRate;
    private int channels;
    private int samplesPerFrame;
    private int bitrate;

    private SoundFile(File file, boolean mp3) {
        this.file = file;
        this.mp3 = mp3;
    }

    /**
     * Reads the file at {@code path}. Returns null when its name has no extension or one other
     * than .mp3 and .wav; throws when the file can't be read or isn't in that format. A listener
     * returning false stops the reading; the frames read so far are kept.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File f = new File(path);
        String ext = f.getName().toLowerCase(Locale.US);
        ext = ext.substring(ext.lastIndexOf('.') + 1);
        if (!ext.equals("mp3") && !ext.equals("wav")) {
            return null;
        }
        if (!f.isFile()) {
            throw new FileNotFoundException(path);
        }
        SoundFile sound = new SoundFile(f, ext.equals("mp3"));
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        try {
            if (sound.mp3) {
                sound.readMp3(in, listener);
            } else {
                sound.readWav(in, listener);
            }
        } finally {
            in.close();
        }
        if (sound.numFrames == 0 && sound.sampleRate == 0) {
            throw new IOException("No audio frames in " + path);
        }
        return sound;
    }

    private void readMp3(InputStream in, ProgressListener listener) throws IOException {
        long length = file.length();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        mpg.setModules(intf, common);
        intf.setModules(new VBRTag(), common);
        MPGLib.mpstr_tag decoder = mpg.hip_decode_init();
        short[] left = new short[1152 * 2];
        short[] right = new short[1152 * 2];
        MP3Data info = new MP3Data();
        byte[] frame = new byte[2881];
        int pos = 0;
        int decoded = 0;
        long audioBytes = 0;
        // an ID3v2 tag: "ID3", version, flags, then a 4 x 7-bit size
        in.mark(16);
        readFully(in, frame, 0, 10);
        if (frame[0] == 'I' && frame[1] == 'D' && frame[2] == '3') {
            int size = ((frame[6] & 0x7f) << 21) | ((frame[7] & 0x7f) << 14) | ((frame[8] & 0x7f) << 7) | (frame[9] & 0x7f);
            skipFully(in, size);
            pos = 10 + size;
            readFully(in, frame, 0, 4);
        } else {
            in.reset();
            readFully(in, frame, 0, 4);
        }
        while (true) {
            int frameLen = mp3FrameLength(frame);
            if (frameLen <= 0) {
                // not a frame header: move on by one byte
                System.arraycopy(frame, 1, frame, 0, 3);
                int b = in.read();
                if (b < 0) {
                    break;
                }
                frame[3] = (byte) b;
                pos++;
                continue;
            }
            if (!readAll(in, frame, 4, frameLen - 4)) {
                break;
            }
            boolean mpeg1 = (frame[1] & 0x08) != 0;
            boolean mono = (frame[3] & 0xc0) == 0xc0;
            if (numFrames == 0 && sampleRate == 0) {
                sampleRate = Mp3Splitter.sampleRatesMpeg1[(frame[2] >> 2) & 3] >> (mpeg1 ? 0 : ((frame[1] & 0x10) != 0 ? 1 : 2));
                channels = mono ? 1 : 2;
                samplesPerFrame = mpeg1 ? 1152 : 576;
                // a Xing/Info frame (written by LAME before the audio) holds no audio
                int tag = 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
                String id = new String(frame, tag, 4, "ISO-8859-1");
                if (id.equals("Xing") || id.equals("Info")) {
                    pos += frameLen;
                    if (!readAll(in, frame, 0, 4)) {
                        break;
                    }
                    continue;
                }
            }
            int samples = mpg.hip_decode1_headers(decoder, frame, frameLen, left, right, info);
            // the decoder gives each frame's samples one call late, so gains are filled in order
            if (samples > 0) {
                addGain(decoded++, left, right, samples);
            }
            addFrame(pos, frameLen);
            audioBytes += frameLen;
            pos += frameLen;
            if (!listener.reportProgress(pos / (double) length)) {
                break;
            }
            if (!readAll(in, frame, 0, 4)) {
                break;
            }
        }
        if (numFrames > 0) {
            bitrate = (int) Math.round(audioBytes * 8.0 * sampleRate / ((long) numFrames * samplesPerFrame) / 1000);
        }
    }

    /** Length of the MPEG audio layer III frame whose header starts {@code h}, or 0. */
    private static int mp3FrameLength(byte[] h) {
        if ((h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0 || (h[1] & 0x06) != 0x02 || (h[1] & 0x18) == 0x08) {
            return 0;
        }
        int brIndex = (h[2] >> 4) & 0x0f;
        int srIndex = (h[2] >> 2) & 3;
        if (brIndex == 0 || brIndex == 15 || srIndex == 3) {
            return 0;
        }
        boolean mpeg1 = (h[1] & 0x08) != 0;
        int rate = Mp3Splitter.sampleRatesMpeg1[srIndex] >> (mpeg1 ? 0 : ((h[1] & 0x10) != 0 ? 1 : 2));
        int kbps = mpeg1 ? Mp3Splitter.bitratesMpeg1[brIndex] : Mp3Splitter.bitratesMpeg2[brIndex];
        return (mpeg1 ? 144000 : 72000) * kbps / rate + ((h[2] >> 1) & 1);
    }

    private void readWav(InputStream in, ProgressListener listener) throws IOException {
        long length = file.length();
        byte[] head = new byte[12];
        readFully(in, head, 0, 12);
        if (!new String(head, 0, 4, "ISO-8859-1").equals("RIFF") || !new String(head, 8, 4, "ISO-8859-1").equals("WAVE")) {
            throw new IOException("Not a RIFF/WAVE file");
        }
        int pos = 12;
        int bits = 0;
        long remaining;
        while (true) {
            readFully(in, head, 0, 8);
            String id = new String(head, 0, 4, "ISO-8859-1");
            int size = le32(head, 4);
            pos += 8;
            if (id.equals("fmt ")) {
                byte[] fmt = new byte[size];
                readFully(in, fmt, 0, size);
                if (le16(fmt, 0) != 1 || le16(fmt, 14) != 16) {
                    throw new IOException("Only 16-bit PCM WAV is supported");
                }
                channels = le16(fmt, 2);
                sampleRate = le32(fmt, 4);
                bits = 16;
            } else if (id.equals("data")) {
                // a recording cut short may leave the size unset: then the data runs to the end
                remaining = size > 0 && pos + (long) size <= length ? size : length - pos;
                break;
            } else {
                skipFully(in, size);
            }
            pos += size + (size & 1);
            if ((size & 1) != 0) {
                skipFully(in, 1);
            }
        }
        if (bits == 0 || channels < 1) {
            throw new IOException("WAV file without a format chunk");
        }
        samplesPerFrame = WAV_SAMPLES_PER_FRAME;
        bitrate = sampleRate * channels * bits / 1000;
        int frameBytes = samplesPerFrame * channels * 2;
        byte[] buf = new byte[frameBytes];
        short[] samples = new short[samplesPerFrame * channels];
        while (remaining >= 2 * channels) {
            int n = (int) Math.min(frameBytes, remaining / (2 * channels) * (2 * channels));
            readFully(in, buf, 0, n);
            int count = n / 2;
            for (int i = 0; i < count; i++) {
                samples[i] = (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
            }
            addGain(numFrames, samples, null, count);
            addFrame(pos, n);
            pos += n;
            remaining -= n;
            if (!listener.reportProgress(pos / (double) length)) {
                break;
            }
        }
    }

    private void addFrame(int offset, int len) {
        if (numFrames == frameOffsets.length) {
            frameOffsets = grow(frameOffsets);
            frameLens = grow(frameLens);
            frameGains = grow(frameGains);
        }
        frameOffsets[numFrames] = offset;
        frameLens[numFrames] = len;
        numFrames++;
    }

    private void addGain(int index, short[] left, short[] right, int count) {
        if (index >= frameGains.length) {
            frameGains = grow(frameGains);
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += left[i] * (double) left[i];
            if (right != null && channels > 1) {
                sum += right[i] * (double) right[i];
            }
        }
        frameGains[index] = (int) Math.sqrt(sum / (count * (right != null && channels > 1 ? 2 : 1)));
    }

    private static int[] grow(int[] a) {
        int[] b = new int[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    public String getFormatName() {
        return mp3 ? "MP3" : "WAV";
    }

    public int getNumFrames() {
        return numFrames;
    }

    /** RMS of each frame's samples, 0 to 32767. */
    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /** Average bitrate in kbps. */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * Byte offset of {@code frame} in the file ({@link #getNumFrames()} gives the end of the last
     * frame), or -1 when a player can't start there: out of range, or a WAV file, whose bytes
     * play only after its header.
     */
    public int getSeekableFrameOffset(int frame) {
        if (!mp3 || frame < 0 || frame > numFrames || numFrames == 0) {
            return -1;
        }
        if (frame == numFrames) {
            return frameOffsets[numFrames - 1] + frameLens[numFrames - 1];
        }
        return frameOffsets[frame];
    }

    /** Writes frames {@code startFrame} .. {@code startFrame + numFrames - 1}. */
    public void writeFile(File outputFile, int startFrame, int numFrames) throws IOException {
        writeFileWithoutMiddle(outputFile, startFrame, numFrames, 0, 0);
    }

    /** Writes the first range of frames and then the second (the parts around a selection). */
    public void writeFileWithoutMiddle(File outputFile, int start1, int num1, int start2, int num2) throws IOException {
        write(outputFile, new int[]{start1, num1, start2, num2});
    }

    /** Writes the first range of frames and then the second, which may repeat frames of the first. */
    public void writeFileWithDuplicate(File outputFile, int start1, int num1, int start2, int num2) throws IOException {
        write(outputFile, new int[]{start1, num1, start2, num2});
    }

    private void write(File outputFile, int[] ranges) throws IOException {
        long dataLen = 0;
        for (int r = 0; r < ranges.length; r += 2) {
            ranges[r] = Math.max(0, Math.min(ranges[r], numFrames));
            ranges[r + 1] = Math.max(0, Math.min(ranges[r + 1], numFrames - ranges[r]));
            for (int i = ranges[r]; i < ranges[r] + ranges[r + 1]; i++) {
                dataLen += frameLens[i];
            }
        }
        RandomAccessFile source = new RandomAccessFile(file, "r");
        OutputStream out = new FileOutputStream(outputFile);
        try {
            if (!mp3) {
                out.write(WavRecorder.header(dataLen, sampleRate, channels));
            }
            byte[] buf = new byte[mp3 ? 2881 : samplesPerFrame * channels * 2];
            for (int r = 0; r < ranges.length; r += 2) {
                for (int i = ranges[r]; i < ranges[r] + ranges[r + 1]; i++) {
                    source.seek(frameOffsets[i]);
                    source.readFully(buf, 0, frameLens[i]);
                    out.write(buf, 0, frameLens[i]);
                }
            }
        } finally {
            source.close();
            out.close();
        }
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static int le32(byte[] b, int off) {
        return le16(b, off) | (le16(b, off + 2) << 16);
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        if (!readAll(in, b, off, len)) {
            throw new EOFException();
        }
    }

    private static boolean readAll(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int r = in.read(b, off, len);
            if (r < 0) {
                return false;
            }
            off += r;
            len -= r;
        }
        return true;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                s = 1;
            }
            n -= s;
        }
    }
}
