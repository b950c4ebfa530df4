/*
 * Shows two pages of audio files, an editing list and a recordings list, in a ViewPager tied to
 * tabs. The header switches between a title mode and a selection-count mode as the two fragments
 * report selection changes through the listener callbacks. When the system recreates it with saved
 * state, onCreate repacks that state into intent extras and relaunches the activity. A launch with
 * extras instead reads them into the initial counts, the restored tab and the restarting flag.
 * Both paths then build the pager and start an RxJava load that gathers file names on an io
 * thread. On completion on the main thread it picks the page and may load a banner ad, while
 * restarting steers the count text until that completion clears it.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakercreations;

import com.ralrodor.ring.tone.maker.creator.R;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import utils.NetworkUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.ralrodor.ring.tone.maker.creator.RingtoneMakerApplication;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/**
 * Implements both fragments' selection listener interfaces, so each fragment reports its selection
 * changes back here to drive the shared header.
 */
public class CreationDisplay extends AppCompatActivity implements RingtoneListFragment.SelectionListener, CreationsFragment.SelectionListener {
    protected TextView countText;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    public ImageView stopButton;
    protected ImageView recordButton;
    /**
     * Set by the tab listener; onBackPressed treats 0 as the editing tab and any other value as
     * the recordings tab.
     */
    private int currentTab = 0;
    /**
     * Tab index restored from relaunch extras; it is read only while restarting is true.
     */
    private int selectedTab;
    /**
     * Layout-manager scroll states carried through the relaunch extras under the
     * *RecyclerViewState keys.
     */
    private Parcelable editingListState;
    private Parcelable verticalState;
    private Parcelable horizontalState;
    private Parcelable recordingListState;
    protected TextView titleText;
    protected ImageView backButton;
    /**
     * True only when launched by this activity's own relaunch; onComplete sets it back to false
     * after restoring the tab.
     */
    private boolean restarting;
    /**
     * Set from the fragment selection sizes in the two selection callbacks, and saved under
     * "square_count" and "video_count".
     */
    private int editingCount;
    private int recordingCount;
    /**
     * Read from the launch extras; getInt gives 0 for any key that is absent.
     */
    private int initialEditingCount;
    private int initialVerticalCount;
    private int initialFramesCount;
    private int initialRecordingCount;
    private RingtoneListFragment editingFragment;
    private CreationsFragment recordingFragment;
    /**
     * Weak handle to this activity, used by startLoading and setupPager; onDestroy clears it and
     * sets it to null.
     */
    private WeakReference selfRef;
    /**
     * Holds the load subscription so onDestroy can dispose it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private int currentPage;
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Filled on the io thread by loadFileLists and read on the main thread in onComplete;
     * observeOn delivers onComplete only after the map step has finished writing.
     */
    private final ArrayList editingFileNames = new ArrayList();
    private final ArrayList recordingFileNames = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before any findViewById call, or every lookup returns null.
        setContentView(R.layout.activity_creations);
        try {
            selfRef = new WeakReference<>(this);
            viewPager = findViewById(R.id.viewPager);

            recordButton = findViewById(R.id.recordButton);
            countText = findViewById(R.id.countText);
            titleText = findViewById(R.id.titleText);
            titleText.setText("Creations");
            backButton = findViewById(R.id.backButton);
            stopButton = findViewById(R.id.stopButton);

        } catch (Exception e) {
            e.printStackTrace();
            // If a view lookup throws, onCreate returns here, and the pager, tabs and load are
            // never set up.
            return;
        }

