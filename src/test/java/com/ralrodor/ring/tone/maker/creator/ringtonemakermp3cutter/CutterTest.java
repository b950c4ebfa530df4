/*
 * Drives the tabs screen and the songs-in-folder screen in Robolectric. The data is six audio rows
 * inserted in setUp into a MediaStoreProvider. The tests check what the lists show, how search
 * narrows them, and what row buttons and the options dialog start or set. The helpers type and tap
 * change a view and then idle the main looper so posted updates land, titles reads the visible
 * rows, and next reads the started intents. allowWriteSettings sets the app-op the screens check,
 * so write-settings results depend on calling it before or after the settings page returns.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.activities.ContactsActivity;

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
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import devicestubs.MediaStoreProvider;

/** The cutter (J4, J5): song list, folders and the songs of one folder, from the tabs screen. */
@RunWith(RobolectricTestRunner.class)
public class CutterTest {
    /**
     * The two Rock paths share one folder and DOWNLOAD_C sits in another, which the folders test
     * reads back as the names "Rock" and "Download".
     */
    private static final String ROCK_A = "/sdcard/Music/Rock/dont_stop.mp3";
    private static final String ROCK_B = "/sdcard/Music/Rock/blue_sky.mp3";
    private static final String DOWNLOAD_C = "/sdcard/Download/calm.mp3";
    private MediaStoreProvider media;
    /**
     * Content uri of the first inserted row; the ringtone and contact assertions compare against
     * it.
     */
    private String uriA;

    @Before
    public void setUp() {
        // Registers the provider under the "media" authority, so the app's MediaStore queries and
        // the inserts in add both reach it.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The rows cover the filters: "Empty" has zero duration and "Voice memo" has is_music 0,
        // and the songs tab expects neither; "No file" has no path, so it is listed but cannot be
        // edited.
        uriA = add("Don't Stop", ROCK_A, 185000, 1);
        add("Blue Sky", ROCK_B, 60000, 1);
        add("Calm", DOWNLOAD_C, 30000, 1);
        add("Empty", "/sdcard/Music/Rock/empty.mp3", 0, 1);
        add("Voice memo", "/sdcard/Recordings/memo.mp3", 5000, 0);
        add("No file", null, 9000, 1);
    }

