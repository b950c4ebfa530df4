/*
 * Seeds the default preference values and applies the light or dark theme when the process starts.
 * The static helpers read the "theme" preference to choose between two resource ids, and format
 * millisecond durations as clock-style text.
 */
package com.ralrodor.ring.tone.maker.creator.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralrodor.ring.tone.maker.creator.R;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // With false as the last argument, the defaults from pref_general are written only if they
        // have not already been applied, so values the user has changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        setTheme(getThemeStyle());
    }

    public static int pickThemeValue(Context context, int light, int dark) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = shared.getString("theme", "");
        // Any value other than "Theme_Dark", including a missing key that falls back to the empty
        // default, selects the light value.
        return theme.equals("Theme_Dark") ? dark : light;
    }

    public static int getPrimaryColor(Context context) {
        // In the dark theme, secondBackground is passed instead of colorPrimary.
        return com.github.axet.androidlibrary.widgets.c.a(context, MainApplication.pickThemeValue(context, R.attr.colorPrimary, R.attr.secondBackground));
    }

    public int getThemeStyle() {
        return pickThemeValue(this, R.style.AppThemeLight, R.style.AppThemeDark);
    }

    public static String twoDigits(int p) {
        return String.format("%02d", p);
    }

    /**
     * Hours wrap at 24 and the rest carries into days. For example, 3,723,000 ms gives "01:02:03",
     * 65,000 ms gives "01:05", and 90,061,000 ms gives "1" plus the days symbol, then " 01:01:01".
     */
    public static String formatDuration(Context context, long millis) {
        long ms = millis % 1000;
        int sec = (int) (millis / 1000 % 60);
        int min = (int) (millis / 1000 / 60 % 60);
        int hour = (int) (millis / 1000 / 60 / 60 % 24);
        int day = (int) (millis / 1000 / 60 / 60 / 24);

        if (day > 0)
            return day + context.getString(R.string.days_symbol) + " " + MainApplication.twoDigits(hour) + ":" + MainApplication.twoDigits(min) + ":" + MainApplication.twoDigits(sec);
        if (hour > 0)
            return MainApplication.twoDigits(hour) + ":" + MainApplication.twoDigits(min) + ":" + MainApplication.twoDigits(sec);
        else
            return MainApplication.twoDigits(min) + ":" + MainApplication.twoDigits(sec);
    }

}
