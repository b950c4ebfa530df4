/*
 * Checks a group of runtime permissions and either runs an action at once or asks the system for
 * the whole group under a request code, then turns the system's answer into calls on a
 * PermissionCallback. runWith does not keep the action, so after a request the screen must act on
 * handleResult's callbacks itself. handleResult maps the request code back to a PermissionType and
 * fires callbacks in a fixed order, ending with onComplete.
 */
package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime access for the app's screens: storage (the music library), record and contacts. An
 * action runs at once when access is held; otherwise the system asks, and the result comes back
 * through the activity's onRequestPermissionsResult to handleResult.
 */
public final class PermissionHelper {

    /**
     * Of these, handleResult reports only AUDIO, CONTACTS or READ.
     */
    public enum PermissionType {READ, WRITE, CAMERA, CALENDAR, PHONESTATE, WRITESETTINGS, AUDIO, CONTACTS, SMS}

    public enum PermissionResult {GRANTED, DENIED}

    public interface GrantedAction {
        void onGranted();
    }

    /** Every step a screen may hear about; each screen overrides the ones it acts on. */
    public interface PermissionCallback {
        /**
         * Of these defaults, handleResult calls only the result, grant, audio, contacts, read,
         * partial, denial, rationale and complete ones; the rest never fire from this class.
         */
        default void onResult(PermissionResult result) {}
        default void onPermissionResult(PermissionType type) {}
        default void onGranted() {}
        default void onAllGranted() {}
        default void onAccepted() {}
        default void onPermissionGranted() {}
        default void onAlreadyGranted() {}
        default void onPartiallyGranted() {}
        default void onReadGranted() {}
        default void onWriteGranted() {}
        default void onCameraGranted() {}
        default void onCalendarGranted() {}
        default void onPhoneStateGranted() {}
        default void onWriteSettingsGranted() {}
        default void onAudioGranted() {}
        default void onAudioPermission() {}
        default void onSmsGranted() {}
        default void onContactsGranted() {}
        default void onContactsPermissionGranted() {}
        default void onWriteSettingsPermissionGranted() {}
        default void onNotificationPermissionResult(PermissionResult result) {}
        default void onForegroundServicePermissionGranted() {}
        default void onMediaPlaybackPermissionGranted() {}
        default void onMediaProjectionPermissionGranted() {}
        default void onBillingGranted() {}
        default void onDenied() {}
        default void onRejected() {}
        default void onRationale() {}
        default void onDeniedForever() {}
        default void onNeverAskAgain() {}
        default void onRetry() {}
        default void onCancelled() {}
        default void onSkipped() {}
        default void onComplete() {}
    }

    /**
     * Request codes the system echoes back; handleResult reads them to pick the callback group.
     */
    public static final int REQUEST_STORAGE = 1;
    public static final int REQUEST_RECORD = 2;
    public static final int REQUEST_CONTACTS = 3;

    private static String appName;

    private PermissionHelper() {
    }

    public static void initialize(Activity activity, String name) {
        appName = name;
    }

    /**
     * API 33 and later asks only for READ_MEDIA_AUDIO; older releases ask for both external
     * storage permissions together.
     */
    static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[]{Manifest.permission.READ_MEDIA_AUDIO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    static String[] contactsPermissions() {
        return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    }

    /**
     * Asks as soon as one permission in the array is missing, and then asks for the whole array,
     * not just the missing one; the action runs only when every check passes, and an empty array
     * runs it at once.
     */
    private static void runWith(Activity activity, String[] permissions, int requestCode, GrantedAction action) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        action.onGranted();
    }

    public static void runWithStorageAccess(Activity activity, GrantedAction action) {
        runWith(activity, storagePermissions(), REQUEST_STORAGE, action);
    }

    public static void runWithRecordAccess(Activity activity, GrantedAction action) {
        runWith(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD, action);
    }

    public static void requestContactsPermission(Activity activity, GrantedAction action) {
        runWith(activity, contactsPermissions(), REQUEST_CONTACTS, action);
    }

    /** Tells the callback how the system's request for requestCode ended. */
    public static void handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults, PermissionCallback callback) {
        // REQUEST_STORAGE and any unknown code both map to READ.
        PermissionType type = requestCode == REQUEST_RECORD ? PermissionType.AUDIO
                : requestCode == REQUEST_CONTACTS ? PermissionType.CONTACTS : PermissionType.READ;
        int granted = 0;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) granted++;
        }
        // An empty grantResults array counts as not all granted and, with granted at zero, takes
        // the denied branch.
        boolean all = grantResults.length > 0 && granted == grantResults.length;
        // onResult and onPermissionResult fire on every path, before the branch-specific calls.
        callback.onResult(all ? PermissionResult.GRANTED : PermissionResult.DENIED);
        callback.onPermissionResult(type);
        if (all) {
            callback.onGranted();
            callback.onAllGranted();
            callback.onAccepted();
            callback.onPermissionGranted();
            if (type == PermissionType.AUDIO) {
                callback.onAudioGranted();
                callback.onAudioPermission();
            } else if (type == PermissionType.CONTACTS) {
                callback.onContactsGranted();
                callback.onContactsPermissionGranted();
            } else {
                callback.onReadGranted();
            }
        } else if (granted > 0) {
            // Reached when some but not all were granted, for example one of two storage
            // permissions on an older release; no denial callbacks fire then.
            callback.onPartiallyGranted();
        } else {
            callback.onDenied();
            // The flag is true if the system would explain any one of the requested permissions;
            // only when none does, including for an empty permissions array, are onDeniedForever
            // and onNeverAskAgain called.
            boolean rationale = false;
            for (String permission : permissions) {
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
            if (rationale) {
                callback.onRationale();
            } else {
                callback.onDeniedForever();
                callback.onNeverAskAgain();
            }
        }
        // Last call on every path, whatever the outcome.
        callback.onComplete();
    }

}
