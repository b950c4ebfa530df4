package com.ralrodor.ring.tone.maker.creator.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdSize;
import com.ralrodor.ring.tone.maker.creator.InterstitialManager;

import prefs.DefaultPreferences;

/** The app's ad settings and banner state: whether ads are on, the banner size, and the ads to preload. */
public class AdManager {
    public static final String KEY_ADS_ENABLED = "ads_enabled";

    private final Context context;
    private AdSize bannerAdSize;
    private boolean exitPageOpen;

    public AdManager(Context context) {
        this.context = context;
    }

    public boolean isAdsEnabled() {
        return DefaultPreferences.get(context).getBoolean(KEY_ADS_ENABLED, true);
    }

    public void setAdSize(AdSize adSize) {
        bannerAdSize = adSize;
    }

    public AdSize getBannerAdSize() {
        return bannerAdSize;
    }

    public void setExitPageOpen(boolean open) {
        exitPageOpen = open;
    }

    /** Preloads the interstitial once consent allows ads. */
    public void loadAds() {
        if (isAdsEnabled()) {
            InterstitialManager interstitial = InterstitialManager.get(context);
            if (interstitial.shouldLoadAd()) {
                interstitial.loadAd();
            }
        }
    }

    public void destroyAds() {
        bannerAdSize = null;
    }
}
