package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A sound file the editor can cut without decoding it: an MP3 read by its frames, or a 16-bit PCM
 * WAV. It gives the length, a level (0..1) per equal slice of time, and writes a section of itself
 * as a new file of the same format.
 */
public abstract class SoundFile {

    protected int durationMs;
    protected float[] levels;

    /** Opens an MP3 or WAV file by its first bytes; throws IOException if it is neither or broken. */
    public static SoundFile open(File file) throws IOException {
        byte[] head = new byte[4];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            if (raf.read(head) == 4 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F') {
                return new WavFile(file);
            }
        }
        return new Mp3File(file);
    }

    public int getDurationMs() {
        return durationMs;
    }

    public float[] getLevels() {
        return levels;
    }

    public abstract String getExtension();

    public abstract String getMimeType();

    /**
     * Writes the part between startMs and endMs to out and returns the written length in ms.
     * Throws IOException when that part holds no whole frame.
     */
    public abstract int cut(int startMs, int endMs, File out) throws IOException;

    static void copy(RandomAccessFile in, long offset, long length, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        in.seek(offset);
        while (length > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n < 0) throw new IOException("Unexpected end of file");
            out.write(buffer, 0, n);
            length -= n;
        }
    }

    static void readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = in.read(buffer, done, length - done);
            if (n < 0) throw new IOException("Unexpected end of file");
            done += n;
        }
    }
}
