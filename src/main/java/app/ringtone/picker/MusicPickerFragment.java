/*
 * Loads the device's music tracks from MediaStore into Song objects and shows them in a
 * RecyclerView. The user can search the list, play a track inside its row, open it in the editor,
 * or use an options dialog to make it the default ringtone, alarm or notification sound, or a
 * contact's ringtone. onCreateView calls setupSongList, which calls loadSongs. It also builds the
 * reusable dialog and sends search text to filterSongs, which rebuilds the adapter. Row buttons
 * first run a click animation, and their animation listeners do the work. The single MediaPlayer,
 * playingPosition and filteredSongs are shared by all these paths.
 */
package app.ringtone.picker;

import com.ralrodor.ring.tone.maker.creator.R;
import model.Song;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralrodor.ring.tone.maker.creator.activities.ContactsActivity;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneEditActivity;

import permissions.PermissionHelper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings({"unchecked", "FieldCanBeLocal", "ResultOfMethodCallIgnored"})
public class MusicPickerFragment extends Fragment {

    // loadSongs appends to this list and filterSongs rebuilds it. The dialog actions and the
    // editor index it by adapter position, which relies on it holding the rows in the order the
    // adapter shows them.
    public ArrayList filteredSongs = new ArrayList<>();
    public RecyclerView songList;
    public MediaPlayer player;
    // Adapter position of the row that shows the pause icon, or -1 when no row does. bindSongRow
    // compares each row against it, so it must be reset whenever playback stops.
    public int playingPosition = -1;
    // Unfiltered list that filterSongs reads from. It holds the same Song objects as filteredSongs
    // held right after loading.
    public ArrayList allSongs;
    public RecyclerView.LayoutManager layoutManager;
    public TextView emptyView;
    public final int layoutMode = 2;
    private TextView dialogTitleView;
    private EditText searchBox;
    private ImageView clearSearchButton;
    private View playButton;
    private View stopButton;
    private View ringtoneButton;
    private View contactButton;
    private View alarmButton;
    private View notificationButton;
    private SongAdapter adapter;
    private Dialog dialog;
    // Position of the row whose options dialog was opened last. setAsContactRingtone and
    // onActivityResult read it because they run after the dialog's click handler has returned.
    private int selectedPosition;
    // Kept as a field so onDestroy can close it when loadSongs returns without closing it, for
    // example when the query has no rows.
    private Cursor cursor;
    // One Animation object shared by every row's play button. Each click replaces its listener, so
    // only the most recently clicked row receives onAnimationEnd.
    private Animation playAnimation;
    // Set during binding to the list the adapter shows. showSongDialog reads the dialog title from
    // it.
    private ArrayList adapterSongs;
    // The playingPosition value before the latest play tap. PlayAnimationListener rebinds that row
    // so it goes back to the play icon.
    int previousPosition = -1;
    private Animation editAnimation;
    private Animation dialogAnimation;

    public MusicPickerFragment() {
    }

