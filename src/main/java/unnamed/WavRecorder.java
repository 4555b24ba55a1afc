package unnamed;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.milelia.voice.nonstop.wav.RecordServiceWAV;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit PCM from the microphone into a RIFF/WAVE file on its own thread. While paused the
 * microphone is still read but nothing is written. The header's sizes are filled in on stop. The
 * main screen is told the state changes, time and size as BaseRecorderService tells it.
 */
public class WavRecorder {
    private static final int HEADER_SIZE = 44;

    private final RecordServiceWAV service;
    private String fileName;
    private int channel = AudioFormat.CHANNEL_IN_MONO;
    private int sampleRate = 44100;

    private AudioRecord audioRecord;
    private RandomAccessFile file;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;
    private long dataBytes;

    public WavRecorder(RecordServiceWAV service) {
        this.service = service;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** An AudioFormat input channel mask: CHANNEL_IN_MONO (16) or CHANNEL_IN_STEREO (12). */
    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    private int channelCount() {
        return channel == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public void start() {
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            ErrorReporter.reportStartError(service, 100 + bufferSize);
            return;
        }
        try {
            file = new RandomAccessFile(fileName, "rw");
            file.setLength(0);
            file.write(header(0, sampleRate, channelCount()));
            dataBytes = 0;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            audioRecord.startRecording();
        } catch (Exception e) {
            ErrorReporter.logException(e);
            release();
            return;
        }
        paused = false;
        running = true;
        final short[] buffer = new short[bufferSize / 2];
        thread = new Thread(() -> recordLoop(buffer), "WavRecorder");
        thread.start();
        broadcastState(0, 2);
    }

    private void recordLoop(short[] buffer) {
        byte[] bytes = new byte[buffer.length * 2];
        long seconds = 0;
        while (running) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                // The microphone was lost: keep what was recorded and tell the user.
                ErrorReporter.reportRecordError(service, 1);
                service.notifyStoppedWithTimestamp();
                break;
            }
            if (read == 0) {
                sleep();
                continue;
            }
            if (paused || !running) {
                continue;
            }
            for (int i = 0; i < read; i++) {
                bytes[2 * i] = (byte) buffer[i];
                bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
            }
            try {
                file.write(bytes, 0, read * 2);
                dataBytes += read * 2;
                // Once per whole second recorded, the main screen gets the time and the file size.
                long recorded = dataBytes / (2L * channelCount() * sampleRate);
                if (recorded != seconds) {
                    seconds = recorded;
                    service.sendBroadcast(record(3).putExtra("PARAM_DURATION", (int) seconds)
                            .putExtra("PARAM_SIZE", HEADER_SIZE + dataBytes));
                }
            } catch (IOException e) {
                ErrorReporter.logException(e);
                service.notifyStoppedWithTimestamp();
                break;
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
    }

    public void pause() {
        paused = true;
        service.showPausedNotification();
        broadcastState(2, 3);
    }

    public void resume() {
        paused = false;
        broadcastState(3, 2);
    }

    public boolean isPaused() {
        return paused;
    }

    /** Ends the recording and completes the file. Does nothing when it is not recording. */
    public void stop() {
        if (thread == null) {
            return;
        }
        running = false;
        try {
            thread.join();
        } catch (InterruptedException ignored) {
        }
        thread = null;
        try {
            file.seek(0);
            file.write(header(dataBytes, sampleRate, channelCount()));
        } catch (IOException e) {
            ErrorReporter.logException(e);
        }
        release();
        broadcastState(paused ? 3 : 2, 0);
    }

    /** Event 1 of MainActivity.recordReceiver: 0 stopped, 2 recording, 3 paused. */
    private void broadcastState(int oldState, int newState) {
        service.sendBroadcast(record(1).putExtra("PARAM_OLD_STATE", oldState)
                .putExtra("PARAM_NEW_STATE", newState));
    }

    private Intent record(int event) {
        return new Intent("com.milelia.voice.nonstop.ACTION_RECORD")
                .setPackage(service.getPackageName()).putExtra("PARAM_EVENT", event);
    }

    private void release() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception ignored) {
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                ErrorReporter.logException(e);
            }
            file = null;
        }
    }

    /** The 44-byte canonical header of a 16-bit PCM WAVE file holding dataSize bytes of samples. */
    public static byte[] header(long dataSize, int sampleRate, int channels) {
        int byteRate = sampleRate * channels * 2;
        byte[] h = new byte[HEADER_SIZE];
        putText(h, 0, "RIFF");
        putInt(h, 4, (int) (dataSize + HEADER_SIZE - 8));
        putText(h, 8, "WAVE");
        putText(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, channels);
        putInt(h, 24, sampleRate);
        putInt(h, 28, byteRate);
        putShort(h, 32, channels * 2);
        putShort(h, 34, 16);
        putText(h, 36, "data");
        putInt(h, 40, (int) dataSize);
        return h;
    }

    private static void putText(byte[] b, int at, String text) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) text.charAt(i);
    }

    private static void putShort(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }

    private static void putInt(byte[] b, int at, int value) {
        putShort(b, at, value);
        putShort(b, at + 2, value >> 16);
    }
}
