/*
 * Storage-granted step of the recorder path started by AnimationEndListener: it opens
 * RecordingActivity through the listener's launcher and only logs a failed start.
 */
package com.ralrodor.ring.tone.maker.creator.activities;

import android.content.Intent;

import com.ralrodor.ring.tone.maker.creator.audiorecorder.RecordingActivity;

import permissions.PermissionHelper;

class RecordingStartCallback implements PermissionHelper.GrantedAction {
    final AnimationEndListener listener;

    RecordingStartCallback(AnimationEndListener outerListener) {
        this.listener = outerListener;
    }

    @Override
    public void onGranted() {
        try {
            // Started without a request code, so the launcher gets no result back from the
            // recorder.
            Intent recorderIntent = new Intent(listener.activity.getApplicationContext(), RecordingActivity.class);
            listener.activity.startActivity(recorderIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
