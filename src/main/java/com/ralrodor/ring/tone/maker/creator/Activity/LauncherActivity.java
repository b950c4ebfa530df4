/*
 * Runs the app's launcher screen. Each of four image buttons stores its choice in selectedButton
 * and plays one shared animation. When that animation ends, its listener reads the choice and
 * either opens the more-apps link or asks for the needed permissions, shows an interstitial, and
 * opens the chosen screen once the interstitial closes. Results from permission requests come back
 * through onRequestPermissionsResult and act on the same selectedButton. A separate native-ad
 * popup button shows the loaded ad's icon and, when tapped, swaps the main layout for an ad
 * container; the back key or onPopupClosed swaps it back and loads a new ad.
 */
package com.ralrodor.ring.tone.maker.creator.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import utils.NetworkUtils;
import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.InterstitialManager;
import com.ralrodor.ring.tone.maker.creator.audiorecorder.RecordingActivity;
import permissions.PermissionHelper;
import com.ralrodor.ring.tone.maker.creator.ads.AdManager;
import com.ralrodor.ring.tone.maker.creator.exitpage.ExitActivity;
import com.ralrodor.ring.tone.maker.creator.ringtonemakercreations.RingtoneMakerCreationsTabsActivity;
import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneMakerTabsActivity;

import io.fabric.sdk.android.Fabric;

/**
 * The popup close event from AdManager arrives through onPopupClosed, which restores the main
 * layout and reloads the ad.
 */
public class LauncherActivity extends Activity implements AdManager.PopupCloseListener{
    private ImageButton mp3CutterButton,audioRecorderButton,creationsButton,moreAppsButton;
    private Animation buttonAnimation;
    private View totalLayout;
    /**
     * Holds 0 until a button is pressed, then 1 for the cutter, 2 for the recorder, 3 for
     * creations and 4 for more apps. It is read when the animation ends and again in the
     * permission-result callbacks, so a later press overwrites what a pending grant will open.
     */
    private int selectedButton=0;
    FrameLayout adPlaceholder;
    /**
     * The most recently loaded popup ad, replaced on each successful load and handed to
     * showNativeAd when the popup opens.
     */
    private NativeAd nativeAd;
    private TextView adHint;

