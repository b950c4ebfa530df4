// Stand-in for Fabric (a crash-report service that is not rebuilt here): starting it sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
