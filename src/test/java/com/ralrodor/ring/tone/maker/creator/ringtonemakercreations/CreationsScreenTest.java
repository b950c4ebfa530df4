/*
 * Exercises the creations screen, a two-page ViewPager with tones on page 0 and recordings on page
 * 1. The data is files written to the public Music folder plus rows inserted into the MediaStore
 * stub. Tests build the screen and then call settle(), so work that finishes off the main thread
 * and posts back can land before views are read. Helpers find each page's fragment by class, a row
 * by adapter position, and its texts by id. The two pages use different view ids for the same
 * actions, so most tests keep one id table per page and loop over both. Players are reached
 * through each fragment's public mediaPlayer field.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakercreations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.RingtoneMakerApplication;
import com.ralrodor.ring.tone.maker.creator.activities.ContactsActivity;
import com.ralrodor.ring.tone.maker.creator.activities.LauncherActivity;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import devicestubs.MediaStoreProvider;

/** Creations (J10): two ringtones and two recordings made as files with their MediaStore rows. */
@RunWith(RobolectricTestRunner.class)
public class CreationsScreenTest {
    /**
     * Music subfolder for ringtones, listed on page 0.
     */
    private static final String TONES = "ringtone_maker_ringtones";
    /**
     * Music subfolder for recordings, listed on page 1; RecordingActivityTest's recorder writes to
     * a folder of the same name.
     */
    private static final String RECORDINGS = "Audio Recorder";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Every data source reports 5000 ms with no preparation delay, whatever duration its row
        // claims.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Storage read access is granted, so the launcher can open the screen without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    }

