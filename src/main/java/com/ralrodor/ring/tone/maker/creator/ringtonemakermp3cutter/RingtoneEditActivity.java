/*
 * Runs the cut for a single file. onCreate parses it once through SoundFile.open, then keeps the
 * selection in startMs and endMs and mirrors it into the waveform markers and the two time fields.
 * Marker drags and typed times both pass through isValid before anything changes. A preview builds
 * a fresh MediaPlayer each time, and previewTick polls it so it ends at endMs. save hands the
 * range to SoundFile.cut, inserts the result into MediaStore, and passes the new Uri and title on
 * to RingtoneSetActivity.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.activities.RingtoneSetActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The editor: opens the MP3 or WAV file named by the "editFile" extra, lets the user place the
 * start and end markers (by dragging on the levels or by typing the times), previews the section,
 * and saves it under a name into Music/ringtone_maker_ringtones, registered in MediaStore. Then the
 * set screen opens for the new file.
 */
public class RingtoneEditActivity extends Activity {

    /**
     * Subfolder created under the public Music directory; save writes every cut into it.
     */
    public static final String FOLDER = "ringtone_maker_ringtones";

    /** Title of the last saved ringtone (read by the other-version set screen). */
    public static String lastSavedTitle;

    private String path;
    private SoundFile sound;
    /**
     * Together with endMs this keeps 0 <= startMs < endMs <= duration, because every write first
     * passes isValid.
     */
    private int startMs;
    private int endMs;
    /**
     * True only while setSelection writes the fields. Each setText fires afterTextChanged, and
     * this flag makes TimeWatcher skip those writes.
     */
    private boolean showingTimes;
    private WaveformView waveform;
    private EditText startText;
    private EditText endText;
    private EditText nameText;
    private Button playButton;
    /**
     * Non-null exactly while a preview runs. togglePreview uses this to choose between starting
     * and stopping.
     */
    private MediaPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable previewTick = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            // Polls every 20 ms, so playback can run up to about one tick past endMs. For example,
            // with endMs 5000, a tick at 4990 ms lets it go on, and the next tick near 5010 ms
            // stops it.
            if (!player.isPlaying() || player.getCurrentPosition() >= endMs) {
                stopPreview();
            } else {
                handler.postDelayed(this, 20);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null, and new File(null) throws NullPointerException, which the
        // catch below turns into the toast and finish.
        path = getIntent().getStringExtra("editFile");
        try {
            sound = SoundFile.open(new File(path));
        } catch (Exception e) {
            Toast.makeText(this, R.string.editor_cannot_read, Toast.LENGTH_LONG).show();
            finish();
            // Returns before setContentView, so the view fields stay null. onPause still runs
            // after finish, which is why stopPreview checks playButton for null.
            return;
        }
        setContentView(R.layout.activity_ringtone_edit);
        waveform = findViewById(R.id.editor_waveform);
        startText = findViewById(R.id.editor_start);
        endText = findViewById(R.id.editor_end);
        nameText = findViewById(R.id.editor_name);
        playButton = findViewById(R.id.editor_play);

        String fileName = new File(path).getName();
        ((TextView) findViewById(R.id.editor_file_name)).setText(fileName);
        ((TextView) findViewById(R.id.editor_length)).setText(getString(R.string.editor_length, seconds(sound.getDurationMs())));
        int dot = fileName.lastIndexOf('.');
        // The default name drops the extension only when a dot follows the first character.
        // "song.mp3" gives "song ringtone", while ".hidden" gives ".hidden ringtone".
        nameText.setText((dot > 0 ? fileName.substring(0, dot) : fileName) + " ringtone");

        waveform.setSound(sound.getLevels(), sound.getDurationMs());
        // A drag changes only one end and keeps the other. A start marker dragged past the end
        // fails isValid, so the markers stay put.
        waveform.setMarkerListener((start, ms) -> setSelection(start ? ms : startMs, start ? endMs : ms));
        // The selection starts as the whole file.
        setSelection(0, sound.getDurationMs());
        startText.addTextChangedListener(new TimeWatcher(startText));
        endText.addTextChangedListener(new TimeWatcher(endText));
        playButton.setOnClickListener(v -> togglePreview());
        findViewById(R.id.editor_save).setOnClickListener(v -> save());
    }

    private static String seconds(int ms) {
        // Locale.US forces a '.' decimal point, which Double.parseDouble in typedMs can read back.
        // For example, 1234 ms gives "1.23".
        return String.format(Locale.US, "%.2f", ms / 1000.0);
    }

