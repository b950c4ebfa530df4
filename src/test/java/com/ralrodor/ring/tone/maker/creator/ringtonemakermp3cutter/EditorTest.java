/*
 * Builds synthetic MP3 and WAV files whose frames and samples carry their own index, then opens
 * them in RingtoneEditActivity or SoundFile. The tests check cut boundaries byte for byte, the
 * saved MediaStore row, the next screen, marker editing by touch and typing, refusals and preview
 * playback. mp3 stamps each frame's number into its last two bytes and gives it a rising global
 * gain, so a test can read which frames survived and what levels came out. open and save drive the
 * screen as a user would, and row finds the saved entry in the provider registered in setUp.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.activities.RingtoneSetActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import devicestubs.MediaStoreProvider;

/**
 * The qualifiers fix a 360 by 640 dp xhdpi screen so the waveform gets a nonzero width, which the
 * drag test needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {

    /**
     * Each frame holds 1152 samples at 44100 Hz, so it lasts about 26.122 ms; the millisecond
     * figures in the tests follow from this.
     */
    static final int FRAME = 417; // MPEG-1 Layer III, 128 kbit/s, 44100 Hz, no padding: 26.12 ms

    /**
     * Saved sections land here, named after the typed name plus the source's extension, and row
     * queries by this folder's bucket name.
     */
    private final File FOLDER = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "ringtone_maker_ringtones");

    /**
     * An MP3 behind an ID3v2 tag and an Info frame that counts the audio frames: frame i has global
     * gain 100 + i % 100 and ends with its number.
     */
    public static File mp3(String name, int frames, int junkAfter) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A ten-byte ID3v2 header whose size byte, 20, matches the twenty zero bytes of tag body
        // written next, so skipping the tag by its size lands on the Info frame.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
        out.write(new byte[20]);
        byte[] info = new byte[FRAME];
        // The Info frame is a full 417-byte frame with "Info" at offset 36, followed by flag 1 and
        // the audio frame count; the tests expect it not to be counted as audio.
        ByteBuffer.wrap(info).put(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0}).position(36).put("Info".getBytes()).putInt(1).putInt(frames);
        out.write(info);
        for (int i = 0; i < frames; i++) {
            byte[] frame = new byte[FRAME];
            frame[0] = (byte) 0xff;
            frame[1] = (byte) 0xfb;
            frame[2] = (byte) 0x90;
            // Gains run from 100 to 199 and repeat every 100 frames, so frame 0 has 100 and frame
            // 99 has 199, which the junk test expects as levels 100/199 and 1.
            int gain = 100 + i % 100;
            for (int b = 0; b < 8; b++) { // global_gain: bit 41 of the stereo side information
                // Bits count from the frame start, most significant first: for b = 0, bit 73 is
                // byte 9 under mask 0x40.
                int bit = 32 + 41 + b;
                if (((gain >> (7 - b)) & 1) != 0) frame[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
            // The frame number is written big-endian; tests read the low byte, so frame 39 shows
            // as 39.
            frame[FRAME - 2] = (byte) (i >> 8);
            frame[FRAME - 1] = (byte) i;
            out.write(frame);
            // Three stray bytes, one of them 0xff, follow frame junkAfter (-1 adds none); the
            // reader must get past them and still find every frame.
            if (i == junkAfter) out.write(new byte[]{0, 0x12, (byte) 0xff});
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** A 16-bit PCM WAV whose sample i of channel c is (short) (i * channels + c); a LIST chunk of odd size first. */
    static File wav(String name, int rate, int channels, int frames) throws IOException {
        // 44 header bytes plus 10 for the LIST chunk: 8 for its id and size and 2 of body.
        ByteBuffer b = ByteBuffer.allocate(44 + 10 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16);
        // The LIST chunk declares 1 byte but 2 follow, the RIFF pad byte for odd sizes, so a
        // reader that ignores padding would start one byte off at the data chunk.
        b.put("LIST".getBytes()).putInt(1).put(new byte[2]);
        b.put("data".getBytes()).putInt(frames * channels * 2);
        // Samples are interleaved by channel and each holds its running index cast to short, so
        // index 44100 wraps but still matches when the test casts the same way.
        for (int i = 0; i < frames * channels; i++) b.putShort((short) i);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    public static RingtoneEditActivity open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingtoneEditActivity.class).putExtra("editFile", file.getPath());
        RingtoneEditActivity activity = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the times and name as a user does, presses Save and returns the screen started next. */
    public static Intent save(RingtoneEditActivity activity, String start, String end, String name) {
        ((EditText) activity.findViewById(R.id.editor_start)).setText(start);
        ((EditText) activity.findViewById(R.id.editor_end)).setText(end);
        ((EditText) activity.findViewById(R.id.editor_name)).setText(name);
        activity.findViewById(R.id.editor_save).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Cursor row(String title) {
        // Finds the saved row by the folder's bucket name and the title, returning id, duration,
        // mime type and path.
        return RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "duration", "mime_type", "_data"}, "bucket_display_name=? AND title=?",
                new String[]{"ringtone_maker_ringtones", title}, null);
    }

    @Test
    public void mp3SectionIsSavedAsWholeFramesRegisteredAndSetScreenOpens() throws Exception {
        RingtoneEditActivity activity = open(mp3("song.mp3", 192, -1));
        // 192 frames × 26.122 ms is about 5015 ms, shown as 5.02 s.
        assertEquals("Length: 5.02 s", ((TextView) activity.findViewById(R.id.editor_length)).getText().toString());

        Intent next = save(activity, "1.0", "3.0", "Tone A");

        byte[] saved = Files.readAllBytes(new File(FOLDER, "Tone A.mp3").toPath());
        // Frame 38 starts at 992.6 ms, before 1.0 s, and frame 39 at 1018.8 ms; frame 113 ends at
        // 2977.9 ms and frame 114 at 3003.9 ms, past 3.0 s, so 113 − 39 + 1 = 75 frames.
        assertEquals(75 * FRAME, saved.length); // frames 39..113: those wholly inside 1.0 s .. 3.0 s
        assertEquals(39, saved[FRAME - 1]);
        assertEquals(113, saved[saved.length - 1]);
        try (Cursor c = row("Tone A")) {
            assertTrue(c.moveToFirst());
            // The stored duration is the kept frames' length, 75 × 26.122 ≈ 1959 ms, not the typed
            // 2000.
            assertEquals(1959, c.getInt(1));
            assertEquals("audio/mpeg", c.getString(2));
            assertEquals(RingtoneSetActivity.class.getName(), next.getComponent().getClassName());
            // The extra "rintoneUri" carries the new row's uri, its _id appended to the external
            // audio uri.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + c.getLong(0), next.getStringExtra("rintoneUri"));
        }
        assertEquals("Tone A", next.getStringExtra("title"));
        assertEquals("Tone A", RingtoneEditActivity.lastSavedTitle);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wavSectionKeepsExactSamplesUnderNewHeader() throws Exception {
        RingtoneEditActivity activity = open(wav("rec.wav", 44100, 1, 5 * 44100));
        Intent next = save(activity, "1.0", "3.0", "Tone B");

        ByteBuffer saved = ByteBuffer.wrap(Files.readAllBytes(new File(FOLDER, "Tone B.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // WAV cuts are exact: 1.0 to 3.0 s at 44100 Hz keeps samples 44100 through 132299, 88200
        // samples of 2 bytes each, under a fresh 44-byte header without the LIST chunk.
        assertEquals(44 + 88200 * 2, saved.capacity());
        assertEquals(36 + 88200 * 2, saved.getInt(4));
        assertEquals(88200 * 2, saved.getInt(40));
        assertEquals((short) 44100, saved.getShort(44));
        assertEquals((short) 132299, saved.getShort(saved.capacity() - 2));
        try (Cursor c = row("Tone B")) {
            assertTrue(c.moveToFirst());
            assertEquals(2000, c.getInt(1));
        }
        assertEquals("Tone B", next.getStringExtra("title"));
    }

    @Test
    public void wavCutKeepsChannelsAndRejectsEmptySpans() throws Exception {
        SoundFile stereo = SoundFile.open(wav("st.wav", 8000, 2, 8000));
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.wav");
        // 250 to 750 ms at 8000 Hz is frames 2000 to 5999, 4000 frames of 4 bytes each; cut
        // returns the kept length in ms.
        assertEquals(500, stereo.cut(250, 750, out));
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Channels at 22, byte rate at 28 (8000 × 2 × 2) and block align at 32 are written for two
        // channels.
        assertEquals(2, b.getShort(22));
        assertEquals(8000 * 4, b.getInt(28));
        assertEquals(4, b.getShort(32));
        assertEquals(44 + 4000 * 4, b.capacity());
        assertEquals((short) 4000, b.getShort(44)); // frame 2000, left channel
        try {
            stereo.cut(100, 100, out);
            throw new AssertionError("empty span accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void mp3FramesAreFoundPastTagAndJunkAndCutOnlyWhole() throws Exception {
        SoundFile sound = SoundFile.open(mp3("junk.mp3", 120, 10));
        assertEquals(120, sound.getLevels().length);
        // 120 × 1152 × 1000 / 44100 in int arithmetic is 3134, truncated from 3134.69.
        assertEquals(120 * 1152 * 1000 / 44100, sound.getDurationMs());
        assertEquals(100 / 199f, sound.getLevels()[0], 1e-6);
        assertEquals(1f, sound.getLevels()[99], 1e-6);
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.mp3");
        assertEquals(3134, sound.cut(0, sound.getDurationMs(), out)); // to the end: all 120 frames
        assertEquals(120 * FRAME, out.length());
        try {
            // The span is 20 ms, shorter than one 26.12 ms frame, so no frame can lie wholly
            // inside it.
            sound.cut(30, 50, out); // inside frames 1 and 2, holding none whole
            throw new AssertionError("part of a frame accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void markersMoveByDragOrTypingAndEndBeforeStartIsRefused() throws Exception {
        RingtoneEditActivity activity = open(mp3("drag.mp3", 192, -1));
        View waveform = activity.findViewById(R.id.editor_waveform);
        EditText start = activity.findViewById(R.id.editor_start);
        EditText end = activity.findViewById(R.id.editor_end);
        float width = waveform.getWidth();
        assertTrue(width > 0);

        // The waveform spans about 5015 ms across its width, so 0.4 × 5015 ≈ 2006 ms shows as
        // 2.01, and 0.6 later gives 3.01.
        touch(waveform, MotionEvent.ACTION_DOWN, 0);
        touch(waveform, MotionEvent.ACTION_MOVE, width * 0.4f);
        touch(waveform, MotionEvent.ACTION_UP, width * 0.4f);
        assertEquals("2.01", start.getText().toString());
        start.setText("2.0"); // the end still shows the rounded length, which stays the length
        assertNull(start.getError());
        // The end marker is grabbed at the right edge; 0.2 of the width is about 1003 ms, before
        // the 2.0 s start, so the end stays at 5.02.
        touch(waveform, MotionEvent.ACTION_DOWN, width);
        touch(waveform, MotionEvent.ACTION_MOVE, width * 0.2f); // end before start: not taken
        assertEquals("5.02", end.getText().toString());
        touch(waveform, MotionEvent.ACTION_MOVE, width * 0.6f);
        assertEquals("3.01", end.getText().toString());

        // A typed end before the start gets an error, while 2.5 is accepted and becomes the end a
        // later save uses.
        end.setText("1.5");
        assertNotNull(end.getError());
        end.setText("2.5");
        assertNull(end.getError());
        // "abc" cannot be parsed, so the field shows an error, yet Save still uses the last
        // accepted end, 2.5 s; frame 94 ends at 2481.6 ms and frame 95 at 2507.8 ms, so frames 39
        // to 94 make 56.
        Intent next = save(activity, "1.0", "abc", "Bad");
        assertNotNull(((EditText) activity.findViewById(R.id.editor_end)).getError());
        assertEquals(56 * FRAME, new File(FOLDER, "Bad.mp3").length()); // kept 1.0 .. 2.5 s: frames 39..94
        assertNotNull(next);
    }

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        RingtoneEditActivity activity = open(mp3("noname.mp3", 100, -1));
        // A name of only spaces counts as empty: nothing starts, the editor stays open and no
        // blank-named ".mp3" is written.
        assertNull(save(activity, "1.0", "2.0", "   "));
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(new File(FOLDER, ".mp3").exists());
    }

    @Test
    public void unreadableFileShowsMessageAndCloses() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.mp3");
        Files.write(text.toPath(), "just some text, no audio".getBytes());
        File eightBit = wav("8bit.wav", 8000, 1, 100);
        byte[] bytes = Files.readAllBytes(eightBit.toPath());
        // Byte 34 is the bits-per-sample field that wav wrote as 16; setting it to 8 makes a WAV
        // the reader refuses, just like the plain-text file.
        bytes[34] = 8;
        Files.write(eightBit.toPath(), bytes);
        for (File file : new File[]{text, eightBit}) {
            ShadowToast.reset();
            RingtoneEditActivity activity = open(file);
            assertEquals("This file cannot be read", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void previewPlaysTheSectionThenStops() throws Exception {
        File file = mp3("preview.mp3", 192, -1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5015, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // The create listener captures the player the screen makes, so the test can check it even
        // after release.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        RingtoneEditActivity activity = open(file);
        ((EditText) activity.findViewById(R.id.editor_start)).setText("1.0");
        ((EditText) activity.findViewById(R.id.editor_end)).setText("2.0");
        Button play = activity.findViewById(R.id.editor_play);

        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(created[0].isPlaying());
        assertEquals("Stop", play.getText().toString());
        // Playback starts from the 1.0 s start, so 600 ms later the position is past 1.5 s and,
        // still short of 2.0 s, the player is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(created[0].getCurrentPosition() >= 1500);
        assertTrue(created[0].isPlaying());
        // After 1100 ms in all, the 2.0 s end has passed, so the player has been stopped and
        // released (END) and the button label is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Play selection", play.getText().toString());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
    }
}
