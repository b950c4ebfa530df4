package res;

import com.ralrodor.ring.tone.maker.creator.R;

/** Id resource ids used by the screens that import this holder. */
public final class IdRes {
    public static final int adContainer = R.id.adContainer;
    public static final int back = R.id.back;
    public static final int backButton = R.id.backButton;
    public static final int content_layout = R.id.content_layout;
    public static final int countText = R.id.countText;
    public static final int creations_button = R.id.creations_button;
    public static final int cutter_button = R.id.cutter_button;
    public static final int dialog_title = R.id.dialog_title;
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int edit = R.id.edit;
    public static final int emptyText = R.id.emptyText;
    public static final int empty_view = R.id.empty_view;
    public static final int folderItem = R.id.folderItem;
    public static final int folderList = R.id.folderList;
    public static final int folderName = R.id.folderName;
    public static final int fragment_navigation_drawer = R.id.fragment_navigation_drawer;
    public static final int item_layout = R.id.item_layout;
    public static final int loading_layout = R.id.loading_layout;
    public static final int loading_progress = R.id.loading_progress;
    public static final int more_apps_button = R.id.more_apps_button;
    public static final int options = R.id.options;
    public static final int play = R.id.play;
    public static final int play_pause = R.id.play_pause;
    public static final int recordButton = R.id.recordButton;
    public static final int recorder_button = R.id.recorder_button;
    public static final int recycler_view = R.id.recycler_view;
    public static final int searchIcon = R.id.searchIcon;
    public static final int searchInput = R.id.searchInput;
    public static final int search_edit = R.id.search_edit;
    public static final int search_icon = R.id.search_icon;
    public static final int set_alarm = R.id.set_alarm;
    public static final int set_contact = R.id.set_contact;
    public static final int set_notification = R.id.set_notification;
    public static final int set_ringtone = R.id.set_ringtone;
    public static final int song_artist = R.id.song_artist;
    public static final int song_duration = R.id.song_duration;
    public static final int song_size = R.id.song_size;
    public static final int song_title = R.id.song_title;
    public static final int stop = R.id.stop;
    public static final int stopButton = R.id.stopButton;
    public static final int tabLayout = R.id.tabLayout;
    public static final int titleText = R.id.titleText;
    public static final int toolbar = R.id.toolbar;
    public static final int viewPager = R.id.viewPager;
}
