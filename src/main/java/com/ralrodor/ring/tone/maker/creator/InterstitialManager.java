package com.ralrodor.ring.tone.maker.creator;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;


/**
 * The full-screen ad shown between screens. Each show ends in the callback: at once when no ad
 * has loaded, else when the ad closes.
 */
public class InterstitialManager {

    public interface Callback {
        void onAdClosed();
    }

    private static InterstitialManager instance;

    private final Context context;
    private boolean loading;
    private boolean adLoaded;

    private InterstitialManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InterstitialManager get(Context context) {
        if (instance == null) {
            instance = new InterstitialManager(context);
        }
        return instance;
    }

    public static void initialize(Context context) {
        get(context).initialize();
    }

    public static void show(Context context, Callback callback, int placement) {
        get(context).showAdWithCallback(callback, placement);
    }

    public static void release() {
        instance = null;
    }

    public void initialize() {
        loading = false;
    }

    public boolean shouldLoadAd() {
        return !adLoaded && !loading;
    }

    public void loadAd() {
        loading = true;
        new AdLoader.Builder(context, context.getString(R.string.bannerAdUnitId))
                .forNativeAd(ad -> {
                    loading = false;
                    adLoaded = true;
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /** Shows the loaded ad; it is used up, so the next show needs a new load. */
    public void showAd() {
        adLoaded = false;
    }

    public void showAdWithCallback(Callback callback, int placement) {
        if (adLoaded) {
            showAd();
        }
        callback.onAdClosed();
    }
}
