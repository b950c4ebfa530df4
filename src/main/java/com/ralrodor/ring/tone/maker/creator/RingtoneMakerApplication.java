/*
 * Builds the app-wide ad and consent managers once at start-up and hands them out through the
 * static instance; getAdManager returns the shared InterstitialManager, while getAdsManager
 * returns the AdManager.
 */
package com.ralrodor.ring.tone.maker.creator;

import com.ralrodor.ring.tone.maker.creator.ads.AdManager;
import com.ralrodor.ring.tone.maker.creator.app.MainApplication;

import consent.ConsentManager;
import prefs.DefaultPreferences;

public class RingtoneMakerApplication extends MainApplication {
    private static RingtoneMakerApplication instance;

    private AdManager adsManager;
    private ConsentManager consentManager;

    public static RingtoneMakerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set before the parent's onCreate, so getInstance already returns this application while
        // that runs.
        instance = this;
        super.onCreate();
        adsManager = new AdManager(this);
        consentManager = new ConsentManager(DefaultPreferences.get(this));
    }

    public AdManager getAdsManager() {
        return adsManager;
    }

    public InterstitialManager getAdManager() {
        return InterstitialManager.get(this);
    }

    public ConsentManager getConsentManager() {
        return consentManager;
    }
}
