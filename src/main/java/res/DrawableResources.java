package res;

import com.ralrodor.ring.tone.maker.creator.R;

/** Drawable resource ids used by the screens that import this holder. */
public final class DrawableResources {
    public static final int ic_paused = R.drawable.play;
    public static final int ic_playing = R.drawable.pause;
}
