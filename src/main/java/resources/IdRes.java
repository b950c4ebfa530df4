package resources;

import com.ralrodor.ring.tone.maker.creator.R;

/** Id resource ids used by the screens that import this holder. */
public final class IdRes {
    public static final int alarm_layout = R.id.alarm_layout;
    public static final int back_button = R.id.back_button;
    public static final int contact_layout = R.id.contact_layout;
    public static final int home_button = R.id.home_button;
    public static final int notification_layout = R.id.notification_layout;
    public static final int play_button = R.id.play_button;
    public static final int ringtone_layout = R.id.ringtone_layout;
    public static final int seek_bar = R.id.seek_bar;
    public static final int share_layout = R.id.share_layout;
    public static final int title_text = R.id.title_text;
}
