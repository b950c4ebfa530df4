/*
 * Drives the ringtone set screen under Robolectric and checks playback, setting defaults, sharing,
 * contacts and navigation. The screen is opened with the intent the editor returns after saving a
 * 3.996 s clip. setUp installs the MediaStore stub provider and a fixed 3996 ms duration for every
 * media source before that save, and keeps the saved tone's URI for the assertions. Each test
 * builds a fresh activity through open(), acts on its views, and reads the outcome through
 * Robolectric shadows: the next started activity, the latest toast, the shadow player's state and
 * the system default URIs. Time only moves when a test advances the shadow clock and runs main
 * looper tasks by hand.
 */
package com.ralrodor.ring.tone.maker.creator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.EditorTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import devicestubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class RingtoneSetTest {

    /**
     * Result of EditorTest.save; it is passed unchanged as the launch intent of every activity
     * under test.
     */
    private Intent saved;
    /**
     * Read from the result's "rintoneUri" extra; each default, share stream and contacts extra is
     * compared against it.
     */
    private Uri uri;

    /** The set screen as the editor opens it, after saving 0 .. 4 s (3.996 s of whole frames) of a song. */
    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Every data source reports 3996 ms with no preparation delay, so the seek bar numbers
        // below follow from 3996.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3996, 0));
        saved = EditorTest.save(EditorTest.open(EditorTest.mp3("song.mp3", 192, -1)), "0", "4.0", "Set A");
        uri = Uri.parse(saved.getStringExtra("rintoneUri"));
    }

    private RingtoneSetActivity open() {
        // setup() runs create, start and resume, so the views and the screen's first player exist
        // when it returns.
        return Robolectric.buildActivity(RingtoneSetActivity.class, saved).setup().get();
    }

    private static Intent next() {
        // Pops the next intent any component started through the application; it is null once none
        // is pending, which setsEachDefaultAtOnceWhenAllowed relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int icon(ImageButton button) {
        // Resource id the button's current drawable was created from, so tests can tell the play
        // icon from the pause icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Runs a few queued tasks (idle() would never end: the progress loop reposts itself at once). */
    private static void runTasks() {
        // Five single runs are enough here for the progress update posted after each clock
        // advance, and a fixed count bounds the self-reposting loop.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void showsTitleAndPlayPauseMovesSeekBar() {
        RingtoneSetActivity activity = open();
        assertEquals("Set A", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        ImageButton play = activity.findViewById(R.id.play_button);
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // Nothing reposts itself before playback starts, so idle() ends here and flushes what
        // setup posted.
        shadowOf(Looper.getMainLooper()).idle();

        play.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, icon(play));
        // The seek bar counts whole seconds: 3996 ms gives a max of 3, and 2100 ms played gives
        // progress 2.
        assertEquals(3, seekBar.getMax());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        runTasks();
        assertEquals(2, seekBar.getProgress());

        play.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, icon(play));
        play.performClick(); // resumes where it paused
        // 2100 + 1000 = 3100 ms played, so progress reads 3.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        runTasks();
        assertEquals(3, seekBar.getProgress()); // still playing its last 896 ms
        assertTrue(activity.mediaPlayer.isPlaying());
        ShadowSystemClock.advanceBy(Duration.ofMillis(896));
        runTasks();
        assertEquals(0, seekBar.getProgress()); // reached the end: stopped and rewound
        assertEquals(R.drawable.play, icon(play));
    }

    /** Play releases the player it replaces, a drag after a stop seeks nothing, and a tone that cannot be opened is not started. */
    @Test
    public void playReleasesOldPlayersAndStartsNoUnpreparedOne() throws Exception {
        RingtoneSetActivity activity = open();
        ImageButton play = activity.findViewById(R.id.play_button);
        // The player the screen made before any click; the click below replaces it, and END shows
        // that it was released.
        MediaPlayer first = activity.mediaPlayer;
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // With EMULATE, a call the current state forbids moves the shadow player to ERROR instead
        // of passing silently, so the STOPPED check below shows no seek reached the stopped
        // player.
        shadowOf(activity.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        activity.findViewById(R.id.ringtone_layout).performClick(); // stops playback
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // Fires the listener as a user drag to second 2.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.mediaPlayer).getState());

        // Opening this URI now throws IOException, so the next play click gets a player that never
        // prepares, and the screen must stay paused with the play icon.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, uri), new IOException("gone"));
        play.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, icon(play));
    }

    @Test
    public void setsEachDefaultAtOnceWhenAllowed() {
        RingtoneSetActivity activity = open();
        // Each row holds the layout to tap, the default type it must change, and the expected
        // toast. Write access is not denied here, so no settings screen may open.
        int[][] cases = {{R.id.ringtone_layout, RingtoneManager.TYPE_RINGTONE, R.string.ringtone_set},
                {R.id.alarm_layout, RingtoneManager.TYPE_ALARM, R.string.alarm_set},
                {R.id.notification_layout, RingtoneManager.TYPE_NOTIFICATION, R.string.notification_set}};
        for (int[] c : cases) {
            activity.findViewById(c[0]).performClick();
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, c[1]));
            assertEquals(activity.getString(c[2]), ShadowToast.getTextOfLatestToast());
        }
        assertNull(next());
    }

    @Test
    public void withoutWriteAccessOpensSettingsAndRetriesOnReturn() {
        RingtoneSetActivity activity = open();
        // The third column is the request code the screen must use for the settings screen, one
        // per default type.
        int[][] cases = {{R.id.ringtone_layout, RingtoneManager.TYPE_RINGTONE, 100},
                {R.id.alarm_layout, RingtoneManager.TYPE_ALARM, 101},
                {R.id.notification_layout, RingtoneManager.TYPE_NOTIFICATION, 102}};
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        for (int[] c : cases) {
            // Access is denied again at the top of each round, because the previous round ends
            // with it allowed.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
            activity.findViewById(c[0]).performClick();
            Intent settings = next();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + activity.getPackageName(), settings.getDataString());
            assertEquals(c[2], shadowOf(activity).getNextStartedActivityForResult().requestCode);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, c[1]));

            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
            // The result code is CANCELED, yet the default must be set once access is allowed.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, c[1]));
        }
    }

    @Test
    public void shareSendsTheFileThroughAChooser() {
        RingtoneSetActivity activity = open();
        activity.findViewById(R.id.share_layout).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void contactsOpenForTheUriOnceAccessIsGranted() {
        RingtoneSetActivity activity = open();
        activity.findViewById(R.id.contact_layout).performClick();
        // Without contact access, the tap requests permissions instead of opening contacts; the
        // request holds at least two permissions, with WRITE_CONTACTS second.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Replies with the screen's own request code so it matches the pending request; the
        // contacts screen then receives the tone URI as a string.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent contacts = next();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals(uri.toString(), contacts.getStringExtra("contactEdit"));
    }

    @Test
    public void homeAndBackReturnToTheLauncher() {
        for (int button : new int[]{R.id.home_button, R.id.back_button}) {
            RingtoneSetActivity activity = open();
            View view = activity.findViewById(button);
            // The buttons get a raw down and up touch at (5, 5) rather than performClick, so the
            // touch path is what is exercised.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0);
                view.dispatchTouchEvent(event);
            }
            Intent launcher = next();
            assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
            assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
            // Runs the finishing activity's pending tasks before the next round builds a new
            // screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
