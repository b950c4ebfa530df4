/*
 * Screen shown for a saved sound. It plays the audio at the URI passed in the launching intent,
 * with a seek bar counted in whole seconds. It also lets the user make the sound the default
 * ringtone, alarm or notification sound, share it, or pass it to the contacts screen. Playback
 * state lives in mediaPlayer and isPrepared: togglePlayback builds a fresh player, and
 * updateProgress reposts itself on the main thread to move the seek bar until isPrepared turns
 * false. Setting a default sound needs write-settings permission; when it is missing, the settings
 * screen opens and onActivityResult finishes the job by request code.
 */
package com.ralrodor.ring.tone.maker.creator.activities;

import com.ralrodor.ring.tone.maker.creator.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import permissions.PermissionHelper;

public class RingtoneSetActivity extends Activity {

    /**
     * True while the current player has been prepared by togglePlayback and not stopped since,
     * whether it is playing or paused. It keeps the progress loop alive and allows user seeks.
     * Every stop path in this class sets it false.
     */
    private boolean isPrepared;
    private Uri ringtoneUri;
    private String title;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageView homeButton, backButton;
    /**
     * Replaced by a new instance each time playback starts from a stopped state, so no code should
     * keep a reference to an older player.
     */
    public MediaPlayer mediaPlayer;
    private Handler progressHandler;
    /**
     * Created anew on each start. It reposts itself with no delay, so the seek bar is refreshed on
     * each pass of the main loop for as long as isPrepared stays true.
     */
    private Runnable progressUpdater;

