package common;

import com.ralrodor.ring.tone.maker.creator.R;

/** Anim resource ids used by the screens that import this holder. */
public final class AnimRes {
    public static final int button_click = R.anim.button_click;
    public static final int click = R.anim.click;
    public static final int defaultAnim = R.anim.default_anim;
}
