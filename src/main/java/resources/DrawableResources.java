package resources;

import com.ralrodor.ring.tone.maker.creator.R;

/** Drawable resource ids used by the screens that import this holder. */
public final class DrawableResources {
    public static final int ic_pause = R.drawable.pause;
    public static final int ic_play = R.drawable.play;
}
