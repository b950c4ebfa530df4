package resources;

import com.ralrodor.ring.tone.maker.creator.R;

/** Layout resource ids used by the screens that import this holder. */
public final class LayoutRes {
    public static final int activity_ringtone_set = R.layout.activity_ringtone_set;
    public static final int activity_splash = R.layout.activity_splash;
}