    /** Takes the selection if 0 <= start < end <= length, and shows it; else keeps the old one. */
    private void setSelection(int start, int end) {
        if (!isValid(start, end)) return;
        startMs = start;
        endMs = end;
        waveform.setMarkers(start, end);
        showingTimes = true;
        startText.setText(seconds(start));
        endText.setText(seconds(end));
        startText.setError(null);
        endText.setError(null);
        showingTimes = false;
    }

    private boolean isValid(int start, int end) {
        // end must be strictly greater than start, so a zero-length selection is refused.
        return start >= 0 && end > start && end <= sound.getDurationMs();
    }

    /** Applies typed times to the markers; times that are not accepted mark the field. */
    private class TimeWatcher implements TextWatcher {
        private final EditText field;

        TimeWatcher(EditText field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (showingTimes) return;
            try {
                // Both fields are read, not only the edited one, because validity depends on the
                // pair.
                int start = typedMs(startText, startMs);
                int end = typedMs(endText, endMs);
                if (isValid(start, end)) {
                    startMs = start;
                    endMs = end;
                    waveform.setMarkers(start, end);
                    startText.setError(null);
                    endText.setError(null);
                    return;
                }
            } catch (NumberFormatException ignored) {
            }
            // Reached for text that will not parse, such as "" or "1.2.3", and for a pair that
            // fails isValid. Only the edited field is marked, and the markers keep their old
            // times.
            field.setError(getString(R.string.editor_bad_times));
        }
    }

    /** The field's time in ms; the text shown for the current time (rounded) keeps that exact time. */
    private static int typedMs(EditText field, int currentMs) {
        String text = field.getText().toString();
        // Without the equality check, an untouched field would drift. startMs 1234 shows as
        // "1.23", which parses back to 1230.
        return text.equals(seconds(currentMs)) ? currentMs : (int) Math.round(Double.parseDouble(text) * 1000);
    }

    private void togglePreview() {
        // Any tap during a preview stops it.
        if (player != null) {
            stopPreview();
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // prepare blocks the main thread until the file is ready; a failure here goes to the
            // catch.
            player.prepare();
            // Playback starts at the start marker; previewTick cuts it off at the end marker.
            player.seekTo(startMs);
            player.start();
        } catch (Exception e) {
            // Releases the half-built player and restores the button label.
            stopPreview();
            Toast.makeText(this, R.string.play_error, Toast.LENGTH_SHORT).show();
            return;
        }
        playButton.setText(R.string.editor_stop);
        handler.post(previewTick);
    }

    private void stopPreview() {
        // The tick is removed first, so no queued tick runs after the player is released.
        handler.removeCallbacks(previewTick);
        if (player != null) {
            try {
                // stop throws IllegalStateException on a player that never got prepared, as after
                // a failed togglePreview. release must still run.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        if (playButton != null) playButton.setText(R.string.editor_play);
    }

    private void save() {
        String title = nameText.getText().toString().trim();
        if (title.isEmpty()) {
            Toast.makeText(this, R.string.editor_name_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        stopPreview();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER);
        dir.mkdirs();
        File out = new File(dir, title + "." + sound.getExtension());
        // Picks the first free name. If "Bell.mp3" exists, this tries "Bell 2.mp3", then "Bell
        // 3.mp3", and so on.
        for (int n = 2; out.exists(); n++) {
            out = new File(dir, title + " " + n + "." + sound.getExtension());
        }
        String name = out.getName();
        // The title is derived again from the chosen file, so it becomes "Bell 2" rather than
        // "Bell".
        title = name.substring(0, name.length() - sound.getExtension().length() - 1);
        Uri uri;
        try {
            // The stored duration is the length that cut reports as written, not endMs minus
            // startMs.
            int duration = sound.cut(startMs, endMs, out);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, sound.getMimeType());
            values.put(MediaStore.MediaColumns.SIZE, out.length());
            // MediaStore expects DATE_MODIFIED in seconds, hence the division of milliseconds by
            // 1000.
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, getString(R.string.app_name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, 1);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert is treated like any other failure, so the catch deletes the written
            // file.
            if (uri == null) throw new IOException("MediaStore did not take " + out);
        } catch (Exception e) {
            // Leaves no file on disk without a MediaStore row.
            out.delete();
            Toast.makeText(this, R.string.editor_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Set only once the file and its row both exist.
        lastSavedTitle = title;
        Toast.makeText(this, R.string.ringtoneSaved, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, RingtoneSetActivity.class);
        intent.putExtra("rintoneUri", uri.toString());
        intent.putExtra("title", title);
        startActivity(intent);
        // Finishing the editor means back from the set screen does not return here.
        finish();
    }

    @Override
    protected void onPause() {
        // Stops the preview whenever the screen loses focus, so audio does not keep playing behind
        // other screens.
        stopPreview();
        super.onPause();
    }
}
