/*
 * Robolectric tests of the launcher screen: the screen each button opens, the runtime permission
 * flow, and the back-button exit page. The helpers start the activity and drain the main looper,
 * click a button by id, and return the next started intent with permission-request intents
 * skipped, so assertions see only real screen changes. Tests either grant RECORD_AUDIO and
 * READ_MEDIA_AUDIO up front, or leave them ungranted and feed onRequestPermissionsResult by hand
 * using the last recorded request.
 */
package com.ralrodor.ring.tone.maker.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.ralrodor.ring.tone.maker.creator.Activity.LauncherActivity;
import com.ralrodor.ring.tone.maker.creator.audiorecorder.RecordingActivity;
import com.ralrodor.ring.tone.maker.creator.exitpage.ExitActivity;
import com.ralrodor.ring.tone.maker.creator.ringtonemakercreations.RingtoneMakerCreationsTabsActivity;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneMakerTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** J12: the other version's launcher, started directly. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionLauncherTest {

    private LauncherActivity launcher() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Runs whatever setup() left queued on the paused main looper before the test reads views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Intent tap(LauncherActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Advances the looper by one second so navigation posted with a delay also runs before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return next(activity);
    }

    /** The next screen started, past the system's permission dialogs. */
    private static Intent next(Activity activity) {
        // Activity.requestPermissions starts an intent with ACTION_REQUEST_PERMISSIONS, so this
        // loop drops those. It returns the first other intent, or null once nothing else was
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * RECORD_AUDIO is used by the recorder button and READ_MEDIA_AUDIO by the creations button in
     * the tests below; granting both lets every tap navigate at once.
     */
    private void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_AUDIO);
    }

    @Test
    public void eachButtonOpensItsScreenAndNoAdKeepsThePopupButtonHidden() {
        grantAll();
        LauncherActivity activity = launcher();
        // assertNotEquals accepts either INVISIBLE or GONE for the popup button.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.popupButton).getVisibility());
        assertEquals(RingtoneMakerTabsActivity.class.getName(), tap(activity, R.id.mp3_cutter).getComponent().getClassName());
        assertEquals(RecordingActivity.class.getName(), tap(activity, R.id.audiorecorder).getComponent().getClassName());
        assertEquals(RingtoneMakerCreationsTabsActivity.class.getName(), tap(activity, R.id.creations).getComponent().getClassName());
        Intent more = tap(activity, R.id.more_apps);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(activity.getString(R.string.more_apps), more.getDataString());
        // Four taps gave exactly four intents, with none started twice.
        assertNull(next(activity));
    }

    @Test
    public void grantAfterTheSystemAsksOpensTheTappedScreenOnce() {
        LauncherActivity activity = launcher();
        // Without access, the tap only requests permission and opens no screen.
        assertNull(tap(activity, R.id.creations));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Grants the permission, then delivers the result for the recorded request; the screen
        // must open exactly once.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtoneMakerCreationsTabsActivity.class.getName(), next(activity).getComponent().getClassName());
        assertNull(next(activity));

        // The recorder asks for record access first; once granted it opens the recorder once.
        assertNull(tap(activity, R.id.audiorecorder));
        request = shadowOf(activity).getLastRequestedPermission();
        // The recorder's first requested permission must be RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RecordingActivity.class.getName(), next(activity).getComponent().getClassName());
        assertNull(next(activity));
    }

    @Test
    public void deniedAccessOpensNothing() {
        LauncherActivity activity = launcher();
        assertNull(tap(activity, R.id.mp3_cutter));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denied result leaves the launcher where it is, with no screen started.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(next(activity));
    }

    @Test
    public void backOpensTheExitPageAndOnlyItsOkClosesTheScreen() {
        LauncherActivity activity = launcher();
        activity.onBackPressed();
        // Back does not finish the launcher directly; it starts the exit page for a result.
        Intent exit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // A cancelled result keeps the launcher open, and only RESULT_OK finishes it.
        shadowOf(activity).receiveResult(exit, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(exit, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
