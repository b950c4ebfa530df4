/*
 * Toggles inline playback for one row once its play button's click animation ends. The row's
 * button tag decides the branch: from "paused" it releases the fragment's shared player, creates
 * one for the row's content URI and starts it from the prepared callback; from "playing" it only
 * resets the row and playingPosition. previousPosition lets the row that was playing before be
 * redrawn with its play icon.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakercreations;

import com.ralrodor.ring.tone.maker.creator.R;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.animation.Animation;

import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralrodor.ring.tone.maker.creator.media.Media;

import java.util.Objects;

class PlayAnimListener implements Animation.AnimationListener {
    final CreationsFragment.MediaAdapter adapter;
    final CreationsFragment.MediaAdapter.MediaViewHolder holder;

    /**
     * Prepared callback: starts playback and shows pause on the row.
     */
    private static void startOnPrepared(CreationsFragment.MediaAdapter.MediaViewHolder mediaViewHolder, MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.start();
            mediaViewHolder.playButton.setImageResource(R.drawable.pause);
            mediaViewHolder.playButton.setTag("playing");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Completion callback: shows play on the row and stops the player; playingPosition keeps its
     * value.
     */
    private static void stopOnComplete(CreationsFragment.MediaAdapter.MediaViewHolder mediaViewHolder, MediaPlayer mediaPlayer) {
        try {
            mediaViewHolder.playButton.setImageResource(R.drawable.play);
            mediaViewHolder.playButton.setTag("paused");
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onAnimationEnd(Animation animation) {
        try {


            // The old row is kept before the tapped row replaces it: with row 3 playing and row 5
            // tapped, previousPosition becomes 3 and playingPosition 5.
            adapter.fragment.previousPosition = adapter.fragment.playingPosition;
            adapter.fragment.playingPosition = holder.getAdapterPosition();
            // A player still sounding is stopped and reset so the tapped row can take over.
            if (adapter.fragment.mediaPlayer != null && adapter.fragment.mediaPlayer.isPlaying()) {
                adapter.fragment.mediaPlayer.stop();
                adapter.fragment.mediaPlayer.reset();
            }
            // Change animations are turned off so rows rebound by notifyItemChanged swap icons
            // without the change animation; requireNonNull throws if no item animator is set, and
            // the outer catch logs it.
            Objects.requireNonNull(adapter.fragment.recyclerView.getItemAnimator());
            ((SimpleItemAnimator) adapter.fragment.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            if (holder.playButton.getTag().equals("paused")) {
                holder.playButton.setImageResource(R.drawable.pause);
                holder.playButton.setTag("playing");
                // Redraws the earlier row, which shows play once bindItem sees it no longer
                // matches playingPosition.
                adapter.notifyItemChanged(adapter.fragment.previousPosition);
                if (adapter.fragment.mediaPlayer != null) {
                    // The previous player is released before a new one is created, so only one
                    // player is held at a time.
                    adapter.fragment.mediaPlayer.release();
                }
                adapter.fragment.mediaPlayer = MediaPlayer.create(adapter.fragment.getContext(), Uri.parse(((Media) adapter.fragment.mediaList.get(holder.getAdapterPosition())).name));
                // create returns null when the file cannot be opened; the row then shows play again.
                if (adapter.fragment.mediaPlayer == null) {
                    holder.playButton.setImageResource(R.drawable.play);
                    holder.playButton.setTag("paused");
                    adapter.fragment.playingPosition = -1;
                    return;
                }
                adapter.fragment.mediaPlayer.setOnPreparedListener(mediaPlayer -> startOnPrepared(holder, mediaPlayer));
                adapter.fragment.mediaPlayer.setOnCompletionListener(mediaPlayer -> stopOnComplete(holder, mediaPlayer));
            } else {
               // Tapping the row that shows "playing" resets it; the player was already stopped
               // above if it was sounding.
               try {
                   holder.playButton.setImageResource(R.drawable.play);
                   holder.playButton.setTag("paused");
                   adapter.notifyItemChanged(adapter.fragment.playingPosition);
                   adapter.fragment.playingPosition = -1;
               }catch (Exception e){
                   e.printStackTrace();
               }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    PlayAnimListener(CreationsFragment.MediaAdapter mediaAdapter, CreationsFragment.MediaAdapter.MediaViewHolder mediaViewHolder) {
        this.adapter = mediaAdapter;
        this.holder = mediaViewHolder;
    }
}
