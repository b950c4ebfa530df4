/*
 * Handles a tap on a row's play button, using state shared with the activity: one mediaPlayer for
 * all rows, playingIndex and lastPlayingIndex, recyclerView and the songs list. Each row keeps its
 * own play state as the button tag, "paused" or "playing". A start loads the song's path and
 * prepares it asynchronously. startPlayback then runs as the prepared callback and pausePlayback
 * as the completion callback, and both set the tag again from inside the player's events.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import com.ralrodor.ring.tone.maker.creator.R;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.io.IOException;
import java.util.Objects;

import model.Song;

/**
 * Toggles a row's preview once its button animation ends. The button's tag decides whether the tap
 * starts or stops playback.
 */
class PlayAnimationListener implements Animation.AnimationListener {
    final RingtoneMakerSongsInFolderActivity.SongAdapter adapter;
    final RingtoneMakerSongsInFolderActivity.SongAdapter.SongViewHolder holder;
    final RingtoneMakerSongsInFolderActivity activity;

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // Saves the old playingIndex before this row takes over, so it can be handed to notifyItemChanged
            // below.
            this.activity.lastPlayingIndex = this.activity.playingIndex;
            // The position is read at animation end. If the row is gone, it is -1, and songs.get
            // below throws into the outer catch.
            this.activity.playingIndex = this.holder.getAdapterPosition();
            // Any playing preview is stopped and reset first, whichever way this tap goes.
            if (this.activity.mediaPlayer != null && this.activity.mediaPlayer.isPlaying()) {
                this.activity.mediaPlayer.stop();
                this.activity.mediaPlayer.reset();
            }
            // Turning off change animations makes the notifyItemChanged calls below rebind rows
            // without a crossfade. With no animator, requireNonNull throws into the outer catch,
            // and nothing below runs.
            RecyclerView.ItemAnimator itemAnimator = this.activity.recyclerView.getItemAnimator();
            Objects.requireNonNull(itemAnimator);
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
            // "paused" means this tap starts playback: reset, load the path and prepare
            // asynchronously. start() runs in the prepared callback.
            if (this.holder.playPauseButton.getTag().equals("paused")) {
                this.holder.playPauseButton.setImageResource(R.drawable.pause);
                this.holder.playPauseButton.setTag("playing");
                // Rebinds the row that held playingIndex before this tap, as saved at the start.
                // It is -1 when nothing was playing.
                this.adapter.notifyItemChanged(this.activity.lastPlayingIndex);
                String path = ((Song) this.activity.songs.get(this.holder.getAdapterPosition())).getPath();
                this.activity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    // setDataSource is only allowed on an idle player. The stop and reset above
                    // run only while audio is playing, so a player left stopped by a finished
                    // track, or one already prepared, still needs this reset.
                    this.activity.mediaPlayer.reset();
                    this.activity.mediaPlayer.setDataSource(this.activity.getApplicationContext(), Uri.parse(path));
                    this.activity.mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    this.holder.playPauseButton.setImageResource(R.drawable.play);
                    this.holder.playPauseButton.setTag("paused");
                    this.activity.playingIndex = -1;
                    this.activity.mediaPlayer.reset();
                    Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.play_error), Toast.LENGTH_SHORT).show();
                }
                // Each setter replaces the previous listener, so only the row tapped last receives
                // prepared and completion events. The holder captured here is that row's.
                this.activity.mediaPlayer.setOnPreparedListener(mp -> startPlayback(this.holder, mp));
                // When the track ends, the button shows paused, playingIndex is cleared and the
                // player is stopped.
                this.activity.mediaPlayer.setOnCompletionListener(mp -> {
                    this.activity.playingIndex = -1;
                    pausePlayback(this.holder, mp);
                });
            } else {
                // The tapped row was showing "playing". The player was already stopped and reset
                // above, so only the button and the index are left to clear.
                try {
                    this.holder.playPauseButton.setImageResource(R.drawable.play);
                    this.holder.playPauseButton.setTag("paused");
                    // playingIndex was set to this row at the start, so this rebinds the tapped
                    // row itself before the index is cleared.
                    this.adapter.notifyItemChanged(this.activity.playingIndex);
                    this.activity.playingIndex = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once prepareAsync finishes. An exception from start is only logged, and the button
     * keeps whatever it showed before.
     */
    private static void startPlayback(RingtoneMakerSongsInFolderActivity.SongAdapter.SongViewHolder holder, MediaPlayer mp) {
        try {
            mp.start();
            holder.playPauseButton.setImageResource(R.drawable.pause);
            holder.playPauseButton.setTag("playing");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop leaves the player in the Stopped state. The next play on any row therefore depends on
     * the reset before setDataSource.
     */
    private static void pausePlayback(RingtoneMakerSongsInFolderActivity.SongAdapter.SongViewHolder holder, MediaPlayer mp) {
        try {
            holder.playPauseButton.setImageResource(R.drawable.play);
            holder.playPauseButton.setTag("paused");
            mp.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    PlayAnimationListener(RingtoneMakerSongsInFolderActivity activity, RingtoneMakerSongsInFolderActivity.SongAdapter adapter, RingtoneMakerSongsInFolderActivity.SongAdapter.SongViewHolder holder) {
        this.activity = activity;
        this.adapter = adapter;
        this.holder = holder;
    }
}
