/*
 * A tap on the record button alternates between startRecording and stopRecording, and onStop also
 * stops a running take. startRecording opens the file with a WAV header and starts the microphone
 * and a reader thread, which appends samples and adds to dataBytes until the recording flag drops.
 * stopRecording joins that thread, patches the header with the final byte count and inserts a
 * MediaStore row. While recording, a main-thread tick redraws the elapsed time computed from
 * dataBytes.
 */
package com.ralrodor.ring.tone.maker.creator.audiorecorder;

import android.content.ContentValues;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.app.MainApplication;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.WavFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the microphone into a 16-bit mono PCM WAV file in Music/Audio Recorder and registers it
 * in MediaStore, so Creations' "Recording Files" tab lists it and the editor can open it.
 */
public class RecordingActivity extends AppCompatActivity {

    /** Set after a recording is saved, so Creations opens on its recordings tab. */
    public static boolean openRecordingsTab = false;

    /**
     * Sample rate in Hz, used for the recorder, the header and durationMs alike.
     */
    static final int SAMPLE_RATE = 44100;
    private static final long TICK_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Button recordButton;
    private TextView timeText;
    private TextView statusText;

    private AudioRecord audioRecord;
    private Thread readerThread;
    private RandomAccessFile output;
    private File outputFile;
    /**
     * Volatile because the main thread sets recording while the reader thread loops on it, and the
     * reader thread adds to dataBytes while the main thread reads it for the timer.
     */
    private volatile boolean recording;
    private volatile long dataBytes;

    /**
     * Reposts itself every TICK_MS while recording; stopRecording removes it and then draws the
     * final time once.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showElapsed();
            if (recording) handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        recordButton = findViewById(R.id.record_button);
        timeText = findViewById(R.id.recording_time);
        statusText = findViewById(R.id.recording_status);
        recordButton.setOnClickListener(v -> {
            if (recording) stopRecording();
            else startRecording();
        });
        showElapsed();
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends the recording and keeps what was recorded.
        if (recording) stopRecording();
        super.onStop();
    }

    private void startRecording() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least 100 ms of audio: 44100 / 10 = 4410 samples, times 2 bytes each = 8820 bytes,
        // when the platform minimum is smaller.
        int bufferSize = Math.max(minBuffer, SAMPLE_RATE / 10 * 2);
        // Cleared first so the failure path below deletes only a file made by this attempt.
        outputFile = null;
        try {
            outputFile = newRecordingFile();
            output = new RandomAccessFile(outputFile, "rw");
            output.setLength(0);
            // The header's data length is written as 0 here; stopRecording rewrites it with the
            // final count.
            output.write(WavFile.header(1, SAMPLE_RATE, 0));
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // Turns a recorder that could not open into an IOException, so it takes the same
            // cleanup path.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IOException("microphone not available");
            audioRecord.startRecording();
        } catch (IOException | RuntimeException e) {
            // Any failure releases what was opened, deletes the partial file and leaves the screen
            // idle, with recording still false.
            e.printStackTrace();
            releaseRecorder();
            closeOutput();
            if (outputFile != null) outputFile.delete();
            Toast.makeText(this, R.string.recording_failed, Toast.LENGTH_LONG).show();
            return;
        }
        dataBytes = 0;
        recording = true;
        // Local copies go to the thread, since releaseRecorder and closeOutput null these fields.
        final AudioRecord record = audioRecord;
        final RandomAccessFile out = output;
        readerThread = new Thread(() -> readMicrophone(record, out, bufferSize), "recorder");
        readerThread.start();
        recordButton.setText(R.string.recording_stop);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.recorder_stop, 0, 0);
        statusText.setText(R.string.recording_in_progress);
        showElapsed();
        handler.postDelayed(tick, TICK_MS);
    }

    /** Background thread: copies the microphone's samples to the file, little-endian. */
    private void readMicrophone(AudioRecord record, RandomAccessFile out, int bufferSize) {
        // One buffer's worth of 16-bit samples, e.g. 8820 bytes gives 4410 shorts, and twice as
        // many bytes to write them out.
        short[] samples = new short[bufferSize / 2];
        byte[] bytes = new byte[samples.length * 2];
        try {
            while (recording) {
                int n = record.read(samples, 0, samples.length);
                // A negative count is an error code from AudioRecord and ends the loop.
                if (n < 0) break;
                for (int i = 0; i < n; i++) {
                    // Low byte first: a sample of 0x1234 is written as 0x34, then 0x12.
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                out.write(bytes, 0, n * 2);
                dataBytes += n * 2;
            }
        } catch (IOException e) {
            // A write error ends the thread; bytes already written stay in the file.
            e.printStackTrace();
        }
    }

    private void stopRecording() {
        // Dropping the flag first lets the reader loop end after its current read, and removing
        // the tick keeps the timer from reposting.
        recording = false;
        handler.removeCallbacks(tick);
        try {
            // Waiting for the reader before releasing the recorder and patching the header keeps
            // it from reading a released recorder and makes dataBytes final.
            readerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        releaseRecorder();
        try {
            // Rewrites the header in place at offset 0 with the real data length.
            output.seek(0);
            output.write(WavFile.header(1, SAMPLE_RATE, dataBytes));
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeOutput();
        showElapsed();
        recordButton.setText(R.string.recording_start);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.recorder_record, 0, 0);
        // When the insert fails the file stays on disk, the status shows the failure and
        // openRecordingsTab is left unset.
        if (getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaValues()) == null) {
            statusText.setText(R.string.recording_failed);
            return;
        }
        openRecordingsTab = true;
        String where = getString(R.string.recording_saved, outputFile.getAbsolutePath());
        statusText.setText(where);
        Toast.makeText(this, where, Toast.LENGTH_LONG).show();
    }

    private ContentValues mediaValues() {
        String name = outputFile.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outputFile.getAbsolutePath());
        // Drops the four-character ".wav" suffix for the title.
        values.put(MediaStore.MediaColumns.TITLE, name.substring(0, name.length() - 4));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        values.put(MediaStore.MediaColumns.SIZE, outputFile.length());
        values.put(MediaStore.Audio.AudioColumns.DURATION, durationMs());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, getString(R.string.app_name));
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, outputFile.lastModified() / 1000);
        return values;
    }

    private long durationMs() {
        // Two bytes per mono sample: 88200 bytes is 44100 samples, which is 1000 ms.
        return dataBytes / 2 * 1000 / SAMPLE_RATE;
    }

    private void showElapsed() {
        timeText.setText(MainApplication.formatDuration(this, durationMs()));
    }

    /** A new dated file in Music/Audio Recorder; a second one in the same second gets a number. */
    private File newRecordingFile() throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Audio Recorder");
        // A folder that cannot be made throws, which the catch in startRecording turns into the
        // failure toast.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("cannot create " + dir);
        String name = "Recording " + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
        File file = new File(dir, name + ".wav");
        // The first clash gets " (2)", the next " (3)", and so on until a free name is found.
        for (int i = 2; file.exists(); i++)
            file = new File(dir, name + " (" + i + ").wav");
        return file;
    }

    private void releaseRecorder() {
        // Returns at once when no recorder is open, so the failure path can call this whichever
        // step failed.
        if (audioRecord == null) return;
        try {
            // stop throws IllegalStateException on a recorder that never started; catching it lets
            // release still run.
            audioRecord.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        audioRecord.release();
        audioRecord = null;
    }

    private void closeOutput() {
        if (output == null) return;
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        output = null;
    }
}
