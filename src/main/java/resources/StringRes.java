package resources;

import com.ralrodor.ring.tone.maker.creator.R;

/** String resource ids used by the screens that import this holder. */
public final class StringRes {
    public static final int alarm_set = R.string.alarm_set;
    public static final int notification_set = R.string.notification_set;
    public static final int ringtone_set = R.string.ringtone_set;
}
