/*
 * Lists saved ringtone audio, loads it off the main thread, and lets the user preview, edit,
 * delete or assign each item as a system sound. onCreateView builds the RecyclerView, the adapter
 * and two dialogs, then starts an RxJava load: its io-thread step refills mediaList from
 * MediaStore and its main-thread step attaches the adapter. Play-button taps go through one shared
 * MediaPlayer, tracked by playingIndex and by a "playing"/"paused" tag on each row's play button.
 * A long-press enters a selection mode that gathers Media into selectedItems for the delete
 * dialog. Deletions, and the write-settings detours for ringtone, notification and alarm, may
 * finish later in onActivityResult; selection changes reach the host through a SelectionListener
 * that setSelectionListener must supply first.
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
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.ralrodor.ring.tone.maker.creator.activities.ContactsActivity;
import com.ralrodor.ring.tone.maker.creator.media.Media;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneEditActivity;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import permissions.PermissionHelper;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * Two lists, mediaList and selectedItems, hold the shared state that the adapter, the dialogs and
 * onActivityResult all read and change. Adapter positions are indexes into mediaList, so every
 * removal from it is followed by notifyItemRemoved and notifyItemRangeChanged, which keep the
 * RecyclerView in step.
 */
public class RingtoneListFragment extends Fragment {

    // Core media list shown in the UI. Loaded asynchronously; drives the RecyclerView.
    final ArrayList mediaList = new ArrayList<>();
    /**
     * One player serves both the row play buttons and the options-dialog preview. Starting
     * playback from either place releases the previous instance before creating a new one, and
     * onDestroy releases whatever instance is left.
     */
    public MediaPlayer mediaPlayer = null;
    // Index of the currently playing item (-1 = none).
    public int playingIndex = -1;
    // Index of the previously playing item, refreshed when playback switches.
    int previousPlayingIndex = -1;
    // Multi-select state for delete operations.
    public final ArrayList selectedItems = new ArrayList();
    /**
     * Request code for the batch system delete prompt. onActivityResult compares against it, and
     * against singleDeleteRequest, to finish removing rows after the user approves. It is distinct
     * from the codes 100, 101 and 102 used for the write-settings screen.
     */
    private final int multiDeleteRequest;
    private final int singleDeleteRequest;
    /**
     * Holds the load subscription created by loadMediaAsync. onDestroyView clears it so that a
     * load finishing after the view is gone does not reach the old views.
     */
    private final CompositeDisposable subscriptions;
    public RecyclerView recyclerView;
    /**
     * The three row animations are loaded from the same resource, and each is one instance shared
     * by every row. Each click sets a new AnimationListener on it, replacing the listener left by
     * the previous click.
     */
    private Animation playAnimation;
    // Animations
    private Animation editAnimation;
    private Animation deleteAnimation;
    /**
     * Set through setSelectionListener. Only notifySelectionChanged checks it for null. Every
     * other caller invokes it directly inside a try block, so a missing listener makes that block
     * stop at the call.
     */
    private SelectionListener selectionListener;
    private ProgressBar loadingBar;
    private TextView emptyView;
    /**
     * Becomes true on a long-press. It returns to false when the last selected row is deselected,
     * when a delete completes, on back press, or on toggleSelectionMode(true). While it is true, a
     * row tap toggles selection instead of opening the editor.
     */
    private boolean selectionMode;
    /**
     * Built once in onCreateView and reused for every row. showRingtoneOptions rebinds its buttons
     * to the tapped position each time it is shown.
     */
    private Dialog ringtoneOptionsDialog;
    private View ringtoneButton;
    private View notificationButton;
    private View alarmButton;
    private View contactButton;
    private View playButton;
    private View stopButton;
    private TextView titleText;
    private Dialog deleteConfirmDialog;
    MediaAdapter adapter;
    /**
     * Position last shown in the options dialog. onActivityResult and openContactEditor need it
     * because they run after the user returns from the settings screen or the permission prompt,
     * when the position captured by the button lambdas is no longer available.
     */
    private int selectedIndex;
    /**
     * Weak references to the host activity. activityRef is filled through a cast to
     * CreationDisplay, and both are cleared and set to null in onDestroyView.
     */
    private WeakReference contextRef;
    private WeakReference activityRef;

    /**
     * Only fixes the two delete request codes and creates the disposable container; views, adapter
     * and dialogs are created later in onCreateView.
     */
    public RingtoneListFragment() {
        multiDeleteRequest = 40047;
        singleDeleteRequest = 40046;
        subscriptions = new CompositeDisposable();
    }

