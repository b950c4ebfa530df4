/*
 * Records a synthetic microphone tone through the recorder screen under Robolectric and checks the
 * WAV file it writes, its MediaStore row and the on-screen timer. Tone feeds ShadowAudioRecord a
 * fixed number of 440 Hz samples and opens a latch once all of them have been read. record()
 * starts recording and waits on that latch, so a test stops recording only after every sample was
 * consumed. assertWavOfTone then parses the 44-byte header and compares each sample with
 * Tone.sample. The static RecordingActivity.openRecordingsTab flag is reset before each test and
 * must be true after a recording ends.
 */
package com.ralrodor.ring.tone.maker.creator.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.activities.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import devicestubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    /** A 440 Hz microphone tone of a fixed number of samples; then silence of no samples. */
    static class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Samples to serve in all; 44100 of them make one second.
         */
        final int total;
        /**
         * Samples handed out so far, which is also the index of the next sample.
         */
        int served;
        /**
         * Released on the first read after the last sample, which tells record() the recorder has
         * drained the tone.
         */
        final CountDownLatch done = new CountDownLatch(1);

        Tone(int total) {
            this.total = total;
        }

        static short sample(int i) {
            // Sample i of a 440 Hz sine at 44100 samples per second with amplitude 8000, well
            // inside the 16-bit range; assertWavOfTone recomputes it to check the file.
            return (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // Once drained, every read returns 0 samples after a 2 ms pause, which slows repeated
            // polling.
            if (served >= total) {
                done.countDown();
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            // Serves no more than was asked and no more than remains; for example, total 4410 and
            // size 4096 give 4096 and then 314.
            int n = Math.min(size, total - served);
            for (int i = 0; i < n; i++) data[offset + i] = sample(served + i);
            served += n;
            return n;
        }
    }

    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Audio Recorder");

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The flag is static and outlives a test, so it is set false here; the later assertTrue
        // checks then reflect this test's recording.
        RecordingActivity.openRecordingsTab = false;
    }

    private static Tone record(RecordingActivity activity, int samples) throws Exception {
        Tone tone = new Tone(samples);
        ShadowAudioRecord.setSource(tone);
        activity.findViewById(R.id.record_button).performClick();
        // Fails unless the recorder reads all samples within 10 s.
        assertTrue(tone.done.await(10, TimeUnit.SECONDS));
        return tone;
    }

    private static String time(RecordingActivity activity) {
        return ((TextView) activity.findViewById(R.id.recording_time)).getText().toString();
    }

    private static void assertWavOfTone(File file, int samples) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The file is a 44-byte header plus 2 bytes per mono 16-bit sample: 88200 samples give
        // 176444 bytes.
        assertEquals(44 + samples * 2, bytes.length);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        // The RIFF chunk size counts everything after the first 8 bytes.
        assertEquals(bytes.length - 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8, "US-ASCII"));
        // Offsets 20, 22, 24 and 34 hold format 1 (PCM), 1 channel, 44100 Hz and 16 bits.
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(bytes, 36, 4, "US-ASCII"));
        // Data chunk size; the samples follow at offset 44.
        assertEquals(samples * 2, b.getInt(40));
        for (int i = 0; i < samples; i++) assertEquals(Tone.sample(i), b.getShort(44 + 2 * i));
    }

    @Test
    public void launcherRecorderRecordsToneIntoRegisteredWavAndTimeAdvances() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.recorder_button).performClick();
        // idleFor lets any delayed start of the recorder screen run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RecordingActivity.class.getName(), started.getComponent().getClassName());
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class, started).setup().get();
        assertEquals("00:00", time(activity));

        // 88200 samples at 44100 Hz are 2 s, hence "00:02" on screen and 2000 ms in the MediaStore
        // row.
        record(activity, 88200);
        // A second of looper time lets the timer update its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:02", time(activity));
        // A second tap stops recording and writes the file.
        activity.findViewById(R.id.record_button).performClick();

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".wav"));
        assertWavOfTone(files[0], 88200);
        assertTrue(RecordingActivity.openRecordingsTab);
        // Finds the row by its bucket, the folder name, and checks that it points at the file with
        // the file's real size and the WAV mime type.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "duration", "_size", "mime_type"}, "bucket_display_name=?", new String[]{"Audio Recorder"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(files[0].getAbsolutePath(), c.getString(0));
            assertEquals(2000, c.getLong(1));
            assertEquals(files[0].length(), c.getLong(2));
            assertEquals("audio/x-wav", c.getString(3));
        }

        // A second recording starts its time again and goes to a second file.
        Tone second = new Tone(22050);
        ShadowAudioRecord.setSource(second);
        // 22050 samples are half a second; the timer must restart at 00:00 as soon as recording
        // starts.
        activity.findViewById(R.id.record_button).performClick();
        assertEquals("00:00", time(activity));
        assertTrue(second.done.await(10, TimeUnit.SECONDS));
        activity.findViewById(R.id.record_button).performClick();
        files = folder.listFiles();
        assertEquals(2, files.length);
        // The lengths differ (176444 against 44144 bytes), so the new recording did not overwrite
        // the first.
        assertNotEquals(files[0].length(), files[1].length());
    }

    @Test
    public void leavingWhileRecordingKeepsTheRecording() throws Exception {
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        record(controller.get(), 4410);
        // Leaving the screen mid-recording must still complete the WAV with all 4410 samples and
        // set the flag.
        controller.pause().stop().destroy();

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertWavOfTone(files[0], 4410);
        assertTrue(RecordingActivity.openRecordingsTab);
    }
}
