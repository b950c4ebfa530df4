/*
 * Robolectric tests of the splash timing, the launcher's buttons and drawer, the exit page and the
 * consent overlay. Splash tests sleep in real time and idle the main looper so the splash's timer
 * thread can run; launcher tests tap views, feed permission results straight into
 * onRequestPermissionsResult and read started intents from the shadow, skipping permission
 * dialogs. Robolectric gives each test a fresh application and preferences, so a flag written in
 * one test does not reach another.
 */
package com.ralrodor.ring.tone.maker.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.ralrodor.ring.tone.maker.creator.activities.LauncherActivity;
import com.ralrodor.ring.tone.maker.creator.activities.SplashActivity;
import com.ralrodor.ring.tone.maker.creator.ads.AdManager;
import com.ralrodor.ring.tone.maker.creator.audiorecorder.RecordingActivity;
import com.ralrodor.ring.tone.maker.creator.exitpage.ExitActivity;
import com.ralrodor.ring.tone.maker.creator.ringtonemakercreations.CreationDisplay;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneMakerTabsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import devicestubs.MediaStoreProvider;
import prefs.DefaultPreferences;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before each test so media queries made by the splash or launcher reach the
        // stub provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Waits for the splash's timer thread to tick and runs what it posts, until an activity starts. */
    private Intent waitForStart(long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            // The real sleep gives the timer thread time to tick; idle then runs the work it
            // posted to the main thread.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Intents come out one at a time in start order; null after maxMillis means nothing
            // started.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    @Test
    public void splashOpensLauncherAfterAboutASecondWhenAdsAreOff() throws Exception {
        DefaultPreferences.get(app).edit().putBoolean(AdManager.KEY_ADS_ENABLED, false).commit();
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = waitForStart(4000);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        long waited = System.currentTimeMillis() - start;
        // The window allows slack around the one-second delay; for example a start seen at 1050 ms
        // passes, one at 3100 ms fails.
        assertTrue("waited " + waited, waited >= 900 && waited < 3000);
    }

    @Test
    public void splashWaitsForTheAdThenItsCallbackOpensLauncher() throws Exception {
        // The ads flag is left unset here, and the launcher must not start before 4.5 s, so this
        // test allows up to 9 s.
        long start = System.currentTimeMillis();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = waitForStart(9000);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - start >= 4500);
    }

    /** Ticks counted on a busy main thread before any check runs: the splash still opens the launcher, once. */
    @Test
    public void splashOpensLauncherOnceAfterTicksPileUp() throws Exception {
        // Runs with ads off, then on, in one application, so the second splash starts after the
        // first has already opened its launcher.
        for (boolean ads : new boolean[]{false, true}) {
            DefaultPreferences.get(app).edit().putBoolean(AdManager.KEY_ADS_ENABLED, ads).commit();
            Robolectric.buildActivity(SplashActivity.class).setup();
            // Sleeping without idling keeps the main thread from running posts, so several timer
            // ticks queue up before any runs; 2.6 s and 6.6 s exceed each path's delay.
            Thread.sleep(ads ? 6600 : 2600);
            Intent next = waitForStart(3000);
            assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
            // A further 300 ms with no started intent shows the piled-up ticks opened the launcher
            // only once.
            assertNull(waitForStart(300));
        }
    }

    private LauncherActivity launcher() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Idling here means work posted during setup has run before a test taps anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next screen the activity started, passing over the system's permission dialog. */
    private static Intent nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A permission request shows up as a started intent with ACTION_REQUEST_PERMISSIONS; those
        // are skipped so only real screens are returned, or null.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private Intent tap(LauncherActivity activity, int id) {
        activity.findViewById(id).performClick();
        // idleFor advances the looper's clock two seconds, running delayed posts due in that span,
        // not just those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return nextScreen(activity);
    }

    @Test
    public void buttonsOpenTheirScreensAfterAccess() throws Exception {
        LauncherActivity activity = launcher();
        // The cutter asks for media access first; allowing opens the tabs.
        assertNull(tap(activity, R.id.cutter_button));
        // The tap returned null because it only asked for access; the request it made is read
        // here.
        ShadowActivity.PermissionsRequest media = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, media.requestedPermissions[0]);
        // The grant goes in before the result, so any re-check made while handling it passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        activity.onRequestPermissionsResult(media.requestCode, media.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtoneMakerTabsActivity.class.getName(), nextScreen(activity).getComponent().getClassName());
        // With access held the tabs open at once.
        assertEquals(RingtoneMakerTabsActivity.class.getName(), tap(activity, R.id.cutter_button).getComponent().getClassName());

        Intent more = tap(activity, R.id.more_apps_button);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // The view intent's data must be exactly the more_apps string resource.
        assertEquals(activity.getString(R.string.more_apps), more.getDataString());

        // Without access nothing opens; the system is asked for record access.
        assertNull(tap(activity, R.id.recorder_button));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Granted later: the result replays the tapped button.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RecordingActivity.class.getName(), nextScreen(activity).getComponent().getClassName());

        // The creations screen may start only after further posts, so the test polls up to 100
        // times at 20 ms, about two more seconds, before asserting.
        Intent creations = tap(activity, R.id.creations_button);
        for (int i = 0; i < 100 && creations == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            creations = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(CreationDisplay.class.getName(), creations.getComponent().getClassName());
    }

    @Test
    public void deniedAccessOpensNothing() {
        LauncherActivity activity = launcher();
        // Each button asks for access and then receives a denial; idling afterwards would run any
        // posted start, and none may appear.
        for (int button : new int[]{R.id.creations_button, R.id.cutter_button}) {
            assertNull(tap(activity, button));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(nextScreen(activity));
        }
    }

    @Test
    public void backOpensExitPageAndOnlyConfirmCloses() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        // Back starts the exit page for a result instead of finishing the launcher.
        activity.onBackPressed();
        Intent exit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());

        ExitActivity cancelled = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        cancelled.findViewById(R.id.no).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // receiveResult hands the cancelled result to the launcher's onActivityResult, which must
        // leave it running.
        shadowOf(activity).receiveResult(exit, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());

        ExitActivity confirmed = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        confirmed.findViewById(R.id.yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(confirmed).getResultCode());
        // Only RESULT_OK from the same request makes the launcher finish.
        shadowOf(activity).receiveResult(exit, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentOverlayShowsUntilGatheredAndStoresTheFlagOnce() {
        // create alone, without idling, shows the overlay before the posted consent step runs;
        // idle then runs it.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).create().get();
        View overlay = activity.findViewById(R.id.loading_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
        // The flag lives under can_request_ads in the default preferences once consent is
        // gathered.
        assertTrue(DefaultPreferences.get(app).getBoolean("can_request_ads", false));
        // Passes if an ad has loaded or the manager says none should load, so the test holds with
        // ads on or off.
        assertTrue(RingtoneMakerApplication.getInstance().getAdManager().isAdLoaded() || !RingtoneMakerApplication.getInstance().getAdManager().shouldLoadAd());
        // Consent now allows ads: the next launcher hides the overlay at once.
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.loading_layout).getVisibility());
        // A banner size is available once consent allows ads.
        assertTrue(RingtoneMakerApplication.getInstance().getAdsManager().getBannerAdSize() != null);
    }

    @Test
    public void drawerItemsFireTheirIntents() throws Exception {
        LauncherActivity activity = launcher();
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer).getView();
        // One expected action per drawer position: 1 is a chooser, 3 is handled below, 4 must
        // start nothing, and the rest open view intents.
        String[] expected = {Intent.ACTION_VIEW, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, null, null, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        // A refused cutter tap leaves its action behind; "My creations" replays its own after the grant.
        assertNull(tap(activity, R.id.cutter_button));
        ShadowActivity.PermissionsRequest refused = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        for (int position = 0; position < expected.length; position++) {
            // The null view is allowed; the position is passed as both the position and the row
            // id.
            list.performItemClick(null, position, position);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (position == 1) {
                // The chooser wraps the real share intent in EXTRA_INTENT; its text is the prefix
                // resource followed by the app URL resource.
                Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(activity.getString(R.string.share_text_prefix) + activity.getString(R.string.app_url), shared.getStringExtra(Intent.EXTRA_TEXT));
                assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("app: http"));
            }
            if (position == 3) {
                ShadowActivity.PermissionsRequest request = refused;
                // Polls up to about 2 s until a new permission request replaces the refused one,
                // since the same object means no new request yet.
                for (int i = 0; i < 100 && request == refused; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                    request = shadowOf(activity).getLastRequestedPermission();
                }
                assertEquals(Manifest.permission.READ_MEDIA_AUDIO, request.requestedPermissions[0]);
                // Nothing opens while access is still pending.
                assertNull(nextScreen(activity));
                shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
                started = shadowOf(activity).getNextStartedActivity();
                for (int i = 0; i < 100 && started == null; i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                    started = shadowOf(activity).getNextStartedActivity();
                }
                // Checking for CreationDisplay rather than the tabs shows that the action left by
                // the refused cutter tap did not run.
                assertEquals(CreationDisplay.class.getName(), started.getComponent().getClassName());
            } else if (expected[position] == null) {
                // Position 4 starts no activity at all.
                assertNull(started);
            } else {
                assertEquals("item " + position, expected[position], started.getAction());
            }
        }
    }
}
