/*
 * The constructor reads the whole file into memory, skips a leading ID3v2 tag and moves a byte at
 * a time until a valid frame header appears, then jumps frame to frame. For each audio frame it
 * keeps the offset and size for cut, and the gain, which becomes levels scaled to the largest
 * gain. The first audio frame fixes the version, sample rate and samples per frame, and later
 * headers that disagree are skipped as noise.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An MPEG audio Layer III file read by its frame headers. Each frame's level is the global gain of
 * its first granule; a cut copies whole frames only. A leading Xing/Info tag frame is skipped.
 */
public class Mp3File extends SoundFile {

    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    private final File file;
    private int sampleRate;
    private int samplesPerFrame;
    private int frameCount;
    /**
     * These start at 256 frames and double when full; gains in the constructor grows with them.
     */
    private int[] offsets = new int[256];
    private int[] sizes = new int[256];

    public Mp3File(File file) throws IOException {
        this.file = file;
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            readFully(in, data, data.length);
        }
        int pos = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // The ID3v2 size is stored in four bytes of 7 bits each; the 10-byte header, and a
            // 10-byte footer when that flag is set, come on top.
            int tagSize = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
            pos = 10 + tagSize + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        int[] gains = new int[256];
        int maxGain = 0;
        int firstVersion = -1;
        while (pos + 4 <= data.length) {
            int b1 = data[pos + 1] & 0xff, b2 = data[pos + 2] & 0xff, b3 = data[pos + 3] & 0xff;
            int version = (b1 >> 3) & 3;          // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            // Rejects a position without the frame sync bits, with a reserved version, a layer
            // other than III, a free or invalid bitrate index or a reserved rate index, or whose
            // header disagrees with the first frame.
            if ((data[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0 || version == 1 || ((b1 >> 1) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3
                    || (firstVersion >= 0 && (version != firstVersion || rate(version, rateIndex) != sampleRate))) {
                pos++;
                continue;
            }
            boolean mpeg1 = version == 3;
            int rate = rate(version, rateIndex);
            int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex];
            // Frame bytes: for MPEG-1 at 128 kbps and 44100 Hz, 144000 * 128 / 44100 = 417, plus
            // one when the padding bit is set.
            int size = (mpeg1 ? 144000 : 72000) * bitrate / rate + ((b2 >> 1) & 1);
            // A frame cut short by the end of the file ends the scan.
            if (pos + size > data.length) break;
            if (firstVersion < 0) {
                firstVersion = version;
                sampleRate = rate;
                samplesPerFrame = mpeg1 ? 1152 : 576;
            }
            boolean mono = (b3 >> 6) == 3;
            // Two CRC bytes follow the header when the protection bit is 0.
            int sideInfo = pos + 4 + ((b1 & 1) == 0 ? 2 : 0);
            // A first frame with a "Xing" or "Info" tag after its side information holds no audio.
            int tag = sideInfo + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            String tagName = tag + 4 <= data.length ? new String(data, tag, 4, StandardCharsets.ISO_8859_1) : "";
            if (frameCount == 0 && (tagName.equals("Xing") || tagName.equals("Info"))) {
                pos += size;
                continue;
            }
            // Bit offset of the first granule's global gain inside the side information, past the
            // fields that precede it.
            int gainBit = (mpeg1 ? (mono ? 18 : 20) : (mono ? 9 : 10)) + 21;
            int gain = readBits(data, sideInfo, gainBit, 8);
            if (frameCount == offsets.length) {
                offsets = Arrays.copyOf(offsets, frameCount * 2);
                sizes = Arrays.copyOf(sizes, frameCount * 2);
                gains = Arrays.copyOf(gains, frameCount * 2);
            }
            offsets[frameCount] = pos;
            sizes[frameCount] = size;
            gains[frameCount] = gain;
            maxGain = Math.max(maxGain, gain);
            frameCount++;
            pos += size;
        }
        if (frameCount == 0) throw new IOException("No MP3 frames in " + file);
        // For example, 1000 MPEG-1 frames at 44100 Hz give 1000 * 1152 * 1000 / 44100 = 26122 ms.
        durationMs = (int) ((long) frameCount * samplesPerFrame * 1000 / sampleRate);
        levels = new float[frameCount];
        for (int i = 0; i < frameCount; i++) {
            // When every gain is 0, the levels are 0 rather than a division by zero.
            levels[i] = maxGain == 0 ? 0 : gains[i] / (float) maxGain;
        }
    }

    private static int rate(int version, int rateIndex) {
        // MPEG-2 halves and MPEG-2.5 quarters the MPEG-1 rate, e.g. 44100 becomes 22050 or 11025.
        return SAMPLE_RATES_V1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }

    /**
     * Reads count bits, most significant first, from bit offset bit past start; bytes past the
     * data read as 0.
     */
    private static int readBits(byte[] data, int start, int bit, int count) {
        int value = 0;
        for (int i = bit; i < bit + count; i++) {
            int index = start + i / 8;
            int b = index < data.length ? data[index] & 0xff : 0;
            value = (value << 1) | ((b >> (7 - i % 8)) & 1);
        }
        return value;
    }

    @Override
    public String getExtension() {
        return "mp3";
    }

    @Override
    public String getMimeType() {
        return "audio/mpeg";
    }

    /** Copies the frames that lie wholly inside [startMs, endMs]; an end at the length takes the last frame. */
    @Override
    public int cut(int startMs, int endMs, File out) throws IOException {
        long frameMs1000 = (long) samplesPerFrame * 1000;
        // First whole frame, rounded up: at 44100 Hz a start of 1000 ms gives ceil(44100000 /
        // 1152000) = 39.
        int first = (int) (((long) startMs * sampleRate + frameMs1000 - 1) / frameMs1000);
        // End frame, exclusive and rounded down: 2000 ms gives 88200000 / 1152000 = 76, so frames
        // 39 to 75 are copied.
        int last = endMs >= durationMs ? frameCount : (int) ((long) endMs * sampleRate / frameMs1000);
        if (last <= first) throw new IOException("Selection holds no whole frame");
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream os = new FileOutputStream(out)) {
            for (int i = first; i < last; i++) {
                copy(in, offsets[i], sizes[i], os);
            }
        }
        // Length of what was copied: 37 frames give 37 * 1152000 / 44100 = 966 ms.
        return (int) ((long) (last - first) * frameMs1000 / sampleRate);
    }
}
