/*
 * Splits an MP3 file into several output files at frame boundaries. analyze first checks whether
 * frame bitrates differ, then indexes the offset and byte size of each frame header found, using
 * one of two scanners that also record sample rate and bitrate statistics in shared fields.
 * splitInto then copies the indexed frames in order, moving to the next output once the read
 * position passes an even share of the file length. Scanning reports progress from 0 to 0.5 and
 * splitting from 0.5 to 1 through the listener, which can stop either phase by returning false.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Mp3Splitter extends AudioSplitter {

    /**
     * Indexed as [mpegVersion][layer], where both indices are the raw two-bit header fields read
     * in scanFramesAccurate and detectVbr; a 0 entry gives a computed frame size of 0 before
     * padding.
     */
    public static final int[][] samplesPerFrame = new int[][]{
            new int[]{0,  576, 1152, 384},
            new int[]{0,    0,    0,   0},
            new int[]{0,  576, 1152, 384},
            new int[]{0, 1152, 1152, 384}
    };
    /**
     * Indexed by the raw layer bits, this gives the bytes added when the padding bit is set: 4 for
     * index 3, and 1 for indices 1 and 2.
     */
    public static final int[] slotSizes = {0, 1, 1, 4};
    /**
     * Bitrates in kbps, indexed by the top four bits of header byte 2; the scanners treat a 0
     * entry as an invalid header and resync.
     */
    public static int[] bitratesMpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    public static int[] bitratesMpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    /**
     * Sample rates in Hz, indexed by bits 2 and 3 of header byte 2; index 3 holds 0 and is
     * rejected the same way.
     */
    public static int[] sampleRatesMpeg1 = {44100, 48000, 32000, 0};
    public static int[] sampleRatesMpeg2 = {22050, 24000, 16000, 0};
    public static int[] sampleRatesMpeg25 = {11025, 12000, 8000, 0};
    public int fileLength;
    public int frameCount;
    /**
     * Allocated length of frameOffsets and frameSizes while scanFrames is growing them.
     */
    public int capacity;
    /**
     * Parallel arrays in which entry n holds the file offset and byte length of frame n. After
     * scanFrames only the first frameCount entries are filled; after scanFramesAccurate the arrays
     * are exactly frameCount long.
     */
    public int[] frameOffsets;
    public int[] frameSizes;
    public int sampleRate;
    public int averageBitrate;
    /**
     * minBitrate and maxBitrate track a per-frame value assembled from bytes 9 to 11, whereas
     * bitrateSum and averageBitrate use the header's table bitrate.
     */
    public int maxBitrate;
    public int minBitrate;
    public int bitrateSum;
    public int mpegVersion;
    public int layer;
    /**
     * Set by analyze, and read by splitInto to learn whether the leading tag frame was already
     * dropped.
     */
    public boolean accurateScan;

    @Override
    public void analyze(final File file) throws IOException {
        super.analyze(file);
        final boolean vbr = detectVbr();
        // The list-based scanner runs only when detectVbr sees two different bitrates; otherwise
        // the array scanner with estimated growth runs.
        if (vbr) {
            accurateScan = true;
            scanFramesAccurate();
        } else {
            accurateScan = false;
            scanFrames();
        }
    }

    @Override
    public void splitInto(final ArrayList<File> outFileList) throws IOException {
        super.splitInto(outFileList);
        int numFiles = outFileList.size();
        FileOutputStream out = null;
        int outFileIndex = 1;
        // Shares come from the whole file length, tag and junk bytes included, matching the
        // absolute offsets counted in posInFile. For a 9,000,000-byte file and 3 outputs, the
        // first output closes after the first frame ending past 3,000,000 and the second after
        // 6,000,000. An empty list makes this division throw ArithmeticException.
        int size = (int) file.length();
        int sizePerFile = size / numFiles;
        int totalSize = frameCount;
        // After the array scan the leading tag frame is still indexed, so it is checked and
        // skipped here; the accurate scan has already removed it.
        int startFrame = accurateScan || !isTagFrame(frameOffsets[0]) ? 0 : 1;

        totalSize -= startFrame;
        // Fewer than four audio frames are rejected before any output is opened.
        if (totalSize <= 3) throw new IOException("File small exception");
        FileInputStream fin = new FileInputStream(file);
        int posInFile = 0;
        int maxFrameSize = 0;
        // The buffer is sized to the largest frame so that each frame is read with a single call.
        for (int i = 0; i < totalSize; i++) {
            if (frameSizes[i + startFrame] > maxFrameSize) {
                maxFrameSize = frameSizes[i + startFrame];
            }
        }
        byte[] buf = new byte[maxFrameSize];
        boolean createNew = true;
        int counter = 0;
        try {
            for (int i = 0; i < totalSize; i++) {
                int ni = i + startFrame;
                // Bytes between the previous frame's end and this frame's offset are skipped, so
                // data that is not a frame never reaches the outputs.
                int skip = frameOffsets[ni] - posInFile;
                int frameSize = frameSizes[ni];
                if (skip > 0) {
                    fin.skip(skip);
                    posInFile += skip;
                }
                // A read of -1 at end of file becomes 0, so nothing is written and posInFile does
                // not move back; a short read copies only the bytes it got.
                frameSize = Math.max(fin.read(buf, 0, frameSize), 0);
                posInFile += frameSize;
                // An output is opened only when the first frame after a switch is ready to go into
                // it.
                if (createNew) {
                    File file = outFileList.get(outFileIndex - 1);
                    out = new FileOutputStream(file);
                    createNew = false;
                }
                out.write(buf, 0, frameSize);
                // The check runs after the write, so the frame that crosses a boundary stays in
                // the current file. The last file is never switched away from: it takes every
                // remaining frame and is closed in finally.
                if (posInFile > outFileIndex * sizePerFile) {
                    if (outFileIndex < numFiles) {
                        out.close();
                        outFileIndex++;
                        createNew = true;
                    }
                }
                counter++;
                if (counter % 20 == 0) {
                    // Progress is reported every 20 frames. With startFrame 1, totalSize 1000 and
                    // i 499, it is 0.5 + 500/2000 = 0.75. A false reply stops copying but keeps
                    // the files already written.
                    double progress = 0.5 + ((startFrame + i) / (double) (2 * totalSize));
                    if (listener != null && !listener.onProgress(progress)) {
                        break;
                    }
                }
                if (!Config.running) break;
            }
        } finally {
            // Closes whichever output is still open, including the last one.
            if (out != null) {
                out.close();
            }
            fin.close();
        }
    }

    @Override
    public void reset() {
        // analyze must run again before the next splitInto, which reads both arrays.
        frameSizes = null;
        frameOffsets = null;
    }

    /**
     * Walks the file from the start, recording each frame found in the arrays, and grows them from
     * an estimate of the total frame count.
     */
    public final void scanFrames() throws IOException {
        frameCount = 0;
        capacity = 64;
        frameOffsets = new int[capacity];
        frameSizes = new int[capacity];
        bitrateSum = 0;
        minBitrate = 255;
        maxBitrate = 0;
        fileLength = (int) file.length();
        FileInputStream fis = new FileInputStream(file);
        // Twelve bytes cover the 4-byte header plus bytes 9 to 11 read for the per-frame value,
        // and an ID3 header together with its size bytes.
        final int saveBufSize = 12;
        byte[] b = new byte[saveBufSize];

        Boolean firstRead = true;
        int posInFile = 0;
        int offset = 0;
        int counter = 0;
        try {
            // Scanning stops 12 bytes before the end, so a frame starting inside the last 12 bytes
            // is not indexed.
            while (posInFile < (fileLength - saveBufSize)) {

                // After a shift, offset counts the bytes already valid, so only the tail is
                // refilled; fewer than 12 bytes at end of file ends the scan.
                while (offset < saveBufSize) {
                    int n = fis.read(b, offset, (saveBufSize - offset));
                    if (n < 0) break;
                    offset += n;
                }
                if (offset < saveBufSize) break;
                // firstRead is cleared at once, so only the very first 12 bytes are checked for an
                // ID3 tag.
                if (firstRead != null) {
                    firstRead = null;
                    try {
                        if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                            // Synchsafe size, 7 bits per byte: bytes 00 00 02 01 give 2<<7 | 1 =
                            // 257. The size excludes the 10-byte header, and 2 bytes past that
                            // header are already buffered, so skipping size - 2 lands at the tag's
                            // end and posInFile becomes 10 + size.
                            int skipBytes = ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | (b[9] & 0x7F));
                            skipBytes -= 2;
                            fis.skip(skipBytes);
                            posInFile += saveBufSize + skipBytes;
                            offset = 0;
                            continue;
                        }
                    } catch (Exception e) { }
                }
                int i = 0;
                while (i < saveBufSize && b[i] != -1) i++;
                counter++;
                if (counter % 20 == 0 && listener != null) {
                    double progress = posInFile * 1.0 / (fileLength * 2.0);
                    if (!listener.onProgress(progress)) {
                        break;
                    }
                }
                // i is the first buffer index holding -1 (0xFF). If that is not index 0, the
                // buffer is shifted to start there so the stream and posInFile stay in step. With
                // no such byte, i is 12 and the whole buffer is dropped.
                if (i > 0) {
                    for (int k = 0; k < (saveBufSize - i); ++k) {
                        b[k] = b[i + k];
                    }
                    offset = saveBufSize - i;
                    posInFile += i;
                    continue;
                }
                int version;
                // The second header byte selects version code 3, 2 or 1 from fixed pairs of
                // values; any other byte is a false sync, and the scan moves on by one byte.
                if (b[1] == -6 || b[1] == -5) {
                    version = 3;
                } else if (b[1] == -14 || b[1] == -13) {
                    version = 2;
                } else if (b[1] == -29 || b[1] == -30) {
                    version = 1;
                } else {
                    for (int k = 0; k < saveBufSize - 1; ++k) {
                        b[k] = b[k + 1];
                    }
                    posInFile++;
                    offset = saveBufSize - 1;
                    continue;
                }

                // Layer number from the two layer bits of the header
                int layerBits = (b[1] & 0x06) >> 1;
                int layerNumber;
                // Layer bits 1, 2 and 3 map to layers 3, 2 and 1; bits 0 give layerNumber 0.
                if (layerBits == 1) {
                    layerNumber = 3;
                } else if (layerBits == 2) {
                    layerNumber = 2;
                } else if (layerBits == 3) {
                    layerNumber = 1;
                } else {
                    layerNumber = 0;
                }

                int tmpBitRate = 0;
                int sampleRate = 0;
                if (version == 3) {
                    tmpBitRate = bitratesMpeg1[(b[2] & 0xf0) >> 4];
                    sampleRate = sampleRatesMpeg1[(b[2] & 0x0c) >> 2];
                } else if (version == 2) {
                    tmpBitRate = bitratesMpeg2[(b[2] & 0xf0) >> 4];
                    sampleRate = sampleRatesMpeg2[(b[2] & 0x0c) >> 2];
                } else if (version == 1) {
                    tmpBitRate = bitratesMpeg2[(b[2] & 0xf0) >> 4];
                    sampleRate = sampleRatesMpeg25[(b[2] & 0x0c) >> 2];
                }

                // A zero table entry marks an invalid bitrate or sample-rate index, so the scan
                // drops two bytes and resyncs.
                if (tmpBitRate == 0 || sampleRate == 0) {
                    for (int k = 0; k < saveBufSize - 2; ++k) {
                        b[k] = b[k + 2];
                    }
                    posInFile += 2;
                    offset = saveBufSize - 2;
                    continue;
                }

                // Keeps the sample rate of the last valid frame, which the capacity estimate below
                // uses.
                this.sampleRate = sampleRate;
                int padding = ((b[2] & 0x02) >> 1);

                // With version 3, layerNumber 3, table bitrate 128, 44100 Hz and no padding:
                // 144*128*1000/44100 = 417 bytes by integer division, or 418 with padding.
                // Versions 2 and 1 use half the multiplier: 72*64*1000/22050 = 208.
                int frameSize = 0;
                if (version == 3) {
                    if (layerNumber == 1) {
                        frameSize = 48 * tmpBitRate * 1000 / sampleRate;
                        frameSize += padding;
                    } else if (layerNumber == 2 || layerNumber == 3) {
                        frameSize = 144 * tmpBitRate * 1000 / sampleRate;
                        frameSize += padding;
                    }
                } else {
                    if (layerNumber == 1) {
                        frameSize = 24 * tmpBitRate * 1000 / sampleRate;
                    } else if (layerNumber == 2 || layerNumber == 3) {
                        frameSize = 72 * tmpBitRate * 1000 / sampleRate;
                    } else {
                        frameSize = 144 * tmpBitRate * 1000 / sampleRate;
                    }
                    frameSize += padding;
                }

                // Bit positions in bytes 9 to 11 depend on whether both top bits of byte 3 are set
                // and on the version; versions 2 and 1 without those bits keep 0. The result
                // ranges from 0 to 255 and feeds only minBitrate and maxBitrate.
                int bitrate = 0;
                if ((b[3] & 0xC0) == 0xC0) {
                    if (version == 3) {
                        bitrate = ((b[10] & 0x01) << 7) + ((b[11] & 0xFE) >> 1);
                    } else {
                        bitrate = ((b[9] & 0x03) << 6) + ((b[10] & 0xFC) >> 2);
                    }
                } else {
                    if (version == 3) {
                        bitrate = ((b[9] & 0x7F) << 1) + ((b[10] & 0x80) >> 7);
                    }
                }
                bitrateSum += tmpBitRate;
                frameOffsets[frameCount] = posInFile;
                frameSizes[frameCount] = frameSize;
                if (bitrate < minBitrate) {
                    minBitrate = bitrate;
                }
                if (bitrate > maxBitrate) {
                    maxBitrate = bitrate;
                }
                frameCount++;

                // With fileLength 4,000,000 and average 128: 4,000,000/128 = 31,250, times
                // 44100/1000/144 gives 9,570, plus 10% gives 10,527. The capacity at least
                // doubles, and averageBitrate here is never 0 because zero table entries are
                // rejected.
                if (frameCount == capacity) {
                    averageBitrate = bitrateSum / frameCount;
                    int newCapacity = fileLength / averageBitrate;
                    newCapacity = newCapacity * sampleRate / 1000 / 144;
                    newCapacity = newCapacity * 11 / 10;
                    if (newCapacity < 2 * capacity) {
                        newCapacity = 2 * capacity;
                    }
                    int[] tmpOffsets = new int[newCapacity];
                    int[] tmpSizes = new int[newCapacity];
                    for (int j = 0; j < frameCount; j++) {
                        tmpOffsets[j] = frameOffsets[j];
                        tmpSizes[j] = frameSizes[j];
                    }
                    frameOffsets = tmpOffsets;
                    frameSizes = tmpSizes;
                    capacity = newCapacity;
                }
                // The 12 bytes already read are the frame's first bytes, so skipping the rest puts
                // the next read at the next header.
                int toSkip = frameSize - saveBufSize;
                fis.skip(toSkip);
                posInFile += frameSize;
                offset = 0;
            }
        } finally {
            fis.close();
        }
        // Mean table bitrate over the frames found, or 0 when none were found.
        if (frameCount > 0) {
            averageBitrate = bitrateSum / frameCount;
        } else {
            averageBitrate = 0;
        }
    }

    /**
     * Follows the same walk as scanFrames, but collects frames into lists, takes frame sizes from
     * samplesPerFrame and slotSizes, records mpegVersion and layer, and afterwards drops a leading
     * tag frame.
     */
    public final void scanFramesAccurate() throws IOException {
        frameCount = 0;
        capacity = 64;
        final ArrayList<Integer> frameOffsetList = new ArrayList<>();
        final ArrayList<Integer> frameSizeList = new ArrayList<>();
        final ArrayList<Integer> bitrateList = new ArrayList<>();
        bitrateSum = 0;
        minBitrate = 255;
        maxBitrate = 0;
        fileLength = (int) file.length();
        FileInputStream fis = new FileInputStream(file);
        final int saveBufSize = 12;
        byte[] b = new byte[saveBufSize];

        Boolean firstRead = true;
        int posInFile = 0;
        int offset = 0;
        int counter = 0;
        int initialBitrate = 0;

        try {
            while (posInFile < (fileLength - saveBufSize)) {
                while (offset < saveBufSize) {
                    int n = fis.read(b, offset, saveBufSize - offset);
                    if (n < 0) break;
                    offset += n;
                }
                if (offset < saveBufSize) break;
                if (firstRead != null) {
                    try {
                        if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                            int skipBytes = ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | (b[9] & 0x7F));
                            // The ID3 tag is skipped only when it is more than 5% of the file; a
                            // 100,000-byte tag in a 1,000,000-byte file gives 0.1 and is skipped.
                            // A smaller tag is walked through by the sync search like other data.
                            if ((float) skipBytes / fileLength > 0.05) {
                                skipBytes -= 2;
                                fis.skip(skipBytes);
                                posInFile += offset + skipBytes;
                                firstRead = null;
                                offset = 0;
                                continue;
                            }
                        }
                    } catch (Exception e) { }
                    // The flag is cleared on both paths, so the tag check runs once.
                    firstRead = null;
                }
                int i = 0;
                while (i < saveBufSize && b[i] != -1) i++;
                counter++;
                if (counter % 20 == 0 && listener != null) {
                    double progress = posInFile * 1.0 / (fileLength * 2.0);
                    if (!listener.onProgress(progress)) {
                        break;
                    }
                }
                if (i > 0) {
                    for (int k = 0; k < saveBufSize - i; ++k) {
                        b[k] = b[i + k];
                    }
                    offset = saveBufSize - i;
                    posInFile += i;
                    continue;
                }

                int version;
                if (b[1] == -6 || b[1] == -5) {
                    version = 3;
                } else if (b[1] == -14 || b[1] == -13) {
                    version = 2;
                } else if (b[1] == -29 || b[1] == -30) {
                    version = 1;
                } else {
                    for (int k = 0; k < saveBufSize - 1; ++k) {
                        b[k] = b[k + 1];
                    }
                    posInFile++;
                    offset = saveBufSize - 1;
                    continue;
                }

                int bitrate = 0;
                int sampleRate = 0;
                if (version == 3) {
                    bitrate = bitratesMpeg1[(b[2] & 0xf0) >> 4];
                    sampleRate = sampleRatesMpeg1[(b[2] & 0x0c) >> 2];
                } else if (version == 2) {
                    bitrate = bitratesMpeg2[(b[2] & 0xf0) >> 4];
                    sampleRate = sampleRatesMpeg2[(b[2] & 0x0c) >> 2];
                } else if (version == 1) {
                    bitrate = bitratesMpeg2[(b[2] & 0xf0) >> 4];
                    sampleRate = sampleRatesMpeg25[(b[2] & 0x0c) >> 2];
                }
                if (bitrate == 0 || sampleRate == 0) {
                    for (int k = 0; k < saveBufSize - 2; ++k) {
                        b[k] = b[k + 2];
                    }
                    posInFile += 2;
                    offset = saveBufSize - 2;
                    continue;
                }

                this.sampleRate = sampleRate;
                int padding = ((b[2] & 0x02) >> 1);
                mpegVersion = (b[1] & 0x18) >> 3;
                this.layer = (b[1] & 0x06) >> 1;
                // Indices 3 and 1 give 1152 samples. At 128 and 44100 Hz, 1000*128*1152/8/44100 =
                // 417 bytes, and padding adds slotSizes[1] = 1, which matches the scanFrames
                // formula for that case.
                int frameSize = 1000 * bitrate * samplesPerFrame[mpegVersion][this.layer] / 8 / sampleRate;
                frameSize += padding * slotSizes[this.layer];

                int currentFrameBitrate = 0;
                if ((b[3] & 0xC0) == 0xC0) {
                    if (version == 3) {
                        currentFrameBitrate = ((b[10] & 0x01) << 7) + ((b[11] & 0xFE) >> 1);
                    } else {
                        currentFrameBitrate = ((b[9] & 0x03) << 6) + ((b[10] & 0xFC) >> 2);
                    }
                } else {
                    if (version == 3) {
                        currentFrameBitrate = ((b[9] & 0x7F) << 1) + ((b[10] & 0x80) >> 7);
                    }
                }
                bitrateSum += bitrate;
                frameOffsetList.add(posInFile);
                frameSizeList.add(frameSize);
                bitrateList.add(currentFrameBitrate);
                // The first frame's table bitrate is kept so it can be taken back out of
                // bitrateSum if that frame proves to be a tag frame.
                if (frameCount == 0) {
                    initialBitrate = bitrate;
                }
                if (currentFrameBitrate < minBitrate) {
                    minBitrate = currentFrameBitrate;
                }
                if (currentFrameBitrate > maxBitrate) {
                    maxBitrate = currentFrameBitrate;
                }
                frameCount++;

                int toSkip = frameSize - saveBufSize;
                fis.skip(toSkip);
                posInFile += frameSize;
                offset = 0;
            }
        } finally {
            fis.close();
        }
        // A leading tag frame is removed from all three lists and from the counts, so splitInto
        // can start at frame 0.
        if (frameCount > 0 && isTagFrame(frameOffsetList.get(0))) {
            frameOffsetList.remove(0);
            frameSizeList.remove(0);
            bitrateList.remove(0);
            frameCount--;
            bitrateSum -= initialBitrate;
        }
        frameOffsets = toIntArray(frameOffsetList);
        frameSizes = toIntArray(frameSizeList);
        if (frameCount > 0) {
            averageBitrate = bitrateSum / frameCount;
        } else {
            averageBitrate = 0;
        }
    }

    // True when the frame is the encoder's Info/Xing tag frame, filled in or left empty: its side
    // info (at least the 9 bytes after the header) is all zeros, which no audio frame has.
    public final boolean isTagFrame(int frameOffset) throws IOException {
        // Reads the 4-byte header plus the next 9 bytes.
        byte[] b = new byte[13];
        FileInputStream fis = new FileInputStream(file);
        int n;
        try {
            fis.skip(frameOffset);
            n = fis.read(b);
        } finally {
            fis.close();
        }
        for (int i = 4; i < b.length; i++) {
            if (b[i] != 0) return false;
        }
        // Unread slots stay zero, so the count check is what rejects a short read near end of
        // file, as well as a read of -1.
        return n == b.length;
    }

    public final int[] toIntArray(ArrayList<Integer> ints) {
        int[] arr = new int[ints.size()];
        // Copies in list order, so indices stay aligned across the parallel lists.
        for (int i = 0; i < ints.size(); i++) {
            arr[i] = ints.get(i);
        }
        return arr;
    }

    // Returns true as soon as two frames carry different bitrates.
    public final boolean detectVbr() throws IOException {
        fileLength = (int) file.length();
        boolean vbr = false;
        FileInputStream fis = new FileInputStream(file);
        final int saveBufSize = 12;
        byte[] b = new byte[saveBufSize];

        Boolean firstRead = true;
        int posInFile = 0;
        int offset = 0;
        // Holds the previous frame's table bitrate; 0 means there is nothing to compare yet.
        int syncBitrate = 0;
        try {
            while (posInFile < (fileLength - saveBufSize)) {
                while (offset < saveBufSize) {
                    int n = fis.read(b, offset, (saveBufSize - offset));
                    if (n < 0) break;
                    offset += n;
                }
                if (offset < saveBufSize) break;
                if (firstRead != null) {
                    firstRead = null;
                    try {
                        if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                            int skipBytes = ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | (b[9] & 0x7F));
                            skipBytes -= 2;
                            fis.skip(skipBytes);
                            posInFile += saveBufSize + skipBytes;
                            offset = 0;
                            continue;
                        }
                    } catch (Exception e) { }
                }
                int i = 0;
                while (i < saveBufSize && b[i] != -1) i++;
                if (i > 0) {
                    for (int k = 0; k < (saveBufSize - i); ++k) {
                        b[k] = b[i + k];
                    }
                    offset = saveBufSize - i;
                    posInFile += i;
                    continue;
                }

                int version;
                if (b[1] == -6 || b[1] == -5) {
                    version = 3;
                } else if (b[1] == -14 || b[1] == -13) {
                    version = 2;
                } else if (b[1] == -29 || b[1] == -30) {
                    version = 1;
                } else {
                    for (int k = 0; k < (saveBufSize - 1); ++k) {
                        b[k] = b[k + 1];
                    }
                    posInFile++;
                    offset = saveBufSize - 1;
                    continue;
                }

                int bitrate = 0;
                int sampleRate = 0;
                if (version == 3) {
                    // The new table bitrate is compared before it is stored, so bitrates of 128
                    // then 160 return true at the second frame. A zero entry stores 0, so the
                    // frame after an invalid header is not compared.
                    if (syncBitrate != 0 && syncBitrate != bitratesMpeg1[(b[2] & 0xf0) >> 4]) {
                        vbr = true;
                        break;
                    }
                    bitrate = bitratesMpeg1[(b[2] & 0xf0) >> 4];
                    sampleRate = sampleRatesMpeg1[(b[2] & 0x0c) >> 2];
                    syncBitrate = bitrate;
                } else if (version == 2) {
                    if (syncBitrate != 0 && syncBitrate != bitratesMpeg2[(b[2] & 0xf0) >> 4]) {
                        vbr = true;
                        break;
                    }
                    bitrate = bitratesMpeg2[(b[2] & 0xf0) >> 4];
                    sampleRate = sampleRatesMpeg2[(b[2] & 0x0c) >> 2];
                    syncBitrate = bitrate;
                } else if (version == 1) {
                    if (syncBitrate != 0 && syncBitrate != bitratesMpeg2[(b[2] & 0xf0) >> 4]) {
                        vbr = true;
                        break;
                    }
                    bitrate = bitratesMpeg2[(b[2] & 0xf0) >> 4];
                    sampleRate = sampleRatesMpeg25[(b[2] & 0x0c) >> 2];
                    syncBitrate = bitrate;
                }

                if (bitrate == 0 || sampleRate == 0) {
                    for (int k = 0; k < saveBufSize - 2; ++k) {
                        b[k] = b[k + 2];
                    }
                    posInFile += 2;
                    offset = saveBufSize - 2;
                    continue;
                }

                int padding = ((b[2] & 0x02) >> 1);
                // These fields keep the last header seen here; scanFrames does not set them, while
                // scanFramesAccurate overwrites them.
                mpegVersion = (b[1] & 0x18) >> 3;
                this.layer = (b[1] & 0x06) >> 1;

                int frameSize = 1000 * bitrate * samplesPerFrame[mpegVersion][this.layer] / 8 / sampleRate;
                frameSize += padding * slotSizes[this.layer];
                int toSkip = frameSize - saveBufSize;
                fis.skip(toSkip);
                posInFile += frameSize;
                offset = 0;
            }
        } finally {
            fis.close();
        }
        // Returns false for a constant bitrate and when no frame is found.
        return vbr;
    }

    public static Factory createFactory() {
        return new Mp3Factory();
    }

    /**
     * Reports the "mp3" extension and returns a new splitter on each create call.
     */
    public static class Mp3Factory implements Factory {

        @Override
        public String[] getExtensions() {
            return new String[]{"mp3"};
        }

        @Override
        public AudioSplitter create() {
            return new Mp3Splitter();
        }
    }
}
