package unnamed;

import android.content.Context;

import java.io.IOException;

/**
 * An encoder the recorder service feeds with blocks of mono 16-bit samples. Each format takes its
 * sample rate and bitrate from the recording preferences.
 */
public interface AudioEncoder {
    /**
     * Creates (or empties) the file at path and readies the encoder for blocks of up to
     * bufferSizeBytes / 2 samples. Returns the bytes already in the file, e.g. a header.
     */
    long open(Context context, String path, int bufferSizeBytes) throws IOException;

    /** Returns the bytes written for these samples, or a negative value on error. */
    int encode(short[] pcm, int sampleCount) throws IOException;

    /** Writes what the encoder still holds and returns those bytes (0 or less when none). */
    int flush();

    /** Releases the encoder and the file. Safe to call twice, or when open never ran. */
    void close();
}
