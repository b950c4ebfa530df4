package res;

import com.ralrodor.ring.tone.maker.creator.R;

/** Anim resource ids used by the screens that import this holder. */
public final class AnimRes {
    public static final int adEnter = R.anim.ad_enter;
    public static final int button_click = R.anim.button_click;
}
