package res;

import com.ralrodor.ring.tone.maker.creator.R;

/** Layout resource ids used by the screens that import this holder. */
public final class LayoutRes {
    public static final int activityCreations = R.layout.activity_creations;
    public static final int activity_launcher = R.layout.activity_launcher;
    public static final int activity_songs_in_folder = R.layout.activity_songs_in_folder;
    public static final int dialog_song_options = R.layout.dialog_song_options;
    public static final int fragmentFolders = R.layout.fragment_folders;
    public static final int itemFolder = R.layout.item_folder;
    public static final int item_song = R.layout.item_song;
}
