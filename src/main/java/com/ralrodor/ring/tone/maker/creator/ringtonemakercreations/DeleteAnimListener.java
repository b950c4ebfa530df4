/*
 * Handles a row's more-button tap once its click animation ends: opens the fragment's action
 * dialog for the row, stops inline playback, redraws the row that was playing and resets this
 * row's button to play. It reaches the shared state through adapter.fragment.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakercreations;

import com.ralrodor.ring.tone.maker.creator.R;

import android.view.animation.Animation;

class DeleteAnimListener implements Animation.AnimationListener {
    final CreationsFragment.MediaAdapter adapter;
    final CreationsFragment.MediaAdapter.MediaViewHolder holder;
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // The position is read when the animation ends, so it matches the row's place at that
            // moment.
            adapter.fragment.showActions(holder.getAdapterPosition());
            if(adapter.fragment.mediaPlayer != null && adapter.fragment.mediaPlayer.isPlaying()) {
                adapter.fragment.mediaPlayer.stop();
            }
            adapter.fragment.adapter.notifyItemChanged(adapter.fragment.playingPosition);
            adapter.fragment.playingPosition = -1;
            if (holder.playButton.getTag().equals("playing")) {
                holder.playButton.setImageResource(R.drawable.play);
                holder.playButton.setTag("paused");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    DeleteAnimListener(CreationsFragment.MediaAdapter mediaAdapter, CreationsFragment.MediaAdapter.MediaViewHolder mediaViewHolder) {
        this.adapter = mediaAdapter;
        this.holder = mediaViewHolder;
    }
}
