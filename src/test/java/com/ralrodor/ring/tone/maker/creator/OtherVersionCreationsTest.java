/*
 * Robolectric tests of the creations tabs screen, run over a stub media provider seeded with one
 * file in the ringtone folder and two in the recorder folder. setUp writes each file to disk and
 * inserts a matching media row. That lets each test check the counts shown in the two tabs and
 * also the provider rows and files left after a delete. The helpers start the activity, drain the
 * main looper, reach each tab's ListView through the pager adapter and tap rows. The tests drive
 * the delete menu item and its yes/no dialog, activity recreation, and the navigation drawer
 * entries.
 */
package com.ralrodor.ring.tone.maker.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ralrodor.ring.tone.maker.creator.audiorecorder.RecordingActivity;
import com.ralrodor.ring.tone.maker.creator.ringtonemakercreations.EditingFilesFragment;
import com.ralrodor.ring.tone.maker.creator.ringtonemakercreations.RingtoneMakerCreationsTabsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import devicestubs.MediaStoreProvider;

/** J12: the other version's creations tabs, started directly over files in both folders. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionCreationsTest {
    private Context app;
    /**
     * The single ringtone-folder file, kept so a test can check that a confirmed delete removes it
     * from disk.
     */
    private File cut;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers the stub under the "media" authority so MediaStore audio URIs used by the
        // screen and by rows() reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        cut = addFile("ringtone_maker_ringtones", "cut");
        addFile("Audio Recorder", "voice1");
        addFile("Audio Recorder", "voice2");
        // Static field, so it is reset before each test to keep a value left by another test from
        // carrying over.
        RecordingActivity.openRecordingsTab = false;
    }

    /**
     * Writes 1024 zero bytes to <external files>/Music/<folder>/<title>.mp3 and inserts a media
     * row pointing at it. For example, addFile("Audio Recorder", "voice1") creates .../Music/Audio
     * Recorder/voice1.mp3 and returns that File.
     */
    private File addFile(String folder, String title) throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "Music/" + folder);
        dir.mkdirs();
        File file = new File(dir, title + ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private RingtoneMakerCreationsTabsActivity start() {
        // setup() runs create, start and resume, and the idle afterwards lets work the screen
        // posted, such as loading its lists, finish before the test reads the views.
        RingtoneMakerCreationsTabsActivity activity = Robolectric.buildActivity(RingtoneMakerCreationsTabsActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // The main looper is paused under Robolectric, so advancing its clock by one second also
        // runs delayed posts, not just ready ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ListView list(RingtoneMakerCreationsTabsActivity activity, int tab) {
        // Assumes each tab fragment's root is a ViewGroup whose first child is the list, so a
        // layout change shows up here as a cast failure.
        ViewGroup root = (ViewGroup) ((FragmentPagerAdapter) activity.viewPager.getAdapter()).getItem(tab).getView();
        return (ListView) root.getChildAt(0);
    }

    private static void tapRow(ListView list, int position) {
        // Passes the laid-out child view, the position, and the position again as the row id, then
        // idles so the selection handling runs.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private int rows(String bucket) {
        // The inserted rows set only _data and title, so matching on bucket_display_name depends
        // on the stub provider filling it from the file's folder.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "bucket_display_name=?", new String[]{bucket}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void bothTabsListTheirFilesAndASelectionIsDeletedAfterTheQuestion() {
        RingtoneMakerCreationsTabsActivity activity = start();
        ListView editing = list(activity, 0);
        ListView recording = list(activity, 1);
        // One file in the ringtone folder and two in the recorder folder, each shown in its own
        // tab.
        assertEquals(1, editing.getCount());
        assertEquals(2, recording.getCount());
        // The delete item stays hidden until some row is selected.
        assertFalse(activity.deleteMenuItem.isVisible());

        tapRow(editing, 0);
        assertTrue(activity.deleteMenuItem.isVisible());
        // Choosing delete only opens a confirmation dialog; nothing is removed until yes is
        // clicked.
        activity.onOptionsItemSelected(activity.deleteMenuItem);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.yes).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // A confirmed delete empties the list, drops the provider row, removes the file and hides
        // the delete item again, while the other tab's two recordings stay.
        assertEquals(0, editing.getCount());
        assertEquals(0, rows("ringtone_maker_ringtones"));
        assertFalse(cut.exists());
        assertFalse(activity.deleteMenuItem.isVisible());
        assertEquals(2, rows("Audio Recorder"));
    }

    @Test
    public void aSelectionInOneTabClearsTheOtherAndNoKeepsTheFiles() {
        RingtoneMakerCreationsTabsActivity activity = start();
        ListView editing = list(activity, 0);
        ListView recording = list(activity, 1);
        tapRow(editing, 0);
        // Switches to the recordings tab before tapping its second row, so the selection moves
        // from one tab to the other.
        activity.viewPager.setCurrentItem(1);
        tapRow(recording, 1);
        // Selecting in the recordings tab clears the earlier selection in the editing tab, and the
        // delete item stays visible for the new one.
        assertEquals(0, editing.getCheckedItemCount());
        assertTrue(activity.deleteMenuItem.isVisible());

        activity.onOptionsItemSelected(activity.deleteMenuItem);
        // Answering no closes the question without deleting, so both recordings remain.
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        idle();
        assertEquals(2, rows("Audio Recorder"));

        activity.onOptionsItemSelected(activity.deleteMenuItem);
        // No idle follows the click, so the delete and the list refresh are expected to be done by
        // the time it returns. Only the selected recording goes; the ringtone file is untouched.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(1, recording.getCount());
        assertEquals(1, rows("Audio Recorder"));
        assertEquals(1, rows("ringtone_maker_ringtones"));
    }

    @Test
    public void afterRecreationDeleteActsOnTheShownTab() {
        ActivityController<RingtoneMakerCreationsTabsActivity> controller = Robolectric.buildActivity(RingtoneMakerCreationsTabsActivity.class).setup();
        // After recreation the fragment manager restores the tab fragments, so the test finds the
        // editing fragment among the manager's fragments instead of going through the adapter.
        controller.recreate();
        idle();
        RingtoneMakerCreationsTabsActivity activity = controller.get();
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (shown.getClass() == EditingFilesFragment.class) {
                tapRow((ListView) ((ViewGroup) shown.getView()).getChildAt(0), 0);
            }
        }
        // Delete must act on the selection made in the restored fragment, removing both the
        // provider row and the file.
        activity.onOptionsItemSelected(activity.deleteMenuItem);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        idle();
        assertEquals(0, rows("ringtone_maker_ringtones"));
        assertFalse(cut.exists());
    }

    @Test
    public void drawerItemsFire() {
        RingtoneMakerCreationsTabsActivity activity = start();
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer).getView();
        // Expected action per drawer position. The entries at 3 and 4 are null because those
        // positions are checked separately below.
        String[] actions = {Intent.ACTION_VIEW, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, null, null,
                Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        for (int position = 0; position < actions.length; position++) {
            // No view is passed; the drawer's listener is expected to act on the position alone.
            drawer.performItemClick(null, position, position);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Position 3 starts this same creations screen, and position 4 starts nothing.
            if (position == 3) {
                assertEquals(RingtoneMakerCreationsTabsActivity.class.getName(), started.getComponent().getClassName());
            } else if (position == 4) {
                assertNull(started);
            } else {
                assertEquals("item " + position, actions[position], started.getAction());
            }
            if (position == 2) {
                // The "more apps" entry opens a VIEW intent whose data is the more_apps string
                // resource.
                assertEquals(app.getString(R.string.more_apps), started.getDataString());
            }
        }
    }
}