    // Reuses the one dialog built in onCreateView. Each time it opens, it rebinds the button
    // listeners, which capture this position. The stop and contact buttons take no position; the
    // contact path reads selectedPosition later. Any failure, such as a position outside
    // adapterSongs, is only printed.
    final void showSongDialog(int position) {
        try {
            selectedPosition = position;
            dialog.show();

            dialogTitleView.setText(((Song) adapterSongs.get(position)).title);

            playButton.setOnClickListener(v -> playSong(position, v));
            stopButton.setOnClickListener(this::stopSong);

            ringtoneButton.setOnClickListener(v -> setAsRingtone(position, v));

            alarmButton.setOnClickListener(v -> setAsAlarm(position, v));

            notificationButton.setOnClickListener(v -> setAsNotification(position, v));

            // Permission is asked first. The chooser opens from the permission callback, so the
            // chosen song comes from selectedPosition and not from a captured value.
            contactButton.setOnClickListener(this::requestContactPermission);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Passes the song's content URI string, not its file path, under the "contactEdit" extra. If
    // the activity cannot start, the failure is only logged.
    private void openContactChooser(String path) {
        try {
            Intent intent = new Intent(getActivity(), ContactsActivity.class);
            intent.putExtra("contactEdit", path);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't open Choose Contact window");
        }
    }

    // Completion callback for the dialog preview started in playSong. It restores the play button
    // and stops the player field; the player passed in is not used.
    private void resetPlayButtons(MediaPlayer mp) {
        try {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MediaPlayer.create returns a player that is already prepared, so start can follow directly.
    // Any earlier player is released first so two tracks do not play at once.
    private void playSong(int position, View view) {
        try {
            if (player != null) {
                player.release();
            }
            stopButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            // The path is the DATA column that loadSongs stored. MediaPlayer.create returns null
            // when it cannot open the source, and the start call after it then throws into the
            // catch below.
            String songPath = String.valueOf(((Song) filteredSongs.get(position)).path);
            Uri uri = Uri.parse(songPath);
            player = MediaPlayer.create(getActivity(), uri);
            player.start();
            player.setOnCompletionListener(this::resetPlayButtons);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Leaves the player stopped rather than released. playSong releases it and creates a new one,
    // so the next play still works.
    private void stopSong(View view) {
        try {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops any preview first. If this app may write system settings, it sets the default ringtone
    // to the song's content URI and closes the dialog. Otherwise it opens this app's
    // write-settings screen with request code 100 and leaves the dialog open; onActivityResult
    // finishes the job. An IllegalStateException from stopping is rethrown unchecked, outside the
    // catch that follows.
    private void setAsRingtone(int position, View view) {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
        try {
            // Settings.System.canWrite reports whether the user has granted this app permission to
            // modify system settings. setActualDefaultRingtoneUri needs that permission.
            if (Settings.System.canWrite(getActivity())) {
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                        RingtoneManager.TYPE_RINGTONE,
                        Uri.parse(((Song) filteredSongs.get(position)).uri));
                Toast.makeText(getActivity(), R.string.ringtone_set,
                        Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                // Request code 100 ties the return from the settings screen to the ringtone case
                // in onActivityResult.
                startActivityForResult(intent, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same flow as setAsRingtone, but for the default alarm sound, with request code 101.
    private void setAsAlarm(int position, View view) {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
        try {
            if (Settings.System.canWrite(getActivity())) {
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                        RingtoneManager.TYPE_ALARM,
                        Uri.parse(((Song) filteredSongs.get(position)).uri));
                Toast.makeText(getActivity(), R.string.alarm_set,
                        Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                startActivityForResult(intent, 101);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same flow as setAsRingtone, but for the default notification sound, with request code 102.
    private void setAsNotification(int position, View view) {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
        try {
            if (Settings.System.canWrite(getActivity())) {
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                        RingtoneManager.TYPE_NOTIFICATION,
                        Uri.parse(((Song) filteredSongs.get(position)).uri));
                Toast.makeText(getActivity(), R.string.notification_set,
                        Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            } else {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                startActivityForResult(intent, 102);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Callback that PermissionHelper runs once contacts access is available. Errors from opening
    // the chooser are only printed.
    private void onContactPermissionGranted() {
        try {
            setAsContactRingtone();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops any preview, then asks PermissionHelper for contacts permission. The grant leads to
    // setAsContactRingtone, which uses the song at selectedPosition.
    private void requestContactPermission(View view) {
        try {
            if (player != null) {
                player.stop();
            }
            PermissionHelper.requestContactsPermission(getActivity(),
                    this::onContactPermissionGranted);
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
    }

    // Touch handler for the search icon. Press tints the icon. Release asks the input method to
    // show the keyboard for the search box and then clears the tint. Cancel only clears the tint.
    private boolean onSearchTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearSearchButton.getDrawable().setColorFilter(getResources().getColor(R.color.icon_pressed), PorterDuff.Mode.SRC_ATOP);
                break;
            case MotionEvent.ACTION_UP:
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // falls through to clear the tint
            case MotionEvent.ACTION_CANCEL:
                clearSearchButton.getDrawable().clearColorFilter();
                clearSearchButton.invalidate();
                break;
        }
        // Returning true consumes every event, so no click listener on the icon would also fire.
        return true;
    }

    // loadSongs appends into filteredSongs, which is cleared first. The result is then copied into
    // allSongs. The two lists stay separate but hold the same Song objects in the same order.
    private void setupSongList() {
        try {
            // Populate list of Songs with cursor
            allSongs = new ArrayList();
            filteredSongs.clear();
            loadSongs();
            allSongs.clear();
            // Copying, rather than sharing, lets filterSongs clear filteredSongs without emptying
            // allSongs.
            allSongs.addAll(filteredSongs);

            adapter = new SongAdapter(requireActivity(), allSongs);
            // A single-column grid that cannot scroll vertically. The first search replaces it
            // with a LinearLayoutManager, which can scroll.
            songList.setLayoutManager(new NonScrollingLayoutManager(getContext(), 1));
            songList.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops in-row playback when the fragment pauses. It rebinds the playing row so it shows the
    // play icon and clears playingPosition. An IllegalStateException from a player in the wrong
    // state is only printed.
    @Override
    public void onPause() {
        try {
            if (player != null && player.isPlaying()) {
                player.stop();
                adapter.notifyItemChanged(playingPosition);
                playingPosition = -1;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    // Does the same stop as onPause when a paged container marks this fragment as not visible.
    // onCreate calls it with false while the player is still null, so that call stops nothing.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            try {
                if (player != null && player.isPlaying()) {
                    player.stop();
                    adapter.notifyItemChanged(playingPosition);
                    playingPosition = -1;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    // The text reaches here already lowercased and trimmed by the search watcher. filterSongs
    // rebuilds filteredSongs from allSongs, then either shows the "no results" text or attaches a
    // new adapter over filteredSongs itself, not a copy.
    public void filterSongs(String text) {
        try {
            // The query and each title both lose every character that is not a letter or digit of
            // any script and are lowercased before matching. So "Don't Stop" matches the query
            // "dont s". A query made only of other characters, such as "!!!", reduces to empty and
            // shows every song.
            text = text.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.getDefault());
            filteredSongs.clear();
            if (text.length() == 0) {
                filteredSongs.addAll(allSongs);
            } else {
                for (Song song : (ArrayList<Song>) allSongs) {
                    // If normalizing a title throws, that song is left out and the loop continues.
                    try {
                        String normalizedTitle = song.getTitle().replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.getDefault());
                        if (normalizedTitle.contains(text)) {
                            filteredSongs.add(song);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Matches are collected in allSongs order and then reversed. For allSongs [A, B,
                // C] all matching, the list shows [C, B, A]. An empty query keeps the original
                // order.
                Collections.reverse(filteredSongs);
            }
            if (filteredSongs.size() == 0) {
                emptyView.setText(getString(R.string.no_results));
                emptyView.setVisibility(View.VISIBLE);
                songList.setVisibility(View.GONE);
            } else {
                try {
                    emptyView.setVisibility(View.GONE);
                    songList.setVisibility(View.VISIBLE);
                    // Positions change with a new adapter, so any in-row playback is stopped and
                    // playingPosition cleared before the adapter is attached.
                    adapter = new SongAdapter(requireActivity(), filteredSongs);
                    layoutManager = new LinearLayoutManager(requireActivity());
                    songList.setLayoutManager(new LinearLayoutManager(requireActivity()));
                    if (player != null && player.isPlaying()) {
                        player.stop();
                        adapter.notifyItemChanged(playingPosition);
                        playingPosition = -1;
                    }
                    songList.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Divides by 1024 at each step and returns the largest unit whose value is strictly above 1,
    // with two decimals. For example, 1,572,864 bytes gives kb 1536 and mb 1.5, so the result is
    // "1.50 MB". Exactly 1024 bytes gives kb = 1.0, which is not above 1, so the result is
    // "1024.00 Bytes". DecimalFormat uses the default locale's decimal separator.
    public String formatFileSize(long bytes) {
        double kb = bytes / 1024.0;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        if (tb > 1) {
            String tbAmount = decimalFormat.format(tb);
            return tbAmount + " TB";

        } else if (gb > 1) {
            String gbAmount = decimalFormat.format(gb);
            return gbAmount + " GB";

        } else if (mb > 1) {
            String mbAmount = decimalFormat.format(mb);
            return mbAmount + " MB";

        } else if (kb > 1) {
            String kbAmount = decimalFormat.format(kb);
            return kbAmount + " KB";

        } else {
            String dbAmount = decimalFormat.format((double) bytes);
            return dbAmount + " Bytes";
        }
    }

    // Uses selectedPosition because it runs from the permission callback, after the dialog opened.
    // The dialog closes once the chooser has been started.
    public void setAsContactRingtone() {
        try {
            openContactChooser(((Song) filteredSongs.get(selectedPosition)).uri);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Queries external audio whose IS_MUSIC is nonzero, with no sort order, so rows arrive in the
    // provider's default order. Each row becomes a Song and is appended to filteredSongs without
    // clearing it first, so the caller must clear the list. An IllegalArgumentException from the
    // query is only printed.
    public void loadSongs() {
        try {
            cursor = requireActivity().getContentResolver()
                    .query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{
                                    MediaStore.Audio.AudioColumns.ARTIST,
                                    MediaStore.Audio.AudioColumns.ALBUM,
                                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                                    MediaStore.Audio.AudioColumns.TITLE,
                                    MediaStore.Audio.AudioColumns.DATA,
                                    MediaStore.Audio.AudioColumns.DURATION,
                                    MediaStore.Audio.AudioColumns.SIZE,
                                    MediaStore.Audio.AudioColumns._ID,
                                    BaseColumns._ID
                            },
                            MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0",
                            null,
                            null);
            // With no cursor or no rows, nothing is added. In the no-rows case the cursor stays
            // open until onDestroy.
            if (cursor == null) {
            } else if (!cursor.moveToFirst()) {
            } else {
                for (; ; ) {
                    try {
                        Song song = new Song();
                        int cIdIndex = this.cursor.getColumnIndexOrThrow(BaseColumns._ID);
                        int cTitleIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
                        int cAlbumIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM);
                        int cDisplayNameIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
                        int cArtistIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
                        int cDataIndex = this.cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
                        int cDuration = this.cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION);
                        int cSize = this.cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE);
                        int duration = this.cursor.getInt(cDuration);
                        int size = this.cursor.getInt(cSize);
                        String title = this.cursor.getString(cTitleIndex);
                        String album = this.cursor.getString(cAlbumIndex);
                        String artist = this.cursor.getString(cArtistIndex);
                        String songPath = this.cursor.getString(cDataIndex);
                        String displayName = this.cursor.getString(cDisplayNameIndex);
                        // Builds the item's content URI from the collection URI and the row id. An
                        // id of 42 gives the collection URI followed by "/42". The ringtone
                        // actions store this value as the system sound.
                        String oPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()
                                + "/" + cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID));
                        song.setUri(oPath);
                        song.setDuration(duration);
                        song.setSize(size);
                        if (songPath != null) {
                            // The extension is the last three characters of the file path, so
                            // "song.mp3" gives "mp3". A path shorter than three characters throws,
                            // and that row is skipped by the per-row catch.
                            song.setExtension(songPath.substring(songPath.length() - 3));
                        }
                        long lSongId = this.cursor.getLong(cIdIndex);
                        song.setId(lSongId);
                        song.setTitle(title);
                        song.setAlbum(album);
                        song.setDisplayName(displayName);
                        song.setArtist(artist);
                        song.setType(1);
                        song.setPath(songPath);
                        // Only tracks with a positive duration are kept, so rows that report 0 or
                        // a negative duration never appear.
                        if (duration > 0) {
                            filteredSongs.add(song);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The loop's only exit is here. It closes the cursor once moveToNext finds no
                    // more rows. Per-row exceptions are caught above, so one bad row does not end
                    // the loop.
                    if (!this.cursor.moveToNext()) {
                        this.cursor.close();
                        return;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // Handles the return from the write-settings screens opened by the three set-as methods. The
    // result code is ignored; permission is checked again with canWrite. If it is now granted, the
    // sound is set for the song at selectedPosition. The dialog is not closed on this path.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 2 is accepted and does nothing. Codes other than 2, 100, 101 and 102 also do
            // nothing.
            case 2:
                break;
            case 100:
                try {
                    if (Settings.System.canWrite(getActivity())) {
                        RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                                RingtoneManager.TYPE_RINGTONE,
                                Uri.parse(((Song) filteredSongs.get(selectedPosition)).uri));
                        Toast.makeText(getActivity(), R.string.ringtone_set,
                                Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 101:
                try {
                    if (Settings.System.canWrite(getActivity())) {
                        RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                                RingtoneManager.TYPE_ALARM,
                                Uri.parse(((Song) filteredSongs.get(selectedPosition)).uri));
                        Toast.makeText(getActivity(), R.string.alarm_set,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                try {
                    if (requestCode == 102) {
                        if (Settings.System.canWrite(getActivity())) {
                            RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
                                    RingtoneManager.TYPE_NOTIFICATION,
                                    Uri.parse(((Song) filteredSongs.get(selectedPosition)).uri));
                            Toast.makeText(getActivity(), R.string.notification_set,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and calls this class's override. The player is still null
        // then, so nothing is stopped.
        setUserVisibleHint(false);
        super.onCreate(savedInstanceState);
    }

    // Finds the list views before setupSongList, because it needs songList. It builds the options
    // dialog once and caches its buttons; showSongDialog rebinds them on each opening. Exceptions
    // during setup are printed, and the search listeners are still registered after the try block.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_songs, container, false);

        try {
            emptyView = v.findViewById(R.id.empty_text);
            // A new player starts idle, where isPlaying is false. The playing checks elsewhere can
            // then run before any track is loaded.
            player = new MediaPlayer();
            songList = v.findViewById(R.id.song_list);
            clearSearchButton = v.findViewById(R.id.search_icon);
            searchBox = v.findViewById(R.id.search_input);
            setupSongList();

            // Back and cancel close the dialog, but a touch outside it does not.
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_song_options);

            if (dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
            }
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

            ringtoneButton = dialog.findViewById(R.id.set_ringtone);
            alarmButton = dialog.findViewById(R.id.set_alarm);
            notificationButton = dialog.findViewById(R.id.set_notification);
            contactButton = dialog.findViewById(R.id.set_contact);
            playButton = dialog.findViewById(R.id.play);
            stopButton = dialog.findViewById(R.id.stop);

            dialogTitleView = dialog.findViewById(R.id.dialog_title);

            playAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_click);
            editAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_click);
            dialogAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_click);

            // filteredSongs still matches allSongs at this point. When it is empty, the "no songs"
            // text is shown while the list view stays visible.
            if (filteredSongs.size() == 0) {
                emptyView.setText(getString(R.string.no_songs));
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // filterSongs normalizes this text again, so lowercasing and trimming here
                    // only give the same result early.
                    String text = searchBox.getText().toString().toLowerCase(Locale.getDefault()).trim();
                    filterSongs(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Touching the search icon tints it and opens the keyboard for the search box.
        clearSearchButton.setOnTouchListener(this::onSearchTouch);
        return v;
    }

    // Releases the player, closes a visible dialog so its window does not outlive the fragment,
    // and closes a cursor that loadSongs left open.
    @Override
    public void onDestroy() {
        if (player != null) player.release();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (cursor != null && !cursor.isClosed()) cursor.close();
        super.onDestroy();
    }

    // A grid layout manager that refuses vertical scrolling. It is used only until the first
    // search replaces it.
    private static class NonScrollingLayoutManager extends GridLayoutManager {

        public NonScrollingLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

    // Adapter over whichever list it is given. The constructor keeps the caller's list reference,
    // so later changes to that list affect what the adapter reads.
    class SongAdapter extends RecyclerView.Adapter {

        Context context;
        public ArrayList items;

        public SongAdapter(FragmentActivity context, ArrayList items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Starts the shared edit animation, then attaches a listener bound to this row. The editor
         * opens when the animation ends.
         */
        private void animateEditClick(SongViewHolder holder, View v) {
            holder.editButton.startAnimation(editAnimation);
            editAnimation.setAnimationListener(new EditAnimationListener(holder));
        }

        /**
         * Runs on a tap anywhere in the row, with no animation. It stops any playback, rebinds and
         * clears the playing row, and opens the editor with the song's file path under "editFile".
         * A song with no path shows a toast instead.
         */
        private void openEditor(SongViewHolder holder, View v) {
            try {
                if (player != null && player.isPlaying()) {
                    player.stop();
                }
                notifyItemChanged(playingPosition);
                playingPosition = -1;
                // Uses the holder's current adapter position at tap time. The position captured at
                // bind time would be stale after rows move.
                String songPath = ((Song) filteredSongs.get(holder.getAdapterPosition())).path;
                if (songPath != null) {
                    Intent intent = new Intent(getActivity(), RingtoneEditActivity.class);
                    intent.putExtra("editFile", songPath);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.edit_unavailable),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts the shared options animation. DialogAnimationListener opens the dialog when it
         * ends.
         */
        private void animateMoreClick(SongViewHolder holder, View v) {
            holder.moreButton.startAnimation(dialogAnimation);
            dialogAnimation.setAnimationListener(new DialogAnimationListener(holder));
        }

        /**
         * Sets the row title's accessibility content description to the song title.
         */
        private void setItemDescription(TextView view, int i) {
            try {
                view.setContentDescription(((Song) items.get(i)).title);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts the shared play animation. PlayAnimationListener toggles playback for this row
         * when it ends.
         */
        private void animatePlayClick(SongViewHolder holder, View v) {
            holder.playButton.startAnimation(playAnimation);
            playAnimation.setAnimationListener(new PlayAnimationListener(holder));
        }

        /**
         * Reads the song through getAdapterPosition rather than the position argument. It sets
         * text, icon state and listeners again on each bind, because holders are recycled between
         * songs.
         */
        public void bindSongRow(SongViewHolder holder, int position) {
            try {
                holder.artistView.setText(((Song) items.get(holder.getAdapterPosition())).artist);
                holder.durationView.setText(((Song) items.get(holder.getAdapterPosition())).album);

                holder.titleView.setText(((Song) items.get(holder.getAdapterPosition())).title);
                // Recorded on each bind, so the options dialog reads titles from the list that
                // this adapter currently shows.
                adapterSongs = items;

                // The icon, description and tag are all reset on each bind. The "playing"/"paused"
                // tag is the state PlayAnimationListener reads, so a recycled view must not keep
                // the previous song's tag.
                if (playingPosition == holder.getAdapterPosition()) {
                    holder.playButton.setImageResource(R.drawable.pause);
                    holder.playButton.setContentDescription(getResources().getString(R.string.playing_description));
                    holder.playButton.setTag("playing");
                } else {
                    holder.playButton.setImageResource(R.drawable.play);
                    holder.playButton.setContentDescription(getResources().getString(R.string.paused_description));
                    holder.playButton.setTag("paused");
                }

                holder.playButton.setOnClickListener(v -> animatePlayClick(holder, v));
                try {
                    // The duration view first received the album above. It is overwritten here,
                    // and keeps the album text if this block fails before the setText.
                    long durationInMills = ((Song) items.get(holder.getAdapterPosition())).duration;

                    // Values of 1000 or more are treated as milliseconds and turned into seconds.
                    // Smaller values are used as seconds unchanged. For example, 245000 becomes
                    // 245 seconds, shown as "04:05".
                    if (durationInMills >= 1000) {
                        durationInMills = durationInMills / 1000;
                    }

                    int durationInMin = (int) (durationInMills / 60);
                    int durationInSecRemaining = (int) (durationInMills % 60);

                    holder.durationView.setText(String.format("%02d", durationInMin) + ":" + String.format("%02d", durationInSecRemaining));
                    // The size comes back as a string and is parsed as an int. If parsing fails,
                    // the size view is left as it was.
                    int bytes = Integer.parseInt(((Song) items.get(holder.getAdapterPosition())).getSize());
                    holder.sizeView.setText(formatFileSize(bytes));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setItemDescription(holder.titleView, holder.getAdapterPosition());

                // The edit button goes through the click animation. The row tap set below opens
                // the editor directly.
                holder.editButton.setOnClickListener(v -> animateEditClick(holder, v));

                holder.rowLayout.setOnClickListener(v -> openEditor(holder, v));
                holder.moreButton.setOnClickListener(v -> animateMoreClick(holder, v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View songView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_song, parent, false);
            return new SongViewHolder(songView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The cast is sound because onCreateViewHolder only ever creates SongViewHolder instances.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSongRow((SongViewHolder) holder, position);
        }

        /**
         * Holds the views of one item_song row, looked up once when the holder is created.
         */
        public class SongViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;
            private final TextView durationView;
            private final TextView artistView;
            private final TextView sizeView;
            ImageView playButton;
            ImageView moreButton;
            ImageView editButton;
            LinearLayout rowLayout;

            public SongViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.song_title);
                durationView = itemView.findViewById(R.id.song_duration);
                artistView = itemView.findViewById(R.id.song_artist);
                sizeView = itemView.findViewById(R.id.song_size);
                playButton = itemView.findViewById(R.id.play_pause);
                moreButton = itemView.findViewById(R.id.options);
                editButton = itemView.findViewById(R.id.edit);
                rowLayout = itemView.findViewById(R.id.item_layout);
            }
        }

        /**
         * Does the same work as openEditor, but only after the edit button's click animation ends.
         */
        class EditAnimationListener implements Animation.AnimationListener {

            final SongViewHolder holder;

            EditAnimationListener(SongViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            /**
             * Stops and clears playback before leaving for the editor, so the row icon does not
             * stay on pause.
             */
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    notifyItemChanged(playingPosition);
                    playingPosition = -1;
                    String songPath = ((Song) filteredSongs.get(holder.getAdapterPosition())).path;
                    if (songPath != null) {
                        Intent intent = new Intent(getActivity(), RingtoneEditActivity.class);
                        intent.putExtra("editFile", songPath);
                        startActivity(intent);
                    } else {
                        Toast.makeText(requireActivity(), getString(R.string.edit_unavailable),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        }

        /**
         * Opens the options dialog for its row after the click animation ends.
         */
        class DialogAnimationListener implements Animation.AnimationListener {

            final SongViewHolder holder;

            DialogAnimationListener(SongViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            /**
             * Stops in-row playback and rebinds that row before opening the dialog, since the
             * dialog has its own preview player flow.
             */
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (player != null && player.isPlaying()) {
                        player.stop();
                    }
                    notifyItemChanged(playingPosition);
                    playingPosition = -1;
                    showSongDialog(holder.getAdapterPosition());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        }

        /**
         * Toggles in-row playback once the play button's animation ends. The button tag decides
         * the direction: "paused" starts this row's song, and "playing" stops it.
         */
        class PlayAnimationListener implements Animation.AnimationListener {

            final SongViewHolder holder;

            PlayAnimationListener(SongViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            /**
             * Records the old playing row, marks this row as playing, and stops and resets any
             * current track. Change animations are then turned off so rebinding rows does not
             * cross-fade their icons.
             */
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    previousPosition = playingPosition;
                    playingPosition = holder.getAdapterPosition();

                    if (player != null && player.isPlaying()) {
                        player.stop();
                        player.reset();
                    }

                    ((SimpleItemAnimator) Objects.requireNonNull(songList.getItemAnimator())).setSupportsChangeAnimations(false);
                    // For example, if row 2 was playing and the user taps row 5, previousPosition
                    // becomes 2 and playingPosition 5. Rebinding row 2 then shows its play icon.
                    if (holder.playButton.getTag().equals("paused")) {
                        holder.playButton.setImageResource(R.drawable.pause);
                        holder.playButton.setTag("playing");
                        notifyItemChanged(previousPosition);

                        String oPath = ((Song) filteredSongs.get(holder.getAdapterPosition())).path;

                        // A null player is replaced by a new one. The NullPointerException from
                        // the first call triggers the replacement.
                        try {
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        } catch (NullPointerException e) {
                            player = new MediaPlayer();
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            e.printStackTrace();
                        }

                        try {

                            // reset returns the player to the idle state, which setDataSource
                            // requires after an earlier prepare or stop.
                            player.reset();
                            player.setDataSource(getContext(),
                                    Uri.parse(oPath));
                            // Prepares in the background. Playback starts in the prepared callback
                            // set below. The listeners can still be attached after this call
                            // because the player posts its callbacks to this thread's looper.
                            player.prepareAsync();
                        } catch (IOException e) {
                            // If the file cannot be opened, the row goes back to paused,
                            // playingPosition is cleared and a toast reports the failure.
                            holder.playButton.setImageResource(R.drawable.play);
                            holder.playButton.setTag("paused");
                            playingPosition = -1;
                            player.reset();
                            Toast.makeText(getContext(), getString(R.string.playback_error),
                                    Toast.LENGTH_SHORT).show();

                        }
                        player.setOnPreparedListener(mp -> {
                            try {
                                if (mp != null) {
                                    mp.start();
                                } else {
                                    holder.playButton.setImageResource(R.drawable.pause);
                                }
                                holder.playButton.setTag("playing");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        // On completion the row goes back to the paused icon and tag and
                        // playingPosition is cleared, so the next tap on it starts playback again.
                        player.setOnCompletionListener(mp -> {
                            try {
                                playingPosition = -1;
                                holder.playButton.setImageResource(R.drawable.play);
                                holder.playButton.setTag("paused");
                                mp.stop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        });
                    } else {
                        // This row was already playing and its track was stopped above. The row is
                        // set back to paused, rebound, and playingPosition is cleared.
                        try {
                            holder.playButton.setImageResource(R.drawable.play);
                            holder.playButton.setTag("paused");
                            notifyItemChanged(playingPosition);
                            playingPosition = -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        }

    }

}
