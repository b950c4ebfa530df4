/*
 * Robolectric tests of the ringtone set screen, started with the content URI of one saved clip.
 * setUp writes a 2048-byte file and inserts a media row with title, a 30500 ms duration and MIME
 * type. It registers that duration with the shadow media player for the same URI and sets the
 * editor's static last-saved title. Tests cover preview playback and the seek bar range, setting
 * the default ringtone, alarm and notification sounds, sharing, opening the contacts screen, the
 * write-settings access path and the home button.
 */
package com.ralrodor.ring.tone.maker.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrodor.ring.tone.maker.creator.Activity.LauncherActivity;
import com.ralrodor.ring.tone.maker.creator.Activity.RingtoneSetActivity;
import com.ralrodor.ring.tone.maker.creator.activities.ContactsActivity;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import devicestubs.MediaStoreProvider;

/** J12: the other version's set screen, started directly with a saved ringtone. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionSetTest {
    private Context app;
    /**
     * The URI returned by the insert; it is passed to the screen and is the value expected as the
     * system default sound after each set.
     */
    private Uri tone;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File dir = new File(app.getExternalFilesDir(null), "Music/ringtone_maker_ringtones");
        dir.mkdirs();
        File file = new File(dir, "cut.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", "cut");
        values.put("duration", 30500);
        values.put("mime_type", "audio/mpeg");
        tone = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // ShadowMediaPlayer can only prepare a data source it has media info for. MediaInfo(30500,
        // 0) gives a 30500 ms duration and no preparation delay, so playback starts at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(30500, 0));
        // Static field, set to the same title as the media row.
        RingtoneEditActivity.lastSavedTitle = "cut";
    }

    private RingtoneSetActivity start() {
        // The URI goes in as a string under the extra key the screen reads.
        Intent intent = new Intent(app, RingtoneSetActivity.class).putExtra("rintoneUri", tone.toString());
        return Robolectric.buildActivity(RingtoneSetActivity.class, intent).setup().get();
    }

    @Test
    public void previewSetShareAndContactsWork() {
        RingtoneSetActivity activity = start();
        assertEquals("cut", ((TextView) activity.findViewById(R.id.row_title)).getText().toString());

        activity.findViewById(R.id.play_song_button).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        // The seek bar counts whole seconds: 30500 ms / 1000 = 30 with integer division.
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());

        activity.findViewById(R.id.default_ringtone_button).performClick();
        // Each of the three buttons writes the tone as the system default for its type, and the
        // ringtone button also shows a success toast.
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getString(R.string.default_ringtone_success_message), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.alarm_ringtone_button).performClick();
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        activity.findViewById(R.id.notification_ringtone_button).performClick();
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        activity.findViewById(R.id.sharebutton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing wraps an ACTION_SEND intent carrying the tone URI as its stream inside a
        // chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(tone, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Contacts access is granted before the tap so that the next started intent is the
        // contacts screen itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        activity.findViewById(R.id.contact_ringtone_button).performClick();
        Intent contacts = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        // The contacts screen receives the tone URI as a string and the clip title.
        assertEquals(tone.toString(), contacts.getStringExtra("contactEdit"));
        assertEquals("cut", contacts.getStringExtra("title"));
    }

    /** A drag on the seek bar after an action stopped the clip does not seek the stopped player. */
    @Test
    public void seekBarDragAfterAStopLeavesThePlayerStopped() {
        RingtoneSetActivity activity = start();
        activity.findViewById(R.id.play_song_button).performClick();
        // EMULATE makes an out-of-state call move the shadow player to an error state instead of
        // throwing. A seek on the stopped player would therefore leave it not STOPPED.
        shadowOf(activity.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        activity.findViewById(R.id.default_ringtone_button).performClick();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Calls the listener directly with fromUser true, as a drag to 12 would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12, true);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.mediaPlayer).getState());
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsPageOpensAndTheResultSetsTheTone() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Denies the write-settings app op, so setting a default needs the system settings page
        // first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        RingtoneSetActivity activity = start();
        activity.findViewById(R.id.default_ringtone_button).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // While access is denied, no default ringtone is written.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Result code 0 is RESULT_CANCELED, so setting the tone must follow from the now-allowed
        // access rather than from the code.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void homeGoesBackToTheLauncher() {
        RingtoneSetActivity activity = start();
        View homeButton = activity.findViewById(R.id.home_button);
        // Sends a down and an up event rather than performClick, so a listener that reacts to
        // touch events sees a full press.
        homeButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        homeButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP and SINGLE_TOP, with no others added.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertTrue(activity.isFinishing());
        // Drains work queued by finishing so it runs within this test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
