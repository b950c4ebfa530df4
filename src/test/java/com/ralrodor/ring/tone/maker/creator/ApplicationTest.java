/*
 * Robolectric unit tests of the application object's theme and duration helpers, a Media parcel
 * round trip and the view tag used for an owner.
 */
package com.ralrodor.ring.tone.maker.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.os.Parcel;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistry;

import com.ralrodor.ring.tone.maker.creator.app.MainApplication;
import com.ralrodor.ring.tone.maker.creator.media.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.DefaultPreferences;
import viewtags.ViewIds;
import viewtags.ViewOwner;
import viewtags.ViewTags;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void applicationWritesDefaultsAndPicksTheTheme() {
        RingtoneMakerApplication app = (RingtoneMakerApplication) RuntimeEnvironment.getApplication();
        assertSame(app, RingtoneMakerApplication.getInstance());
        // The theme key must already be in the default preferences without this test writing it,
        // so the application writes it on start.
        assertEquals("Theme_Light", DefaultPreferences.get(app).getString("theme", null));
        assertEquals(R.style.AppThemeLight, app.getThemeStyle());
        int light = MainApplication.getPrimaryColor(app);
        assertEquals(app.getResources().getColor(R.color.colorPrimary), light);

        // commit writes synchronously, so getThemeStyle right after sees the dark theme without a
        // restart.
        DefaultPreferences.get(app).edit().putString("theme", "Theme_Dark").commit();
        assertEquals(R.style.AppThemeDark, app.getThemeStyle());
        assertNotEquals(light, MainApplication.getPrimaryColor(app));
    }

    @Test
    public void formatDurationShowsHoursAndDaysOnlyWhenThere() {
        RingtoneMakerApplication app = (RingtoneMakerApplication) RuntimeEnvironment.getApplication();
        // 65000 ms is 1 min 5 s; 3600000 ms is exactly one hour, which adds the hour field;
        // 90061001 ms is 1 day, 1 h, 1 min, 1 s and 1 ms, and the leftover millisecond is dropped.
        assertEquals("01:05", MainApplication.formatDuration(app, 65000));
        assertEquals("01:00:00", MainApplication.formatDuration(app, 3600000));
        assertEquals("1d 01:01:01", MainApplication.formatDuration(app, 90061001));
    }

    @Test
    public void mediaSurvivesAParcelAndViewTagsStoreTheOwner() {
        Media media = new Media();
        media.name = "Tone";
        media.artist = "Me";
        media.type = 2;
        Parcel parcel = Parcel.obtain();
        media.writeToParcel(parcel, 0);
        // Rewinding to the start is needed because writing leaves the position at the end, where a
        // read would find nothing.
        parcel.setDataPosition(0);
        Media copy = Media.CREATOR.createFromParcel(parcel);
        assertEquals("Tone", copy.name);
        assertEquals("Me", copy.artist);
        assertEquals(2, copy.type);
        // duration was never set, yet it reads back as zero.
        assertEquals(Long.valueOf(0), copy.duration);

        View view = new View(RuntimeEnvironment.getApplication());
        // The owner's methods return null because only its identity is compared.
        ViewOwner owner = new ViewOwner() {
            public SavedStateRegistry getOwner() { return null; }
            public Lifecycle getLifecycle() { return null; }
        };
        ViewTags.setOwner(view, owner);
        assertSame(owner, view.getTag(ViewIds.value));
    }
}
