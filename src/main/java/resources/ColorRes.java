package resources;

import com.ralrodor.ring.tone.maker.creator.R;

/** Color resource ids used by the screens that import this holder. */
public final class ColorRes {
    public static final int button_pressed = R.color.button_pressed;
}
