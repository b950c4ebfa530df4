package res;

import com.ralrodor.ring.tone.maker.creator.R;

/** String resource ids used by the screens that import this holder. */
public final class StringRes {
    public static final int alarm_set = R.string.alarm_set;
    public static final int app_link = R.string.app_url;
    public static final int app_name = R.string.app_name;
    public static final int bannerAdUnitId = R.string.bannerAdUnitId;
    public static final int drawer_close = R.string.drawer_close;
    public static final int drawer_open = R.string.drawer_open;
    public static final int folderNameMissing = R.string.folderNameMissing;
    public static final int more_apps_url = R.string.more_apps;
    public static final int noResults = R.string.no_results;
    public static final int no_songs_found = R.string.no_songs_found;
    public static final int notification_set = R.string.notification_set;
    public static final int paused = R.string.paused;
    public static final int play_error = R.string.play_error;
    public static final int playing = R.string.playing;
    public static final int ringtone_set = R.string.ringtone_set;
    public static final int share_subject = R.string.share_subject;
    public static final int share_text = R.string.share_text_prefix;
}
