package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrodor.ring.tone.maker.creator.ringtonemakercreations.CreationDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import devicestubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorScratchTest {
    @Test
    public void scratch() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        RingtoneEditActivity ed = EditorTest.open(EditorTest.mp3("song.mp3", 192, -1));
        shot(ed, "/tmp/build-editor/editor.png");
        Intent set = EditorTest.save(ed, "1.0", "3.0", "Tone A");
        Activity setA = Robolectric.buildActivity(com.ralrodor.ring.tone.maker.creator.activities.RingtoneSetActivity.class, set).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shot(setA, "/tmp/build-editor/set.png");
        EditorTest.save(EditorTest.open(EditorTest.wav("rec.wav", 44100, 1, 5 * 44100)), "1.0", "3.0", "Tone B");
        Activity a = Robolectric.buildActivity(CreationDisplay.class, new Intent(RuntimeEnvironment.getApplication(), CreationDisplay.class)).setup().get();
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        System.out.println("SCRATCH creations:" + sb);
        shot(a, "/tmp/build-editor/creations.png");
    }
    static void shot(Activity a, String f) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
