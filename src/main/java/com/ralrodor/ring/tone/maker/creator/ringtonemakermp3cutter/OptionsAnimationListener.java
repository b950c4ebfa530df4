/*
 * Turns a tap on a row's options button into the song dialog. It is built for one row, from the
 * activity, its adapter and that row's holder, and it works on the activity's mediaPlayer and
 * playingIndex, which PlayAnimationListener also reads and writes.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import android.view.animation.Animation;

/**
 * Once the options button's animation ends, stops any preview and clears playingIndex, then opens
 * the song dialog for the index from holder.getAdapterPosition().
 */
class OptionsAnimationListener implements Animation.AnimationListener {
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
            if (this.activity.mediaPlayer != null && this.activity.mediaPlayer.isPlaying()) {
                this.activity.mediaPlayer.stop();
            }
            this.adapter.notifyItemChanged(this.activity.playingIndex);
            this.activity.playingIndex = -1;
            // The position is read when the animation ends, not at the tap, so it reflects any
            // change to the list meanwhile. It is RecyclerView.NO_POSITION (-1) once the row is
            // gone.
            this.activity.showSongDialog(this.holder.getAdapterPosition());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    OptionsAnimationListener(RingtoneMakerSongsInFolderActivity activity, RingtoneMakerSongsInFolderActivity.SongAdapter adapter, RingtoneMakerSongsInFolderActivity.SongAdapter.SongViewHolder holder) {
        this.activity = activity;
        this.adapter = adapter;
        this.holder = holder;
    }
}
