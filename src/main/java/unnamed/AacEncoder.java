package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.milelia.voice.nonstop.mp3.RecorderPreference;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * AAC-LC through Android's MediaCodec, mono, written as an ADTS stream (.aac): each encoded frame
 * gets its 7-byte ADTS header.
 */
public class AacEncoder implements AudioEncoder {
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private FileOutputStream out;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int sampleRate;
    private int rateIndex;
    private long samplesQueued;
    private byte[] frame = new byte[0];

    @Override
    public long open(Context context, String path, int bufferSizeBytes) throws IOException {
        close();
        sampleRate = RecorderPreference.getSampleRate(context);
        rateIndex = 4;
        for (int i = 0; i < ADTS_RATES.length; i++) {
            if (ADTS_RATES[i] == sampleRate) rateIndex = i;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, RecorderPreference.getQualityBitrate(context) * 1000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSizeBytes);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        samplesQueued = 0;
        out = new FileOutputStream(path);
        return 0;
    }

    @Override
    public int encode(short[] pcm, int sampleCount) throws IOException {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return -1;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.clear();
        input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, sampleCount);
        codec.queueInputBuffer(index, 0, sampleCount * 2, samplesQueued * 1000000L / sampleRate, 0);
        samplesQueued += sampleCount;
        return drain(false);
    }

    @Override
    public int flush() {
        if (codec == null) return 0;
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) return 0;
            codec.queueInputBuffer(index, 0, 0, samplesQueued * 1000000L / sampleRate,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            int bytes = drain(true);
            out.flush();
            return bytes;
        } catch (Exception e) {
            ErrorReporter.logException(e);
            return -1;
        }
    }

    /** Writes every finished frame; at the end of stream waits until the codec has given all. */
    private int drain(boolean endOfStream) throws IOException {
        int written = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) break;
                continue;
            }
            if (index < 0) {
                continue;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                int length = info.size + 7;
                if (frame.length < length) frame = new byte[length];
                writeAdtsHeader(frame, length);
                output.position(info.offset);
                output.get(frame, 7, info.size);
                out.write(frame, 0, length);
                written += length;
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
        }
        return written;
    }

    /** AAC LC (profile 1 in ADTS terms), mono, no CRC. */
    private void writeAdtsHeader(byte[] header, int length) {
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF1;
        header[2] = (byte) ((1 << 6) | (rateIndex << 2));
        header[3] = (byte) ((1 << 6) | (length >> 11));
        header[4] = (byte) ((length >> 3) & 0xFF);
        header[5] = (byte) (((length & 7) << 5) | 0x1F);
        header[6] = (byte) 0xFC;
    }

    @Override
    public void close() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
            codec.release();
            codec = null;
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
