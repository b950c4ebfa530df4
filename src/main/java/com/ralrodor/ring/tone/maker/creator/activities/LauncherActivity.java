/*
 * Home screen that wires four image buttons, a navigation drawer, ad consent and a banner size,
 * and routes each choice to the cutter, recorder, saved creations or outside pages. A button tap
 * stores an action code in pendingAction and plays one shared animation. AnimationEndListener
 * reads that code when the animation ends and asks PermissionHelper for access, while
 * onRequestPermissionsResult reads the same code to finish the action once the dialog returns.
 * Finding saved creations runs a MediaStore lookup on an IO thread and comes back to the main
 * thread through an RxJava pipeline held in subscriptions. Back opens ExitActivity for a result,
 * and an OK result finishes this screen.
 */
package com.ralrodor.ring.tone.maker.creator.activities;

import com.ralrodor.ring.tone.maker.creator.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdSize;
import com.ralrodor.ring.tone.maker.creator.FragmentDrawer;
import com.ralrodor.ring.tone.maker.creator.RingtoneMakerApplication;
import com.ralrodor.ring.tone.maker.creator.audiorecorder.RecordingActivity;
import com.ralrodor.ring.tone.maker.creator.exitpage.ExitActivity;
import com.ralrodor.ring.tone.maker.creator.ringtonemakercreations.CreationDisplay;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneMakerTabsActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import consent.ConsentManager;
import consentform.ConsentFormError;
import io.reactivex.disposables.CompositeDisposable;
import graphics.DrawableUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import permissions.PermissionHelper;
import prefs.DefaultPreferences;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class LauncherActivity extends androidx.appcompat.app.AppCompatActivity implements FragmentDrawer.DrawerItemListener {

    private ImageButton cutterButton;
    private ImageButton recorderButton;
    private ImageButton creationsButton;
    private ImageButton moreAppsButton;
    private FragmentDrawer drawerFragment;
    RelativeLayout overlayLayout;
    FrameLayout overlayContainer;
    /**
     * Action code shared with AnimationEndListener and the permission callbacks: 1 cutter, 2
     * recorder, 3 creations, 4 more apps, and 0 until a button or drawer item sets it. Nothing
     * here resets it, so a later permission result acts on the last code set.
     */
    int pendingAction = 0;
    /**
     * One animation instance is shared by all four buttons with a single end listener, so
     * pendingAction, not the animated view, tells which button was tapped.
     */
    private Animation buttonAnimation;
    private View contentView;
    Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private FrameLayout adContainer;
    /**
     * Holds each creations lookup so onDestroy can drop it before its result reaches a finished
     * activity.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Emits one item and completes, so the mapped lookup in openCreationsIfAny runs once per call.
     */
    private static Observable<String> createEmptySource() {
        return Observable.just("");
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.status_bar));

        // Needs toolbar to be assigned already, since both the toggle and the drawer fragment are
        // bound to it.
        androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            // Always reports a zero slide offset so the toggle icon does not animate.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0f);
            }
        };

        // The toggle follows the drawer's open and close events, and syncState afterwards matches
        // the icon to the drawer's current state.
        drawerLayout.setDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        drawerToggle.syncState();

        // The drawer fragment may be absent from the layout; when present, it is set up and
        // reports item taps to onDrawerItemSelected, which forwards them to handleMenuItem.
        drawerFragment = (FragmentDrawer)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);

        if (drawerFragment != null) {
            drawerFragment.setUp(R.id.fragment_navigation_drawer, findViewById(R.id.drawer_layout), toolbar);
        }
        if (drawerFragment != null) {
            drawerFragment.setDrawerListener(this);
        }
    }

    private void onCutterButtonClick(View view) {
        try {
            // Set before the animation starts so the end listener sees this button's code; a tap
            // on another button before the end overwrites it.
            pendingAction = 1;
            cutterButton.startAnimation(buttonAnimation);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRecorderButtonClick(View view) {
        // Same pattern as the cutter button, with code 2.
        try {
            pendingAction = 2;
            recorderButton.startAnimation(buttonAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCreationsButtonClick(View view) {
        try {
            // Same pattern with code 3, which the end listener and the permission callbacks both
            // route to the creations lookup.
            pendingAction = 3;
            creationsButton.startAnimation(buttonAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onMoreAppsButtonClick(View view) {
        try {
            // Code 4 leads only to the more-apps link and needs no permission.
            pendingAction = 4;
            moreAppsButton.startAnimation(buttonAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks in the background whether any saved recording or ringtone exists, then on the main
     * thread asks for storage access and opens CreationDisplay once it is granted. It is called
     * from the end listener, drawer position 3 and the permission callbacks, and each call adds a
     * new subscription.
     */
    final void openCreationsIfAny() {
        try {
            // subscribeOn moves the lookup to the IO pool, and observeOn brings the result back to
            // the main thread, where the activity start and the permission request happen.
            subscriptions.add(createEmptySource().map(s -> hasSavedRecordings(s)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver() {
                private void openCreationDisplay() {
                    try {
                        Intent intent = new Intent(getApplicationContext(),
                                CreationDisplay.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Object object) {
                    // The pipeline maps to a Boolean, so the cast holds; errors inside the lookup
                    // are caught in hasSavedRecordings, which then returns false.
                    handleResult((Boolean) object);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                }

                public void handleResult(Boolean hasRecording) {
                    // LauncherActivity.this is needed because plain this here refers to the
                    // observer.
                    PermissionHelper.runWithStorageAccess(LauncherActivity.this, () -> openCreationDisplay());
                }
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs off the main thread because it queries the content resolver and lists folders. It
     * returns true at the first matching MediaStore audio row, and false otherwise, also when any
     * step throws.
     */
    private Boolean hasSavedRecordings(String unused) {
        try {
            // From Android 11 on, one query filters audio by the two folder bucket names, and any
            // row at all counts as a creation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String[] selectionArgs = {"Audio Recorder","ringtone_maker_ringtones"};
                String[] projection = {"_id", "title", "artist", "_size", "duration"};
                String selection = "bucket_display_name=? OR bucket_display_name=? ";
                String sortOrder = "date_modified DESC";
                Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                if (cursor != null) {
                    try {
                        // The cursor is closed on both the found and not-found paths before
                        // leaving.
                        if (cursor.getCount() > 0) {
                            cursor.close();
                            return true;
                        }
                        cursor.close();
                    } catch (Exception e22) {
                        e22.printStackTrace();
                    }
                }
            } else {
                // Before Android 11, the two public Music subfolders are listed directly and each
                // file path is looked up in MediaStore by its _data column, so a file counts only
                // if MediaStore has indexed it.
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/" + "Audio Recorder";
                Log.d("Files", "Path: " + filePath);
                File directory = new File(filePath);
                if (directory.isDirectory()) {
                    File[] files = directory.listFiles();
                    if (files != null && files.length > 0) {
                        // Sorts newest first: Long.compare(o2, o1) reverses the order, so files
                        // modified at 100 and 200 come out as 200 then 100, and the newest file is
                        // queried first.
                        Arrays.sort(files, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return Long.compare(((File) o2).lastModified(), ((File) o1).lastModified());
                            }
                        });
                        try {
                            // Stops at the first file found in MediaStore; an argument or
                            // permission error ends this folder's loop and moves on to the second
                            // folder.
                            for (File child : files) {
                                String[] projection = {"_id", "title", "artist", "_size", "duration", "_display_name"};
                                String selection = "_data=? ";
                                String sortOrder = "date_modified DESC";
                                Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[]{child.getAbsolutePath()}, sortOrder);
                                if (cursor != null) {
                                    if (cursor.getCount() > 0) {
                                        cursor.close();
                                        return true;
                                    }
                                    cursor.close();
                                }
                            }
                        } catch (IllegalArgumentException| SecurityException  e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                // Reached when the first folder is missing, empty or has no indexed file; the
                // second folder is checked the same way.
                String filePath2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/" + "ringtone_maker_ringtones";
                Log.d("Files", "Path: " + filePath2);
                File directory2 = new File(filePath2);
                if (directory2.isDirectory()) {
                    File[] files2 = directory2.listFiles();
                    if (files2 != null && files2.length > 0) {
                        Arrays.sort(files2, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return Long.compare(((File) o2).lastModified(), ((File) o1).lastModified());
                            }
                        });
                        try {
                            for (File child2 : files2) {
                                String[] projection2 = {"_id", "title", "artist", "_size", "duration", "_display_name"};
                                String selection2 = "_data=? ";
                                String sortOrder2 = "date_modified DESC";
                                Cursor cursor2 = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection2, selection2, new String[]{child2.getAbsolutePath()}, sortOrder2);
                                if (cursor2 != null) {
                                    if (cursor2.getCount() > 0) {
                                        cursor2.close();
                                        return true;
                                    }
                                    cursor2.close();
                                }
                            }
                        } catch (IllegalArgumentException| SecurityException  e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        // Also reached when the Android 11 query gives a null cursor or no rows.
        return false;
    }


    /**
     * If ads cannot be requested yet, shows the loading layout with a tinted spinner while the
     * consent form is gathered, and hides it when the listener returns.
     */
    private void requestAdConsent() {
        try {
            if (!RingtoneMakerApplication.getInstance().getConsentManager().canRequestAds()) {
                adContainer.setVisibility(View.VISIBLE);
                ProgressBar progressBar = findViewById(R.id.loading_progress);
                DrawableUtils.tint(progressBar.getIndeterminateDrawable(), getResources().getColor(R.color.progress));
                RingtoneMakerApplication.getInstance().getConsentManager().gatherConsent(LauncherActivity.this, new ConsentManager.ConsentListener() {
                    @Override
                    public void onConsentGathered(ConsentFormError error) {
                        adContainer.setVisibility(View.GONE);
                        // Ads load here only the first time consent allows them; once the
                        // can_request_ads flag in default preferences is true, later launches skip
                        // this load.
                        if (RingtoneMakerApplication.getInstance().getConsentManager().canRequestAds()) {
                            SharedPreferences sharedPreferences = DefaultPreferences.get(getApplicationContext());
                            if (!sharedPreferences.getBoolean("can_request_ads", false)) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("can_request_ads", true);
                                editor.apply();
                                RingtoneMakerApplication.getInstance().getAdsManager().loadAds();
                            }
                        }
                    }
                });
            } else {
                // Consent already allows ads, so the loading layout is hidden at once.
                adContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 40 comes from onBackPressed: an OK result from ExitActivity closes the
        // launcher too, and any other result leaves it open.
        if (resultCode == RESULT_OK) {
            if (requestCode == 40) {
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The ads manager is told the exit page is opening before it starts.
            RingtoneMakerApplication.getInstance().getAdsManager().setExitPageOpen(true);
            startActivityForResult(new Intent(getApplicationContext(), ExitActivity.class), 40);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        try {
            // adContainer must be found here because requestAdConsent, at the end of this method,
            // shows and hides it.
            adContainer = findViewById(R.id.loading_layout);
            loadBannerAd();
            cutterButton = findViewById(R.id.cutter_button);
            // PermissionHelper is set up before any button can ask for access.
            PermissionHelper.initialize(this, getString(R.string.app_name));
            buttonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_click);
            recorderButton = findViewById(R.id.recorder_button);
            creationsButton = findViewById(R.id.creations_button);
            moreAppsButton = findViewById(R.id.more_apps_button);
            this.contentView = findViewById(R.id.content_layout);
            // toolbar is assigned before setupDrawer, which binds the drawer toggle to it.
            this.toolbar = findViewById(R.id.toolbar);
            setupDrawer();
            cutterButton.setOnClickListener(view -> onCutterButtonClick(view));
            recorderButton.setOnClickListener(view -> onRecorderButtonClick(view));
            creationsButton.setOnClickListener(view -> onCreationsButtonClick(view));
            moreAppsButton.setOnClickListener(view -> onMoreAppsButtonClick(view));
            // Without this listener the animation would play and nothing would open, since every
            // button action starts from its end.
            buttonAnimation.setAnimationListener(new AnimationEndListener(this));
            requestAdConsent();
        } catch (Exception e) {
            // A failure is only logged, so a view missing from the layout leaves the later steps,
            // such as click wiring and consent, undone.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The ads manager is told to destroy ads after super; an exception from either is only
            // logged. A pending creations lookup is dropped with the activity.
            subscriptions.dispose();
            super.onDestroy();
            RingtoneMakerApplication.getInstance().getAdsManager().destroyAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCommand, KeyEvent event) {
        // Only the first back press event is handled here; repeats and other keys return false and
        // are not consumed.
        if (keyCommand == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // A visible overlay is cleared and hidden and the main content is shown again, and
            // super is skipped for this press.
            if (this.overlayLayout != null && this.overlayLayout.getVisibility() == View.VISIBLE) {
                this.overlayContainer.removeAllViews();
                this.overlayLayout.setVisibility(View.GONE);
                this.contentView.setVisibility(View.VISIBLE);
                return false;
            }
            return super.onKeyDown(keyCommand, event);
        }
        return false;
    }

    /**
     * Maps a drawer position to an action: 0 opens the app page, 1 shares a text with the app link
     * through a chooser, 2 the more-apps page, 3 the creations lookup, and 5 to 7 fixed store
     * listings. Position 4 and any other position do nothing.
     */
    private void handleMenuItem(int position) {
        Uri webPage;
        Intent intent;
        switch (position) {
            case 0: {
                try {
                    webPage = Uri.parse(getString(R.string.app_url));
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(webPage);
                    startActivity(intent);
                } catch (Exception e) {
                    // Here a failure, such as no app able to open the link, is rethrown unchecked
                    // rather than only logged.
                    throw new RuntimeException(e);
                }
                break;
            }
            case 1: {
                try {
                    String subject = getString(R.string.share_subject);
                    // The share text ends with a space, and the link is appended after it.
                    String text = getString(R.string.share_text_prefix) + getString(R.string.app_url);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(sendIntent, getTitle()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                break;
            }
            case 2: {
                try {
                    webPage = Uri.parse(getString(R.string.more_apps));
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(webPage);
                    startActivity(intent);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            break;
            case 3: {
                try {
                    // Sets code 3 so a permission callback reached during this lookup resumes the
                    // creations action.
                    pendingAction = 3;
                    openCreationsIfAny();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 5: {
                // There is no try here, so if no app can view the link, the exception from
                // startActivity leaves this method.
                webPage = Uri.parse("https://play.google.com/store/apps/details?id=" +
                        "com.example.birthday.videos.maker");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(webPage);
                startActivity(intent);
            }
            break;
            case 6: {
                webPage = Uri.parse("https://play.google.com/store/apps/details?id=" +
                        "com.example.tatoomaker.boys.girls");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(webPage);
                startActivity(intent);
            }
            break;
            case 7: {
                webPage = Uri.parse("https://play.google.com/store/apps/details?id=" +
                        "com.example.photo.collage.grid.pic.maker");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(webPage);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHelper reads the dialog answer and calls one of the callback methods; the
        // action to resume comes from pendingAction, since the request itself carries no action.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handleResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            private void openRecordingScreen() {
                try {
                    Intent intent = new Intent(getApplicationContext(), RecordingActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(PermissionHelper.PermissionResult permissionResult) {

            }

            @Override
            public void onGranted() {
                // After a fresh grant, code 1 opens the cutter, 2 starts the recorder with request
                // code 50, and 3 reruns the creations lookup. onActivityResult acts only on 40,
                // and codes 0 and 4 do nothing.
                switch (pendingAction) {
                    case 1:
                        try {
                            Intent trimmerIntent = new Intent(getApplicationContext(), RingtoneMakerTabsActivity.class);
                            startActivity(trimmerIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            Intent recorderIntent = new Intent(getApplicationContext(), RecordingActivity.class);
                            startActivityForResult(recorderIntent, 50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            openCreationsIfAny();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onAlreadyGranted() {
                // Same routing as onGranted, for access that was already held.
                switch (pendingAction) {
                    case 1:
                        try {
                            Intent trimmerIntent = new Intent(getApplicationContext(), RingtoneMakerTabsActivity.class);
                            startActivity(trimmerIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        try {
                            Intent recorderIntent = new Intent(getApplicationContext(), RecordingActivity.class);
                            startActivityForResult(recorderIntent, 50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            openCreationsIfAny();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onRationale() {

            }

            @Override
            public void onDeniedForever() {

            }

            @Override
            public void onPartiallyGranted() {
                // For the recorder, a partial grant leads to a storage check and then opens
                // RecordingActivity without a request code.
                if (pendingAction == 2) {
                    PermissionHelper.runWithStorageAccess(LauncherActivity.this, () -> openRecordingScreen());

                }
            }
        });
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        // Entry point from the drawer fragment; the position is passed through unchanged.
        handleMenuItem(position);
    }

    private void loadBannerAd() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        // Banner width in dp is the screen width in pixels divided by density, then truncated:
        // 1080 px at density 2.75 gives 392.7, so 392.
        int adWidth = (int) (adWidthPixels / density);
        // The anchored adaptive size is computed for the orientation at creation time.
        RingtoneMakerApplication.getInstance().getAdsManager().setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(), adWidth));
    }
}
