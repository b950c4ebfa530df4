package common;

import android.os.Build;

/** Android 11 (API 30) and later: scoped storage, where MediaStore rows are deleted through a system request. */
public final class VersionCheck {
    private VersionCheck() {
    }

    public static boolean isNewVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
