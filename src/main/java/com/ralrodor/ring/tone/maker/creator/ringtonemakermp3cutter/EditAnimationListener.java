/*
 * Built with the activity, its SongAdapter and the tapped row's holder; when the animation ends,
 * it reads and changes the activity's shared mediaPlayer, playingIndex and songs. Any exception
 * thrown there is printed, and the editor is not opened.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import android.content.Intent;
import android.view.animation.Animation;
import android.widget.Toast;

import model.Song;

/**
 * Runs the edit action once the edit button's animation ends. It stops any preview and clears
 * playingIndex, then opens RingtoneEditActivity with the song's path as "editFile".
 */
class EditAnimationListener implements Animation.AnimationListener {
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
            // The row at the old playingIndex is redrawn before the index is reset to -1.
            this.adapter.notifyItemChanged(this.activity.playingIndex);
            this.activity.playingIndex = -1;
            // The holder's current adapter position picks the song, so the row's position at the
            // end of the animation is the one used.
            String filePath = ((Song) this.activity.songs.get(this.holder.getAdapterPosition())).getPath();
            if (filePath != null) {
                Intent editActivity = new Intent(this.activity.getApplicationContext(), RingtoneEditActivity.class);
                editActivity.putExtra("editFile", filePath);
                this.activity.startActivity(editActivity);
                return;
            }
            // A null path shows this toast instead of opening the editor.
            Toast.makeText(this.activity.getApplicationContext(), "file not created", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    EditAnimationListener(RingtoneMakerSongsInFolderActivity activity, RingtoneMakerSongsInFolderActivity.SongAdapter adapter, RingtoneMakerSongsInFolderActivity.SongAdapter.SongViewHolder holder) {
        this.activity = activity;
        this.adapter = adapter;
        this.holder = holder;
    }
}
