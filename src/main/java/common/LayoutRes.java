package common;

import com.ralrodor.ring.tone.maker.creator.R;

/** Layout resource ids used by the screens that import this holder. */
public final class LayoutRes {
    public static final int activityContacts = R.layout.activity_contacts;
    public static final int deleteConfirmLayout = R.layout.delete_confirm_layout;
    public static final int dialogActions = R.layout.dialog_actions;
    public static final int dialogDelete = R.layout.dialog_delete;
    public static final int dialog_song_options = R.layout.dialog_song_options;
    public static final int fragmentCreations = R.layout.fragment_creations;
    public static final int fragment_songs = R.layout.fragment_songs;
    public static final int itemContact = R.layout.item_contact;
    public static final int itemCreation = R.layout.item_creation;
    public static final int item_song = R.layout.item_song;
    public static final int mediaItemLayout = R.layout.media_item_layout;
    public static final int ringtoneListLayout = R.layout.ringtone_list_layout;
    public static final int ringtoneOptionsLayout = R.layout.ringtone_options_layout;
}