        // A non-null bundle means the system recreated the activity. The code reads the keys
        // onSaveInstanceState wrote and renames them for the extras: "squarePosition" becomes
        // "squareRecyclerViewState", "videoPosition" becomes "videoRecyclerViewState" and
        // "POSITION" becomes "selectedTabPosition". The counts keep their names.
        if (savedInstanceState != null) {
            // Restart the activity with the saved state passed as extras
            try {
                int savedEditingCount = savedInstanceState.getInt("square_count");
                // onSaveInstanceState never writes "vertical_count", "horizontal_count",
                // "verticalPosition" or "horizontalPosition", so these reads give 0 and null.
                int savedVerticalCount = savedInstanceState.getInt("vertical_count");
                int savedHorizontalCount = savedInstanceState.getInt("horizontal_count");
                int savedRecordingCount = savedInstanceState.getInt("video_count");
                // getParcelable returns null for a key that was not saved, for example when a
                // layout manager was null at save time. The null is passed on into the extras
                // unchanged.
                Parcelable savedEditingListState = savedInstanceState.getParcelable("squarePosition");
                Parcelable savedVerticalState = savedInstanceState.getParcelable("verticalPosition");
                Parcelable savedHorizontalState = savedInstanceState.getParcelable("horizontalPosition");
                Parcelable savedRecordingListState = savedInstanceState.getParcelable("videoPosition");
                int savedTab = savedInstanceState.getInt("POSITION");
                // The relaunch reuses the current intent, so it keeps the original extras;
                // putExtras merges the new bundle and overwrites any key with the same name.
                Intent intent = this.getIntent();
                Bundle bundle = new Bundle();
                // This marker is what makes the next onCreate treat its extras as restored state.
                bundle.putBoolean("restart", true);
                bundle.putInt("square_count", savedEditingCount);
                bundle.putInt("vertical_count", savedVerticalCount);
                bundle.putInt("horizontal_count", savedHorizontalCount);
                bundle.putInt("video_count", savedRecordingCount);
                bundle.putParcelable("squareRecyclerViewState", savedEditingListState);
                bundle.putParcelable("verticalRecyclerViewState", savedVerticalState);
                bundle.putParcelable("horizontalRecyclerViewState", savedHorizontalState);
                bundle.putParcelable("videoRecyclerViewState", savedRecordingListState);
                bundle.putInt("selectedTabPosition", savedTab);
                // The no-animation flag and overridePendingTransition(0, 0) together hide the swap
                // from one instance to the next.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtras(bundle);
                this.overridePendingTransition(0, 0);
                this.startActivity(intent);
                this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Intent intent = this.getIntent();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // On a normal launch "restart" is absent, so restarting stays false and only
                    // the counts are read.
                    restarting = extras.getBoolean("restart", false);
                    initialEditingCount = extras.getInt("square_count");
                    initialFramesCount = extras.getInt("frames_count");
                    initialVerticalCount = extras.getInt("vertical_count");
                    initialRecordingCount = extras.getInt("video_count");
                    // The list states and the saved tab are read only on a relaunch; the counts
                    // above are read in both cases.
                    if (restarting) {
                        editingListState = extras.getParcelable("squareRecyclerViewState");
                        verticalState = extras.getParcelable("verticalRecyclerViewState");
                        horizontalState = extras.getParcelable("horizontalRecyclerViewState");
                        recordingListState = extras.getParcelable("videoRecyclerViewState");
                        selectedTab = extras.getInt("selectedTabPosition");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The pager's adapter must be set before setupWithViewPager below, because the tabs
            // are built from the pager's adapter.
            setupPager(viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Setup tabs
            tabLayout = findViewById(R.id.tabLayout);
            // setupWithViewPager syncs the tabs with the pages both ways, so swiping to a page
            // also selects its tab and fires onTabSelected.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // currentTab keeps the last selected tab index so onBackPressed can pick which
                    // fragment handles back.
                    currentTab = tab.getPosition();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            backButton.setOnClickListener(this::onBackClick);
            // The load starts only after the views and tabs are wired, since onComplete uses
            // viewPager and countText.
            this.startLoading();
            stopButton.setOnClickListener(this::onStopClick);
            recordButton.setOnClickListener(this::onRecordClick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Title mode shows the title and back button and hides the count and the stop and record
     * buttons; showListView sets the exact opposite.
     */
    private void showEmptyView() {
        try {
            stopButton.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            countText.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showListView() {
        try {
            stopButton.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            countText.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits one empty string so the chain in startLoading runs exactly once; the value itself is
     * ignored.
     */
    private Observable createSource() {
        return Observable.just("");
    }

    private void onBackClick(View v) {
        this.onBackPressed();
    }

    /**
     * Leaves selection mode on the tab that is selected: tab 0 calls toggleSelectionMode(false) on
     * the editing fragment, and tab 1 calls setSelectionActive(false) on the recordings fragment.
     */
    private void onStopClick(View v) {
        try {
            // This if has no braces; it governs only the inner if that follows.
            if (tabLayout.getSelectedTabPosition() == 0)
                if (editingFragment != null) {
                    editingFragment.toggleSelectionMode(false);
                }
            if (tabLayout.getSelectedTabPosition() == 1) {
                if (recordingFragment != null) {
                    recordingFragment.setSelectionActive(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the selected tab's count to 0 before entering selection mode, so a state save before
     * any item is picked stores 0 for that tab.
     */
    private void onRecordClick(View v) {
        try {
            if (tabLayout.getSelectedTabPosition() == 0) {
                editingCount = 0;
                if (editingFragment != null) {
                    editingFragment.toggleSelectionMode(true);
                }
            }
            if (tabLayout.getSelectedTabPosition() == 1) {
                recordingCount = 0;
                if (recordingFragment != null) {
                    recordingFragment.setSelectionActive(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the names of files in the "ringtone_maker_ringtones" folder into editingFileNames
     * and those in "Audio Recorder" into recordingFileNames. onComplete reads only the sizes of
     * the two lists. Android 11 and later query MediaStore by folder name. Earlier versions list
     * the folder under public Music and query MediaStore once per file by its absolute path.
     */
    private void loadFileLists() {
        try {
            // From API 30 the query filters on BUCKET_DISPLAY_NAME, the name of the folder that
            // holds each file, and sorts the results newest first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String BUCKET_NAME = "ringtone_maker_ringtones";
                String[] selectionArgs = {BUCKET_NAME};
                String selection = MediaStore.Audio.Media.BUCKET_DISPLAY_NAME + "=? ";
                String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
                String[] projection = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DURATION,
                };
                // query may return null, for example when the provider is unavailable; the null
                // check then adds nothing.
                Cursor cursor = this.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
                if (cursor != null) {
                    // Moves through every row by index. This path stores TITLE, while the older
                    // path stores DISPLAY_NAME, so the names differ in form between API levels.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        int nameColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        String fileName = cursor.getString(nameColumnIndex);
                        this.editingFileNames.add(fileName);
                    }
                    cursor.close();
                }
            } else {
                File file;
                // Concatenating the File with the folder name uses its path string, giving the
                // Music directory followed by "/ringtone_maker_ringtones".
                String path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC) + "/ringtone_maker_ringtones";
                Log.d("Files", "Path: " + path);
                file = new File(path);

                // isDirectory is false when the folder does not exist, so nothing is added for
                // this list.
                if (file.isDirectory()) {
                    File[] directoryListing = file.listFiles();
                    // listFiles returns null on an I/O error; null and empty listings both skip
                    // the scan.
                    if (directoryListing != null && directoryListing.length > 0) {

                        // Sort by last modified date (most recent first)
                        Arrays.sort(directoryListing, new Comparator<File>() {
                            public int compare(File f1, File f2) {
                                // The arguments are swapped to sort in descending order. With
                                // times 100 and 200, compare(100-file, 200-file) returns
                                // Long.compare(200, 100) = 1, so the 200 file sorts first.
                                return Long.compare(f2.lastModified(), f1.lastModified());
                            }

                        });
                        // An IllegalArgumentException or SecurityException from one query ends the
                        // loop for the rest of this folder; names already added stay in the list.
                        try {
                            for (File songs : directoryListing) {
                                String selection = MediaStore.Audio.Media.DATA + "=? ";
                                String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
                                String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                                        MediaStore.Audio.Media.ARTIST,
                                        MediaStore.Audio.Media.SIZE,
                                        MediaStore.Audio.Media.DURATION,
                                        MediaStore.Audio.Media.DISPLAY_NAME};
                                // Each file is matched against the DATA column by its absolute
                                // path. A file MediaStore has not indexed returns no rows and is
                                // skipped.
                                String[] selectionArgs = {songs.getAbsolutePath()};
                                Cursor cursor = this.getContentResolver().query(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        projection,
                                        selection,
                                        selectionArgs,
                                        sortOrder);
                                if (cursor != null) {
                                    for (int i = 0; i < cursor.getCount(); i++) {
                                        cursor.moveToPosition(i);
                                        // getColumnIndexOrThrow throws IllegalArgumentException
                                        // when DISPLAY_NAME is missing, and the catch below
                                        // handles it.
                                        int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                                        String fileName = cursor.getString(nameColumnIndex);
                                        this.editingFileNames.add(fileName);
                                    }
                                    cursor.close();
                                }

                            }
                        } catch (IllegalArgumentException | SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            // The recordings scan mirrors the editing scan. It sits in the same outer try, so any
            // exception the inner catches miss in the first block skips this block entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String BUCKET_NAME = "Audio Recorder";
                String[] selectionArgs = {BUCKET_NAME};
                String selection = MediaStore.Audio.Media.BUCKET_DISPLAY_NAME + "=? ";
                String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
                String[] projection = {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DURATION,
                };
                Cursor cursor = this.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
                if (cursor != null) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        int nameColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        String fileName = cursor.getString(nameColumnIndex);
                        this.recordingFileNames.add(fileName);
                    }
                    cursor.close();
                }
            } else {
                File file;
                String path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC) + "/Audio Recorder";
                Log.d("Files", "Path: " + path);
                file = new File(path);

                if (file.isDirectory()) {
                    File[] directoryListing = file.listFiles();
                    if (directoryListing != null && directoryListing.length > 0) {

                        // Sort by last modified date (most recent first)
                        Arrays.sort(directoryListing, new Comparator<File>() {
                            public int compare(File f1, File f2) {
                                return Long.compare(f2.lastModified(), f1.lastModified());
                            }

                        });
                        try {
                            for (File songs : directoryListing) {
                                String selection = MediaStore.Audio.Media.DATA + "=? ";
                                String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
                                String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                                        MediaStore.Audio.Media.ARTIST,
                                        MediaStore.Audio.Media.SIZE,
                                        MediaStore.Audio.Media.DURATION,
                                        MediaStore.Audio.Media.DISPLAY_NAME};
                                String[] selectionArgs = {songs.getAbsolutePath()};
                                Cursor cursor = this.getContentResolver().query(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        projection,
                                        selection,
                                        selectionArgs,
                                        sortOrder);
                                if (cursor != null) {
                                    for (int i = 0; i < cursor.getCount(); i++) {
                                        cursor.moveToPosition(i);
                                        int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                                        String fileName = cursor.getString(nameColumnIndex);
                                        this.recordingFileNames.add(fileName);
                                    }
                                    cursor.close();
                                }

                            }
                        } catch (IllegalArgumentException | SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs inside map on the io scheduler; the empty string it returns becomes the single onNext
     * value, and the filled lists are the real result.
     */
    private String loadFilesForUi(String sourceText) {
        try {
            this.loadFileLists();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Runs the file scan off the main thread and then sets the page, count text and banner on the
     * main thread. If selfRef has been cleared, requireNonNull throws, the catch below takes it,
     * and no load starts.
     */
    private void startLoading() {
        try {
            CreationDisplay outerClass = (CreationDisplay) selfRef.get();
            Objects.requireNonNull(outerClass);
            // subscribeOn(io) moves just and map onto an io thread, and observeOn(mainThread)
            // delivers onNext and onComplete on the UI thread so they can touch views. disposables
            // keeps the subscription for onDestroy.
            disposables.add((Disposable) createSource().map(sourceText -> outerClass.loadFilesForUi((String) sourceText))
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver() {
                @Override
                protected void onStart() {
                    super.onStart();
                }

                public void handleResult(String value) {
                }

                // With this empty body, an error ends the stream without calling onComplete, so no
                // page is chosen and no ad is set up.
                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Object item) {
                    this.handleResult((String) item);
                }

                // Called once on the main thread after the single item is delivered.
                @Override
                public void onComplete() {
                    try {
                        if (restarting) {
                            // On a relaunch the pager goes to the saved tab, and the count text
                            // uses the restored counts rather than the freshly loaded lists.
                            viewPager.setCurrentItem(selectedTab);
                            // selectedTab 0 (editing) maps to the editing count and 1 (recordings)
                            // to the recording count, the two counts onSaveInstanceState writes. A
                            // count of 0 falls back to title mode.
                            if (selectedTab == 0) {
                                if (initialEditingCount > 0) {
                                    countText.setText(String.valueOf(initialEditingCount));
                                } else {
                                    showEmptyView();
                                }
                            }
                            if (selectedTab == 1) {
                                if (initialRecordingCount > 0) {
                                    countText.setText(String.valueOf(initialRecordingCount));
                                } else {
                                    showEmptyView();
                                }
                            }
                            if (selectedTab == 2) {
                                if (initialFramesCount > 0) {
                                    countText.setText(String.valueOf(initialFramesCount));

                                } else {
                                    showEmptyView();
                                }
                            }
                            if (selectedTab == 3) {
                                if (initialRecordingCount > 0) {
                                    countText.setText(String.valueOf(initialRecordingCount));

                                } else {
                                    showEmptyView();
                                }
                            }


                        } else {
                            // On a first launch the editing page is preferred if it has files,
                            // then the recordings page. For example, 0 editing names and 3
                            // recording names select page 1 with hasFiles true. With no files at
                            // all, page 0 is shown with no banner.
                            boolean hasFiles;
                            try {
                                // adContainer is looked up only on this path, so after a relaunch
                                // it stays null and onDestroy skips clearing it.
                                adContainer = findViewById(R.id.adContainer);

                                if (editingFileNames.size() > 0) {
                                    viewPager.setCurrentItem(0);
                                    hasFiles = true;
                                } else if (recordingFileNames.size() > 0) {
                                    viewPager.setCurrentItem(1);
                                    hasFiles = true;
                                } else {
                                    viewPager.setCurrentItem(0);
                                    hasFiles = false;
                                }

                                // The banner is loaded only when files exist, ads are enabled and
                                // the network is available. Each other case hides the container.
                                if (hasFiles) {
                                    if (RingtoneMakerApplication.getInstance().getAdsManager().isAdsEnabled()) {
                                        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                                            // Size the ad container once its layout is complete
                                            adContainer.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Without a banner size the container is hidden
                                                    // instead. The cast below requires the container's
                                                    // layout params to be ConstraintLayout.LayoutParams.
                                                    if (RingtoneMakerApplication.getInstance().getAdsManager().getBannerAdSize() != null) {
                                                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) adContainer.getLayoutParams();
                                                        // The container gets the banner's pixel height
                                                        // before the ad arrives, so the layout does not jump
                                                        // on load. For example, a 50dp banner at density 2.0
                                                        // gives 100px.
                                                        int heightInPixels = RingtoneMakerApplication.getInstance().getAdsManager().getBannerAdSize().getHeightInPixels(getApplicationContext());
                                                        layoutParams.height = heightInPixels;
                                                        adContainer.setLayoutParams(layoutParams);
                                                        adContainer.setBackgroundColor(getResources().getColor(R.color.adBackground));
                                                        // The AdView is created with the activity as its
                                                        // context and kept in adView so onDestroy can
                                                        // destroy it.
                                                        adView = new AdView(CreationDisplay.this);
                                                        adView.setAdUnitId(getString(R.string.bannerAdUnitId));
                                                        adView.setAdSize(RingtoneMakerApplication.getInstance().getAdsManager().getBannerAdSize());
                                                        // Set ad listener to handle successful ad load
                                                        adView.setAdListener(new AdListener() {
                                                            @Override
                                                            public void onAdLoaded() {
                                                                super.onAdLoaded();
                                                                // Ensure the activity is not finishing or changing configurations
                                                                if (!isFinishing() && !isChangingConfigurations() && !isDestroyed()) {
                                                                    // Clear existing views before adding the new adView
                                                                    adContainer.removeAllViews();
                                                                    // The view is hidden while it is added, then the
                                                                    // animation starts and it becomes visible, so the
                                                                    // entry animation plays as it first appears.
                                                                    adView.setVisibility(View.GONE);
                                                                    adContainer.addView(adView);
                                                                    // Animate the banner in
                                                                    Animation enterAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.ad_enter);
                                                                    // A zero start offset makes the animation begin at
                                                                    // once, whatever offset the animation resource sets.
                                                                    enterAnim.setStartOffset(0);
                                                                    adView.startAnimation(enterAnim);
                                                                    adView.setVisibility(View.VISIBLE);
                                                                }
                                                            }
                                                        });

                                                        Bundle extras = new Bundle();
                                                        // The "collapsible" extra with value "bottom" asks
                                                        // AdMob for a collapsible banner anchored at the
                                                        // bottom edge.
                                                        extras.putString("collapsible", "bottom");
                                                        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                                                        adView.loadAd(adRequest);
                                                    } else {
                                                        adContainer.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        } else {
                                            adContainer.setVisibility(View.GONE);
                                        }
                                    } else {
                                        adContainer.setVisibility(View.GONE);
                                    }
                                } else {
                                    adContainer.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Cleared after the first completion, so later selection callbacks count
                        // the fragments' live selections instead of the restored counts.
                        restarting = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the editing fragment as page 0 and the recordings fragment as page 1. The tab checks in
     * onStopClick, onRecordClick, onBackPressed and onSaveInstanceState rely on this order.
     */
    private void setupPager(ViewPager viewPager) {
        try {
            CreationsPagerAdapter adapter = new CreationsPagerAdapter(getSupportFragmentManager());
            editingFragment = RingtoneListFragment.newInstance();
            recordingFragment = CreationsFragment.newInstance();
            adapter.addFragment(editingFragment, "Editing Files");
            adapter.addFragment(recordingFragment, "Recording Files");
            viewPager.setAdapter(adapter);
            // A limit of 3 is more than the two pages, so neither fragment is torn down when its
            // page is off screen.
            viewPager.setOffscreenPageLimit(3);
            // Refresh the selection state of the fragment whose page is selected
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    try {
                        currentPage = position;
                        if (currentPage == 0) {
                            editingFragment.notifySelectionChanged();
                        }

                        if (currentPage == 1) {
                            recordingFragment.notifySelectionChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onPageScrollStateChanged(final int i) {

                }

                @Override
                public void onPageScrolled(int i, final float v, int i1) {
                }
            });
            // The listeners come through selfRef; both casts hold because this class implements
            // both listener interfaces.
            editingFragment.setSelectionListener((RingtoneListFragment.SelectionListener) selfRef.get());
            recordingFragment.setSelectionListener((CreationsFragment.SelectionListener) selfRef.get());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Updates the count for the editing list. During a relaunch only a saved tab of 0 changes the
     * text, using initialEditingCount. Otherwise the count is the size of selectedItems, and an
     * empty selection drops back to title mode.
     */
    @Override
    public void onEditingSelectionChanged(boolean isEnabled) {
        try {
            // When a fragment reports selection disabled, the header returns to title mode and
            // editingCount is left as it was.
            if (isEnabled) {
                showListView();
                // While restarting, a saved tab of 0 with initialEditingCount 4 shows "4", and a
                // saved count of 0 returns to title mode with the count reset.
                if (restarting) {
                    if (selectedTab == 0) {
                        if (initialEditingCount > 0) {
                            countText.setText(String.valueOf(initialEditingCount));
                        } else {
                            showEmptyView();
                            editingCount = 0;
                        }
                    }
                } else {
                    // Outside a relaunch the count is the live selection size: 3 selected items
                    // set editingCount to 3 and show "3".
                    if (editingFragment.selectedItems.size() > 0) {
                        editingCount = editingFragment.selectedItems.size();
                        countText.setText(String.valueOf(editingCount));
                    } else {
                        showEmptyView();
                        editingCount = 0;
                    }
                }
            } else {
                showEmptyView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the current tab's fragment whether back may leave the screen, and calls
     * super.onBackPressed only when it returns true. If that fragment is null, back does nothing.
     */
    @Override
    public void onBackPressed() {
        boolean canLeave;
        try {
            if (currentTab == 0) {

                if (editingFragment != null) {
                    // The fragment's return value decides whether back leaves the screen; false
                    // keeps the activity open.
                    canLeave = editingFragment.handleBackPressed();
                } else {
                    canLeave = false;
                }
            } else {

                if (recordingFragment != null) {
                    canLeave = recordingFragment.clearSelectionOnBack();
                } else {
                    canLeave = false;
                }
            }
            if (canLeave) {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as onEditingSelectionChanged, but for the recordings list using selectedMedia. During a
     * relaunch only a saved tab of 1 changes the text.
     */
    @Override
    public void onSelectionChanged(boolean isEnabled) {
        try {
            // A disabled selection goes to title mode and leaves recordingCount unchanged.
            if (isEnabled) {
                showListView();
                if (restarting) {
                    if (selectedTab == 1) {
                        if (initialRecordingCount > 0) {
                            countText.setText(String.valueOf(initialRecordingCount));
                        } else {
                            showEmptyView();
                            recordingCount = 0;
                        }
                    }
                } else {
                    // For example, 2 entries in selectedMedia set recordingCount to 2 and show
                    // "2"; an empty list returns to title mode with the count reset to 0.
                    if (recordingFragment.selectedMedia.size() > 0) {
                        recordingCount = recordingFragment.selectedMedia.size();
                        countText.setText(String.valueOf(recordingCount));
                    } else {
                        showEmptyView();
                        recordingCount = 0;
                    }
                }
            } else {
                showEmptyView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keys written here must match those read in onCreate's relaunch branch. editingCount and
     * recordingCount hold the last selection sizes, reset to 0 by record clicks.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putInt("square_count", editingCount);
            outState.putInt("video_count", recordingCount);

            // Stores the selected tab index, which onCreate's relaunch passes on as
            // "selectedTabPosition".
            outState.putInt("POSITION", tabLayout.getSelectedTabPosition());

            // When a layout manager is null its key is not written, so the relaunch reads null for
            // that scroll state.
            if (editingFragment.recyclerView.getLayoutManager() != null) {
                outState.putParcelable("squarePosition", editingFragment.recyclerView.getLayoutManager().onSaveInstanceState());
            }
            if (recordingFragment.recyclerView.getLayoutManager() != null) {
                outState.putParcelable("videoPosition", recordingFragment.recyclerView.getLayoutManager().onSaveInstanceState());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Drops a background load still running, clears the self handle so it no longer
            // resolves to this activity, then detaches and destroys the banner.
            disposables.dispose();
            if (selfRef != null) {
                selfRef.clear();
                selfRef = null;
            }
            try {
                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
                // adView is set only when a banner was created; destroying it and setting it to
                // null releases it once.
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
