/*
 * Lists the audio items of the "Audio Recorder" folder and lets the user preview, edit or delete
 * them, or set one as ringtone, notification, alarm or contact ringtone. An RxJava chain refills
 * mediaList on an io thread and updates the views on the main thread. MediaAdapter binds rows from
 * mediaList and hands button taps to three animation listeners that act when the click animation
 * ends. mediaPlayer and playingPosition are the playback state shared by rows, dialogs and
 * lifecycle callbacks. Selections gather in selectedMedia. Deletes or settings changes that need
 * system consent or permission finish in onActivityResult, chosen by request code.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakercreations;

import com.ralrodor.ring.tone.maker.creator.R;
import common.EditFileHelper;
import common.FileDeleteTask;
import common.MediaDeleteHelper;
import common.VersionCheck;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.ring.tone.maker.creator.activities.ContactsActivity;
import com.ralrodor.ring.tone.maker.creator.media.Media;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneEditActivity;

import permissions.PermissionHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;

/**
 * Holds the list, both dialogs and all playback and selection state; the adapter and the three
 * listener classes read and write these fields directly.
 */
public class CreationsFragment extends Fragment {

    private TextView titleText;
   /**
    * Row whose action dialog was opened last, set by showActions; onActivityResult and
    * openContactForCurrent read it to finish an action after another screen returns, so it must
    * still index the same item then.
    */
   private int selectedPosition;
    /**
     * Items in display order, shared with the adapter and listeners; loadMediaList rebuilds it,
     * and each removal from it is followed by notifyItemRemoved and notifyItemRangeChanged so the
     * RecyclerView stays in step.
     */
    final ArrayList mediaList = new ArrayList();
    private View setRingtoneView;
    private View setContactView;
    private View setAlarmView;
    private Animation playAnimation;
    MediaAdapter adapter;
    /**
     * Weak reference to the host activity, cast to CreationDisplay in onCreateView; cleared and
     * set to null in onDestroyView.
     */
    private WeakReference contextRef;
    public MediaPlayer mediaPlayer = null;
    /**
     * Adapter position of the row whose inline button shows pause, or -1 when none; bindItem
     * compares each row against it, and the stop paths redraw that row before setting it back to
     * -1.
     */
    public int playingPosition = -1;
    /**
     * Row that was playing before the latest play tap, written by PlayAnimListener so that row can
     * be redrawn with its play icon.
     */
    int previousPosition = -1;
    /**
     * Items marked while selectionMode is on; they are taken from mediaList, so indexOf and
     * contains locate them there again.
     */
    public final ArrayList selectedMedia = new ArrayList();
    private TextView emptyText;
    private ProgressBar loadingBar;
    /**
     * Request codes for the system delete consent screens, one for a single item and one for a
     * batch; onActivityResult tells them apart from the settings codes 100 to 102.
     */
    private final int singleDeleteRequest = 40046;
    private final int multiDeleteRequest = 40047;
    private Animation deleteAnimation;
    private Animation editAnimation;
    /**
     * Holds the media load subscription so onDestroyView can drop a load still running.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    public RecyclerView recyclerView;
    private Dialog actionDialog;
    private Dialog confirmDialog;
    /**
     * True while rows are being picked for deletion; it changes what a row tap does in
     * onItemClick.
     */
    private boolean selectionMode;
    private WeakReference appContextRef;
    private View playView;
    private View stopView;
    private View setNotificationView;

    /**
     * Told true while a selection is active and false when it ends; supplied by the host through
     * setSelectionListener.
     */
    private SelectionListener selectionListener;

