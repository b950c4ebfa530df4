/*
 * Handles the end of the launcher's shared button animation by reading the launcher's
 * pendingAction code and sending it to one path each. Those paths are the storage-guarded cutter
 * or creations screen, the record-guarded recorder, which then chains a storage check, or an
 * outside view of the more-apps link. It keeps the launcher it was built with and calls back into
 * it for every activity start.
 */
package com.ralrodor.ring.tone.maker.creator.activities;

import com.ralrodor.ring.tone.maker.creator.R;

import android.content.Intent;
import android.net.Uri;
import android.view.animation.Animation;

import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneMakerTabsActivity;

import permissions.PermissionHelper;

/**
 * Runs the action in pendingAction once the click animation ends, so the animation is seen before
 * navigating. Record and storage access are checked before the cutter, the recorder or creations open.
 */
class AnimationEndListener implements Animation.AnimationListener {
    final LauncherActivity activity;

    AnimationEndListener(LauncherActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // pendingAction is read when the animation ends, not when the button is tapped, so it
        // holds the code of the last button tapped.
        switch (activity.pendingAction) {
            case 1:
                PermissionHelper.runWithStorageAccess(activity, () -> openCutterAfterAnimation());
                break;
            case 2:
                // Record access is checked first, and openRecorderAfterAnimation then asks for
                // storage, so the recorder opens only when both are granted.
                PermissionHelper.runWithRecordAccess(activity, () -> openRecorderAfterAnimation());
                break;
            case 3:
                PermissionHelper.runWithStorageAccess(activity, () -> openCreationsAfterAnimation());
                break;
            case 4:
                try {
                    // The more-apps link goes to any app able to view it; with none, startActivity
                    // throws and the error is only logged.
                    Uri webPage = Uri.parse(activity.getString(R.string.more_apps));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(webPage);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Code 0, meaning no button tapped yet, and any unknown code do nothing.
            default:
                break;
        }
    }

    private void openCutterAfterAnimation() {
        try {
            Intent trimmerIntent = new Intent(activity.getApplicationContext(), RingtoneMakerTabsActivity.class);
            activity.startActivity(trimmerIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCreationsAfterAnimation() {
        try {
            // Defers to the launcher, whose lookup runs in the background and asks for storage
            // access again before opening creations.
            activity.openCreationsIfAny();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openRecorderAfterAnimation() {
        PermissionHelper.runWithStorageAccess(activity, new RecordingStartCallback(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