    /**
     * Stops any playing preview first. Without write-settings permission it opens the system
     * settings page for this package with request code 102 and leaves the dialog open;
     * onActivityResult then retries using selectedIndex. With permission it sets the item as the
     * default alarm right away and closes the dialog.
     */
    private void setAsAlarm(int position, View v) {
        if (mediaPlayer != null)
            mediaPlayer.stop();

        try {
            if (!Settings.System.canWrite(getActivity())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                startActivityForResult(intent, 102);
            } else {
                // The name field holds the content URI string built in loadRingtones, for example
                // a MediaStore audio URI ending in the row's _ID, so Uri.parse turns it back into
                // a URI the system can store.
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, Uri.parse(((Media) mediaList.get(position)).name));
                Toast.makeText(getActivity(), R.string.alarm_set, Toast.LENGTH_SHORT).show();
                ringtoneOptionsDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passed to PermissionHelper as the permission callback. It runs openContactEditor and wraps
     * any exception in a RuntimeException.
     */
    private void openContactEditorSafely() {
        try {
            openContactEditor();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Also called from a main-looper Handler 100 ms after deleteSelectedMedia runs. The isShowing
     * check lets it run when the dialog is already closed.
     */
    private void dismissDeleteConfirmDialog() {
        if (deleteConfirmDialog.isShowing())
            deleteConfirmDialog.dismiss();
    }

    /**
     * Runs when the user confirms the delete dialog. With one item selected, a null sender from
     * MediaDeleteHelper.delete means the row is removed here and FileDeleteTask gets the saved
     * path; a non-null sender opens the system prompt, and onActivityResult finishes the work.
     * With several items on VersionCheck.isNewVersion(), one deleteAll sender covers them all;
     * otherwise each item is tried in turn. With nothing selected, only the empty-view check and
     * the delayed dismissal run.
     */
    private void deleteSelectedMedia(View view) {
        try {
            if (selectedItems.size() == 1) {
                // A non-null sender means the system has to confirm the deletion.
                try {
                    IntentSender intentSender;
                    try {
                        // ArrayList.indexOf compares using equals. If the selected item is not in
                        // mediaList, index is -1, the later get throws, and the catch below skips
                        // the removal.
                        int index = mediaList.indexOf(selectedItems.get(0));
                        intentSender = MediaDeleteHelper.delete((Context) activityRef.get(), (Media) selectedItems.get(0));
                        if (intentSender != null) {
                            startIntentSenderForResult(intentSender, singleDeleteRequest, null, 0, 0, 0, null); // Trigger deletion intent
                        } else {
                            // Back up file path before list removal so FileDeleteTask can run after.
                            String filePath = ((Media) mediaList.get(index)).getName();

                            // mediaList shrinks before the adapter calls below, so the count
                            // passed to notifyItemRangeChanged is already the new size. For example, removing
                            // index 2 from 5 items passes (2, 4).
                            mediaList.remove(index);
                            adapter.notifyItemRemoved(index);
                            adapter.notifyItemRangeChanged(index, mediaList.size());
                            selectedItems.clear();
                            Toast.makeText((Context) activityRef.get(), getString(R.string.deleted),
                                    Toast.LENGTH_SHORT).show();

                            selectionMode = false;


                            // The listener gets false here, so the host leaves selection mode
                            // together with this fragment.
                            selectionListener.onEditingSelectionChanged(selectionMode);

                            if (mediaList.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            }

                            // The path was read before mediaList.remove, because after removal the
                            // index refers to a different row or to none at all.
                            new FileDeleteTask((Context) contextRef.get(), filePath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (selectedItems.size() > 1) {
                try {
                    // On devices where this is true, a single batch request from deleteAll
                    // replaces the per-item calls. The rows are then removed only when the result
                    // arrives under multiDeleteRequest.
                    if (VersionCheck.isNewVersion()) {
                        IntentSender intentSender = MediaDeleteHelper.deleteAll((Context) activityRef.get(), selectedItems);
                        if (intentSender != null) {
                            startIntentSenderForResult(intentSender, multiDeleteRequest, null, 0, 0, 0, null);
                        }
                    } else {
                        // Each item's index is looked up again in the shrinking mediaList, so
                        // earlier removals do not shift the target. For example, selecting rows 1
                        // and 3 of 5 removes index 1 first; the second item has moved to index 2,
                        // and indexOf finds it there.
                        for (int i = 0; i < selectedItems.size(); i++) {
                            int deleteIndex = mediaList.indexOf(selectedItems.get(i));
                            IntentSender intentSender = MediaDeleteHelper.delete((Context) activityRef.get(), (Media) selectedItems.get(i));
                            if (intentSender == null) {
                                String filePath = ((Media) mediaList.get(deleteIndex)).getName();

                                mediaList.remove(deleteIndex);
                                adapter.notifyItemRemoved(deleteIndex);
                                adapter.notifyItemRangeChanged(deleteIndex, mediaList.size());
                                new FileDeleteTask(
                                        (Context) contextRef.get(),
                                        filePath
                                );
                            }

                        }

                        selectedItems.clear();
                        // The toast's context comes from the host activity cast to
                        // CreationDisplay; any other host type throws here, and the outer catch
                        // handles it.
                        Toast.makeText(((CreationDisplay) activityRef.get()).getApplicationContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                        selectionMode = false;


                        selectionListener.onEditingSelectionChanged(selectionMode);

                        if (mediaList.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Runs after either branch, including the branch that launched a system prompt and left
        // mediaList unchanged for now.
        try {
            if (mediaList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE); // show view when nothing to show in list
            }

            // Closing the confirmation dialog is posted 100 ms later on the main looper instead of
            // being done inline.
            new Handler(Looper.getMainLooper()).postDelayed(() -> dismissDeleteConfirmDialog(), 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Cancels delete operation by dismissing confirm dialog.
    private void cancelDelete(View view) {
        try {
            if (deleteConfirmDialog.isShowing()) {
                deleteConfirmDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Loads ringtones from MediaStore (Android 11+) or from the app's Music/ringtone_maker_ringtones folder (below 11).
    private Boolean loadRingtones(String id) {
        // Called on an io-thread by the map step in loadMediaAsync and fills mediaList in place.
        // The id parameter serves only as a scratch variable for each row's _ID. The method
        // returns false when it completes, and showResults does not read the value; exceptions
        // other than the two caught ones reach the observer's onError.
        try {
            // The list is emptied first, so loading again replaces the rows instead of appending
            // duplicates.
            mediaList.clear();
            if (Build.VERSION.SDK_INT >= 30) {
                // From API 30 on, one query selects every audio row whose bucket name is
                // ringtone_maker_ringtones, newest date_modified first.
                String selection = MediaStore.Audio.Media.BUCKET_DISPLAY_NAME + "=? ";
                String[] selectionArgs = {"ringtone_maker_ringtones"};

                String[] projection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.AudioColumns.SIZE,
                        MediaStore.Audio.Media.DURATION,
                };

                Cursor cursor = getActivity().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        "date_modified DESC"
                );
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);

                    // The numeric _ID is appended to EXTERNAL_CONTENT_URI to form the content URI.
                    // That URI string becomes the Media name, which playback, editing and the
                    // set-as actions all parse back.
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)) + "";
                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));

                    Media ringtone = new Media();
                    ringtone.setName(uri.toString());
                    ringtone.setDuration(Long.parseLong(id));

                    int titleCol = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    int artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);

                    int durationCol = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    int sizeCol = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);

                    // The DURATION column is stored with setType and SIZE with setSize. bindItem
                    // reads these back as the row's length and file size.
                    int duration = cursor.getInt(durationCol);
                    long size = cursor.getLong(sizeCol);

                    String title = cursor.getString(titleCol);
                    String artist = cursor.getString(artistCol);

                    ringtone.setTitle(title);
                    ringtone.setArtist(artist);
                    ringtone.setType(duration);
                    ringtone.setSize(size);
                    ringtone.setDuration(Long.parseLong(id));

                    mediaList.add(ringtone);
                }
                if (cursor != null) {
                    cursor.close();

                }

            } else {
                // Below API 30 the code lists the files in Music/ringtone_maker_ringtones directly
                // and then looks each one up in MediaStore.
                String toneType = Environment.DIRECTORY_MUSIC;

                String filePath = Environment.getExternalStoragePublicDirectory(toneType) + "/" + "ringtone_maker_ringtones";
                Log.d("Files", "Path: " + filePath);
                File directoryPath = new File(filePath);

                if (directoryPath.isDirectory()) {

                    // Get the list of files
                    File[] files = directoryPath.listFiles();

                    // listFiles returns null for an unreadable directory or an I/O error; both
                    // that case and an empty folder leave mediaList empty.
                    if (files != null && files.length > 0) {
                        // Sort files by modification time (newest to oldest)
                        Arrays.sort(files, new Comparator() {
                            @Override
                            public int compare(Object file1, Object file2) {
                                // The arguments are swapped so that larger lastModified values
                                // sort first. For a file at 100 and one at 200, compare(100-file,
                                // 200-file) returns Long.compare(200, 100) = 1, so the 200 file
                                // comes first.
                                return Long.compare(((File) file2).lastModified(), ((File) file1).lastModified());
                            }
                        });

                        // Runs one query per file, matched on the absolute DATA path. A file that
                        // MediaStore has not indexed returns an empty cursor and adds no row, so
                        // the list order follows the file sort above.
                        try {
                            for (File file : files) {
                                String selection = MediaStore.Audio.Media.DATA + "=? ";
                                String[] selectionArgs = {file.getAbsolutePath()};

                                String[] projection = new String[]{
                                        MediaStore.Audio.Media._ID,
                                        MediaStore.Audio.Media.TITLE,
                                        MediaStore.Audio.Media.ARTIST,
                                        MediaStore.Audio.AudioColumns.SIZE,
                                        MediaStore.Audio.Media.DURATION,
                                        MediaStore.Audio.Media.DISPLAY_NAME,

                                };

                                Cursor cursor = getActivity().getContentResolver().query(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        projection,
                                        selection,
                                        selectionArgs,
                                        "date_modified DESC"
                                );

                                for (int i = 0; i < cursor.getCount(); i++) {
                                    cursor.moveToPosition(i);

                                    id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)) + "";
                                    Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));

                                    Media ringtone = new Media();
                                    ringtone.setName(uri.toString());
                                    ringtone.setDuration(Long.parseLong(id));

                                    int titleCol = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                                    int artistCol = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);

                                    int durationCol = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                                    int sizeCol = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);

                                    int duration = cursor.getInt(durationCol);
                                    long size = cursor.getLong(sizeCol);

                                    // On this path the title comes from DISPLAY_NAME (the file
                                    // name) rather than the TITLE column used on API 30 and above.
                                    String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));

                                    String artist = cursor.getString(artistCol);

                                    ringtone.setTitle(title);
                                    ringtone.setArtist(artist);
                                    ringtone.setType(duration);
                                    ringtone.setSize(size);
                                    ringtone.setDuration(Long.parseLong(id));

                                    mediaList.add(ringtone);

                                }

                                if (cursor != null) {
                                    cursor.close();

                                }


                            }

                        } catch (IllegalArgumentException e) {
                            // Either caught exception ends the whole file scan; rows added before
                            // it stay in mediaList and are still shown.
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }

                }

            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();

        }

        return false;
    }

    // Asynchronously loads ringtones and updates the RecyclerView on the main thread.
    private void loadMediaAsync() {
        try {
            // The source emits a single empty string, so the map step below runs loadRingtones
            // exactly once per call.
            Observable<String> observable = createObservable();

            // map runs on Schedulers.io, and onNext, onError and showResults run on the Android
            // main thread. subscribeWith returns the observer itself, and that observer is the
            // Disposable added to subscriptions.
            Disposable disposable = observable
                    .map(id -> loadRingtones(id))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Boolean>() {
                        @Override
                        public void onComplete() {
                        }

                        // On an error the loading bar goes and the empty view shows.
                        @Override
                        public void onError(Throwable e) {
                            loadingBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNext(Boolean result) {
                            // update views on main thread
                            showResults(result);
                        }

                        @Override
                        protected void onStart() {
                            super.onStart();
                            try {
                                if (loadingBar.getVisibility() == View.GONE)
                                    loadingBar.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Reads mediaList directly; the io step finished filling it before onNext
                        // was delivered. The adapter is attached only when rows exist, so with
                        // zero rows the RecyclerView keeps no adapter and only the empty view
                        // shows.
                        public void showResults(Boolean result) {
                            try {
                                loadingBar.setVisibility(View.GONE);
                                // The list is reversed only when VersionCheck.isNewVersion() is true.
                                // On those devices the displayed order is the opposite of the
                                // query order.
                                if (VersionCheck.isNewVersion()) {
                                    Collections.reverse(mediaList);
                                }
                                if (mediaList.size() > 0) {
                                    emptyView.setVisibility(View.GONE); // hide empty view list has items
                                    recyclerView.setAdapter(adapter);
                                } else if (emptyView != null) {
                                    emptyView.setVisibility(View.VISIBLE); // show empty view if list has no items
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            subscriptions.add(disposable); // manage subscription
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the row's accessibility description to the Media title. A bad position throws inside
     * the try and is only logged.
     */
    private void setTitleDescription(TextView titleView, int position) {
        try {
            titleView.setContentDescription(((Media) mediaList.get(position)).title);
        } catch (Exception e) {
            e.printStackTrace(); // Log error if any exception occurs
        }
    }

    // Shows dialog with options for setting ringtone/alarm/notification/etc.
    final void showRingtoneOptions(int position) {
        // Rebinds all six dialog buttons to this position every time, replacing the listeners left
        // by the previously opened row.
        try {
            // Stored before anything else, so the settings and contact callbacks, which arrive
            // after the dialog actions, resolve the same item.
            selectedIndex = position;
            ringtoneOptionsDialog.show();
            titleText.setText(((Media) mediaList.get(position)).title);
            playButton.setOnClickListener(v -> playPreview(position, v));
            stopButton.setOnClickListener(v -> stopPreview(v));

            // Set up click listeners for the buttons
            ringtoneButton.setOnClickListener(v -> setAsRingtone(position, v));
            notificationButton.setOnClickListener(v -> setAsNotification(position, v));
            alarmButton.setOnClickListener(v -> setAsAlarm(position, v));
            contactButton.setOnClickListener(v -> openContactChooser(v));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts ContactsActivity with the ringtone's content URI string in the "contactEdit" extra.
     * Any failure is logged with a fixed message instead of being rethrown.
     */
    private void startContactActivity(Uri contactUri) {
        try {
            Intent contactEditIntent = new Intent(getActivity(), ContactsActivity.class);
            contactEditIntent.putExtra("contactEdit", contactUri.toString());
            startActivity(contactEditIntent);
        } catch (Exception e) {

            Log.e("Ringdroid", "Couldn't open Choose Contact window");
        }

    }

    /**
     * Produces the single-item source used by loadMediaAsync; the empty string it emits is passed
     * to loadRingtones as its id argument.
     */
    private static Observable<String> createObservable() {
        return Observable.just("");
    }

    /**
     * Stops any preview, then asks PermissionHelper for the contacts permission.
     * openContactEditorSafely is the callback, and it later reads selectedIndex.
     */
    private void openContactChooser(View v) {
        if (mediaPlayer != null)
            mediaPlayer.stop();

        try {
            PermissionHelper.requestContactsPermission(getActivity(), () -> openContactEditorSafely());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Completion listener for the dialog preview. It puts the play and stop buttons back into
     * their idle state and stops the player so the next play starts from a fresh instance.
     */
    private void onPlaybackCompleted(MediaPlayer mp) {
        try {
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Plays a preview of the selected ringtone in the options dialog.
    private void playPreview(int position, View v) {
        // MediaPlayer.create returns a player that is already prepared, or null, so start can
        // follow at once. Any previous instance is released first, whether it came from a row or
        // from an earlier preview.
        try {
            if (mediaPlayer != null)
                mediaPlayer.release();
            stopButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);

            String filePath = String.valueOf(((Media) mediaList.get(position)).name);

            mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(filePath));

            mediaPlayer.start();

            mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Stops preview playback.
    private void stopPreview(View v) {
        // Only stops the player without releasing it; the next playPreview or row play releases it
        // before creating another.
        try {

            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as setAsAlarm for the default ringtone: without write-settings permission it opens
     * the settings page with request code 100, otherwise it applies the item and closes the
     * dialog.
     */
    private void setAsRingtone(int position, View v) {
        if (mediaPlayer != null)
            mediaPlayer.stop();

        try {
            if (!Settings.System.canWrite(getActivity())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                startActivityForResult(intent, 100);
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, Uri.parse(((Media) mediaList.get(position)).name));
                Toast.makeText(getActivity(), R.string.ringtone_set, Toast.LENGTH_SHORT).show();
                ringtoneOptionsDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow for the default notification sound, using request code 101 for the settings
     * detour.
     */
    private void setAsNotification(int position, View v) {
        if (mediaPlayer != null)
            mediaPlayer.stop();

        try {
            if (!Settings.System.canWrite(getActivity())) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
                startActivityForResult(intent, 101);
            } else {
                RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, Uri.parse(((Media) mediaList.get(position)).name));
                Toast.makeText(getActivity(), R.string.notification_set, Toast.LENGTH_SHORT).show();
                ringtoneOptionsDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops an active preview and resets playingIndex before calling super.onPause(). The
     * IllegalStateException catch covers isPlaying on a player in an invalid state.
     */
    @Override
    public void onPause() {
        try {
            // Stop playback and reset the playing item
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                mediaPlayer.stop();
                // notifyItemChanged only schedules a rebind. The rebind runs after playingIndex is
                // set to -1 on the next line, so bindItem draws the play icon for that row.
                adapter.notifyItemChanged(playingIndex);
                playingIndex = -1;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    /**
     * Does the same stop-and-reset as onPause, but only when called with false.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a false hint stops playback; a true hint changes nothing here besides the call to
        // super.
        if (!isVisibleToUser) {

            try {
                // Stop music when the fragment is not visible
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    mediaPlayer.stop();
                    adapter.notifyItemChanged(playingIndex);
                    playingIndex = -1;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    // Notifies listener about selection mode changes.
    public void notifySelectionChanged() {
        try {
            if (selectionListener != null) {
                selectionListener.onEditingSelectionChanged(selectionMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Clears the selection when true; otherwise asks to confirm deleting the selected items.
    public void toggleSelectionMode(boolean changeMode) {
        try {
            if (changeMode) {
                // Each selected row is scheduled for a rebind before the list is cleared. By the
                // time the rebind runs, selectedItems is empty, so bindItem paints the unselected
                // background.
                for (Media item : (ArrayList<Media>) selectedItems) {
                    adapter.notifyItemChanged(mediaList.indexOf(item));
                }
                selectedItems.clear();
                selectionMode = false;


                selectionListener.onEditingSelectionChanged(selectionMode);
            } else {
                // With false, nothing is cleared here; the selection stays as it is until the user
                // confirms or cancels in the dialog.
                if (!deleteConfirmDialog.isShowing())
                    deleteConfirmDialog.show();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 100, 101 and 102 return from the write-settings page. Whatever the resultCode,
     * canWrite is checked again, and only if it now passes is the item at selectedIndex applied.
     * The two delete codes act only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            try {

                if (Settings.System.canWrite(getActivity())) {
                    RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, Uri.parse(((Media) mediaList.get(selectedIndex)).name));
                    Toast.makeText(getActivity(), R.string.ringtone_set, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == 101) {
            try {
                if (Settings.System.canWrite(getActivity())) {
                    RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, Uri.parse(((Media) mediaList.get(selectedIndex)).name));
                    Toast.makeText(getActivity(), R.string.notification_set, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == 102) {
            try {
                if (Settings.System.canWrite(getActivity())) {
                    RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, Uri.parse(((Media) mediaList.get(selectedIndex)).name));
                    Toast.makeText(getActivity(), R.string.alarm_set, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == singleDeleteRequest && resultCode == Activity.RESULT_OK) {
            try {
                // After the user has approved, MediaDeleteHelper.delete is called again. Only a
                // null sender from this call leads to removing the row and leaving selection mode.
                IntentSender intentSender = MediaDeleteHelper.delete((Context) activityRef.get(), (Media) selectedItems.get(0));
                if (intentSender == null) {

                    try {
                        int indexToDelete = mediaList.indexOf(selectedItems.get(0));
                        mediaList.remove(indexToDelete);
                        adapter.notifyItemRemoved(indexToDelete);
                        adapter.notifyItemRangeChanged(indexToDelete, mediaList.size());
                        selectedItems.clear();
                        Toast.makeText((Context) activityRef.get(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                        selectionMode = false;


                        selectionListener.onEditingSelectionChanged(selectionMode);
                        if (mediaList.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == multiDeleteRequest && resultCode == Activity.RESULT_OK) {
            try {
                // Each index is looked up again as the list shrinks, in the same way as the
                // per-item loop in deleteSelectedMedia.
                for (int i = 0; i < selectedItems.size(); i++) {
                    int indexToDelete = mediaList.indexOf(selectedItems.get(i));

                    mediaList.remove(indexToDelete);
                    adapter.notifyItemRemoved(indexToDelete);
                    adapter.notifyItemRangeChanged(indexToDelete, mediaList.size());

                }
                selectedItems.clear();
                Toast.makeText((Context) activityRef.get(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                selectionMode = false;


                selectionListener.onEditingSelectionChanged(selectionMode);
                if (mediaList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Calls setUserVisibleHint(false) before super.onCreate, which stops any playing preview as described above.
        setUserVisibleHint(false);

        super.onCreate(savedInstanceState);
    }

    // Leaves selection mode and returns false if it is active; otherwise returns true.
    public boolean handleBackPressed() {

        if (selectionMode) {
            try {
                // The same refresh-then-clear order as in toggleSelectionMode, so the rebound rows
                // show the unselected background.
                for (Media model : (ArrayList<Media>) selectedItems) {
                    adapter.notifyItemChanged(mediaList.indexOf(model));
                }
                selectedItems.clear();
                selectionMode = false;


                selectionListener.onEditingSelectionChanged(selectionMode);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else
            return true;

        return false;
    }

    /**
     * Picks the largest unit whose value is strictly greater than 1 and formats it with two
     * decimals. For example, 1536 bytes gives 1.5 KB, shown as "1.50 KB". Exactly 1024 bytes gives
     * KB = 1.0, which is not greater than 1, so it falls through to "1024.00 Bytes"; 0 gives "0.00
     * Bytes".
     */
    public String formatFileSize(long sizeInBytes) {
        double fileSizeInKB = sizeInBytes / 1024.0;
        double fileSizeInMB = fileSizeInKB / 1024.0;
        double fileSizeInGB = fileSizeInMB / 1024.0;
        double fileSizeInTB = fileSizeInGB / 1024.0;
        String[] mSize = new String[]{"Bytes", "KB", "MB", "GB", "TB"};

        DecimalFormat df = new DecimalFormat("0.00");

        if (fileSizeInTB > 1) {
            return df.format(fileSizeInTB).concat(" " + mSize[4]);
        } else if (fileSizeInGB > 1) {
            return df.format(fileSizeInGB).concat(" " + mSize[3]);
        } else if (fileSizeInMB > 1) {
            return df.format(fileSizeInMB).concat(" " + mSize[2]);
        } else if (fileSizeInKB > 1) {
            return df.format(fileSizeInKB).concat(" " + mSize[1]);
        } else {
            return df.format(sizeInBytes).concat(" " + mSize[0]);
        }


    }

    /**
     * Used as the permission callback, so it takes the item from selectedIndex rather than from a
     * parameter. It closes the options dialog once the contact screen is started.
     */
    public void openContactEditor() {
        try {
            startContactActivity(Uri.parse(((Media) mediaList.get(selectedIndex)).name));
            ringtoneOptionsDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Setup order matters: views and references, then the adapter, then the animations, then the
     * load, and finally the dialogs. Load results are posted to the main thread and cannot arrive
     * before this method returns, so the dialogs exist before showResults runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ringtone_list_layout, container, false);
        try {
            loadingBar = view.findViewById(R.id.loadingBar);
            emptyView = view.findViewById(R.id.emptyView);
            // The cast requires getActivity() to return a CreationDisplay. Otherwise it throws, the catch
            // below skips the rest of setup, and the adapter and both dialogs stay null.
            activityRef = new WeakReference((CreationDisplay) getActivity());
            contextRef = new WeakReference<Context>(getActivity());
            recyclerView = view.findViewById(R.id.recyclerView);
            // Item changes do not alter the RecyclerView's own size, so it can skip remeasuring
            // itself when the adapter content changes.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


            // The adapter must exist before loadMediaAsync, because showResults attaches this
            // instance to the RecyclerView.
            adapter = new MediaAdapter();


            playAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.default_anim);
            editAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.default_anim);

            deleteAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.default_anim);


            try {
                // The load has its own try so that a failure to start it does not skip building
                // the two dialogs below.
                loadMediaAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Initialize the dialog
            ringtoneOptionsDialog = new Dialog(getActivity());
            ringtoneOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ringtoneOptionsDialog.setContentView(R.layout.ringtone_options_layout);
            // The width is written directly into the window attributes so the dialog spans the
            // screen width. These settings are skipped when the dialog has no window.
            if (ringtoneOptionsDialog.getWindow() != null) {
                ringtoneOptionsDialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;
                ringtoneOptionsDialog.getWindow().setGravity(Gravity.CENTER);
                ringtoneOptionsDialog.getWindow().setBackgroundDrawableResource(R.color.background);
            }
            // The back button closes the dialog, but touching outside it does not.
            ringtoneOptionsDialog.setCancelable(true);
            ringtoneOptionsDialog.setCanceledOnTouchOutside(false);


            // Dialog UI initialization

            ringtoneButton = ringtoneOptionsDialog.findViewById(R.id.ringtoneButton);
            notificationButton = ringtoneOptionsDialog.findViewById(R.id.notificationButton);
            alarmButton = ringtoneOptionsDialog.findViewById(R.id.alarmButton);
            contactButton = ringtoneOptionsDialog.findViewById(R.id.contactButton);
            playButton = ringtoneOptionsDialog.findViewById(R.id.previewPlayButton);
            stopButton = ringtoneOptionsDialog.findViewById(R.id.stopButton);
            titleText = ringtoneOptionsDialog.findViewById(R.id.titleText);

            // Delete confirmation dialog logic
            deleteConfirmDialog = new Dialog((Context) contextRef.get());
            // The title bar is removed before setContentView; the window feature has to be
            // requested before content is set.
            deleteConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater dialogInflater = (LayoutInflater) ((Context) contextRef.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = Objects.requireNonNull(dialogInflater).inflate(R.layout.delete_confirm_layout, null);

            deleteConfirmDialog.setContentView(dialogView);
            deleteConfirmDialog.setCancelable(true);
            // requireNonNull throws if the dialog has no window; the catch around the whole setup
            // then leaves the rest unbuilt.
            Objects.requireNonNull(deleteConfirmDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            deleteConfirmDialog.getWindow().setGravity(Gravity.CENTER);

            Button confirmDelete = dialogView.findViewById(R.id.confirmDelete);
            Button cancelDelete = dialogView.findViewById(R.id.cancelDelete);
            // Looked up through the dialog rather than dialogView; this works because
            // setContentView has already attached dialogView.
            ImageView dialogImage = deleteConfirmDialog.findViewById(R.id.dialogImage);

            dialogImage.setImageResource(R.drawable.dialog_icon);


            // Delete operation logic
            confirmDelete.setOnClickListener(v -> deleteSelectedMedia(v));
            // Cancel only closes the dialog; selectedItems and selectionMode stay unchanged.
            cancelDelete.setOnClickListener(v -> cancelDelete(v));


        } catch (Exception e) {
            e.printStackTrace();
        }


        return view;
    }

    @Override
    public void onDestroyView() {
        // A load still running is dropped. After this both references are null. Any code that
        // still calls activityRef.get() or contextRef.get() throws inside its own try block, and
        // that action is skipped.
        super.onDestroyView();
        try {
            // CompositeDisposable.clear disposes the current load but leaves the container usable,
            // so a recreated view can add a new load to it.
            subscriptions.clear();
            // Clean up activity reference
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }

            // Clean up context reference
            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Releases the shared player on the final lifecycle call; onPause and the visibility hint
        // only stop it.
        if (mediaPlayer != null)
            mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Returns a fresh instance; the host must still call setSelectionListener before selection
     * changes reach it.
     */
    public static RingtoneListFragment newInstance() {
        return new RingtoneListFragment();
    }

    // Sets the listener notified about selection mode changes.
    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }


    // Adapter binding ringtone item views and handling user interactions (play, edit, options, selection).
    class MediaAdapter extends RecyclerView.Adapter {
        /**
         * Private; only the fragment creates it, in onCreateView.
         */
        private MediaAdapter() {
        }

        /**
         * The real work runs in onAnimationEnd after the icon animation. Because playAnimation is
         * shared, each tap sets a new listener, and the listener attached last handles the end of
         * the animation.
         */
        private void onPlayClick(MediaViewHolder holder, View v) {
            try {
                holder.playButton.startAnimation(playAnimation); // animation for icon
                // feedback for play/pause of selected item
                playAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        try {

                            // The old index is kept so that row can be passed to notifyItemChanged after
                            // playingIndex moves to the new one.
                            previousPlayingIndex = playingIndex;
                            playingIndex = holder.getAdapterPosition();

                            // The player is stopped and reset before the tag is checked, so any
                            // tap, whether it starts or stops playback, first halts whatever was
                            // playing.
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                            }


                            ((SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);

                            // Toggle play/pause state
                            if (holder.playButton.getTag().equals("paused")) {


                                // The string tag holds the row's state: "paused" means this row
                                // was idle, so the tap starts it; "playing" means it was the
                                // active row, so the tap stops it. Rebinding previousPlayingIndex
                                // lets the old row see that playingIndex no longer matches it and
                                // redraw its play icon.
                                holder.playButton.setImageResource(R.drawable.pause);

                                holder.playButton.setTag("playing");
                                notifyItemChanged(previousPlayingIndex);

                                // The old instance is released before a new one is created, so
                                // only one player is ever held.
                                if (mediaPlayer != null)
                                    mediaPlayer.release();
                                mediaPlayer = MediaPlayer.create(getContext(), Uri.parse(((Media) mediaList.get(holder.getAdapterPosition())).name));
                                // create returns null when the file cannot be opened; the row
                                // then shows play again.
                                if (mediaPlayer == null) {
                                    holder.playButton.setImageResource(R.drawable.play);
                                    holder.playButton.setTag("paused");
                                    playingIndex = -1;
                                    return;
                                }
                                mediaPlayer.setOnPreparedListener(player -> {
                                    try {
                                        player.start();
                                        holder.playButton.setImageResource(R.drawable.pause);
                                        holder.playButton.setTag("playing");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                // When playback ends, only the row's icon and tag are reset;
                                // playingIndex keeps this row's position until another action
                                // changes it.
                                mediaPlayer.setOnCompletionListener(player -> {
                                    try {
                                        holder.playButton.setImageResource(R.drawable.play);
                                        holder.playButton.setTag("paused");
                                        player.stop();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            } else {
                                // The stop path: the player was already stopped above, so this
                                // only restores the idle icon and schedules the row to rebind with
                                // playingIndex set to -1.
                                try {
                                    holder.playButton.setImageResource(R.drawable.play);
                                    holder.playButton.setTag("paused");
                                    notifyItemChanged(playingIndex);
                                    playingIndex = -1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * After the edit animation, any playback is stopped. The row's content URI is then
         * resolved to a file path by EditFileHelper and passed to RingtoneEditActivity as
         * "editFile"; a null name only shows a toast.
         */
        private void onEditClick(MediaViewHolder holder, View v) {
            try {
                holder.editButton.startAnimation(editAnimation);
                editAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        try {
                            if (holder.playButton.getTag().equals("playing")) {
                                holder.playButton.setImageResource(R.drawable.play);
                                holder.playButton.setTag("paused");
                            }
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            notifyItemChanged(playingIndex);
                            playingIndex = -1;
                            if (((Media) mediaList.get(holder.getAdapterPosition())).name != null) {
                                Intent intent = new Intent(getActivity(), RingtoneEditActivity.class);
                                intent.putExtra("editFile", EditFileHelper.getPath(getActivity(), Uri.parse(((Media) mediaList.get(holder.getAdapterPosition())).name)));
                                startActivity(intent);
                            } else
                                Toast.makeText(getActivity(), "file not created", Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Enters selection mode and toggles this row in selectedItems, switching the card color to
         * match. Returning true consumes the long press, so Android does not also deliver a click
         * for the same gesture.
         */
        private boolean onItemLongClick(MediaViewHolder holder, View v) {
            try {
                selectionMode = true;

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                // ArrayList.contains uses equals, so the same Media object or an equal one counts
                // as already selected.
                if (!selectedItems.contains(mediaList.get(holder.getAdapterPosition()))) {
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.button_pressed));
                    selectedItems.add(((Media) mediaList.get(holder.getAdapterPosition())));
                } else {
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.background));
                    selectedItems.remove(mediaList.get(holder.getAdapterPosition()));

                }

                selectionListener.onEditingSelectionChanged(selectionMode);


                holder.playButton.setImageResource(R.drawable.play);
                holder.playButton.setContentDescription(getResources().getString(R.string.playDescription));
                holder.playButton.setTag("paused");
                notifyItemChanged(playingIndex);
                playingIndex = -1;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Outside selection mode a row tap opens the editor, as the edit button does. Inside
         * selection mode it toggles the row, and the mode ends when the last row is removed: with
         * one row selected, tapping it again empties selectedItems and sends false to the
         * listener.
         */
        private void onItemClick(MediaViewHolder holder, View v) {
            try {
                if (!selectionMode) {
                    try {
                        selectedItems.clear();
                        try {
                            if (holder.playButton.getTag().equals("playing")) {
                                holder.playButton.setImageResource(R.drawable.play);
                                holder.playButton.setTag("paused");
                            }
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            notifyItemChanged(playingIndex);
                            playingIndex = -1;
                            if (((Media) mediaList.get(holder.getAdapterPosition())).name != null) {
                                Intent intent = new Intent(getActivity(), RingtoneEditActivity.class);
                                intent.putExtra("editFile", EditFileHelper.getPath(getActivity(), Uri.parse(((Media) mediaList.get(holder.getAdapterPosition())).name)));
                                startActivity(intent);
                            } else
                                Toast.makeText(getActivity(), "file not created", Toast.LENGTH_SHORT).show();


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    if (selectedItems.contains(mediaList.get(holder.getAdapterPosition()))) {
                        selectedItems.remove(mediaList.get(holder.getAdapterPosition()));

                        // The listener is called on every toggle, even when selectionMode has not
                        // changed, so the host hears about each change in the selection.
                        selectionListener.onEditingSelectionChanged(selectionMode);

                        // Update content description for accessibility
                        holder.cardView.setContentDescription(holder.getAdapterPosition() + 1 + " image unselected from deletion.");
                        // Reset card background color
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.background));
                    } else {
                        selectedItems.add((Media) mediaList.get(holder.getAdapterPosition()));

                        selectionListener.onEditingSelectionChanged(selectionMode);

                        // Update content description for accessibility
                        holder.cardView.setContentDescription(holder.getAdapterPosition() + 1 + " image selected for delete.");
                        // Change card background color
                        holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.button_pressed));
                    }

                    holder.playButton.setImageResource(R.drawable.play);
                    holder.playButton.setContentDescription(getResources().getString(R.string.playDescription));
                    holder.playButton.setTag("paused");
                    notifyItemChanged(playingIndex);
                    playingIndex = -1;
                    // This check is the only place where deselecting rows one by one ends
                    // selection mode.
                    if (selectedItems.size() == 0) {
                        selectionMode = false;

                        selectionListener.onEditingSelectionChanged(selectionMode);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * The tap on deleteButton opens the options dialog for the row once deleteAnimation ends,
         * and stops any row playback.
         */
        private void onDeleteClick(MediaViewHolder holder, View v) {
            try {
                holder.deleteButton.startAnimation(deleteAnimation);
                deleteAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The dialog is opened before playback is stopped; showRingtoneOptions
                        // stores the position in selectedIndex for the actions that finish later.
                        try {
                            // Show the options dialog after delete button animation
                            showRingtoneOptions(holder.getAdapterPosition());

                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            adapter.notifyItemChanged(playingIndex);
                            playingIndex = -1;


                            if (holder.playButton.getTag().equals("playing")) {
                                try {
                                    holder.playButton.setImageResource(R.drawable.play);

                                    holder.playButton.setTag("paused");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Reads each field through holder.getAdapterPosition() rather than the position parameter.
         * The length is read from the type field: a value of 1000 or more is taken as
         * milliseconds, so 185000 becomes 185 s and shows "03:05", while a value such as 45 is
         * taken as seconds and shows "00:45".
         */
        public void bindItem(MediaViewHolder holder, int position) {
            try {
                holder.artistView.setText(((Media) mediaList.get(holder.getAdapterPosition())).artist);

                // Convert duration to seconds if it's in milliseconds
                long duration = ((Media) mediaList.get(holder.getAdapterPosition())).type;

                if (duration >= 1000) {
                    duration = duration / 1000;  // Convert to seconds
                }

                int minutes = (int) (duration / 60);
                int remainingSeconds = (int) (duration % 60);

                // Format the duration as "00:00"
                String formattedMinutes = String.format("%02d", minutes);
                String formattedSeconds = String.format("%02d", remainingSeconds);
                holder.durationView.setText(formattedMinutes + ":" + formattedSeconds);

                // Format the size
                long size = ((Media) mediaList.get(holder.getAdapterPosition())).getSize();
                holder.sizeView.setText(formatFileSize(size));

                holder.titleView.setText(((Media) mediaList.get(holder.getAdapterPosition())).title);

                setTitleDescription(holder.titleView, holder.getAdapterPosition());

                // The icon is chosen from playingIndex on every bind, so a recycled view never
                // keeps the play state of another row.
                if (playingIndex == holder.getAdapterPosition()) {
                    holder.playButton.setImageResource(R.drawable.pause);
                    holder.playButton.setContentDescription(getResources().getString(R.string.pauseDescription));
                    holder.playButton.setTag("playing");
                } else {
                    holder.playButton.setImageResource(R.drawable.play);
                    holder.playButton.setContentDescription(getResources().getString(R.string.playDescription));
                    holder.playButton.setTag("paused");
                }

                // Set listeners
                holder.playButton.setOnClickListener(v -> onPlayClick(holder, v));
                // Listeners are attached again on each bind and capture this holder, so the
                // handlers read the holder's current adapter position when they run.
                holder.editButton.setOnClickListener(v -> onEditClick(holder, v));
                holder.itemContainer.setOnLongClickListener(v -> onItemLongClick(holder, v));
                holder.itemContainer.setOnClickListener(v -> onItemClick(holder, v));

                // The background follows selectedItems on each bind; this is how refreshes from
                // toggleSelectionMode and handleBackPressed clear the highlight.
                if (selectedItems.contains(mediaList.get(holder.getAdapterPosition()))) {
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.button_pressed));
                } else {
                    holder.cardView.setCardBackgroundColor(getResources().getColor(R.color.background));
                }
                holder.deleteButton.setOnClickListener(v -> onDeleteClick(holder, v));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public MediaAdapter.MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row inflates media_item_layout; the adapter has a single view type.
            View view = getLayoutInflater().inflate(R.layout.media_item_layout, parent, false);
            return new MediaViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Reads the live list, so the counts after notifyItemRemoved match the removals made
            // just before it.
            return mediaList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast works because onCreateViewHolder only ever returns a MediaViewHolder.
            bindItem((MediaViewHolder) holder, position);
        }

        // ViewHolder for a single media list row (title, duration, size, play/edit/delete controls).
        class MediaViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView durationView;
            public TextView artistView;
            public TextView sizeView;
            private final CardView cardView;
            ImageView playButton;
            ImageView deleteButton;
            ImageView editButton;
            LinearLayout itemContainer;

            /**
             * Looks up the row views once per holder, so bindItem does not search the view tree on
             * each bind.
             */
            MediaViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.titleView);
                durationView = itemView.findViewById(R.id.durationView);
                artistView = itemView.findViewById(R.id.artistView);
                cardView = itemView.findViewById(R.id.cardView);
                sizeView = itemView.findViewById(R.id.sizeView);
                playButton = itemView.findViewById(R.id.playButton);
                deleteButton = itemView.findViewById(R.id.deleteButton);
                editButton = itemView.findViewById(R.id.editButton);
                itemContainer = itemView.findViewById(R.id.itemContainer);
            }
        }


    }

    /**
     * Implemented by the host of this fragment. It receives the current selectionMode each time
     * the selection changes, so it may be called several times in a row with the same value.
     */
    interface SelectionListener {
        void onEditingSelectionChanged(boolean inSelectionMode);
    }


}
