/*
 * Lists the songs of one folder and lets the user filter them by typing, preview one, open it in
 * the editor, set it as the default ringtone, alarm or notification sound, or pass it to a
 * contacts screen. onCreate picks the folder whose name matches the "movie" extra, copies its
 * songs into songs and allSongs, and builds a reusable options dialog and the adapter. filterSongs
 * refills songs in place from allSongs and attaches a new adapter. One MediaPlayer field is shared
 * by the dialog's play and stop buttons and by the pause, back and destroy handlers that stop or
 * release it, while playingIndex records which row shows the pause icon. Setting a system sound
 * needs write-settings access; when that is missing, the system screen opens and onActivityResult
 * finishes the write using selectedIndex, which showSongDialog must have set first.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import com.ralrodor.ring.tone.maker.creator.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.ring.tone.maker.creator.activities.ContactsActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import model.Folder;
import model.Song;
import permissions.PermissionHelper;

public class RingtoneMakerSongsInFolderActivity extends Activity {
    /**
     * Folders from Folder.getFolders, in the map's iteration order; filled by loadFolders and
     * indexed by folderIndex.
     */
    ArrayList folders;
    /**
     * Row position whose play button shows the pause icon, or -1 for none; bindSongViewHolder
     * compares it with each row's position, and each stop path passes it to notifyItemChanged and
     * then resets it to -1.
     */
    public int playingIndex;
    /**
     * The list on screen, held by reference by the adapter as well; filterSongs clears and refills
     * it in place, so positions in it change after each filter.
     */
    ArrayList songs;
    public final int spanCount = 2;
    /**
     * Replaced by filterSongs on each non-empty result, so it is the adapter currently attached to
     * the recycler.
     */
    public SongAdapter adapter;
    /**
     * Unfiltered songs of the folder; filterSongs reads it and never changes it.
     */
    public ArrayList allSongs;
    private Animation editAnimation;
    private TextView emptyView;
    private View contactButton;
    /**
     * Position in folders of the folder to show; stays 0 when the "movie" extra names no folder.
     */
    private int folderIndex;
    private InputMethodManager inputMethodManager;
    public MediaPlayer mediaPlayer;
    private View alarmButton;
    private Animation optionsAnimation;
    /**
     * Options dialog built once in onCreate and reused for every song; showSongDialog rebinds its
     * buttons each time.
     */
    private Dialog dialog;
    public RecyclerView.LayoutManager layoutManager;
    private Animation playAnimation;
    private View playButton;
    private View notificationButton;
    /**
     * playingIndex from before the latest play tap. It is handed to the adapter's notifyItemChanged once a new row
     * takes over.
     */
    int lastPlayingIndex;
    private View ringtoneButton;
    RecyclerView recyclerView;
    private TextView titleText;
    private EditText searchEditText;
    private ImageView searchIcon;
    private View stopButton;
    /**
     * Position in songs of the song last opened in the dialog; onActivityResult and
     * openContactsForSelected read it after a dialog button has been pressed.
     */
    private int selectedIndex;
    /**
     * Song of the row being bound, overwritten on each bind and read by setSongDescription.
     */
    private Song selectedSong;

    /**
     * Both index fields start at -1, meaning no row is playing.
     */
    public RingtoneMakerSongsInFolderActivity() {
        playingIndex = -1;
        folders = null;
        songs = null;
        lastPlayingIndex = -1;
        selectedSong = null;
    }

    /**
     * Treats the soft keyboard as up when the visible window frame ends more than 128 dp above the
     * root view's bottom. At density 2.0 the threshold is 256 px, so a 700 px gap counts as open
     * and a 100 px gap does not.
     */
    private boolean isKeyboardOpen(final View rootView) {
        final Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        final DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;
        float threshold = 128f * metrics.density;

        return heightDiff > threshold;
    }

    /**
     * Stops any preview before asking for contacts access. The runnable given to PermissionHelper
     * leads to onContactPermissionGranted, and onRequestPermissionsResult reaches the same
     * openContactsForSelected through onAllGranted.
     */
    private void onSetContactClicked(View v) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        PermissionHelper.requestContactsPermission(
                this,
                () -> onContactPermissionGranted()
        );
    }

    /**
     * Completion handler of the preview: it restores the dialog's play button. stop is allowed on
     * a completed player, and any error is only logged.
     */
    private void onPlayCompleted(MediaPlayer mp) {
        try {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new MediaPlayer on each press and stores it in mediaPlayer, so onPause and
     * onBackPressed stop this one. The player it replaces is released. index is a position in
     * songs.
     */
    private void onPlayClicked(int index, View v) {
        try {

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            stopButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            String path = ((Song) songs.get(index)).getPath();
            // MediaPlayer.create prepares the player itself, so start can follow at once; if
            // create returns null, start throws and the catch logs it.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(path));
            mediaPlayer.start();
            // The listener only swaps the dialog buttons back and leaves playingIndex as it is.
            mediaPlayer.setOnCompletionListener(mp -> {
                onPlayCompleted(mp);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The buttons are swapped before stopping, so they change even if stop throws
     * IllegalStateException, which is only logged.
     */
    private void onStopClicked(View v) {
        try {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the preview, then writes the song as the default ringtone. Without write-settings
     * access it opens the system screen with request code 100 and returns, leaving the dialog
     * open, and onActivityResult finishes the write. An IllegalStateException from stop is
     * rethrown unchecked.
     */
    private void onSetRingtoneClicked(int index, View v) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            throw new RuntimeException(e);
        }
        try {
            if (!Settings.System.canWrite(getApplicationContext())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: uri makes the settings screen show this app's own toggle.
                intent.setData(Uri.fromParts("package", getPackageName(), (String) null));
                startActivityForResult(intent, 100);
                return;
            }
            // Uses the song's uri field, while preview and editing use getPath.
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, Uri.parse(((Song) this.songs.get(index)).uri));
            Toast.makeText(getApplicationContext(), R.string.ringtone_set, Toast.LENGTH_SHORT).show();
            // Reached only after a successful write, so an exception leaves the dialog open.
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as onSetRingtoneClicked with TYPE_ALARM and request code 101; here stop sits
     * outside the try, so an exception from it propagates.
     */
    private void onSetAlarmClicked(int index, View v) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        try {
            if (!Settings.System.canWrite(getApplicationContext())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), (String) null));
                startActivityForResult(intent, 101);
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, Uri.parse(((Song) this.songs.get(index)).uri));
            Toast.makeText(getApplicationContext(), R.string.alarm_set, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps with TYPE_NOTIFICATION and request code 102.
     */
    private void onSetNotificationClicked(int index, View v) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        try {
            if (!Settings.System.canWrite(getApplicationContext())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), (String) null));
                startActivityForResult(intent, 102);
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, Uri.parse(((Song) this.songs.get(index)).uri));
            Toast.makeText(getApplicationContext(), R.string.notification_set, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onContactPermissionGranted() {
        try {
            openContactsForSelected();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler of the back icon: with the keyboard up, a tap only hides it, and a second tap then
     * acts as back.
     */
    private void onSearchIconClicked(View v) {
        try {
            if (this.isKeyboardOpen(searchEditText.getRootView())) {
                hideKeyboard(this);
                return;
            }
            onBackPressed();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs after each layout pass of the search field's view tree, through the listener set in
     * onCreate.
     */
    private void onLayoutChanged() {
        try {
            this.isKeyboardOpen(searchEditText.getRootView());
            return;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Touch handler of the search icon, and it consumes every event. Down tints the icon with the
     * pressed color. Up asks for the keyboard and then, like cancel, leaves the switch so the tint
     * is cleared. Arrow cases don't fall through, so other actions such as move return true and
     * keep the tint.
     */
    private boolean onSearchTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN -> {
                searchIcon.getDrawable().setColorFilter(getResources().getColor(R.color.icon_pressed), PorterDuff.Mode.SRC_ATOP);
                return true;
            }
            case MotionEvent.ACTION_UP -> {
                try {
                    inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            case MotionEvent.ACTION_CANCEL -> {
            }
            default -> {
                return true;
            }
        }
        try {
            searchIcon.getDrawable().clearColorFilter();
            searchIcon.invalidate();
            return true;
        } catch (Exception e2) {
            throw new RuntimeException(e2);
        }
    }

    /**
     * Shows the shared dialog for the song at index in songs and rebinds each button so it acts on
     * this song. The lambdas capture index, while selectedIndex keeps it for the steps that finish
     * later: onActivityResult and the contacts path.
     */
    final void showSongDialog(int index) {
        try {
            this.selectedIndex = index;
            dialog.show();
            titleText.setText(((Song) songs.get(index)).getTitle());
            playButton.setOnClickListener(v -> onPlayClicked(index, v));
            stopButton.setOnClickListener(v -> onStopClicked(v));
            ringtoneButton.setOnClickListener(v -> onSetRingtoneClicked(index, v));
            alarmButton.setOnClickListener(v -> onSetAlarmClicked(index, v));
            notificationButton.setOnClickListener(v -> onSetNotificationClicked(index, v));
            contactButton.setOnClickListener(v -> onSetContactClicked(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts ContactsActivity with the uri string under "contactEdit"; a failure to start is only
     * logged.
     */
    private void openContacts(Uri uri) {
        try {
            Intent intent = new Intent(getApplicationContext(), ContactsActivity.class);
            intent.putExtra("contactEdit", uri.toString());
            startActivity(intent);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't open Choose Contact window");
        }
    }

    /**
     * Reads songs at selectedIndex, so it depends on showSongDialog having run; the dialog closes
     * after the contacts screen is started.
     */
    public void openContactsForSelected() {
        try {
            String path = ((Song) songs.get(selectedIndex)).uri;
            openContacts(Uri.parse(path));
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With nothing focused it falls back to a new, unattached View, whose window token is null.
     */
    public void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Copies the map's values into a new list in the map's iteration order, which a HashMap does
     * not fix, so onCreate finds the folder by name. Each folder's song count is logged under the
     * tag "Folder".
     */
    void loadFolders(HashMap folders) {
        try {
            ArrayList folderList = new ArrayList();
            Iterator iterator = folders.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                folderList.add((Folder) entry.getValue());
                Log.i("Folder", "" + ((Folder) entry.getValue()).getSongs().size());
            }
            this.folders = folderList;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request code is 100, 101 or 102 from the three setters. Each branch
     * rechecks write access and, if granted, writes the song at selectedIndex with its setter's
     * type. If access is still missing, nothing is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            return;
        }
        if (requestCode == 100) {
            try {
                if (Settings.System.canWrite(getApplicationContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, Uri.parse(((Song) songs.get(selectedIndex)).uri));
                    Toast.makeText(getApplicationContext(), R.string.ringtone_set, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            } catch (Exception e2) {
                e2.printStackTrace();
                return;
            }
        } else if (requestCode == 101) {
            try {
                if (Settings.System.canWrite(getApplicationContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, Uri.parse(((Song) songs.get(selectedIndex)).uri));
                    Toast.makeText(getApplicationContext(), R.string.alarm_set, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            } catch (Exception e2) {
                e2.printStackTrace();
                return;
            }
        } else if (requestCode == 102) {
            try {
                if (Settings.System.canWrite(getApplicationContext())) {
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, Uri.parse(((Song) songs.get(selectedIndex)).uri));
                    Toast.makeText(getApplicationContext(), R.string.notification_set, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            } catch (Exception e2) {
                e2.printStackTrace();
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Stops a playing preview and passes its index to the adapter's notifyItemChanged before leaving. Clearing the
     * search text fires afterTextChanged, which runs filterSongs("") and restores the full list.
     */
    @Override
    public void onBackPressed() {
        try {
            // Only a player that is still playing triggers the row refresh; playingIndex is left
            // as is otherwise.
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
                this.adapter.notifyItemChanged(this.playingIndex);
                this.playingIndex = -1;
            }
            searchEditText.setText("");
            super.onBackPressed();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs_in_folder);
        try {
            // An idle player, so mediaPlayer is not null before the first preview; onPlayClicked
            // releases it when it creates its own.
            this.mediaPlayer = new MediaPlayer();
            loadFolders(Folder.getFolders());
            // The "movie" extra names the folder. An exact equals match sets folderIndex, and with
            // no match folderIndex keeps its default of 0.
            String movie = getIntent().getExtras().getString("movie");
            if (movie != null) {
                for (int i = 0; i < this.folders.size(); i++) {
                    if (((Folder) this.folders.get(i)).getName().equals(movie)) {
                        this.folderIndex = i;
                        break;
                    }
                }
            }
            // Built once and reused. It is as wide as the parent, and it can be closed with back
            // but not by touching outside it.
            dialog = new Dialog(this);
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
            titleText = (TextView) dialog.findViewById(R.id.dialog_title);
            playButton = dialog.findViewById(R.id.play);
            stopButton = dialog.findViewById(R.id.stop);
            // songs must be set before the adapter is built on it. songs is a copy of the folder's
            // list, and allSongs copies it so filtering can empty songs and still refill it.
            songs = new ArrayList(((Folder) this.folders.get(this.folderIndex)).getSongs());
            allSongs = new ArrayList();
            allSongs.addAll(songs);
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            ImageView backIcon = (ImageView) findViewById(R.id.back);
            // Three separate Animation objects come from one resource. Each Animation keeps only
            // one listener, so a shared object would let one button's listener replace another's.
            playAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_click);
            editAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_click);
            optionsAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_click);
            emptyView = (TextView) findViewById(R.id.empty_view);
            adapter = new SongAdapter(getApplicationContext(), songs);
            // One column, with vertical scrolling turned off; filterSongs later replaces this with
            // a plain LinearLayoutManager.
            recyclerView.setLayoutManager(new NonScrollingGridLayoutManager(getApplicationContext(), 1));
            recyclerView.setAdapter(adapter);
            backIcon.setOnClickListener(v -> onSearchIconClicked(v));
            searchIcon = (ImageView) findViewById(R.id.search_icon);
            searchEditText = (EditText) findViewById(R.id.search_edit);
            searchEditText.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutChanged());
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // Lowercased and trimmed here; filterSongs then strips everything except
                        // letters and digits.
                        filterSongs(searchEditText.getText().toString().toLowerCase(Locale.getDefault()).trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }
            });
            searchIcon.setOnTouchListener((v, e) -> onSearchTouch(v,e));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismissing first avoids the platform's leaked-window error when the activity is destroyed
     * with the dialog open. The preview player is released here.
     */
    @Override
    protected void onDestroy() {
        if (this.dialog != null && this.dialog.isShowing()) {
            dialog.dismiss();
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops the preview when the screen leaves the foreground and refreshes the playing row,
        // so bindSongViewHolder draws its play icon again.
        try {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
                this.adapter.notifyItemChanged(this.playingIndex);
                this.playingIndex = -1;
            }
            super.onPause();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to PermissionHelper. Only onAllGranted acts, by opening contacts for
        // the song at selectedIndex; every other callback is empty.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionHelper.handleResult(
                this,
                requestCode,
                permissions,
                grantResults,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onAllGranted() {
                        openContactsForSelected();
                    }

                    @Override
                    public void onResult(PermissionHelper.PermissionResult result) {
                    }

                    @Override
                    public void onGranted() {
                    }

                    @Override
                    public void onDenied() {
                    }

                    @Override
                    public void onRationale() {
                    }

                    @Override
                    public void onNeverAskAgain() {
                    }

                    @Override
                    public void onComplete() {
                    }
                }
        );
    }

    /**
     * Both the query and each name keep only letters and digits of any script, lowercased. Query
     * "Don't Stop" becomes "dontstop" and matches a name "DONT-STOP (Live)". A query with none of
     * those characters, such as "!!!", reduces to "" and restores the full list.
     */
    public void filterSongs(String text) {
        try {
            text = text.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.getDefault());
            // songs is the same list the adapter holds, so it is cleared and refilled in place
            // rather than replaced.
            songs.clear();
            if (text.length() == 0) {
                songs.addAll(allSongs);
            } else {
                // Matching reads getName, while rows show getTitle; a song whose getName throws is
                // logged and left out.
                for (Song object : (ArrayList<Song>) allSongs) {
                    try {
                        if ((object.getName().replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.getDefault())).contains(text)) {
                            songs.add(object);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Matches come out in the reverse order of allSongs. For example, an all-matching
                // [A, B, C] shows as [C, B, A], while the empty query keeps the original order.
                Collections.reverse(songs);
            }
            // With no matches, the recycler is hidden and the empty view is shown, and the
            // previous adapter stays attached to the now-empty list.
            if (songs.size() == 0) {
                emptyView.setText(getString(R.string.no_songs_found));
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                return;
            }
            try {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // A new adapter over the same songs list, with a linear manager that scrolls,
                // unlike the one set in onCreate.
                adapter = new SongAdapter(getApplicationContext(), songs);
                layoutManager = new LinearLayoutManager(getApplicationContext());
                recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                // Positions in songs have changed, so a running preview is stopped and its old row
                // is refreshed before playingIndex is reset.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    adapter.notifyItemChanged(playingIndex);
                    playingIndex = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Divides by 1024 at each step and picks the largest unit whose value is strictly above 1,
     * with two decimals. 5,242,880 gives 5.00 MB and 1,536 gives 1.50 KB. Exactly 1,024 is not
     * above 1 KB, so it gives 1024.00 Bytes.
     */
    public String formatSize(long size) {
        double nl = (double) size;
        double losize = nl / 1024.0;
        double nr = nl / 1024.0;
        double byte2mb = nr / 1024.0;
        double nr2 = nr / 1024.0;
        double mb2gb = nr2 / 1024.0;
        double nr3 = nr2 / 1024.0;
        double gb2tb = nr3 / 1024.0;
        DecimalFormat df = new DecimalFormat("0.00");
        if (gb2tb > 1.0) {
            return df.format(gb2tb).concat(" TB");
        } else if (mb2gb > 1.0) {
            return df.format(mb2gb).concat(" GB");
        } else if (byte2mb > 1.0) {
            return df.format(byte2mb).concat(" MB");
        } else if (losize > 1.0) {
            return df.format(losize).concat(" KB");
        } else {
            return df.format(nl).concat(" Bytes");
        }
    }

    /**
     * A GridLayoutManager that reports no vertical scrolling, so the RecyclerView does not scroll
     * its own rows; onCreate builds it with one column.
     */
    private static class NonScrollingGridLayoutManager extends GridLayoutManager {
        public NonScrollingGridLayoutManager(Context context, int i) {
            super(context, i);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

    /**
     * Adapter over the list it is given, which in both constructions is the activity's songs list.
     * A row tap opens the editor, and each of the three buttons starts a click animation whose
     * listener receives the activity, this adapter and the holder.
     */
    class SongAdapter extends RecyclerView.Adapter {
        Context context;
        public ArrayList songs;

        public SongAdapter(Context c, ArrayList songs) {
            this.context = c;
            this.songs = songs;
        }

        /**
         * Starts the animation and then sets its listener. The listener is built for each tap with
         * the tapped holder, so the one set by the latest tap is the one the animation reports to.
         */
        private void onEditClick(SongViewHolder holder, View v) {
            holder.editButton.startAnimation(editAnimation);
            editAnimation.setAnimationListener(new EditAnimationListener(RingtoneMakerSongsInFolderActivity.this, this, holder));
        }

        /**
         * Stops any preview, passes playingIndex to notifyItemChanged and clears it, then opens the editor with
         * the file path as "editFile". A null path shows a toast instead.
         */
        private void onItemClick(SongViewHolder holder, View v) {
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                notifyItemChanged(playingIndex);
                playingIndex = -1;
                // Reads the activity's songs, the same object as this adapter's list, at the
                // holder's current position; NO_POSITION (-1) makes get throw, and the catch logs
                // it.
                String filePath = ((Song) RingtoneMakerSongsInFolderActivity.this.songs.get(holder.getAdapterPosition())).getPath();
                if (filePath != null) {
                    Intent editActivity = new Intent(getApplicationContext(), RingtoneEditActivity.class);
                    editActivity.putExtra("editFile", filePath);
                    startActivity(editActivity);
                    return;
                }
                Toast.makeText(getApplicationContext(), "file not created", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same pattern as onEditClick, for the options button and its own animation.
         */
        private void onOptionsClick(SongViewHolder holder, View v) {
            holder.optionsButton.startAnimation(optionsAnimation);
            optionsAnimation.setAnimationListener(new OptionsAnimationListener(RingtoneMakerSongsInFolderActivity.this, this, holder));
        }

        /**
         * Same pattern, for the play/pause button and its own animation.
         */
        private void onPlayPauseClick(SongViewHolder holder, View v) {
            holder.playPauseButton.startAnimation(playAnimation);
            playAnimation.setAnimationListener(new PlayAnimationListener(RingtoneMakerSongsInFolderActivity.this, this, holder));
        }

        /**
         * Binds by holder.getAdapterPosition rather than i, and stores the row's song in
         * selectedSong for setSongDescription. Only the row at playingIndex gets the pause icon
         * and the "playing" tag. Listeners are set again on each bind because holders are reused
         * for other rows.
         */
        public void bindSongViewHolder(SongViewHolder holder, int i) {
            try {
                selectedSong = (Song) songs.get(holder.getAdapterPosition());
                setSongDescription(holder.titleView);
                if (playingIndex == holder.getAdapterPosition()) {
                    holder.playPauseButton.setImageResource(R.drawable.pause);
                    holder.playPauseButton.setContentDescription(getResources().getString(R.string.playing));
                    holder.playPauseButton.setTag("playing");
                } else {
                    holder.playPauseButton.setImageResource(R.drawable.play);
                    holder.playPauseButton.setContentDescription(getResources().getString(R.string.paused));
                    holder.playPauseButton.setTag("paused");
                }
                holder.playPauseButton.setOnClickListener(v -> onPlayPauseClick(holder, v));
                holder.editButton.setOnClickListener(v -> onEditClick(holder, v));
                holder.itemLayout.setOnClickListener(v -> onItemClick(holder, v));
                holder.optionsButton.setOnClickListener(v -> onOptionsClick(holder, v));
                try {
                    holder.titleView.setText(selectedSong.getTitle());
                    holder.artistView.setText(selectedSong.getArtist());
                    long duration = selectedSong.getDuration();
                    // Values of 1000 or more are taken as milliseconds and turned into seconds,
                    // while smaller ones are used as seconds. 215000 becomes 215 s and shows as
                    // 03:35.
                    if (duration >= 1000) {
                        duration /= 1000;
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    Object[] objArr = new Object[1];
                    objArr[0] = Integer.valueOf((int) (duration / 60));
                    stringBuilder = stringBuilder.append(String.format("%02d", objArr)).append(":");
                    objArr = new Object[1];
                    objArr[0] = Integer.valueOf((int) (duration % 60));
                    holder.durationView.setText(stringBuilder.append(String.format("%02d", objArr)).toString());
                    try {
                        // The size text is parsed as an int. A non-numeric value, or one past
                        // Integer.MAX_VALUE, throws NumberFormatException, which is logged, and
                        // sizeView keeps its earlier text.
                        holder.sizeView.setText(formatSize((long) Integer.parseInt(selectedSong.getSize())));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } catch (NumberFormatException e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
        }

        /**
         * Reads selectedSong, so it has to run after bindSongViewHolder has set it for this row.
         */
        private void setSongDescription(TextView titleView) {
            titleView.setContentDescription(selectedSong.getTitle());
        }

        @Override
        public int getItemCount() {
            return this.songs.size();
        }

        /**
         * Looks up the row views of item_song once for each holder.
         */
        public class SongViewHolder extends RecyclerView.ViewHolder {
            ImageView editButton;
            ImageView optionsButton;
            ImageView playPauseButton;
            TextView artistView;
            TextView sizeView;
            TextView titleView;
            TextView durationView;
            LinearLayout itemLayout;

            public SongViewHolder(View v) {
                super(v);
                this.playPauseButton = (ImageView) v.findViewById(R.id.play_pause);
                this.titleView = (TextView) v.findViewById(R.id.song_title);
                this.sizeView = (TextView) v.findViewById(R.id.song_size);
                this.durationView = (TextView) v.findViewById(R.id.song_duration);
                this.optionsButton = (ImageView) v.findViewById(R.id.options);
                this.editButton = (ImageView) v.findViewById(R.id.edit);
                this.artistView = (TextView) v.findViewById(R.id.song_artist);
                this.itemLayout = (LinearLayout) v.findViewById(R.id.item_layout);
            }
        }

        /**
         * The cast holds because onCreateViewHolder only makes SongViewHolder instances.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            this.bindSongViewHolder((SongViewHolder) viewHolder, i);
        }
    }
}
