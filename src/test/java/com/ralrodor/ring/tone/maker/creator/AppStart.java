/*
 * A single Robolectric test that drives the main looper by hand, following each started intent in
 * turn, and then renders the final decor view into a bitmap at the configured screen size.
 */
package com.ralrodor.ring.tone.maker.creator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import devicestubs.ContactsProvider;
import devicestubs.MediaStoreProvider;

/**
 * The start: launches the app under Robolectric as Android does (the launcher intent's activity),
 * doing only the host's part, follows each activity it starts until LauncherActivity shows, then
 * prints that screen's texts and writes it to target/launcher.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The host's part: the device's media and contacts providers.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Both stub providers are registered before any activity is built, so the first queries on
        // the media and contacts authorities reach them.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching activity; if the manifest declares none, get(0) throws and the
        // test fails here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The class is loaded by its resolved name and built with the launch intent, so getIntent
        // in the activity returns that intent.
        ActivityController<? extends Activity> first = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch);
        // It opens a new task, so it is that task's root.
        shadowOf(first.get()).setIsTaskRoot(true);
        Activity activity = first.setup().get();
        System.out.println("started " + activity.getClass().getName());

        long deadline = System.currentTimeMillis() + 20000;
        // Each pass sleeps in real time so timers on other threads can fire, idles the main looper
        // to run what they post, and follows at most one started intent; when the deadline passes
        // the loop ends and whatever activity is current gets shown.
        while (!activity.getClass().getSimpleName().equals("LauncherActivity") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // The previous activity is left as it is; only the newest one is tracked.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                System.out.println("started " + activity.getClass().getName());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("showing " + activity.getClass().getName() + ":" + texts);

        // 720 by 1280 pixels is the 360 by 640 dp of the qualifiers at xhdpi's factor of two.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes under target relative to the working directory; FileOutputStream throws if
        // that directory is absent.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/launcher.png");
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view cuts off its whole subtree, so visible children of a gone group are not
        // printed; empty texts are skipped and the rest are appended depth first, as " [A] [B]".
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
