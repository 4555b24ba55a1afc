// Stand-in for com.android.misoundrecorder.Lame, the native LAME wrapper (not served): hands the encoding on to jump3r.
package com.android.misoundrecorder;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Stands in for com.android.misoundrecorder.Lame, the JNI wrapper around the native LAME MP3
 * encoder, which is not served on Maven Central. The encoding is handed to jump3r
 * (de.sciss:jump3r), a pure-Java port of LAME. Mono or stereo 16-bit PCM in, constant-bitrate MP3
 * frames out, at the input sample rate.
 */
public class Lame {
    /** True when MP3 encoding is available; jump3r always is. */
    public static boolean supportLame = true;

    private de.sciss.jump3r.mp3.Lame lame;
    private LameGlobalFlags flags;

    /**
     * @param quality LAME's algorithm quality, 0 (best, slowest) to 9 (fastest).
     * @return 0 on success, negative on a parameter LAME refuses.
     */
    public int init(int sampleRate, int channels, int bitrateKbps, int quality) {
        lame = new de.sciss.jump3r.mp3.Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets presets = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        lame.setModules(ga, bs, presets, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        presets.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        flags = lame.lame_init();
        flags.num_channels = channels;
        flags.in_samplerate = sampleRate;
        flags.out_samplerate = sampleRate;
        flags.mode = channels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        flags.VBR = VbrMode.vbr_off;
        flags.brate = bitrateKbps;
        flags.quality = quality;
        // As LAME does by default, the stream starts with an empty tag frame; no ID3 tag.
        flags.write_id3tag_automatic = false;
        return lame.lame_init_params(flags);
    }

    /**
     * Encodes samples per channel from left (and right; null for mono) into mp3buf.
     *
     * @return the number of bytes written, or a negative LAME error (e.g. -1 when mp3buf is too
     * small).
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        int[] l = new int[samples];
        int[] r = right == null ? l : new int[samples];
        for (int i = 0; i < samples; i++) {
            l[i] = left[i] << 16;
            if (right != null) r[i] = right[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, l, r, samples, mp3buf, 0, mp3buf.length);
    }

    /** Writes the last frames, padded with silence. Returns the bytes written. */
    public int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public void close() {
        if (lame != null) {
            lame.lame_close(flags);
            lame = null;
        }
    }
}