    private String add(String title, String data, int duration, int isMusic) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("artist", "Band");
        v.put("album", "Album");
        // The display name is the text after the last slash, "dont_stop.mp3" for ROCK_A; a null
        // path gives a null name.
        v.put("_display_name", data == null ? null : data.substring(data.lastIndexOf('/') + 1));
        v.put("_data", data);
        v.put("_size", 123456);
        v.put("duration", duration);
        v.put("is_music", isMusic);
        v.put("mime_type", "audio/mpeg");
        if (data != null) {
            // Registers the duration with ShadowMediaPlayer for this path so the shadow player can
            // open and play it; rows without a path get no entry.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(data), new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
        return media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v).toString();
    }

    private static void idle() {
        // Runs the main looper up to one second ahead, so delayed posts such as press animations
        // or filtered list updates have run before a test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads attached child views in on-screen order, so a list longer than the screen would
        // come back cut short.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText().toString());
        }
        return titles;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    /** Taps a row's button and waits for its press animation to end. */
    private static void tap(RecyclerView list, int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
        idle();
    }

    private static Dialog dialogAfterTap(RecyclerView list, int row) {
        tap(list, row, R.id.options);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The user's switch on the system's "modify system settings" page. */
    private static void allowWriteSettings(boolean allowed) {
        // Sets WRITE_SETTINGS for this app's uid and package; MODE_ERRORED is the denied state.
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private RingtoneMakerTabsActivity startTabs() {
        // setup runs create, start and resume and makes the activity visible, and idle lets the
        // lists load before the test reads them.
        RingtoneMakerTabsActivity tabs = Robolectric.buildActivity(RingtoneMakerTabsActivity.class).setup().get();
        idle();
        return tabs;
    }

    private static Intent next(Activity activity) {
        // Pops the next started intent, so each call consumes one; null means the screen started
        // nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void songsTabListsMusicAndSearches() {
        RingtoneMakerTabsActivity tabs = startTabs();
        RecyclerView list = tabs.findViewById(R.id.song_list);
        // The expected order is the insert order, with Empty and Voice memo left out.
        assertEquals(List.of("Don't Stop", "Blue Sky", "Calm", "No file"), titles(list));
        View row = list.getChildAt(0);
        assertEquals("Band", ((TextView) row.findViewById(R.id.song_artist)).getText().toString());
        // 185000 ms is 185 s, which is 3 minutes 5 seconds, shown as "03:05".
        assertEquals("03:05", ((TextView) row.findViewById(R.id.song_duration)).getText().toString());
        // 123456 bytes / 1024 = 120.5625, shown with two decimals as "120.56 KB".
        assertEquals("120.56 KB", ((TextView) row.findViewById(R.id.song_size)).getText().toString());

        // "DONT s" is expected to match "Don't Stop", so the filter has to ignore both case and
        // the apostrophe.
        type(tabs, R.id.search_input, "DONT s");
        assertEquals(List.of("Don't Stop"), titles(list));
        type(tabs, R.id.search_input, "zzz");
        TextView empty = tabs.findViewById(R.id.empty_text);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No results found", empty.getText().toString());
        // With no match the list is hidden and the empty text is shown; clearing the query
        // restores all four rows.
        assertEquals(View.GONE, list.getVisibility());
        type(tabs, R.id.search_input, "");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(4, titles(list).size());
    }

    @Test
    public void songRowPreviewEditAndOptions() {
        RingtoneMakerTabsActivity tabs = startTabs();
        RecyclerView list = tabs.findViewById(R.id.song_list);
        View play = list.getChildAt(1).findViewById(R.id.play_pause);
        tap(list, 1, R.id.play_pause);
        assertEquals("playing", play.getTag());
        tap(list, 1, R.id.play_pause);
        assertEquals("paused", play.getTag());

        tap(list, 0, R.id.edit);
        Intent edit = next(tabs);
        assertEquals(RingtoneEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(ROCK_A, edit.getStringExtra("editFile"));
        // Row 3 is "No file", whose path is null, so nothing starts and a toast explains.
        tap(list, 3, R.id.edit);
        assertEquals(null, next(tabs));
        assertEquals("This file cannot be edited", ShadowToast.getTextOfLatestToast());

        // Access is denied first, so set_ringtone has to open the system settings page instead of
        // setting the tone.
        allowWriteSettings(false);
        // Write-settings flow: without access the settings page opens (100), the result sets it.
        Dialog dialog = dialogAfterTap(list, 0);
        assertEquals("Don't Stop", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.set_ringtone).performClick();
        Intent settings = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is turned on before the result arrives, so the pending ringtone is set when
        // onActivityResult runs.
        allowWriteSettings(true);
        shadowOf(tabs).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(uriA, RingtoneManager.getActualDefaultRingtoneUri(tabs, RingtoneManager.TYPE_RINGTONE).toString());
        // With access on, set_alarm sets the alarm at once and closes the dialog.
        dialog.findViewById(R.id.set_alarm).performClick();
        assertEquals(uriA, RingtoneManager.getActualDefaultRingtoneUri(tabs, RingtoneManager.TYPE_ALARM).toString());
        assertFalse(dialog.isShowing());

        // Contacts: access is asked first, then ContactsActivity gets the song's uri.
        dialog = dialogAfterTap(list, 0);
        dialog.findViewById(R.id.set_contact).performClick();
        // Robolectric records the request without answering it, so the test grants both
        // permissions and delivers the result itself with the recorded request code.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(tabs).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        tabs.onRequestPermissionsResult(shadowOf(tabs).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent contacts = next(tabs);
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals(uriA, contacts.getStringExtra("contactEdit"));
    }

    @Test
    public void foldersTabOpensSongsInFolder() {
        RingtoneMakerTabsActivity tabs = startTabs();
        RecyclerView folders = tabs.findViewById(R.id.folderList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < folders.getChildCount(); i++) {
            names.add(((TextView) folders.getChildAt(i).findViewById(R.id.folderName)).getText().toString());
        }
        // Sorted so the check does not depend on row order; the expected names include Recordings,
        // whose only row has is_music 0.
        names.sort(null);
        assertEquals(List.of("Download", "Recordings", "Rock"), names);
        // Of the three names, only "Rock" contains "ro".
        type(tabs, R.id.searchInput, "ro");
        assertEquals(1, folders.getChildCount());
        folders.getChildAt(0).findViewById(R.id.folderItem).performClick();
        Intent open = next(tabs);
        // The folder name travels in the "movie" extra, and the same intent builds the folder
        // screen below.
        assertEquals("Rock", open.getStringExtra("movie"));

        RingtoneMakerSongsInFolderActivity folder = Robolectric.buildActivity(RingtoneMakerSongsInFolderActivity.class, open).setup().get();
        idle();
        RecyclerView list = folder.findViewById(R.id.recycler_view);
        // Only the Rock rows with a nonzero duration are listed, so "Empty" is left out here as in
        // the songs tab.
        assertEquals(List.of("Don't Stop", "Blue Sky"), titles(list));
        type(folder, R.id.search_edit, "blue");
        assertEquals(List.of("Blue Sky"), titles(list));
        tap(list, 0, R.id.play_pause);
        assertTrue(folder.mediaPlayer.isPlaying());
        Dialog dialog = dialogAfterTap(list, 0);
        assertEquals("Blue Sky", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // The dialog's play also plays through folder.mediaPlayer and shows the stop button.
        dialog.findViewById(R.id.play).performClick();
        assertTrue(folder.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.stop).getVisibility());
        // Still no write access after the settings page: nothing is set; with it, set at once.
        allowWriteSettings(false);
        dialog.findViewById(R.id.set_notification).performClick();
        // The settings page opens while access is denied, and access is still denied when its
        // result arrives, so no notification uri is stored.
        Intent settings = shadowOf(folder).getNextStartedActivityForResult().intent;
        shadowOf(folder).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(folder, RingtoneManager.TYPE_NOTIFICATION));
        allowWriteSettings(true);
        dialog.findViewById(R.id.set_notification).performClick();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(folder, RingtoneManager.TYPE_NOTIFICATION).toString().startsWith("content://media/"));
        assertFalse(dialog.isShowing());
        tap(list, 0, R.id.edit);
        assertEquals(ROCK_B, next(folder).getStringExtra("editFile"));
        type(folder, R.id.search_edit, "zzz");
        assertEquals("No songs found", ((TextView) folder.findViewById(R.id.empty_view)).getText().toString());
    }

    @Test
    public void folderDialogPlayReleasesThePlayerItReplaces() {
        startTabs();
        RingtoneMakerSongsInFolderActivity folder = Robolectric.buildActivity(RingtoneMakerSongsInFolderActivity.class,
                new Intent().putExtra("movie", "Rock")).setup().get();
        idle();
        Dialog dialog = dialogAfterTap(folder.findViewById(R.id.recycler_view), 0);
        dialog.findViewById(R.id.play).performClick();
        // Keeps the first player so the test can check that the second press released it
        // (State.END) while a new one plays.
        MediaPlayer first = folder.mediaPlayer;
        dialog.findViewById(R.id.play).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(folder.mediaPlayer.isPlaying());
    }

    @Test
    public void folderSearchLeavesTheFolderSongsWhole() {
        startTabs();
        ActivityController<RingtoneMakerSongsInFolderActivity> folder = Robolectric.buildActivity(
                RingtoneMakerSongsInFolderActivity.class, new Intent().putExtra("movie", "Rock")).setup();
        // Filters, recreates the activity, then clears the search: both Rock songs must come back,
        // so filtering must not shrink the song list the screen keeps.
        type(folder.get(), R.id.search_edit, "blue");
        folder.recreate();
        type(folder.get(), R.id.search_edit, "");
        assertEquals(List.of("Don't Stop", "Blue Sky"), titles(folder.get().findViewById(R.id.recycler_view)));
    }
}
