/*
 * Splash screen that waits on a one-second timer before moving to LauncherActivity, giving an ad
 * time to load when ads are enabled. The timer thread counts ticks and hands each one to the main
 * thread, where proceedWhenReady decides what to do. With ads off or no network, it leaves after
 * the second tick; with a loaded ad, it shows the ad and stops ticking. Otherwise it waits until
 * the sixth tick and then shows an ad whose callback opens the launcher. Setting splashTimer to
 * null marks the decision as made.
 */
package com.ralrodor.ring.tone.maker.creator.activities;

import com.ralrodor.ring.tone.maker.creator.R;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import utils.NetworkUtils;

import com.ralrodor.ring.tone.maker.creator.RingtoneMakerApplication;

import sdk.SdkInitializer;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created in the constructor, cancelled on pause and replaced on resume. It is set to null
     * once an exit path has run, after which no ticks are scheduled again.
     */
    private Timer splashTimer;
    private boolean wasPaused;
    /**
     * Written on the timer thread and read on the main thread. The first tick fires at once, so a
     * count of 2 arrives about one second after start.
     */
    private int tickCount = 0;

    public SplashActivity() {
        splashTimer = new Timer();
    }

    private void proceedWhenReady() {
        if (!RingtoneMakerApplication.getInstance().getAdsManager().isAdsEnabled()) {
            try {
                // The null check stops ticks that were already queued from opening the launcher a
                // second time.
                if (tickCount >= 2 && splashTimer != null) {
                    if (splashTimer != null) {
                        splashTimer.cancel();
                        splashTimer = null;
                    }
                    goToLauncher();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                // Network available
                if (RingtoneMakerApplication.getInstance().getAdManager().isAdLoaded()) {
                    // This path stops the timer but does not call goToLauncher.
                    RingtoneMakerApplication.getInstance().getAdManager().showAd();
                    try {
                        if (splashTimer != null) {
                            splashTimer.cancel();
                            splashTimer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no ad loaded, the wait lasts until the sixth tick, about five seconds.
                    // Ticks counted before the timer is cancelled may still post checks, so a
                    // null timer marks the wait as decided and this runs once.
                    if (tickCount >= 6 && splashTimer != null) {
                        try {
                            if (splashTimer != null) {
                                splashTimer.cancel();
                                splashTimer = null;
                            }
                            RingtoneMakerApplication.getInstance().getAdManager().showAdWithCallback(() -> goToLauncher(), 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Network not available
                try {
                    if (tickCount >= 2 && splashTimer != null) {
                        if (splashTimer != null) {
                            splashTimer.cancel();
                            splashTimer = null;
                        }
                        goToLauncher();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the launcher, then finishes the splash two seconds later on the main thread.
     */
    private void goToLauncher() {
        Intent i = new Intent(getApplicationContext(), LauncherActivity.class);
        startActivity(i);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
    }

    /**
     * The count is increased on the timer thread. The decision is posted to the UI thread because
     * it starts activities and shows ads.
     */
    private void onTimerTick() {
        try {
            tickCount++;
            runOnUiThread(() -> {
                proceedWhenReady();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is launched again from the home screen while its task already exists, this
        // extra splash closes at once and the running task is shown instead.
        if (!isTaskRoot()) {
            try {
                final Intent intent = getIntent();
                final String intentAction = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                    finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (RingtoneMakerApplication.getInstance().getAdsManager().isAdsEnabled()) {
            RingtoneMakerApplication.getInstance().getAdManager().initialize();
            if (RingtoneMakerApplication.getInstance().getAdManager().shouldLoadAd()) {
                RingtoneMakerApplication.getInstance().getAdManager().loadAd();
            }
        }

        setContentView(R.layout.activity_splash);
        SdkInitializer.initialize(this);
        try {
            // First tick at once, then one every 1000 ms.
            splashTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 0, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // A cancelled Timer cannot schedule tasks again, so onResume must build a new one.
            wasPaused = true;
            if (splashTimer != null) {
                splashTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The timer is rebuilt only while it is still non-null, that is, while no exit path has
        // run. tickCount is kept, so a splash paused at tick 3 resumes at tick 4.
        if (wasPaused) {
            try {
                if (splashTimer != null)
                    splashTimer = new Timer();

                if (splashTimer != null)
                    splashTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onTimerTick();
                        }
                    }, 0, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
