/*
 * Previews a saved audio clip and applies it as the device's default ringtone, alarm or
 * notification sound, shares it, or passes it to a contacts screen. onCreate reads the clip's Uri
 * from the launching intent, prepares a MediaPlayer for it and wires every button; the listeners
 * share state through mediaPlayer and playbackActive, while togglePlayback and a Handler-driven
 * runnable keep the seek bar in step with playback. On API 23 and later, writing a system sound
 * needs the write-settings permission; if it is missing, the system settings page is opened with
 * request code 100, 101 or 102, and onActivityResult re-checks the permission and performs the
 * matching write. Leaving the screen through back, home, onPause or onStop stops playback and
 * clears playbackActive or resets the play icon.
 */
package com.ralrodor.ring.tone.maker.creator.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.activities.ContactsActivity;
import permissions.PermissionHelper;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneEditActivity;

import java.io.IOException;

/**
 * A plain Activity whose fields live from onCreate to onDestroy; the seek bar, buttons and player
 * are only valid after onCreate has looked them up.
 */
public class RingtoneSetActivity extends Activity {
    /**
     * onActivityResult returns at once for this request code; the write-settings requests use 100,
     * 101 and 102 instead.
     */
    private final int  noOpRequestCode = 2;
    /**
     * Replaced by a freshly prepared instance in togglePlayback whenever playback restarts after a
     * stop, and released in onDestroy, so code must always read the field rather than keep its own
     * reference.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Recreated on every togglePlayback call that starts playback; it reposts itself through the
     * handler field for as long as playbackActive stays true.
     */
    private Runnable   progressRunnable;
    private SeekBar    seekBar;
    /**
     * True from the start of playback until a stop; a pause leaves it true so the next play
     * resumes the same player. It also gates user seeking and keeps the progress runnable looping.
     */
    private boolean    playbackActive;
    private Handler    handler;
    private ImageButton     playButton;
    private Uri             ringtoneUri;
    private TextView        titleText;
    private ImageView       backButton, homeButton;
    private LinearLayout    defaultRingtoneButton, shareButton, contactRingtoneButton, alarmRingtoneButton,
                            notificationRingtoneButton;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.ringtone_setting_layout);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The launching intent must carry the clip's Uri as a String under the key "rintoneUri",
        // spelled as it stands here; getExtras() has no null check, so a launch without extras
        // fails here.
        ringtoneUri = Uri.parse(getIntent().getExtras().getString("rintoneUri"));
        titleText = findViewById(R.id.row_title);
        playButton = findViewById(R.id.play_song_button);
        backButton = findViewById(R.id.back_button);
        homeButton = findViewById(R.id.home_button);
        defaultRingtoneButton = findViewById(R.id.default_ringtone_button);
        shareButton = findViewById(R.id.sharebutton);
        seekBar = findViewById(R.id.seekBar);
        contactRingtoneButton = findViewById(R.id.contact_ringtone_button);
        alarmRingtoneButton = findViewById(R.id.alarm_ringtone_button);
        notificationRingtoneButton = findViewById(R.id.notification_ringtone_button);
        // This player is prepared so that the play button's isPlaying() check has an object to
        // ask; the first real playback still goes through togglePlayback, which releases it and
        // builds a new one because playbackActive starts false.
        mediaPlayer = new MediaPlayer();
        try {
            if (ringtoneUri != null) {
                mediaPlayer.setDataSource(this, ringtoneUri);
                mediaPlayer.prepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Tints the back icon while pressed and acts on release. Returning true consumes the whole
        // gesture, which is what makes ACTION_UP reach this listener after ACTION_DOWN.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        backButton.getDrawable()
                                .setColorFilter(getResources().getColor(R.color.black1), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                        // onBackPressed itself stops playback, clears playbackActive and navigates
                        // to LauncherActivity, so this branch leans on it for the actual
                        // navigation.
                        onBackPressed();
                        if (null != mediaPlayer) {
                            mediaPlayer.stop();
                        }
                        backButton.getDrawable().clearColorFilter();
                        backButton.invalidate();
                        break;
                    // A cancelled gesture, such as a finger sliding off the icon, only removes the
                    // tint and does not navigate.
                    case MotionEvent.ACTION_CANCEL: {
                        backButton.getDrawable().clearColorFilter();
                        backButton.invalidate();
                        break;
                    }
                }
                return true;
            }
        });

        // Same press-tint pattern as the back icon, but on release it stops playback and jumps
        // straight to LauncherActivity.
        homeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        homeButton.getDrawable()
                                .setColorFilter(getResources().getColor(R.color.black1), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                        try {
                            if (null != mediaPlayer) {
                                mediaPlayer.stop();
                            }
                            playbackActive = false;
                            Intent mainIntent = new Intent(RingtoneSetActivity.this, LauncherActivity.class);
                            // CLEAR_TOP with SINGLE_TOP brings an existing LauncherActivity
                            // forward and removes the activities above it instead of stacking a
                            // second copy; finish() then removes this screen as well.
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(mainIntent);
                            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        homeButton.getDrawable().clearColorFilter();
                        homeButton.invalidate();
                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        homeButton.getDrawable().clearColorFilter();
                        homeButton.invalidate();
                        break;
                    }
                }
                return true;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
                if (mediaPlayer != null && changed && playbackActive) {
                    // The seek bar counts whole seconds and MediaPlayer seeks in milliseconds, so
                    // progress 12 seeks to 12000 ms. Only user drags seek, and only while the
                    // player is playing or paused; the progress runnable's own setProgress calls
                    // pass changed as false.
                    mediaPlayer.seekTo(progress * 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(15f);
        // The title shown is the static value left by RingtoneEditActivity when it last saved a
        // clip, not something read from this screen's intent.
        titleText.setText(RingtoneEditActivity.lastSavedTitle);

        // Stops any preview and resets the play icon first, so the clip is not playing while it is
        // written as the system ringtone.
        defaultRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackActive = false;
                playButton.setImageResource(R.drawable.play_button1);
                if (null != mediaPlayer) {
                    mediaPlayer.stop();
                }
                // From API 23 the write-settings permission is granted at run time, so it is
                // checked first; older versions grant it at install time and the else branch
                // writes directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        boolean settingCanWriteAllowed = Settings.System.canWrite(getApplicationContext());
                        // Without permission, the system's write-settings page for this package is
                        // opened; on return, onActivityResult sees request code 100 and retries
                        // the ringtone write itself.
                        if (!settingCanWriteAllowed) {

                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            RingtoneSetActivity.this.startActivityForResult(intent, 100);

                        } else if (settingCanWriteAllowed) {
                            RingtoneManager
                                    .setActualDefaultRingtoneUri(
                                            RingtoneSetActivity.this,
                                            RingtoneManager.TYPE_RINGTONE,
                                            ringtoneUri);
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.default_ringtone_success_message,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(
                                RingtoneSetActivity.this,
                                RingtoneManager.TYPE_RINGTONE,
                                ringtoneUri);
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.default_ringtone_success_message,
                                Toast.LENGTH_SHORT)
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Sharing stops the preview first; the chooser sends ringtoneUri as an audio stream
        // together with a short text line.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackActive = false;
                playButton.setImageResource(R.drawable.play_button1);
                try {
                    if (null != mediaPlayer) {
                        mediaPlayer.stop();
                    }
                    shareRingtone("audio/*","Mp3CutterRingToneMaker");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Clicking resets the play state, then asks PermissionHelper for the contacts permission.
        // If it is already held, onGranted opens the chooser at once; otherwise the system
        // dialog's answer arrives in onRequestPermissionsResult, whose onContactsGranted does the
        // same.
        contactRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackActive = false;
                playButton.setImageResource(R.drawable.play_button1);
                PermissionHelper.requestContactsPermission(RingtoneSetActivity.this,
                        new PermissionHelper.GrantedAction() {
                            @Override
                            public void onGranted() {
                                try {
                                    launchContactChooser();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });

        // Same flow as the default-ringtone button, but writes TYPE_ALARM and uses request code
        // 101 when the write-settings page has to be opened first.
        alarmRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackActive = false;
                playButton.setImageResource(R.drawable.play_button1);
                if (null != mediaPlayer) {
                    mediaPlayer.stop();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    boolean settingCanWriteAllowed = Settings.System
                            .canWrite(getApplicationContext());
                    if (!settingCanWriteAllowed) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(),
                                null);
                        intent.setData(uri);
                        RingtoneSetActivity.this.startActivityForResult(intent, 101);
                    } else if(settingCanWriteAllowed) {
                        RingtoneManager.setActualDefaultRingtoneUri(RingtoneSetActivity.this,
                                RingtoneManager.TYPE_ALARM, ringtoneUri);
                        Toast.makeText(RingtoneSetActivity.this,R.string.default_alaramtone_success_message,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                 } else {
                            try {
                                RingtoneManager.setActualDefaultRingtoneUri(RingtoneSetActivity.this,
                                        RingtoneManager.TYPE_ALARM, ringtoneUri);
                                Toast.makeText(RingtoneSetActivity.this, R.string.default_alaramtone_success_message,
                                        Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
            }
        });

        // Same flow again for TYPE_NOTIFICATION, with request code 102 for the write-settings
        // round trip.
        notificationRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackActive = false;
                playButton.setImageResource(R.drawable.play_button1);
                if (null != mediaPlayer) {
                    mediaPlayer.stop();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        boolean settingCanWriteAllowed = Settings.System
                                .canWrite(getApplicationContext());
                        if (!settingCanWriteAllowed) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            RingtoneSetActivity.this.startActivityForResult(intent, 102);

                        } else if(settingCanWriteAllowed) {
                            RingtoneManager.setActualDefaultRingtoneUri(RingtoneSetActivity.this,
                                    RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
                            Toast.makeText(RingtoneSetActivity.this,R.string.default_notificationmtone_success_message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(RingtoneSetActivity.this,
                                RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
                        Toast.makeText(RingtoneSetActivity.this,R.string.default_notificationmtone_success_message,
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // While playing, this only pauses, leaving playbackActive true so the next click resumes
        // from the same position; otherwise togglePlayback starts or resumes playback and sets up
        // the progress loop.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer.isPlaying()) {
                    playButton.setImageResource(R.drawable.play_button1);
                    mediaPlayer.pause();
                } else {
                    togglePlayback(ringtoneUri);
                }

            }
        });

    }

    /**
     * Starts playback when the player is idle: it creates a new Handler and progress runnable,
     * rebuilds the player only after a stop, then starts it and sizes the seek bar. If the player
     * is already playing, it pauses, stops and clears playbackActive, then calls itself once; that
     * second call sees a stopped player with playbackActive false, so it builds a fresh player and
     * restarts the clip from the beginning.
     */
    private void togglePlayback(Uri ringtoneUri) {
        if (!mediaPlayer.isPlaying()) {
            handler = new Handler();
            // Keeps the seek bar in step with playback and resets it once the end is reached
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (playbackActive) {
                        // getCurrentPosition() is in milliseconds; dividing by 1000 matches the
                        // seek bar's whole-second scale, so 12750 ms shows as 12.
                        int currentSec = mediaPlayer.getCurrentPosition() / 1000;
                        seekBar.setProgress(currentSec);
                        // Position and duration are both cut to whole seconds, so the stop fires
                        // in the last partial second, once the player has played to the end. For
                        // example, a 30500 ms clip gives 30, reached at 30000 ms.
                        if (currentSec == (mediaPlayer.getDuration() / 1000) && !mediaPlayer.isPlaying()) {
                            playbackActive = false;
                            mediaPlayer.pause();
                            mediaPlayer.stop();
                            playButton.setImageResource(R.drawable.play_button1);
                            seekBar.setProgress(0);
                            // Registered on the stopped player so a later completion also rewinds
                            // the bar; togglePlayback replaces the player before the next start,
                            // so this listener does not carry over to it.
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    seekBar.setProgress(0);
                                }
                            });
                        }
                        // A zero delay puts the next run straight back on the main thread's queue,
                        // so the bar is refreshed as often as the loop gets a turn. The loop ends
                        // only when playbackActive is false on a run, since nothing is reposted
                        // then.
                        handler.postDelayed(progressRunnable, 0);
                    }
                }
            };

            // The first run is queued before playbackActive is set below, but it cannot run until
            // this method returns on the main thread, by which time the flag is true unless
            // preparation failed.
            handler.postDelayed(progressRunnable, 0);

            // A pause leaves playbackActive true, so the paused player is reused and resumes where
            // it stopped. Only after a stop is the old player released and a new one created and
            // prepared. A file that cannot be prepared is not started.
            if (!playbackActive) {
                playbackActive = true;
                try {
                    // Releasing first frees the stopped player's resources before its replacement
                    // takes over the field.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(RingtoneSetActivity.this, ringtoneUri);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    playbackActive = false;
                    return;
                }
            }

            mediaPlayer.start();
            // The maximum is set after start, in whole seconds, so a 30500 ms clip gives a range
            // of 0 to 30, matching the runnable's end check.
            seekBar.setMax(mediaPlayer.getDuration() / 1000);
            playButton.setImageResource(R.drawable.pausebutton1);
        } else {
            mediaPlayer.pause();
            mediaPlayer.stop();
            playbackActive = false;
            playButton.setImageResource(R.drawable.play_button1);
            togglePlayback(ringtoneUri);
        }
    }

    /**
     * Called from either permission path once contacts access is granted; it stops any preview and
     * then opens ContactsActivity for the current clip.
     */
    private void launchContactChooser() {
        try {
            if (null != mediaPlayer) {
                mediaPlayer.stop();
            }
            openContactChooser(ringtoneUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fileType becomes the MIME type of the ACTION_SEND intent and prependMsg its EXTRA_TEXT; the
     * clip itself goes as EXTRA_STREAM. Wrapping the intent in a chooser makes the system list the
     * apps that can receive it.
     */
    private void shareRingtone(String fileType, String prependMsg) {
        try {
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType(fileType);
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, ringtoneUri);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, prependMsg);
            startActivity(Intent.createChooser(shareIntent,
                    "Share Sound File Via"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the field of the same name; the click path always passes the field. A
     * failure to build or start the intent is logged, and the user stays on this screen.
     */
    private void openContactChooser(Uri ringtoneUri) {
        try {
            Intent intent = new Intent(getApplicationContext(), ContactsActivity.class);
            // ContactsActivity reads the Uri back under this key as a String, with the title.
            intent.putExtra("contactEdit", ringtoneUri.toString());
            intent.putExtra("title", RingtoneEditActivity.lastSavedTitle);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't open Choose Contact window");
        }
    }

    /**
     * Handles the return from the write-settings page opened by the three sound buttons.
     * resultCode is not consulted; each branch asks Settings.System.canWrite again and writes the
     * matching sound only if permission is now held, so a user who declined sees nothing happen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == noOpRequestCode)
            return;
        else if (requestCode == 100) {
            try {
                boolean settingCanWriteAllowed = Settings.System
                        .canWrite(getApplicationContext());
                if (settingCanWriteAllowed) {
                    RingtoneManager.setActualDefaultRingtoneUri(this,
                            RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                    Toast.makeText(getApplicationContext(), R.string.default_ringtone_success_message,
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 101) {
            try {
                boolean settingCanWriteAllowed = Settings.System
                        .canWrite(getApplicationContext());
                if (settingCanWriteAllowed) {
                    RingtoneManager.setActualDefaultRingtoneUri(RingtoneSetActivity.this,
                            RingtoneManager.TYPE_ALARM, ringtoneUri);
                    Toast.makeText(RingtoneSetActivity.this,R.string.default_alaramtone_success_message,
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Any other code outside 2, 100 and 101 falls through here and does nothing unless
                // it is 102.
                if (requestCode == 102) {
                    boolean settingCanWriteAllowed = Settings.System
                            .canWrite(getApplicationContext());
                    if (settingCanWriteAllowed) {
                        RingtoneManager.setActualDefaultRingtoneUri(RingtoneSetActivity.this,
                                RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
                        Toast.makeText(RingtoneSetActivity.this,R.string.default_notificationmtone_success_message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops playback and clears playbackActive before the default handling finishes this screen,
     * then routes to LauncherActivity with the same clear-top flags and zoom animation as the home
     * icon.
     */
    @Override
    public void onBackPressed() {
        try {
            if (null != mediaPlayer) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        playbackActive = false;
        super.onBackPressed();
        Intent mainIntent = new Intent(this, LauncherActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        finish();
    }

    /**
     * Stopping here ends playback whenever the screen loses focus; because playbackActive is
     * cleared, the next play rebuilds the player in togglePlayback and starts from the beginning.
     * Errors from stop() are printed so the pause still completes.
     */
    @Override
    public void onPause() {
        try {
            if (null != mediaPlayer) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        playbackActive = false;
        playButton.setImageResource(R.drawable.play_button1);
        super.onPause();
    }

    /**
     * Stops once more on becoming invisible and resets the icon, inside the try so a failing stop
     * does not block super.onStop().
     */
    @Override
    public void onStop() {
        try {
            if (null != mediaPlayer) {
                mediaPlayer.stop();
            }
            playButton.setImageResource(R.drawable.play_button1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * The player is released here, and after this point it must not be used.
     */
    @Override
    public void onDestroy() {
        try {
            if (null != mediaPlayer) {
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        playButton.setImageResource(R.drawable.play_button1);
        super.onDestroy();
    }

    /**
     * Forwards the runtime-permission answer to PermissionHelper, which reports it through the
     * callbacks below. Of these, only a contacts grant acts, by opening the contact chooser; the
     * others are left empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionHelper.handleResult(this, requestCode, permissions,
                grantResults, new PermissionHelper.PermissionCallback() {

                    @Override
                    public void onContactsGranted() {

                        launchContactChooser();
                    }

                    @Override
                    public void onWriteSettingsGranted() {

                    }

                    @Override
                    public void onPhoneStateGranted() {

                    }

                    @Override
                    public void onCalendarGranted() {

                    }

                    @Override
                    public void onCameraGranted() {

                    }

                    @Override
                    public void onWriteGranted() {

                    }

                    @Override
                    public void onReadGranted() {

                    }

                    @Override
                    public void onSmsGranted() {
                    }

                    @Override
                    public void onAudioGranted() {

                    }

                    @Override
                    public void onPermissionResult(PermissionHelper.PermissionType type) {
                        if (type != PermissionHelper.PermissionType.READ
                                && type != PermissionHelper.PermissionType.WRITE
                                && type != PermissionHelper.PermissionType.CAMERA
                                && type != PermissionHelper.PermissionType.CALENDAR
                                && type != PermissionHelper.PermissionType.PHONESTATE
                                && type != PermissionHelper.PermissionType.WRITESETTINGS
                                && type != PermissionHelper.PermissionType.AUDIO
                                && type != PermissionHelper.PermissionType.CONTACTS) {
                            PermissionHelper.PermissionType smsType = PermissionHelper.PermissionType.SMS;
                        }
                    }
                });
    }
}
