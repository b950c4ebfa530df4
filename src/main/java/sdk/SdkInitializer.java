package sdk;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/** Starts the crash-report SDK when the app opens. */
public final class SdkInitializer {
    private SdkInitializer() {
    }

    public static void initialize(Context context) {
        Fabric.with(context.getApplicationContext(), new Crashlytics());
    }
}
