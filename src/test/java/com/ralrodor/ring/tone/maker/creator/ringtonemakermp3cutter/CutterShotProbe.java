package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.ring.tone.maker.creator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import devicestubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CutterShotProbe {
    @Test
    public void shots() throws Exception {
        MediaStoreProvider p = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String[][] rows = {{"Don't Stop", "/sdcard/Music/Rock/a.mp3"}, {"Blue Sky", "/sdcard/Music/Rock/b.mp3"}, {"Calm", "/sdcard/Download/c.mp3"}};
        for (String[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("title", r[0]); v.put("artist", "Band"); v.put("album", "Album"); v.put("_data", r[1]);
            v.put("_size", 3456789); v.put("duration", 185000); v.put("is_music", 1);
            p.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
        RingtoneMakerTabsActivity a = Robolectric.buildActivity(RingtoneMakerTabsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(a.getWindow().getDecorView(), "/tmp/cutter-songs.png");
        ((RecyclerView) a.findViewById(R.id.song_list)).getChildAt(0).findViewById(R.id.options).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "/tmp/cutter-dialog.png");
        a.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot(a.getWindow().getDecorView(), "/tmp/cutter-folders.png");
    }

    static void shot(View root, String file) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 720, root.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(720, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
