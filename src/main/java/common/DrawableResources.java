package common;

import com.ralrodor.ring.tone.maker.creator.R;

/** Drawable resource ids used by the screens that import this holder. */
public final class DrawableResources {
    public static final int delete = R.drawable.delete;
    public static final int dialogIcon = R.drawable.dialog_icon;
    public static final int pause = R.drawable.pause;
    public static final int pauseIcon = R.drawable.pause;
    public static final int paused_state = R.drawable.play;
    public static final int play = R.drawable.play;
    public static final int playIcon = R.drawable.play;
    public static final int playing_state = R.drawable.pause;
}