    /**
     * Starts playback from a stopped or paused state. If the player is already playing, it stops
     * it and calls itself again, so the sound restarts from the beginning on a new player. The
     * seek bar maximum is the duration in whole seconds: 45300 ms gives 45.
     */
    private void togglePlayback(Uri uri) {
        if (!mediaPlayer.isPlaying()) {
            progressHandler = new Handler();
            progressUpdater = () -> updateProgress();

            // The first pass runs only once the main thread is free, by which time isPrepared has
            // been settled below. If preparing fails, the flag is false again and the loop ends on
            // that first pass.
            progressHandler.postDelayed(progressUpdater, 0);

            // A stopped or never-started player must be prepared again before start(). isPrepared
            // false therefore means the old player is released and a new MediaPlayer is built
            // here. Even the player prepared in onCreate is replaced on the first play, because
            // isPrepared starts false. A file that cannot be prepared is not started.
            if (!isPrepared) {
                isPrepared = true;
                try {
                    // The old player is released before it is dropped, which frees its native
                    // resources.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(this, uri);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    isPrepared = false;
                    return;
                }
            }

            mediaPlayer.start();
            seekBar.setMax(mediaPlayer.getDuration() / 1000);
            playButton.setImageResource(R.drawable.pause);
        } else {
            try {
                mediaPlayer.pause();
                // stop after pause leaves the player needing prepare again. That is why isPrepared
                // is cleared before the recursive call rebuilds the player.
                mediaPlayer.stop();
                isPrepared = false;
                playButton.setImageResource(R.drawable.play);
                togglePlayback(uri);
            } catch (IllegalStateException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Passes the URI, in string form, under the contactEdit extra. A failure to start the screen
     * is logged, not thrown.
     */
    private void openContactsScreen(Uri uri) {
        try {
            Intent intent = new Intent(getApplicationContext(), ContactsActivity.class);
            intent.putExtra("contactEdit", uri.toString());
            startActivity(intent);
        } catch (Exception exception) {
            Log.e("Ringdroid", "Couldn't open Choose Contact window");
        }
    }

    /**
     * Shared end point of both contacts-permission paths: the callback given in onContactsClicked
     * and the grant branch in onRequestPermissionsResult.
     */
    private void stopAndOpenContacts() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            openContactsScreen(ringtoneUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Tints the icon while it is pressed. It returns true, so this listener consumes the whole
     * gesture, and navigation therefore runs on ACTION_UP here instead of through a click
     * listener.
     */
    private boolean onBackTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                backButton.getDrawable().setColorFilter(getResources().getColor(R.color.button_pressed), PorterDuff.Mode.SRC_ATOP);
                break;
            case MotionEvent.ACTION_UP:
                onBackPressed();
                if (mediaPlayer != null)
                    mediaPlayer.stop();
            // ACTION_UP has no break and falls through to here, so the tint is cleared both on
            // release and on cancel.
            case MotionEvent.ACTION_CANCEL:
                backButton.getDrawable().clearColorFilter();
                backButton.invalidate();
                break;
        }
        return true;
    }


    /**
     * Same pressed-tint handling as onBackTouch. On release it stops playback and returns to
     * LauncherActivity, and the tint is then cleared by fall-through.
     */
    private boolean onHomeTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                homeButton.getDrawable().setColorFilter(getResources().getColor(R.color.button_pressed), PorterDuff.Mode.SRC_ATOP);
                break;
            case MotionEvent.ACTION_UP:
                try {
                    if (mediaPlayer != null)
                        mediaPlayer.stop();
                    isPrepared = false;

                    Intent i = new Intent(getApplicationContext(), LauncherActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP brings back an existing launcher instance
                    // in the task and removes the screens above it, instead of stacking a new one.
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case MotionEvent.ACTION_CANCEL:
                homeButton.getDrawable().clearColorFilter();
                homeButton.invalidate();
                break;
        }
        return true;
    }

    /**
     * Stops playback, then makes ringtoneUri the default phone ringtone if the app may write
     * system settings. Otherwise it opens the write-settings screen for this package under request
     * code 100, and onActivityResult retries when the user comes back.
     */
    private void setAsRingtone(View vw) {
        isPrepared = false;
        playButton.setImageResource(R.drawable.play);
        if (mediaPlayer != null)
            mediaPlayer.stop();
        int flag = RingtoneManager.TYPE_RINGTONE;
        try {
            if (Settings.System.canWrite(getApplicationContext())) {
                RingtoneManager.setActualDefaultRingtoneUri(this, flag, ringtoneUri);
                Toast.makeText(getApplicationContext(), R.string.ringtone_set, Toast.LENGTH_SHORT).show();
            } else {
                // ask for setting
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // A package URI makes the settings screen show the toggle for this app only.
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resets the play icon and state and stops the player before the share chooser opens.
     */
    private void onShareClicked(View vw) {
        isPrepared = false;
        playButton.setImageResource(R.drawable.play);
        try {
            if (mediaPlayer != null)
                mediaPlayer.stop();
            shareRingtone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openContactsAfterPermission() {
        try {
            stopAndOpenContacts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the icon and state are reset here. The player is stopped later, in stopAndOpenContacts,
     * once the permission path reaches it.
     */
    private void onContactsClicked(View vw) {
        isPrepared = false;
        playButton.setImageResource(R.drawable.play);
        PermissionHelper.requestContactsPermission(this, this::openContactsAfterPermission);
    }


    /**
     * Same flow as setAsRingtone, for the default alarm sound, with request code 101.
     */
    private void setAsAlarm(View vw) {
        isPrepared = false;
        playButton.setImageResource(R.drawable.play);
        if (mediaPlayer != null)
            mediaPlayer.stop();
        int flag = RingtoneManager.TYPE_ALARM;
        try {
            if (Settings.System.canWrite(getApplicationContext())) {
                RingtoneManager.setActualDefaultRingtoneUri(this, flag, ringtoneUri);
                Toast.makeText(this, R.string.alarm_set, Toast.LENGTH_SHORT).show();
            } else {
                // ask for setting
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 101);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same flow as setAsRingtone, for the default notification sound, with request code 102.
     */
    private void setAsNotification(View vw) {
        isPrepared = false;
        playButton.setImageResource(R.drawable.play);
        if (mediaPlayer != null)
            mediaPlayer.stop();
        int flag = RingtoneManager.TYPE_NOTIFICATION;
        try {
            if (Settings.System.canWrite(getApplicationContext())) {
                RingtoneManager.setActualDefaultRingtoneUri(this, flag, ringtoneUri);
                Toast.makeText(this, R.string.notification_set, Toast.LENGTH_SHORT).show();
            } else {
                // ask for setting
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                Uri uri = Uri.fromParts("package", this.getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, 102);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * While playing, it pauses and keeps isPrepared true, so the next press resumes from the same
     * spot through togglePlayback without rebuilding the player.
     */
    private void togglePlayButton(View view) {
        try {
            if (mediaPlayer.isPlaying()) {
                playButton.setImageResource(R.drawable.play);
                mediaPlayer.pause();
            } else {
                togglePlayback(ringtoneUri);
            }
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One pass of the progress loop. It reposts only while isPrepared is true, so any path that
     * clears the flag ends the loop at its next pass. The seek bar works in whole seconds: 12750
     * ms shows as 12.
     */
    private void updateProgress() {
        try {
            if (isPrepared) {
                // Update seekBar progress
                int currentPosition = mediaPlayer.getCurrentPosition() / 1000;
                seekBar.setProgress(currentPosition);

                // Check if playback has completed: in the last, partial second, once the player
                // is no longer playing
                if (currentPosition == mediaPlayer.getDuration() / 1000 && !mediaPlayer.isPlaying()) {
                    isPrepared = false;
                    mediaPlayer.pause();
                    mediaPlayer.stop();
                    playButton.setImageResource(R.drawable.play);
                    seekBar.setProgress(0);
                    mediaPlayer.setOnCompletionListener(mp -> onPlaybackComplete(mp));
                }

                // Schedule the next update
                progressHandler.postDelayed(progressUpdater, 0);
            }
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
    }

    private void onPlaybackComplete(MediaPlayer mp) {
        try {
            seekBar.setProgress(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Sends the URI as an audio stream through a system chooser. The chooser title and the extra
     * text are fixed strings.
     */
    private void shareRingtone() {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("audio/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, ringtoneUri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Mp3CutterRingToneMaker");
            startActivity(Intent.createChooser(sendIntent, "Share Sound File Via"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Finishes a default-sound change after the user returns from the write-settings screen: codes
     * 100, 101 and 102 map to ringtone, alarm and notification. Permission is checked again
     * because the user may have left it off, in which case nothing is set. Code 2 and any other
     * code do nothing.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        if (reqCode == 2) {
            return;
        } else if (reqCode == 100) {
            try {
                if (Settings.System.canWrite(getApplicationContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                    Toast.makeText(getApplicationContext(), R.string.ringtone_set, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (reqCode == 101) {
            try {
                if (Settings.System.canWrite(getApplicationContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, ringtoneUri);
                    Toast.makeText(this, R.string.alarm_set, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (reqCode == 102) {
                    if (Settings.System.canWrite(getApplicationContext())) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
                        Toast.makeText(this, R.string.notification_set, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops playback and lets the base class finish the screen. It then opens LauncherActivity
     * with the same clear-top flags as the home button.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mediaPlayer != null)
                mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isPrepared = false;
        super.onBackPressed();
        Intent i = new Intent(getApplicationContext(), LauncherActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_ringtone_set);
        // The launch intent must carry extras holding the sound URI under rintoneUri and the
        // display title under title; getExtras must not return null.
        ringtoneUri = Uri.parse(getIntent().getExtras().getString("rintoneUri"));
        title = getIntent().getExtras().getString("title");
        TextView titleTextView = findViewById(R.id.title_text);
        playButton = findViewById(R.id.play_button);
        backButton = findViewById(R.id.back_button);
        homeButton = findViewById(R.id.home_button);
        LinearLayout setAsRingtone = findViewById(R.id.ringtone_layout);
        LinearLayout shareRingtone = findViewById(R.id.share_layout);
        seekBar = findViewById(R.id.seek_bar);
        LinearLayout assignToContact = findViewById(R.id.contact_layout);
        LinearLayout assignToAlarm = findViewById(R.id.alarm_layout);
        LinearLayout setAsNotification = findViewById(R.id.notification_layout);
        mediaPlayer = new MediaPlayer();
        try {
            if (ringtoneUri != null) {
                mediaPlayer.setDataSource(this, ringtoneUri);
                mediaPlayer.prepare();
            }
        } catch (IOException e) {
            // A prepare failure here is only logged. Playing the sound still builds a new player
            // in togglePlayback.
            e.printStackTrace();
        }

        backButton.setOnTouchListener((view, motionEvent) -> {
            return onBackTouch(view, motionEvent);
        });

        homeButton.setOnTouchListener((view, motionEvent) -> {
            return onHomeTouch(view, motionEvent);
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                try {
                    // Only user drags seek, and only while the player is prepared (playing or
                    // paused). Progress set by updateProgress has the flag false and is ignored
                    // here. The value is in seconds, so 12 seeks to 12000 ms.
                    if (mediaPlayer != null && b && isPrepared) {
                        mediaPlayer.seekTo(i * 1000);
                    }
                } catch (IllegalStateException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(15);
        titleTextView.setText(title);
        setAsRingtone.setOnClickListener(this::setAsRingtone);
        shareRingtone.setOnClickListener(this::onShareClicked);
        assignToContact.setOnClickListener(this::onContactsClicked);
        assignToAlarm.setOnClickListener(this::setAsAlarm);
        setAsNotification.setOnClickListener(this::setAsNotification);

        playButton.setOnClickListener(this::togglePlayButton);
    }

    /**
     * Releases the native player; mediaPlayer must not be used after this point.
     */
    @Override
    public void onDestroy() {
        try {
            if (mediaPlayer != null)
                mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        playButton.setImageResource(R.drawable.play);
        super.onDestroy();
    }

    /**
     * Leaving the screen stops the sound and clears isPrepared. That ends the progress loop and
     * makes the next play rebuild the player.
     */
    @Override
    public void onPause() {
        try {
            if (mediaPlayer != null)
                mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isPrepared = false;
        playButton.setImageResource(R.drawable.play);
        super.onPause();
    }

    /**
     * Stops the player again without touching isPrepared; onPause, which always runs before
     * onStop, has already cleared it.
     */
    @Override
    public void onStop() {
        try {
            if (mediaPlayer != null)
                mediaPlayer.stop();
            playButton.setImageResource(R.drawable.play);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * Forwards the result to PermissionHelper. Only the contacts grant does anything here, by
     * leading to stopAndOpenContacts; the other callbacks are empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handleResult(
                this,
                requestCode,
                permissions,
                grantResults,
                new PermissionHelper.PermissionCallback() {

                    @Override
                    public void onContactsPermissionGranted() {
                        stopAndOpenContacts();
                    }

                    @Override
                    public void onWriteSettingsPermissionGranted() {
                    }

                    @Override
                    public void onNotificationPermissionResult(PermissionHelper.PermissionResult permissionResult) {
                    }

                    @Override
                    public void onForegroundServicePermissionGranted() {
                    }

                    @Override
                    public void onMediaPlaybackPermissionGranted() {
                    }

                    @Override
                    public void onMediaProjectionPermissionGranted() {
                    }

                    @Override
                    public void onBillingGranted() {
                    }
                }
        );
    }

}