    Animation adScaleAnimation;
    RelativeLayout popupContainer;
    ImageView popUpImage;
    private LinearLayout popupButton;
    /**
     * Guards the popup button so a second tap does not open the popup again. It is reset only by
     * the back-key close in onKeyDown and by onPopupClosed.
     */
    private boolean popupShown=false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Start fabric
        Fabric.with(this, new Crashlytics());
        InterstitialManager.initialize(getApplicationContext()); //Interstitial manager
        AdManager.initialize(); // Main Page popup Ad manager

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.launcher);

        // The launcher popup ad is requested only when a network is available, so offline starts
        // skip it.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())){ //Show an ad when online
            AdManager adManager = AdManager.getInstance();
            adManager.showAd(getApplicationContext(),1);
        }

        mp3CutterButton = findViewById(R.id.mp3_cutter);

        // Initialized here, before any click handler below can ask it for storage or record
        // access.
        PermissionHelper.initialize(this, getString(R.string.app_name));

        // A single Animation instance is shared by all four buttons. Its one listener therefore
        // decides what to open from selectedButton, not from which view played the animation.
        buttonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
        audioRecorderButton=findViewById(R.id.audiorecorder);
        creationsButton=findViewById(R.id.creations);
        moreAppsButton=findViewById(R.id.more_apps);
        totalLayout=findViewById(R.id.totalLayout);

        // Click handlers only record the choice and start the animation. Navigation waits for
        // onAnimationEnd, so the press effect finishes before anything opens.
        mp3CutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedButton=1;
                mp3CutterButton.startAnimation(buttonAnimation);
            }
        });
        audioRecorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedButton=2;
                audioRecorderButton.startAnimation(buttonAnimation);
            }
        });
        creationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedButton=3;
                creationsButton.startAnimation(buttonAnimation);
            }
        });
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedButton=4;
                moreAppsButton.startAnimation(buttonAnimation);
            }
        });

        buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // A selectedButton of 0, or any value outside 1 to 4, matches no case, and nothing
                // happens.
                switch (selectedButton){
                    // Cutter: storage access first, then an interstitial, and
                    // RingtoneMakerTabsActivity opens only after the ad closes.
                    case 1:
                        PermissionHelper.runWithStorageAccess(LauncherActivity.this,new PermissionHelper.GrantedAction(){
                            @Override
                            public void onGranted() {
                                InterstitialManager.show(getApplicationContext(), new InterstitialManager.Callback() {
                            @Override
                            public void onAdClosed() {
                                Intent intent = new Intent(LauncherActivity.this, RingtoneMakerTabsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            }
                        }, 1);
                            }
                        });
                        break;
                    case 2:
                        // The storage request is nested inside the record grant, so the recorder
                        // opens only after both permissions are held.
                        PermissionHelper.runWithRecordAccess(LauncherActivity.this,new PermissionHelper.GrantedAction(){
                            @Override
                            public void onGranted() {
                                PermissionHelper.runWithStorageAccess(LauncherActivity.this,new PermissionHelper.GrantedAction(){
                                    @Override
                                    public void onGranted() {
                                        InterstitialManager.show(getApplicationContext(), new InterstitialManager.Callback() {
                                    @Override
                                    public void onAdClosed() {
                                        Intent intent = new Intent(LauncherActivity.this, RecordingActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                                    }
                                }, 3);
                                    }
                                });
                            }
                        });
                        break;
                    case 3:
                        // Creations needs only storage access before its interstitial.
                        PermissionHelper.runWithStorageAccess(LauncherActivity.this,new PermissionHelper.GrantedAction(){
                            @Override
                            public void onGranted() {
                                InterstitialManager.show(getApplicationContext(), new InterstitialManager.Callback() {
                            @Override
                            public void onAdClosed() {
                                Intent intent = new Intent(LauncherActivity.this, RingtoneMakerCreationsTabsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            }
                        }, 0);
                            }
                        });
                        break;
                    case 4:
                        // More apps uses no permission and no interstitial. It views the more_apps
                        // string as a URI, and startActivity throws ActivityNotFoundException if
                        // no app handles it.
                        Uri uri = Uri.parse(getString(R.string.more_apps));
                        Intent go = new Intent(Intent.ACTION_VIEW);
                        go.setData(uri);
                        startActivity(go);
                        break;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // Must run after totalLayout is looked up above, because initPopup sets its visibility.
        initPopup();

    }

    @Override
    public void onBackPressed(){
        // Back does not close the launcher directly. It opens ExitActivity under request code 40,
        // and onActivityResult finishes only on an OK result.
        startActivityForResult(new Intent(getApplicationContext(), ExitActivity.class), 40);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks are needed. A cancelled exit screen leaves the launcher open, and results
        // from other request codes, such as 50 from the recorder, are ignored here.
        if(resultCode == RESULT_OK && requestCode==40) {
            finish();
        }
    }

   @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Only the first key-down of a back press is handled. Held-key repeats have a repeat count
        // above 0 and fall through to return false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // While the popup is visible, back closes it with the same steps as onPopupClosed:
            // start a new load, drop the shown ad view, restore the main layout and clear
            // popupShown. Otherwise the default handling runs.
            if(popupContainer!=null && popupContainer.getVisibility() == View.VISIBLE){ //Close popup if it is shown
                loadNativeAd();
                adPlaceholder.removeAllViews();
                popupContainer.setVisibility(View.GONE);
                totalLayout.setVisibility(View.VISIBLE);
                popupShown=false;
            }
            else{
                return super.onKeyDown(keyCode, event);
            }
        }
        // Reached after the popup is closed by back, and also for every other key or repeated back
        // event, none of which reach super.
        return false;
    }

    private void initPopup() {
        //Init popup variables
        popupButton = findViewById(R.id.popupButton);
        adPlaceholder = findViewById(R.id.popup_adplaceholder);
        popupContainer = findViewById(R.id.layoutContainer);
        adScaleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ad_scale);
        popUpImage = findViewById(R.id.popUpImageView);
        adHint=findViewById(R.id.ad_hint);
        final AdManager adManager = AdManager.getInstance();
        // The container starts INVISIBLE rather than GONE, and the main layout stays visible until
        // the first popup tap.
        popupContainer.setVisibility(View.INVISIBLE);
        totalLayout.setVisibility(View.VISIBLE);
        popupButton.setOnClickListener(new View.OnClickListener() { //Set popup button click listener
            @Override
            public void onClick(View view) {
                if (!popupShown) {
                    popupShown=true;
                    // The pulsing scale animation is stopped and cleared before the button is
                    // hidden. This keeps a running animation from continuing on an invisible view.
                    adScaleAnimation.cancel();
                    adScaleAnimation.reset();
                    popupButton.clearAnimation();
                    popupButton.setVisibility(View.INVISIBLE);
                    // The button stays hidden and disabled until the next onNativeAdLoaded shows
                    // and enables it again.
                    popupButton.setEnabled(false);

                    popupContainer.setVisibility(View.VISIBLE);
                    totalLayout.setVisibility(View.GONE);

                    if(popupContainer.getVisibility()!=View.VISIBLE){
                        totalLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    adManager.showNativeAd(LauncherActivity.this, adPlaceholder, nativeAd);
                }
            }
        });
        // Set to repeat without end before loadNativeAd can start it, so the pulse runs until
        // clearAnimation or cancel stops it.
        adScaleAnimation.setRepeatCount(Animation.INFINITE);
        loadNativeAd();
    }
    /**
     * Returns null when ad.getIcon() gives no image or the image has no drawable. The caller then shows
     * the fallback animation.
     */
    private Bitmap getAdBitmap(NativeAd ad){
        NativeAd.Image adIcon = ad.getIcon();
        if(adIcon==null)
            return null;
        Drawable adIconDrawable = adIcon.getDrawable();
        if(adIconDrawable==null)
            return null;
        return ((BitmapDrawable)adIconDrawable).getBitmap();
    }
    /**
     * Each call builds a new loader for the main_native_thumb_id unit and requests one ad. Only
     * the loaded case is handled here, so a failed load leaves the popup button as it was.
     */
    private void loadNativeAd() { //Start loading popup ad
        AdLoader adLoader = new AdLoader.Builder(getApplicationContext(), getString(R.string.main_native_thumb_id))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        Bitmap displayBitmap=getAdBitmap(ad);
                        // With an icon bitmap, the button shows it with the ad hint and pulses.
                        // Without one, it falls back to R.drawable.ad with no hint and no pulse.
                        if(displayBitmap!=null){
                            popUpImage.setImageBitmap(displayBitmap);
                            adHint.setVisibility(View.VISIBLE);
                            popupButton.startAnimation(adScaleAnimation);
                        }
                        else {
                            // R.drawable.ad must be an animation list, or the AnimationDrawable
                            // cast below throws ClassCastException.
                            popUpImage.setImageResource(R.drawable.ad);
                            popupButton.clearAnimation();
                            adHint.setVisibility(View.GONE);
                            ((AnimationDrawable) popUpImage.getDrawable()).start();
                        }
                        // The ad is stored after the image is set, so the next popup tap shows the
                        // same ad whose icon is on the button.
                        nativeAd=ad;
                        // Both branches end here, undoing the hiding and disabling done by a popup
                        // tap.
                        popupButton.setVisibility(View.VISIBLE);
                        popupButton.setEnabled(true);
                    }
                }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
    @Override
    public void onPopupClosed() {
        // Mirrors the back-key close. loadNativeAd is called last and later replaces nativeAd when
        // its load finishes.
        adPlaceholder.removeAllViews();
        popupContainer.setVisibility(View.GONE);
        totalLayout.setVisibility(View.VISIBLE);
        popupShown=false;
        loadNativeAd();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // PermissionHelper turns the raw result into calls on this callback object, and the empty
        // methods below ignore those outcomes.
        PermissionHelper.handleResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            // The record grant also reaches onGranted; onAudioPermission alone acts on it.
            private PermissionHelper.PermissionType resultType;
            @Override
            public void onPermissionResult(PermissionHelper.PermissionType permissionType) {
                // Stored so that onGranted, called afterwards for the same result, can tell an
                // audio grant from the others.
                resultType = permissionType;
                if(permissionType != PermissionHelper.PermissionType.READ
                        && permissionType != PermissionHelper.PermissionType.WRITE
                        && permissionType != PermissionHelper.PermissionType.CAMERA
                        && permissionType != PermissionHelper.PermissionType.CALENDAR
                        && permissionType != PermissionHelper.PermissionType.PHONESTATE
                        && permissionType != PermissionHelper.PermissionType.WRITESETTINGS
                        && permissionType != PermissionHelper.PermissionType.AUDIO
                        && permissionType != PermissionHelper.PermissionType.CONTACTS){
                    PermissionHelper.PermissionType smsType = PermissionHelper.PermissionType.SMS;
                }
            }
            @Override
            public void onAccepted() {

            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onRejected() {

            }

            @Override
            public void onNeverAskAgain() {

            }

            @Override
            public void onRetry() {

            }

            @Override
            public void onCancelled() {}

            @Override
            public void onGranted() {
                // Grants that arrive through a permission dialog reopen the same screens as
                // onAnimationEnd, without asking again. More apps (4) needs no permission, so it
                // has no case here.
                switch (selectedButton){
                    case 1:
                        InterstitialManager.show(getApplicationContext(), new InterstitialManager.Callback() {
                            @Override
                            public void onAdClosed() {
                                Intent intent = new Intent(LauncherActivity.this, RingtoneMakerTabsActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            }
                        }, 1);
                        break;
                    case 2:
                        if (resultType == PermissionHelper.PermissionType.AUDIO) break;
                        InterstitialManager.show(getApplicationContext(), new InterstitialManager.Callback() {
                            @Override
                            public void onAdClosed() {
                                Intent audiorecorder = new Intent(LauncherActivity.this, RecordingActivity.class);
                                // Unlike the other paths, the recorder is started for a result
                                // with code 50, which onActivityResult does not act on.
                                startActivityForResult(audiorecorder,50);
                                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            }
                        }, 3);
                        break;
                    case 3:
                        InterstitialManager.show(getApplicationContext(), new InterstitialManager.Callback() {
                            @Override
                            public void onAdClosed() {
                                Intent intentCreations = new Intent(LauncherActivity.this, RingtoneMakerCreationsTabsActivity.class);
                                startActivity(intentCreations);
                                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            }
                        }, 0);
                        break;
                }

            }

            @Override
            public void onSkipped() {
            }

            @Override
            public void onAudioPermission(){
                // Acts only when the recorder was chosen. It then needs storage access and opens
                // RecordingActivity directly, with no interstitial and no zoom transition.
                if(selectedButton==2){
                    System.out.println("AUDIOOOOOOOOOOO");
                    PermissionHelper.runWithStorageAccess(LauncherActivity.this, new PermissionHelper.GrantedAction(){
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(LauncherActivity.this, RecordingActivity.class);
                            startActivity(intent);
                        }

                    });
                }
            }
        });
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Releases the interstitial manager that onCreate initialized, after the activity's own
        // teardown.
        InterstitialManager.release();
    }
}
