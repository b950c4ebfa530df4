package res;

import com.ralrodor.ring.tone.maker.creator.R;

/** Color resource ids used by the screens that import this holder. */
public final class ColorRes {
    public static final int adBackground = R.color.adBackground;
    public static final int dialog_background = R.color.dialog_background;
    public static final int iconPressed = R.color.icon_pressed;
    public static final int icon_pressed = R.color.icon_pressed;
    public static final int progress = R.color.progress;
    public static final int status_bar = R.color.status_bar;
}
