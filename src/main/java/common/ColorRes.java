package common;

import com.ralrodor.ring.tone.maker.creator.R;

/** Color resource ids used by the screens that import this holder. */
public final class ColorRes {
    public static final int background = R.color.background;
    public static final int colorBackground = R.color.background;
    public static final int colorSelected = R.color.button_pressed;
    public static final int dialog_background = R.color.dialog_background;
    public static final int pressed_tint = R.color.icon_pressed;
    public static final int selected = R.color.button_pressed;
}
