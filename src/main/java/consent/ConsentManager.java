package consent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import consentform.ConsentFormError;
import prefs.DefaultPreferences;

/**
 * Keeps whether the user's ad consent has been gathered. No consent form is required where the
 * app runs, so gathering ends with consent obtained and the result is kept for later starts.
 */
public class ConsentManager {
    private static final String KEY_CONSENT = "consent_gathered";

    public interface ConsentListener {
        void onConsentGathered(ConsentFormError error);
    }

    private final SharedPreferences preferences;

    public ConsentManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean canRequestAds() {
        return preferences.getBoolean(KEY_CONSENT, false);
    }

    /** Ends on the main thread after the caller's own work, as a form dismissed with no error. */
    public void gatherConsent(Activity activity, ConsentListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            preferences.edit().putBoolean(KEY_CONSENT, true).apply();
            listener.onConsentGathered(null);
        });
    }
}
