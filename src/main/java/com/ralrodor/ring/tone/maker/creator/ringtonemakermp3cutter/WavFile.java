/*
 * Reads a WAV file in two passes and cuts it by byte copy. The constructor first walks the RIFF
 * chunks to check the fmt chunk and find the data chunk. It then streams the sample data once to
 * fill levels. dataOffset, blockAlign, frameCount and sampleRate are shared with cut, which maps
 * milliseconds to frame indexes and copies those raw bytes after a new header.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A 16-bit PCM WAV file. Its level is the peak sample of each 20 ms block; a cut copies whole
 * sample frames under a new 44-byte header.
 */
public class WavFile extends SoundFile {

    private final File file;
    private int channels;
    private int sampleRate;
    private int blockAlign;
    /**
     * Byte position of the first sample in the file.
     */
    private long dataOffset;
    /**
     * Number of whole frames, one sample for each channel.
     */
    private long frameCount;

    public WavFile(File file) throws IOException {
        this.file = file;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[12];
            raf.readFully(header);
            if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
                throw new IOException("Not a WAV file");
            }
            long pos = 12;
            long dataSize = -1;
            byte[] chunk = new byte[8];
            // The walk stops at the data chunk, or when fewer than 8 bytes remain for a chunk
            // header. A data chunk before fmt leaves sampleRate at 0, which fails the check after
            // the loop.
            while (dataSize < 0 && pos + 8 <= raf.length()) {
                raf.seek(pos);
                raf.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                // The chunk size is an unsigned 32-bit value, so the mask keeps sizes above 2^31
                // positive.
                long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if (id.equals("fmt ")) {
                    // Only the first 16 bytes of fmt are read. Any extension bytes are skipped
                    // when pos advances by size.
                    byte[] fmt = new byte[16];
                    raf.readFully(fmt);
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    int format = b.getShort(0);
                    channels = b.getShort(2);
                    sampleRate = b.getInt(4);
                    blockAlign = b.getShort(12);
                    // Format 1 is PCM, and 16 bits must give 2 bytes per channel. For example,
                    // stereo means a blockAlign of 4.
                    if (format != 1 || b.getShort(14) != 16 || channels < 1 || blockAlign != channels * 2 || sampleRate <= 0) {
                        throw new IOException("Only 16-bit PCM WAV files are supported");
                    }
                } else if (id.equals("data")) {
                    dataOffset = pos + 8;
                    // The size is clipped to the bytes actually present in a truncated file.
                    dataSize = Math.min(size, raf.length() - dataOffset);
                }
                // Chunks are padded to even length. A 17-byte chunk moves pos forward by 8 + 17 +
                // 1.
                pos += 8 + size + (size & 1);
            }
            if (sampleRate == 0 || dataSize < 0) throw new IOException("WAV file without fmt or data chunk");
            // A partial frame at the end is dropped.
            frameCount = dataSize / blockAlign;
        }
        if (frameCount == 0) throw new IOException("WAV file holds no samples");
        // Rounds down. For example, 88200 frames at 44100 Hz give 2000 ms.
        durationMs = (int) (frameCount * 1000 / sampleRate);
        // Frames per 20 ms, for example 44100 / 50 = 882. The minimum of 1 covers rates below 50
        // Hz.
        int block = Math.max(1, sampleRate / 50);
        // Rounds up, so a short last block still gets a level. 88200 frames make 100 levels, and
        // 88201 make 101.
        levels = new float[(int) ((frameCount + block - 1) / block)];
        byte[] buffer = new byte[block * blockAlign];
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            long skip = dataOffset;
            while (skip > 0) skip -= in.skip(skip);
            for (int i = 0; i < levels.length; i++) {
                // The last block can be shorter than block.
                int frames = (int) Math.min(block, frameCount - (long) i * block);
                readFully(in, buffer, frames * blockAlign);
                int peak = 0;
                for (int f = 0; f < frames; f++) {
                    for (int c = 0; c < channels; c++) {
                        int at = f * blockAlign + c * 2;
                        // Builds a little-endian sample from the unsigned low byte and the
                        // sign-carrying high byte. The sample -32768 gives an absolute value of
                        // 32768, which is level 1.0.
                        peak = Math.max(peak, Math.abs((short) ((buffer[at] & 0xff) | (buffer[at + 1] << 8))));
                    }
                }
                levels[i] = peak / 32768f;
            }
        }
    }

    @Override
    public String getExtension() {
        return "wav";
    }

    @Override
    public String getMimeType() {
        return "audio/x-wav";
    }

    /** Copies the sample frames from startMs up to (not including) endMs. */
    @Override
    public int cut(int startMs, int endMs, File out) throws IOException {
        // Rounds down to a frame. For example, 1500 ms at 44100 Hz is frame 66150.
        long first = (long) startMs * sampleRate / 1000;
        // An end at the full length takes every frame, including those that the rounded-down
        // durationMs leaves out.
        long last = endMs >= durationMs ? frameCount : (long) endMs * sampleRate / 1000;
        // At low rates two close times can land on the same frame. For example, at 500 Hz, 0 ms
        // and 1 ms both map to frame 0.
        if (last <= first) throw new IOException("Selection holds no samples");
        long dataSize = (last - first) * blockAlign;
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream os = new FileOutputStream(out)) {
            os.write(header(channels, sampleRate, dataSize));
            copy(in, dataOffset + first * blockAlign, dataSize, os);
        }
        // Reports the length of the frames actually copied.
        return (int) ((last - first) * 1000 / sampleRate);
    }

    /** The 44-byte RIFF/WAVE header of 16-bit PCM with the given data size. */
    public static byte[] header(int channels, int sampleRate, long dataSize) throws IOException {
        int blockAlign = channels * 2;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes, so it is 36 header bytes plus the
        // data.
        h.put("RIFF".getBytes("US-ASCII")).putInt((int) (36 + dataSize)).put("WAVE".getBytes("US-ASCII"));
        // The byte rate written here is sampleRate times blockAlign, for example 44100 × 4 =
        // 176400 for stereo.
        h.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) 16);
        h.put("data".getBytes("US-ASCII")).putInt((int) dataSize);
        return h.array();
    }
}
