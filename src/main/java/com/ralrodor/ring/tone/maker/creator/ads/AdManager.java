package com.ralrodor.ring.tone.maker.creator.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAd;
import com.ralrodor.ring.tone.maker.creator.InterstitialManager;
import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.RingtoneMakerApplication;

import prefs.DefaultPreferences;

/** The app's ad settings and banner state: whether ads are on, the banner size, and the ads to preload. */
public class AdManager {
    public static final String KEY_ADS_ENABLED = "ads_enabled";

    /** Told when the user closes the native ad popup that showNativeAd opened. */
    public interface PopupCloseListener {
        void onPopupClosed();
    }

    private static AdManager instance;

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

    /** Takes the application's ad manager as the one getInstance returns. */
    public static void initialize() {
        instance = RingtoneMakerApplication.getInstance().getAdsManager();
    }

    public static AdManager getInstance() {
        return instance;
    }

    /** Shows the full-screen ad for the placement when ads are on; with none loaded nothing shows. */
    public void showAd(Context context, int placement) {
        if (isAdsEnabled()) {
            InterstitialManager.show(context, () -> { }, placement);
        }
    }

    /**
     * Shows the native ad's icon in the placeholder with a close button, which tells the activity
     * (a PopupCloseListener) that the popup closed.
     */
    public void showNativeAd(Activity activity, FrameLayout placeholder, NativeAd ad) {
        placeholder.removeAllViews();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        if (ad != null && ad.getIcon() != null) {
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(ad.getIcon().getDrawable());
            box.addView(icon);
        }
        Button close = new Button(activity);
        close.setText(R.string.close_ad);
        close.setOnClickListener(v -> {
            if (activity instanceof PopupCloseListener) {
                ((PopupCloseListener) activity).onPopupClosed();
            }
        });
        box.addView(close);
        placeholder.addView(box);
    }
}
