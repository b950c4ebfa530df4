/*
 * Handles a row's edit-button tap once its click animation ends. It clears the inline playback
 * state on the row and in the fragment, then opens RingtoneEditActivity with the file path
 * EditFileHelper resolves from the item's content URI; an item with a null name only shows a
 * toast.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakercreations;

import common.EditFileHelper;
import com.ralrodor.ring.tone.maker.creator.R;

import android.content.Intent;
import android.net.Uri;
import android.view.animation.Animation;
import android.widget.Toast;

import com.ralrodor.ring.tone.maker.creator.media.Media;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneEditActivity;

class EditAnimListener implements Animation.AnimationListener {
    final CreationsFragment.MediaAdapter adapter;
    final CreationsFragment.MediaAdapter.MediaViewHolder holder;
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (holder.playButton.getTag().equals("playing")) {
                holder.playButton.setImageResource(R.drawable.play);
                holder.playButton.setTag("paused");
            }
            if (adapter.fragment.mediaPlayer != null && adapter.fragment.mediaPlayer.isPlaying()) {
                adapter.fragment.mediaPlayer.stop();
            }
            // The playing row is redrawn before playingPosition is cleared, so its button returns
            // to play.
            adapter.notifyItemChanged(adapter.fragment.playingPosition);
            adapter.fragment.playingPosition = -1;
            if( ((Media) adapter.fragment.mediaList.get(holder.getAdapterPosition())).name != null) {
                Intent intent = new Intent(adapter.fragment.getActivity(), RingtoneEditActivity.class);
                // The "editFile" extra carries a resolved file path, not the content URI itself.
                intent.putExtra("editFile", EditFileHelper.getPath(adapter.fragment.getActivity(), Uri.parse(((Media) adapter.fragment.mediaList.get(holder.getAdapterPosition())).name)));
                adapter.fragment.startActivity(intent);
            } else {
                Toast.makeText(adapter.fragment.getActivity(),"file not created",Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    EditAnimListener(CreationsFragment.MediaAdapter mediaAdapter, CreationsFragment.MediaAdapter.MediaViewHolder mediaViewHolder) {
        this.adapter = mediaAdapter;
        this.holder = mediaViewHolder;
    }
}
