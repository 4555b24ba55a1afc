package unnamed;

import android.content.Context;

import com.android.misoundrecorder.Lame;
import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * MP3 through LAME, mono, at the chosen sample rate and the bitrate of the chosen quality.
 */
public class Mp3Encoder implements AudioEncoder {
    /** LAME's algorithm quality: 5 is its usual speed/quality balance. */
    private static final int LAME_QUALITY = 5;

    private Lame lame;
    private FileOutputStream out;
    private byte[] mp3Buffer = new byte[0];

    @Override
    public long open(Context context, String path, int bufferSizeBytes) throws IOException {
        close();
        lame = new Lame();
        int ret = lame.init(RecorderPreference.getSampleRate(context), 1,
                RecorderPreference.getQualityBitrate(context), LAME_QUALITY);
        if (ret < 0) {
            throw new IOException("LAME init failed: " + ret);
        }
        out = new FileOutputStream(path);
        mp3Buffer = new byte[bufferSize(bufferSizeBytes / 2)];
        return 0;
    }

    /** LAME's worst case: 1.25 bytes per sample plus 7200. */
    private static int bufferSize(int samples) {
        return samples + samples / 4 + 7200;
    }

    @Override
    public int encode(short[] pcm, int sampleCount) throws IOException {
        if (mp3Buffer.length < bufferSize(sampleCount)) {
            mp3Buffer = new byte[bufferSize(sampleCount)];
        }
        int bytes = lame.encode(pcm, null, sampleCount, mp3Buffer);
        if (bytes > 0) {
            out.write(mp3Buffer, 0, bytes);
        }
        return bytes;
    }

    @Override
    public int flush() {
        if (lame == null) return 0;
        try {
            byte[] buffer = new byte[7200];
            int bytes = lame.flush(buffer);
            if (bytes > 0) {
                out.write(buffer, 0, bytes);
                out.flush();
            }
            return bytes;
        } catch (IOException e) {
            ErrorReporter.logException(e);
            return -1;
        }
    }

    @Override
    public void close() {
        if (lame != null) {
            lame.close();
            lame = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                ErrorReporter.logException(e);
            }
            out = null;
        }
    }
}
