package common;

import com.ralrodor.ring.tone.maker.creator.R;

/** String resource ids used by the screens that import this holder. */
public final class StringRes {
    public static final int alarmSet = R.string.alarm_set;
    public static final int alarm_set = R.string.alarm_set;
    public static final int deleted = R.string.deleted;
    public static final int edit_unavailable = R.string.edit_unavailable;
    public static final int noContactSelected = R.string.noContactSelected;
    public static final int no_results = R.string.no_results;
    public static final int no_songs = R.string.no_songs;
    public static final int notificationSet = R.string.notification_set;
    public static final int notification_set = R.string.notification_set;
    public static final int pause = R.string.pause;
    public static final int pauseDescription = R.string.pauseDescription;
    public static final int paused_description = R.string.paused_description;
    public static final int play = R.string.play;
    public static final int playDescription = R.string.playDescription;
    public static final int playback_error = R.string.playback_error;
    public static final int playing_description = R.string.playing_description;
    public static final int ringtoneSaved = R.string.ringtoneSaved;
    public static final int ringtoneSet = R.string.ringtone_set;
    public static final int ringtone_set = R.string.ringtone_set;
}