    /**
     * Stops any dialog preview, then makes the item at position the default notification sound.
     * Without write-settings access it opens the system settings page for this package with
     * request code 102 instead; onActivityResult then retries with selectedPosition, which
     * showActions set to the same position, and the action dialog stays open.
     */
    private void setAsNotification(int position, View view) {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        try {

            if (!Settings.System.canWrite(getActivity())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                startActivityForResult(intent, 102);
            } else {
                // The stored name is a content URI string, so it is parsed back into a Uri for
                // RingtoneManager.
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, Uri.parse(((Media) mediaList.get(position)).name));
                Toast.makeText(getActivity(), R.string.notification_set, Toast.LENGTH_SHORT).show();
                actionDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passed to PermissionHelper by showContactChooser; opens ContactsActivity for
     * selectedPosition, and any exception is rethrown unchecked.
     */
    private void chooseContact() {
        try {
            openContactForCurrent();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
    }

    /**
     * Closes the delete confirm dialog if it is showing; deleteSelected runs this after a 100 ms
     * delay.
     */
    private void dismissConfirmDialog() {
        if (confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Yes button of the delete confirm dialog. With one selected item, MediaDeleteHelper.delete
     * returns either null, and the row is removed here, or an IntentSender for a consent screen
     * answered with singleDeleteRequest. With several, versions that VersionCheck.isNewVersion
     * accepts send one deleteAll consent request with multiDeleteRequest; other versions delete
     * each item in turn and drop only those whose delete returned null. Rows needing consent stay
     * in mediaList until onActivityResult.
     */
    private void deleteSelected(View view) {
        try {
            try {
                if (selectedMedia.size() == 1) {
                    try {
                        // The index is taken before the delete call because the row is removed by
                        // this index afterwards.
                        int indexOf = mediaList.indexOf(selectedMedia.get(0));
                        IntentSender intentSender = MediaDeleteHelper.delete((Context) contextRef.get(), (Media) selectedMedia.get(0));
                        if (intentSender == null) {
                            try {
                                // The name is read before the removal, since afterwards the same
                                // index would point at the following item.
                                String currentFileName = ((Media) mediaList.get(indexOf)).getFileName();
                                mediaList.remove(indexOf);
                                adapter.notifyItemRemoved(indexOf);
                                // Positions from the removed index onward shift up by one and are
                                // rebound: deleting row 2 of 6 leaves 5 items and rebinds from
                                // position 2.
                                adapter.notifyItemRangeChanged(indexOf, mediaList.size());
                                selectedMedia.clear();
                                Toast.makeText((Context) contextRef.get(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                                // A finished delete ends selection mode and tells the listener
                                // false.
                                selectionMode = false;
                                selectionListener.onSelectionChanged(false);
                                if (mediaList.size() == 0) {
                                    emptyText.setVisibility(View.VISIBLE);
                                }
                                // FileDeleteTask receives the activity from appContextRef and the
                                // name read above.
                                new FileDeleteTask((Context) appContextRef.get(), currentFileName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Consent is needed: nothing changes here until the result arrives
                            // with RESULT_OK.
                            startIntentSenderForResult(intentSender, singleDeleteRequest, null, 0, 0, 0, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (selectedMedia.size() > 1) {
                        try {
                            // Batch consent path: mediaList and the selection stay unchanged here,
                            // and the multiDeleteRequest result removes them.
                            if (VersionCheck.isNewVersion()) {
                                IntentSender intentSender = MediaDeleteHelper.deleteAll((Context) contextRef.get(), selectedMedia);
                                if (intentSender != null) {
                                    startIntentSenderForResult(intentSender, multiDeleteRequest, null, 0, 0, 0, null);
                                }
                            } else {
                                for (int i = 0; i < selectedMedia.size(); i++) {
                                    // indexOf is recomputed on each pass because earlier removals
                                    // shift later rows; selectedMedia itself is not changed inside
                                    // the loop, so the loop index stays valid.
                                    int indexOf = mediaList.indexOf(selectedMedia.get(i));
                                    IntentSender intentSender = MediaDeleteHelper.delete((Context) contextRef.get(), (Media) selectedMedia.get(i));
                                    if (intentSender == null) {
                                        String currentFileName3 = ((Media) mediaList.get(indexOf)).getFileName();
                                        mediaList.remove(indexOf);
                                        adapter.notifyItemRemoved(indexOf);
                                        adapter.notifyItemRangeChanged(indexOf, mediaList.size());
                                        new FileDeleteTask((Context) appContextRef.get(), currentFileName3);
                                    }
                                }
                                selectedMedia.clear();
                                // contextRef holds the activity, so its application context is
                                // used for this toast.
                                Toast.makeText(((CreationDisplay) contextRef.get()).getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                                selectionMode = false;
                                selectionListener.onSelectionChanged(false);
                                if (mediaList.size() == 0) {
                                    emptyText.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checked again after both branches so the empty text appears whenever the list ended
            // up empty.
            if (mediaList.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            }
            // The confirm dialog is closed 100 ms later through the main looper instead of at
            // once.
            new Handler(Looper.getMainLooper()).postDelayed(() -> dismissConfirmDialog(), 100);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * No button: closes the confirm dialog and leaves selectedMedia and selectionMode untouched,
     * so the selection survives a cancel.
     */
    private void onCancelDelete(View view) {
        try {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Android 11 and later query the "Audio Recorder" bucket; older versions look up each file of the folder.
    private Boolean loadMediaList(String str) {
        // Runs on an io thread from loadMediaAsync and clears mediaList first, so a reload
        // replaces items rather than appending. It returns false on every path; the observer reads
        // mediaList instead of the value.
        try {
            mediaList.clear();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String[] strArr = {"Audio Recorder"};
                // Selects audio in the "Audio Recorder" bucket, newest modification first.
                Cursor query = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title", "artist", "_size", "duration"}, "bucket_display_name=? ", strArr, "date_modified DESC");
                for (int i = 0; i < query.getCount(); i++) {
                    query.moveToPosition(i);
                    long j = query.getLong(query.getColumnIndexOrThrow("_id"));
                    // The content URI built from the row id becomes the item's name, for example
                    // id 42 gives the external audio URI ending in /42; playback, editing and
                    // ringtone calls later parse it back.
                    Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, j);
                    Media songsModel = new Media();
                    songsModel.setName(withAppendedId.toString());
                    songsModel.setDuration(j);
                    int columnIndex = query.getColumnIndex("title");
                    int columnIndexOrThrow = query.getColumnIndexOrThrow("artist");
                    int columnIndex2 = query.getColumnIndex("duration");
                    int columnIndex3 = query.getColumnIndex("_size");
                    // The duration column value is stored through setType; bindItem reads it back
                    // from type as the duration.
                    int type = query.getInt(columnIndex2);
                    long size = query.getLong(columnIndex3);
                    String string = query.getString(columnIndex);
                    String string1 = query.getString(columnIndexOrThrow);
                    songsModel.setTitle(string);
                    songsModel.setArtist(string1);
                    songsModel.setType(type);
                    songsModel.setSize(size);
                    songsModel.setDuration(j);
                    mediaList.add(songsModel);
                }
                query.close();
            } else {
                // Before Android 11 the folder under the public Music directory is listed, and
                // each file is matched to its MediaStore row by absolute path.
                String str1 = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
                String str2 = str1 + "/Audio Recorder";
                Log.d("Files", "Path: " + str2);
                File file = new File(str2);
                if (file.isDirectory()) {
                    File[] listFiles = file.listFiles();

                    // listFiles gives null when the folder cannot be read; an empty or unreadable
                    // folder leaves mediaList empty.
                    if (listFiles != null && listFiles.length > 0) {
                        // Newest first: comparing file2 with file reverses the order, so a file
                        // modified at 200 sorts before one modified at 100.
                        Arrays.sort(listFiles, new Comparator() {
                            @Override
                            public int compare(Object obj, Object obj2) {
                                File file = (File) obj;
                                File file2 = (File) obj2;
                                return Long.compare(file2.lastModified(), file.lastModified());
                            }
                        });

                        try {
                            for (File file2 : listFiles) {

                                // One query per file; a file with no matching MediaStore row adds
                                // nothing.
                                Cursor query = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "title", "artist", "_size", "duration", "_display_name"}, "_data=? ", new String[]{file2.getAbsolutePath()}, "date_modified DESC");
                                for (int i = 0; i < query.getCount(); i++) {
                                    query.moveToPosition(i);
                                    long j = query.getLong(query.getColumnIndexOrThrow("_id"));
                                    Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, j);
                                    Media songsModel = new Media();

                                    songsModel.setName(withAppendedId.toString());
                                    songsModel.setDuration(j);
                                    query.getColumnIndex("title");
                                    int columnIndexOrThrow = query.getColumnIndex("artist");
                                    int columnIndex2 = query.getColumnIndex("duration");
                                    int columnIndex3 = query.getColumnIndex("_size");
                                    int type = query.getInt(columnIndex2);
                                    long size = query.getLong(columnIndex3);
                                    // In this branch the title comes from the display name column
                                    // rather than the title column.
                                    String string = query.getString(query.getColumnIndexOrThrow("_display_name"));
                                    String string1 = query.getString(columnIndexOrThrow);
                                    songsModel.setTitle(string);
                                    songsModel.setArtist(string1);
                                    songsModel.setType(type);
                                    songsModel.setSize(size);
                                    songsModel.setDuration(j);
                                    mediaList.add(songsModel);
                                }
                                query.close();
                            }

                        } catch (IllegalArgumentException | SecurityException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

        } catch (IllegalArgumentException | SecurityException e) {
            // Only these two exception types are caught; others leave loadMediaList and reach the
            // observer's onError.
            e.printStackTrace();
        }
        return Boolean.valueOf(false);
    }

    /**
     * Emits one value, maps it through loadMediaList on Schedulers.io and delivers the result on
     * the main thread, so views are only touched there. onStart shows the progress bar; onNext
     * hides it and attaches the adapter when items exist; onError hides it and shows the empty
     * text. The subscription is kept in disposables for onDestroyView.
     */
    private void loadMediaAsync() {
        try {
            disposables.add((Disposable) createObservable().map(str -> loadMediaList((String) str)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver() {
                @Override
                protected void onStart() {
                    super.onStart();
                    try {
                        if (loadingBar.getVisibility() == View.GONE) {
                            loadingBar.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Receives the result through onNext; the Boolean is not read, since mediaList
                // already holds the new items.
                public void onLoaded(Boolean bool) {
                    try {
                        loadingBar.setVisibility(View.GONE);
                        if (VersionCheck.isNewVersion()) {
                            // Reversed on versions VersionCheck.isNewVersion accepts, so the
                            // newest-first order from the queries is shown oldest first.
                            Collections.reverse(mediaList);
                        }
                        if (mediaList.size() > 0) {
                            emptyText.setVisibility(View.GONE);
                            // The adapter is attached only here, once items exist.
                            recyclerView.setAdapter(adapter);
                        } else if (emptyText != null) {
                            emptyText.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onError(Throwable th) {
                    loadingBar.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNext(Object o) {
                    onLoaded((Boolean) o);
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives the title view the item's title as its accessibility description.
     */
    private void setDescription(TextView textView, int index) {
        try {
            textView.setContentDescription(((Media) mediaList.get(index)).title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds mediaList to rows and routes each row's controls: the play, edit and more buttons
     * start shared click animations whose listeners do the work, while taps and long presses on
     * the row layout drive opening and selection.
     */
    class MediaAdapter extends RecyclerView.Adapter {
        // Outer fragment, used by the animation listeners.
        final CreationsFragment fragment = CreationsFragment.this;

        private MediaAdapter() {
        }

        /**
         * Fills one row; each lookup uses getAdapterPosition rather than index, and listeners are
         * set again on each bind because holders are reused for other items.
         */
        public void bindItem(MediaViewHolder mediaViewHolder, int index) {
            try {

                mediaViewHolder.artistView.setText(((Media) mediaList.get(mediaViewHolder.getAdapterPosition())).artist);
                // type holds the duration filled in by loadMediaList.
                long duration = ((Media) mediaList.get(mediaViewHolder.getAdapterPosition())).type;

                long timeInSeconds;

                // Values of 1000 or more are taken as milliseconds and values below as seconds:
                // 125000 gives 125 s, shown as 02:05, and 45 gives 00:45.
                if (duration >= 1000) {
                    timeInSeconds = duration / 1000;
                } else {
                    timeInSeconds = duration;
                }

                long minutes = timeInSeconds / 60;
                long seconds = timeInSeconds % 60;

                String formattedMinutes = String.format("%02d", minutes);
                String formattedSeconds = String.format("%02d", seconds);

                mediaViewHolder.durationView.setText(formattedMinutes + ":" + formattedSeconds);
                long size = ((Media) mediaList.get(mediaViewHolder.getAdapterPosition())).getSize();

                mediaViewHolder.sizeView.setText(formatFileSize(size));
                mediaViewHolder.titleView.setText(((Media) mediaList.get(mediaViewHolder.getAdapterPosition())).title);
                setDescription(mediaViewHolder.titleView, mediaViewHolder.getAdapterPosition());
                // The row at playingPosition shows pause with tag "playing" and every other row
                // shows play with tag "paused"; the click handlers and listeners test these tags,
                // so a rebind must restore them.
                if (playingPosition == mediaViewHolder.getAdapterPosition()) {
                    mediaViewHolder.playButton.setImageResource(R.drawable.pause);
                    mediaViewHolder.playButton.setContentDescription(getResources().getString(R.string.pause));
                    mediaViewHolder.playButton.setTag("playing");
                } else {
                    mediaViewHolder.playButton.setImageResource(R.drawable.play);
                    mediaViewHolder.playButton.setContentDescription(getResources().getString(R.string.play));
                    mediaViewHolder.playButton.setTag("paused");
                }

                mediaViewHolder.playButton.setOnClickListener(view -> onPlayClicked(mediaViewHolder, (View) view));
                mediaViewHolder.editButton.setOnClickListener(view -> onEditClicked(mediaViewHolder, (View) view));

                mediaViewHolder.buttonLayout.setOnLongClickListener(view -> onItemLongClick(mediaViewHolder, (View) view));
                mediaViewHolder.buttonLayout.setOnClickListener(view -> onItemClick(mediaViewHolder, view));

                // Selected rows get the pressed color, so a rebind keeps the highlight in step
                // with selectedMedia.
                if (selectedMedia.contains(mediaList.get(mediaViewHolder.getAdapterPosition()))) {
                    mediaViewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.button_pressed));
                } else {
                    mediaViewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.background));
                }
                mediaViewHolder.moreButton.setOnClickListener(view -> onMoreClicked(mediaViewHolder, (View) view));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
            View inflate = getLayoutInflater().inflate(R.layout.item_creation, viewGroup, false);
            return new MediaViewHolder(inflate);
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
            bindItem((MediaViewHolder) holder, index);
        }

        class MediaViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView durationView;
            public TextView sizeView;
            public TextView artistView;
            private final CardView cardView;
            ImageView playButton;
            ImageView moreButton;
            ImageView editButton;
            LinearLayout buttonLayout;

            MediaViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.itemTitle);
                durationView = itemView.findViewById(R.id.itemDuration);
                artistView = itemView.findViewById(R.id.itemArtist);
                cardView = itemView.findViewById(R.id.itemCard);
                sizeView = itemView.findViewById(R.id.itemSize);
                playButton = itemView.findViewById(R.id.itemPlay);
                moreButton = itemView.findViewById(R.id.itemMore);
                editButton = itemView.findViewById(R.id.itemEdit);
                buttonLayout = itemView.findViewById(R.id.itemLayout);

            }
        }

        /**
         * playAnimation is one object shared by every row, so its listener is replaced on each tap
         * and the row tapped last is the one handled when it ends.
         */
        private void onPlayClicked(MediaViewHolder mediaViewHolder, View view) {
            try {
                mediaViewHolder.playButton.startAnimation(playAnimation);
                playAnimation.setAnimationListener(new PlayAnimListener(this, mediaViewHolder));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Same pattern with editAnimation; EditAnimListener opens the editor when the animation
         * ends.
         */
        private void onEditClicked(MediaViewHolder mediaViewHolder, View view) {
            try {
                mediaViewHolder.editButton.startAnimation(editAnimation);
                editAnimation.setAnimationListener(new EditAnimListener(this, mediaViewHolder));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Long press: turns selection mode on, stops playback, toggles the row in selectedMedia
         * and its color, and resets the play state. It returns true even when an exception is
         * logged, so the press is consumed and no click follows.
         */
        private boolean onItemLongClick(MediaViewHolder mediaViewHolder, View view) {
            try {
                selectionMode = true;
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                if (selectedMedia.contains(mediaList.get(mediaViewHolder.getAdapterPosition()))) {
                    mediaViewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.background));
                    selectedMedia.remove(mediaList.get(mediaViewHolder.getAdapterPosition()));
                } else {
                    mediaViewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.button_pressed));
                    selectedMedia.add(mediaList.get(mediaViewHolder.getAdapterPosition()));
                }
                selectionListener.onSelectionChanged(true);
                mediaViewHolder.playButton.setImageResource(R.drawable.play);
                mediaViewHolder.playButton.setContentDescription(getResources().getString(R.string.play));
                mediaViewHolder.playButton.setTag("paused");
                // The playing row is redrawn before playingPosition is cleared, so its button goes
                // back to play.
                notifyItemChanged(playingPosition);
                playingPosition = -1;
                return true;

            } catch (Exception e) {
                try {
                    e.printStackTrace();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        }

        /**
         * Outside selection mode a tap clears the selection, stops playback and opens
         * RingtoneEditActivity with the file path EditFileHelper resolves from the row's URI under
         * "editFile". In selection mode it toggles the row in selectedMedia, updates its color and
         * accessibility text, and resets the play state.
         */
        private void onItemClick(MediaViewHolder mediaViewHolder, View view) {
            try {
                if (!selectionMode) {
                    try {
                        selectedMedia.clear();
                        try {
                            if (mediaViewHolder.playButton.getTag().equals("playing")) {
                                mediaViewHolder.playButton.setImageResource(R.drawable.play);
                                mediaViewHolder.playButton.setTag("paused");
                            }
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            notifyItemChanged(playingPosition);
                            playingPosition = -1;
                            if (((Media) mediaList.get(mediaViewHolder.getAdapterPosition())).name != null) {
                                Intent intent = new Intent(getActivity(), RingtoneEditActivity.class);
                                intent.putExtra("editFile", EditFileHelper.getPath(getActivity(), Uri.parse(((Media) mediaList.get(mediaViewHolder.getAdapterPosition())).name)));
                                startActivity(intent);
                            } else {
                                Toast.makeText(getActivity(), "file not created", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (selectedMedia.contains(mediaList.get(mediaViewHolder.getAdapterPosition()))) {
                            selectedMedia.remove(mediaList.get(mediaViewHolder.getAdapterPosition()));
                            selectionListener.onSelectionChanged(true);
                            // The accessibility text counts rows from one, so position 0 is
                            // announced as 1.
                            mediaViewHolder.cardView.setContentDescription((mediaViewHolder.getAdapterPosition() + 1) + " image unselected from deletion.");
                            mediaViewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.background));
                        } else {
                            selectedMedia.add(mediaList.get(mediaViewHolder.getAdapterPosition()));
                            selectionListener.onSelectionChanged(true);
                            mediaViewHolder.cardView.setContentDescription((mediaViewHolder.getAdapterPosition() + 1) + " image selected for delete.");
                            mediaViewHolder.cardView.setCardBackgroundColor(getResources().getColor(R.color.button_pressed));
                        }
                        mediaViewHolder.playButton.setImageResource(R.drawable.play);
                        mediaViewHolder.playButton.setContentDescription(getResources().getString(R.string.play));
                        mediaViewHolder.playButton.setTag("paused");
                        notifyItemChanged(playingPosition);
                        playingPosition = -1;
                        // Unselecting the last item leaves selection mode and tells the listener
                        // false after the true sent above.
                        if (selectedMedia.size() == 0) {
                            selectionMode = false;
                            selectionListener.onSelectionChanged(false);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * deleteAnimation leads to DeleteAnimListener, which opens the action dialog for this row.
         */
        private void onMoreClicked(MediaViewHolder mediaViewHolder, View view) {
            try {
                mediaViewHolder.moreButton.startAnimation(deleteAnimation);
                deleteAnimation.setAnimationListener(new DeleteAnimListener(this, mediaViewHolder));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Reuses the one action dialog for every row: stores position in selectedPosition, shows the
     * dialog with the item title and binds each button to this position, replacing listeners from
     * any earlier call.
     */
    final void showActions(int position) {
        try {
            selectedPosition = position;
            actionDialog.show();
            titleText.setText(((Media) mediaList.get(position)).title);

            playView.setOnClickListener(view -> playPreview(position, (View) view));
            stopView.setOnClickListener(view -> stopPreview((View) view));
            setRingtoneView.setOnClickListener(view -> setAsRingtone(position, (View) view));
            setNotificationView.setOnClickListener(view -> setAsNotification(position, (View) view));
            setAlarmView.setOnClickListener(view -> setAsAlarm(position, (View) view));
            setContactView.setOnClickListener(view -> showContactChooser((View) view));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Starts ContactsActivity with the item's content URI under "contactEdit"; a failure only
     * logs.
     */
    private void openContact(Uri uri) {
        try {
            Intent intent = new Intent(getActivity(), ContactsActivity.class);
            intent.putExtra("contactEdit", uri.toString());
            startActivity(intent);
        } catch (Exception unused) {
            Log.e("Ringdroid", "Couldn't open Choose Contact window");
        }
    }

    /**
     * Emits one empty string and completes, so each subscription runs loadMediaList once.
     */
    private static Observable createObservable() {
        return Observable.just("");
    }

    /**
     * Stops any preview, then hands chooseContact to PermissionHelper.requestContactsPermission.
     */
    private void showContactChooser(View view) {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        try {
            PermissionHelper.requestContactsPermission(getActivity(), () -> chooseContact());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Completion listener of the dialog preview: shows play again and stops the player, which
     * stays allocated until playPreview or onDestroy releases it.
     */
    private void onPlaybackComplete(MediaPlayer mediaPlayer) {
        try {
            playView.setVisibility(View.VISIBLE);
            stopView.setVisibility(View.GONE);
            this.mediaPlayer.stop();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases any previous player before creating a new one, so two previews never play over
     * each other.
     */
    private void playPreview(int position, View view) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            stopView.setVisibility(View.VISIBLE);
            playView.setVisibility(View.GONE);
            Uri parse = Uri.parse(String.valueOf(((Media) mediaList.get(position)).name));
            // MediaPlayer.create returns a prepared player, so start can follow at once; a null
            // result throws here and is logged by the catch.
            mediaPlayer = MediaPlayer.create(getActivity(), parse);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mediaPlayer -> onPlaybackComplete(mediaPlayer));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Stop button of the action dialog; the player is stopped, not released, so the next
     * playPreview releases it.
     */
    private void stopPreview(View view) {
        try {
            playView.setVisibility(View.VISIBLE);
            stopView.setVisibility(View.GONE);
            mediaPlayer.stop();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow as setAsNotification for the default ringtone, using request code 100.
     */
    private void setAsRingtone(int position, View view) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        try {
            if (!Settings.System.canWrite(getActivity())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                startActivityForResult(intent, 100);
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, Uri.parse(((Media) mediaList.get(position)).name));
                Toast.makeText(getActivity(), R.string.ringtone_set, Toast.LENGTH_SHORT).show();
                actionDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow for the default alarm, using request code 101.
     */
    private void setAsAlarm(int position, View view) {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        try {
          if (!Settings.System.canWrite(getActivity())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                startActivityForResult(intent, 101);
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, Uri.parse(((Media) mediaList.get(position)).name));
                Toast.makeText(getActivity(), R.string.alarm_set, Toast.LENGTH_SHORT).show();
                actionDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops inline playback when the fragment pauses and redraws the playing row with its play
     * icon; an IllegalStateException from the player is only logged, and super.onPause still runs.
     */
    @Override
    public void onPause() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                adapter.notifyItemChanged(playingPosition);
                playingPosition = -1;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Applies the onPause stop when the hint turns false. onCreate calls this with false before
     * any player exists, so that call changes nothing.
     */
    @Override
    public void setUserVisibleHint(boolean z) {
        super.setUserVisibleHint(z);
        try {
            if (!z && mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                adapter.notifyItemChanged(playingPosition);
                playingPosition = -1;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }


    /**
     * Repeats the current selectionMode to the listener, if one is set.
     */
    public void notifySelectionChanged() {
        try {
            if(selectionListener != null) {
                selectionListener.onSelectionChanged(selectionMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Host callback for entering and leaving selection mode.
     */
    interface SelectionListener {
        void onSelectionChanged(boolean selected);
    }
    /**
     * With true, clears the selection and leaves selection mode; with false, shows the delete
     * confirm dialog unless it is already showing, leaving the selection for deleteSelected.
     */
    public void setSelectionActive(boolean active) {
        try {
            if (active) {
                try {
                    Iterator it = selectedMedia.iterator();
                    while (it.hasNext()) {
                        Media item = (Media) it.next();
                        // notifyItemChanged only schedules a rebind, which runs after the clear
                        // below, so each row is drawn unselected.
                        adapter.notifyItemChanged(mediaList.indexOf(item));
                    }
                    selectedMedia.clear();
                    selectionMode = false;
                    selectionListener.onSelectionChanged(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                if (!confirmDialog.isShowing()) {
                    confirmDialog.show();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Codes 100, 101 and 102 come back from the write-settings page and, if access is now granted,
     * set the ringtone, alarm or notification for selectedPosition, whatever the result code. The
     * two delete codes act only on RESULT_OK and then remove the consented rows and end selection
     * mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            try {

                if (Settings.System.canWrite(getActivity())) {
                    RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, Uri.parse(((Media) mediaList.get(selectedPosition)).name));
                    Toast.makeText(getActivity(), R.string.ringtone_set, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == 101) {

            try {

                if (Settings.System.canWrite(getActivity())) {
                    RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, Uri.parse(((Media) mediaList.get(selectedPosition)).name));
                    Toast.makeText(getActivity(), R.string.alarm_set, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }else if (requestCode == 102) {
                try {
                    if (Settings.System.canWrite(getActivity())) {
                        RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, Uri.parse(((Media) mediaList.get(selectedPosition)).name));
                        Toast.makeText(getActivity(), R.string.notification_set, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } else if (requestCode == singleDeleteRequest && resultCode == Activity.RESULT_OK) {
            try {
                try {
                    // After consent the delete is issued again; a null result removes the row as
                    // in deleteSelected.
                    if (MediaDeleteHelper.delete((Context) contextRef.get(), (Media) selectedMedia.get(0)) == null) {
                        try {
                            int position = mediaList.indexOf(selectedMedia.get(0));
                            mediaList.remove(position);
                            adapter.notifyItemRemoved(position);
                            adapter.notifyItemRangeChanged(position, mediaList.size());
                            selectedMedia.clear();
                            Toast.makeText((Context) contextRef.get(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                            selectionMode = false;
                            selectionListener.onSelectionChanged(false);
                            if (mediaList.size() == 0) {
                                emptyText.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == multiDeleteRequest && resultCode == Activity.RESULT_OK) {
            try {
                try {
                    int i = 0;
                    // Each selected item is looked up afresh, because every removal shifts the
                    // rows after it.
                    while (i < selectedMedia.size()) {
                        int position = mediaList.indexOf(selectedMedia.get(i));
                        mediaList.remove(position);
                        adapter.notifyItemRemoved(position);
                        adapter.notifyItemRangeChanged(position, mediaList.size());
                        i++;
                    }
                    selectedMedia.clear();
                    Toast.makeText((Context) contextRef.get(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                    selectionMode = false;
                    selectionListener.onSelectionChanged(false);
                    if (mediaList.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Back handling: returns true when no selection is active; otherwise clears the selection,
     * redrawing each selected row, and returns false.
     */
    public boolean clearSelectionOnBack() {
        if (!selectionMode) {
            return true;
        }
        try {
            Iterator it = selectedMedia.iterator();
            while (it.hasNext()) {
                Media item = (Media) it.next();
                adapter.notifyItemChanged(mediaList.indexOf(item));
            }
            selectedMedia.clear();
            selectionMode = false;
            selectionListener.onSelectionChanged(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Marks the fragment hidden before creation; with no player yet this only sets the hint.
        setUserVisibleHint(false);
        super.onCreate(bundle);
    }
    /**
     * Uses the largest unit whose value is above 1, with two decimals in the default locale: 1536
     * bytes gives 1.50 KB, while 1048576 bytes gives exactly 1 MB, which is not above 1, so it
     * prints 1024.00 KB. Sizes up to 1024 bytes print as bytes.
     */
    public String formatFileSize(long size) {
        double byteValue = size;
        double kb = byteValue / 1024.0;
        double mb = kb / 1024.0;
        double gb = mb / 1024.0;
        double tb = gb / 1024.0;

        DecimalFormat dec = new DecimalFormat("0.00");

        if (tb > 1) {
            return dec.format(tb).concat(" TB");
        } else if (gb > 1) {
            return dec.format(gb).concat(" GB");
        } else if (mb > 1) {
            return dec.format(mb).concat(" MB");
        } else if (kb > 1) {
            return dec.format(kb).concat(" KB");
        } else {
            return dec.format(byteValue).concat(" Bytes");
        }
    }

   /**
    * Opens ContactsActivity for selectedPosition and closes the action dialog; reached through
    * chooseContact after the permission step.
    */
   public void openContactForCurrent() {
        try {
            openContact(Uri.parse(((Media) mediaList.get(selectedPosition)).name));

            actionDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the list and builds the adapter, click animations and both dialogs, and starts the
     * async load, whose results come later on the main thread. The host activity must be a
     * CreationDisplay: otherwise the cast throws and the catch skips the remaining setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = inflater.inflate(R.layout.fragment_creations, viewGroup, false);
        try {
            loadingBar = inflate.findViewById(R.id.progressBar);
            emptyText = inflate.findViewById(R.id.emptyText);
            contextRef = new WeakReference((CreationDisplay) getActivity());
            appContextRef = new WeakReference(getActivity());
            recyclerView = inflate.findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            adapter = new MediaAdapter();
            // Three separate animation objects from one resource, because each button kind
            // replaces its animation's listener on every tap.
            playAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.click);
            editAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.click);
            deleteAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.click);
            try {
                loadMediaAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
            actionDialog = new Dialog(getActivity());
            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            actionDialog.setContentView(R.layout.dialog_actions);
            if (actionDialog.getWindow() != null) {
                // The dialog window spans the screen width.
                actionDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                actionDialog.getWindow().setGravity(Gravity.CENTER);
                actionDialog.getWindow().setBackgroundDrawableResource(R.color.background);
            }
            actionDialog.setCancelable(true);
            // Back closes the action dialog; touches outside it do not.
            actionDialog.setCanceledOnTouchOutside(false);
            setRingtoneView = (View) actionDialog.findViewById(R.id.setRingtone);
            setNotificationView = (View) actionDialog.findViewById(R.id.setNotification);
            setAlarmView = (View) actionDialog.findViewById(R.id.setAlarm);
            setContactView = (View) actionDialog.findViewById(R.id.setContact);
            playView = (View) actionDialog.findViewById(R.id.play);
            stopView = (View) actionDialog.findViewById(R.id.stop);
            titleText = (TextView) actionDialog.findViewById(R.id.title);

            // The confirm dialog uses the activity held in appContextRef, so it must be built
            // before onDestroyView clears that reference.
            confirmDialog = new Dialog((Context) appContextRef.get());
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater inflater2 = (LayoutInflater) ((Context) appContextRef.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // requireNonNull throws if no inflater is available; the outer catch then logs it and
            // the dialog stays without content.
            Objects.requireNonNull(inflater2);
            View inflate2 = inflater2.inflate(R.layout.dialog_delete, null);
            confirmDialog.setContentView(inflate2);
            confirmDialog.setCancelable(true);
            Window window = confirmDialog.getWindow();
            Objects.requireNonNull(window);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            confirmDialog.getWindow().setGravity(Gravity.CENTER);
            Button btnYes = (Button) inflate2.findViewById(R.id.yes);
            Button btnNo = (Button) inflate2.findViewById(R.id.no);
            ((ImageView) confirmDialog.findViewById(R.id.dialogIcon)).setImageResource(R.drawable.delete);
            // Yes deletes the current selection; no only closes the dialog.
            btnYes.setOnClickListener(view -> deleteSelected((View) view));
            btnNo.setOnClickListener(view -> onCancelDelete((View) view));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return inflate;
    }

    /**
     * Drops a load still running and clears the activity references when the view goes away.
     * Later calls that use them end in their catch blocks.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            disposables.clear();
            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
            if (appContextRef != null) {
                appContextRef.clear();
                appContextRef = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the shared player when the fragment is destroyed; other paths only stop or
        // reset it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    public static CreationsFragment newInstance() {
        return new CreationsFragment();
    }

    /**
     * Must be called before selection starts, since the selection paths call the listener.
     */
    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }
}