    /**
     * Writes size zero bytes to Music/folder/name and inserts a matching row. The title is the
     * name up to its first '.', so the name must contain one or substring throws.
     */
    private File make(String folder, String name, long durationMs, int size, long modified) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.indexOf('.')));
        values.put(MediaStore.Audio.Media.ARTIST, "Me");
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.SIZE, size);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, modified);
        // Inserted through the application's resolver, which the screen's queries also reach.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private void makeAll() throws Exception {
        make(TONES, "tone1.mp3", 5000, 2048, 100);
        // tone2 is 5 MiB plus one byte and 95 s long; in these tests row 1 of each page is the
        // second file listed here.
        make(TONES, "tone2.mp3", 95000, 5 * 1024 * 1024 + 1, 200);
        make(RECORDINGS, "rec1.m4a", 45, 100, 300);
        make(RECORDINGS, "rec2.m4a", 61000, 1536, 400);
    }

    /**
     * Alternates 20 ms real sleeps, which let work on other threads progress, with 100 ms of main
     * looper time, which runs what they post; settle(600) makes 30 rounds and 3 s of looper time.
     */
    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private CreationDisplay open(Intent intent) throws Exception {
        ActivityController<CreationDisplay> controller = Robolectric.buildActivity(CreationDisplay.class, intent).setup();
        settle(600);
        return controller.get();
    }

    /** The launcher's creations button, after storage access, starts the screen with this intent. */
    private Intent fromLauncher() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.creations_button).performClick();
        settle(300);
        // The screen is started from the launcher activity, so its intent is read from that
        // activity's shadow.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static int page(Activity a) {
        return ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem();
    }

    private static Fragment tab(CreationDisplay a, int index) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Matches by exact class, RingtoneListFragment for index 0 and CreationsFragment
            // otherwise; returns null when no such fragment is attached.
            if (f.getClass() == (index == 0 ? RingtoneListFragment.class : CreationsFragment.class)) return f;
        }
        return null;
    }

    private static View row(Fragment tab, int position) {
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when no holder is bound at that position, which tests use to show that a row is
        // gone.
        return holder == null ? null : holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void tap(View view) throws InterruptedException {
        view.performClick();
        settle(200);
    }

    private static String toolbar(Activity a) {
        // Returns the selection count while countText is visible, and otherwise the literal
        // "title", meaning no selection mode.
        return a.findViewById(R.id.countText).getVisibility() == View.VISIBLE ? text(a.getWindow().getDecorView(), R.id.countText) : "title";
    }

    private static boolean exists(String folder, String name) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), folder + "/" + name);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "_data=?", new String[]{file.getAbsolutePath()}, null)) {
            // The file and its MediaStore row must exist or be gone together; one without the
            // other fails the test.
            assertEquals(file.exists(), c.getCount() == 1);
        }
        return file.exists();
    }

    @Test
    public void opensOnTheTabThatHasFilesAndShowsEachRow() throws Exception {
        // With no files, the screen opens on page 0 with both empty views and no banner.
        CreationDisplay empty = open(fromLauncher());
        assertEquals(0, page(empty));
        assertEquals(View.VISIBLE, tab(empty, 0).getView().findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.VISIBLE, tab(empty, 1).getView().findViewById(R.id.emptyText).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.adContainer).getVisibility());

        // Files accumulate: each step adds one and opens a new screen from the launcher.
        make(RECORDINGS, "rec1.m4a", 45, 100, 300);
        CreationDisplay onlyRecordings = open(fromLauncher());
        // Only recordings exist, so the screen opens on page 1.
        assertEquals(1, page(onlyRecordings));
        assertEquals(View.VISIBLE, tab(onlyRecordings, 0).getView().findViewById(R.id.emptyView).getVisibility());
        View recording = row(tab(onlyRecordings, 1), 0);
        // Sizes are shown with two decimals even in bytes: 100 bytes read "100.00 Bytes".
        assertEquals("rec1 Me 00:45 100.00 Bytes", text(recording, R.id.itemTitle) + " " + text(recording, R.id.itemArtist)
                + " " + text(recording, R.id.itemDuration) + " " + text(recording, R.id.itemSize));

        make(TONES, "tone1.mp3", 95000, 5 * 1024 * 1024 + 1, 100);
        CreationDisplay both = open(fromLauncher());
        // With tones present it opens on page 0 and shows the banner, sized to the ads manager's
        // banner height.
        assertEquals(0, page(both));
        View banner = both.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(RingtoneMakerApplication.getInstance().getAdsManager().getBannerAdSize().getHeightInPixels(app), banner.getLayoutParams().height);
        View tone = row(tab(both, 0), 0);
        // 95000 ms is 1 min 35 s, and 5 MiB plus 1 byte is 5.00 MB after rounding to two decimals.
        assertEquals("tone1 Me 01:35 5.00 MB", text(tone, R.id.titleView) + " " + text(tone, R.id.artistView)
                + " " + text(tone, R.id.durationView) + " " + text(tone, R.id.sizeView));
    }

    @Test
    public void rowPlayStartsMovesAndPausesThePreview() throws Exception {
        makeAll();
        // Opened directly, not from the launcher, with all four files present.
        CreationDisplay activity = open(new Intent(app, CreationDisplay.class));
        for (int t = 0; t < 2; t++) {
            // The two pages use different ids for a row's play button.
            int play = t == 0 ? R.id.playButton : R.id.itemPlay;
            Fragment tab = tab(activity, t);
            tap(row(tab, 0).findViewById(play));
            // Read by reflection by name, so one loop serves both fragment classes; getField finds
            // only public fields.
            MediaPlayer first = (MediaPlayer) tab.getClass().getField("mediaPlayer").get(tab);
            assertTrue(first.isPlaying());
            assertEquals("playing", row(tab, 0).findViewById(play).getTag());

            // Starting another row must stop the first player and switch the first row's tag back
            // to "paused".
            tap(row(tab, 1).findViewById(play));
            MediaPlayer second = (MediaPlayer) tab.getClass().getField("mediaPlayer").get(tab);
            assertFalse(first.isPlaying());
            assertTrue(second.isPlaying());
            assertEquals("paused", row(tab, 0).findViewById(play).getTag());
            assertEquals("playing", row(tab, 1).findViewById(play).getTag());

            // A tap on the playing row pauses it.
            tap(row(tab, 1).findViewById(play));
            assertFalse(second.isPlaying());
            assertEquals("paused", row(tab, 1).findViewById(play).getTag());
        }
    }

    @Test
    public void actionsDialogPreviewsAndSetsTheRingtoneAfterWriteAccess() throws Exception {
        makeAll();
        CreationDisplay activity = open(new Intent(app, CreationDisplay.class));
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // For each page: the button that opens a row's actions dialog, then the dialog's title
        // view and its preview play, preview stop and set-ringtone buttons.
        int[][] ids = {{R.id.deleteButton, R.id.titleText, R.id.previewPlayButton, R.id.stopButton, R.id.ringtoneButton},
                {R.id.itemMore, R.id.title, R.id.play, R.id.stop, R.id.setRingtone}};
        for (int t = 0; t < 2; t++) {
            Fragment tab = tab(activity, t);
            tap(row(tab, 1).findViewById(ids[t][0]));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(t == 0 ? "tone2" : "rec2", text(dialog.getWindow().getDecorView(), ids[t][1]));
            tap(dialog.findViewById(ids[t][2]));
            MediaPlayer preview = (MediaPlayer) tab.getClass().getField("mediaPlayer").get(tab);
            assertTrue(preview.isPlaying());
            tap(dialog.findViewById(ids[t][3]));
            assertFalse(preview.isPlaying());

            // With write access denied, set-ringtone must ask for it through the settings screen
            // and leave the ringtone unset.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
            tap(dialog.findViewById(ids[t][4]));
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            // Once access is allowed, the returned result makes the screen set the ringtone to the
            // row's content URI, not its file path.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            settle(100);
            // Row 1 is tone2 on page 0 and rec2 on page 1, as the dialog titles showed.
            String expected = rowUri(t == 0 ? TONES : RECORDINGS, t == 0 ? "tone2.mp3" : "rec2.m4a");
            assertEquals(expected, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
            assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());

            // Cleared so that the next tap, with access already allowed, must set the ringtone
            // straight away and close the dialog.
            Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
            tap(dialog.findViewById(ids[t][4]));
            assertEquals(expected, Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
            assertFalse(dialog.isShowing());
            Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);

            // Each button sets the default of its own type.
            int[] buttons = t == 0 ? new int[]{R.id.alarmButton, R.id.notificationButton} : new int[]{R.id.setAlarm, R.id.setNotification};
            // Setting closes the dialog, so each button is reached through a freshly opened one,
            // and each setting is cleared after its check.
            String[] settingNames = {Settings.System.ALARM_ALERT, Settings.System.NOTIFICATION_SOUND};
            for (int b = 0; b < 2; b++) {
                tap(row(tab, 1).findViewById(ids[t][0]));
                tap(ShadowDialog.getLatestDialog().findViewById(buttons[b]));
                assertEquals(expected, Settings.System.getString(app.getContentResolver(), settingNames[b]));
                assertEquals(b == 0 ? "Alarm tone set" : "Notification tone set", ShadowToast.getTextOfLatestToast());
                Settings.System.putString(app.getContentResolver(), settingNames[b], null);
            }
        }
    }

    /**
     * Content URI of the row whose _data is that file, built as the audio collection URI plus "/"
     * and its _id. The row must exist, since moveToFirst is not checked.
     */
    private String rowUri(String folder, String name) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), folder + "/" + name);
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{file.getAbsolutePath()}, null)) {
            c.moveToFirst();
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + c.getLong(0);
        }
    }

    @Test
    public void tapAndEditOpenTheEditorAndContactOpensContacts() throws Exception {
        makeAll();
        // Contact access is granted up front, so the contact button opens contacts directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        CreationDisplay activity = open(new Intent(app, CreationDisplay.class));
        // For each page: the row's tap target, the edit button, the button opening the actions
        // dialog, and the dialog's contact button.
        int[][] ids = {{R.id.itemContainer, R.id.editButton, R.id.deleteButton, R.id.contactButton},
                {R.id.itemLayout, R.id.itemEdit, R.id.itemMore, R.id.setContact}};
        String[][] files = {{TONES, "tone1.mp3"}, {RECORDINGS, "rec1.m4a"}};
        for (int t = 0; t < 2; t++) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), files[t][0] + "/" + files[t][1]);
            for (int button = 0; button < 2; button++) {
                tap(row(tab(activity, t), 0).findViewById(ids[t][button]));
                Intent editor = shadowOf(activity).getNextStartedActivity();
                assertEquals(RingtoneEditActivity.class.getName(), editor.getComponent().getClassName());
                // Both the row tap and the edit button open the editor with the file's absolute
                // path.
                assertEquals(file.getAbsolutePath(), editor.getStringExtra("editFile"));
            }
            tap(row(tab(activity, t), 0).findViewById(ids[t][2]));
            tap(ShadowDialog.getLatestDialog().findViewById(ids[t][3]));
            Intent contacts = shadowOf(activity).getNextStartedActivity();
            assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
            // Contacts get the row's content URI, unlike the editor, which gets the path.
            assertEquals(rowUri(files[t][0], files[t][1]), contacts.getStringExtra("contactEdit"));
        }
    }

    @Test
    public void selectionCountsClearsAndDeletesOneFile() throws Exception {
        makeAll();
        ActivityController<CreationDisplay> controller = Robolectric.buildActivity(CreationDisplay.class, new Intent(app, CreationDisplay.class)).setup();
        settle(600);
        CreationDisplay activity = controller.get();
        Fragment tab = tab(activity, 0);
        // A long click starts selection with one row; taps then toggle rows in and out of it.
        row(tab, 0).findViewById(R.id.itemContainer).performLongClick();
        assertEquals("1", toolbar(activity));
        tap(row(tab, 1).findViewById(R.id.itemContainer));
        assertEquals("2", toolbar(activity));
        tap(row(tab, 1).findViewById(R.id.itemContainer));
        assertEquals("1", toolbar(activity));
        // On this screen recordButton leaves selection mode.
        tap(activity.findViewById(R.id.recordButton));
        assertEquals("title", toolbar(activity));

        row(tab, 0).findViewById(R.id.itemContainer).performLongClick();
        // Back while selecting only clears the selection; the screen stays open.
        activity.onBackPressed();
        assertEquals("title", toolbar(activity));
        assertFalse(activity.isFinishing());

        row(tab, 0).findViewById(R.id.itemContainer).performLongClick();
        // stopButton opens the delete confirmation; cancel keeps the file, and confirm removes
        // both the file and its row.
        tap(activity.findViewById(R.id.stopButton));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancelDelete));
        assertTrue(exists(TONES, "tone1.mp3"));
        tap(activity.findViewById(R.id.stopButton));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirmDelete));
        // exists() also checks that the MediaStore row went with the file.
        assertFalse(exists(TONES, "tone1.mp3"));
        assertTrue(exists(TONES, "tone2.mp3"));
        // The list reloads: tone2 moves to position 0, and position 1 has no row.
        assertEquals("tone2", text(row(tab, 0), R.id.titleView));
        assertNull(row(tab, 1));
        assertEquals("title", toolbar(activity));

        // With no selection, back closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalRecordingsGoThroughTheSystemDeleteRequest() throws Exception {
        makeAll();
        CreationDisplay activity = open(new Intent(app, CreationDisplay.class));
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Page 1 is shown before its rows are used.
        settle(100);
        Fragment tab = tab(activity, 1);
        row(tab, 0).findViewById(R.id.itemLayout).performLongClick();
        tap(row(tab, 1).findViewById(R.id.itemLayout));
        assertEquals("2", toolbar(activity));
        tap(activity.findViewById(R.id.stopButton));
        // Confirming the delete of two selected recordings starts a request whose clip data holds
        // both row URIs.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.yes));

        // The device's confirm screen: the user allows, the system deletes the rows and files.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(2, request.getClipData().getItemCount());
        for (int i = 0; i < 2; i++) {
            Uri uri = request.getClipData().getItemAt(i).getUri();
            try (Cursor c = app.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                c.moveToFirst();
                new File(c.getString(0)).delete();
            }
            app.getContentResolver().delete(uri, null, null);
        }
        // The result goes back with the request code of the last intent sender the screen
        // launched; RESULT_OK makes it reload to an empty page and leave selection mode.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        settle(100);
        assertFalse(exists(RECORDINGS, "rec1.m4a") || exists(RECORDINGS, "rec2.m4a"));
        assertNull(row(tab, 0));
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.emptyText).getVisibility());
        assertEquals("title", toolbar(activity));
    }

    @Test
    public void recreationComesBackOnTheSameTab() throws Exception {
        makeAll();
        ActivityController<CreationDisplay> controller = Robolectric.buildActivity(CreationDisplay.class, new Intent(app, CreationDisplay.class)).setup();
        settle(600);
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(1);
        settle(100);
        // One recording is selected before recreation.
        row(tab(controller.get(), 1), 0).findViewById(R.id.itemLayout).performLongClick();
        controller.recreate();
        // After recreate, the controller's activity finishes itself and starts a relaunch intent;
        // opening that intent must restore page 1 and the count of 1.
        assertTrue(controller.get().isFinishing());
        Intent relaunch = shadowOf(controller.get()).getNextStartedActivity();
        CreationDisplay relaunched = open(relaunch);
        assertEquals(1, page(relaunched));
        assertEquals("1", text(relaunched.getWindow().getDecorView(), R.id.countText));
    }

    @Test
    public void aScreenClosedBeforeItsLoadEndsIsLeftAlone() throws Exception {
        make(RECORDINGS, "rec1.m4a", 45, 100, 300);
        // Destroyed right after create, before the load can post its result.
        CreationDisplay activity = Robolectric.buildActivity(CreationDisplay.class, new Intent(app, CreationDisplay.class)).create().destroy().get();
        settle(300);
        // Only recordings exist, which makes a live screen switch to page 1; the destroyed one
        // stays on page 0.
        assertEquals(0, page(activity));
    }

    @Test
    public void recordingPlayersAreReleasedWhenReplacedAndWhenTheScreenCloses() throws Exception {
        makeAll();
        ActivityController<CreationDisplay> controller = Robolectric.buildActivity(CreationDisplay.class, new Intent(app, CreationDisplay.class)).setup();
        settle(600);
        CreationsFragment tab = (CreationsFragment) tab(controller.get(), 1);
        tap(row(tab, 0).findViewById(R.id.itemPlay));
        MediaPlayer first = tab.mediaPlayer;
        tap(row(tab, 1).findViewById(R.id.itemPlay));
        // Playing another row releases the previous player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = tab.mediaPlayer;
        tap(row(tab, 1).findViewById(R.id.itemMore));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.play));
        // The dialog's play releases the row's player and starts a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertTrue(tab.mediaPlayer.isPlaying());
        controller.pause().stop().destroy();
        // Destroying the screen releases the player still in use.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tab.mediaPlayer).getState());
    }
}
