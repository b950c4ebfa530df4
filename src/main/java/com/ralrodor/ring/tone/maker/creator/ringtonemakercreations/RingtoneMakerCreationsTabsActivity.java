/*
 * Hosts two tabs in a ViewPager, with editing files at index 0 and recording files at index 1,
 * along with a toolbar, a navigation drawer, a banner ad and one reusable delete confirmation
 * dialog. The fragments list is shared with the inner TabsAdapter, and the activity reaches the
 * tab fragments only through it, so its order fixes every cast by index. setEditingSelection and
 * setRecordingSelection take each tab's selection and store its size. Those counts decide whether
 * the delete menu item shows, and the confirm button calls deleteSelected on the current tab's
 * fragment. onCreate must build the list before initViews, and initViews must set the toolbar
 * before setupDrawer uses it.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakercreations;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralrodor.ring.tone.maker.creator.FragmentDrawer;
import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.audiorecorder.RecordingActivity;
import permissions.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class RingtoneMakerCreationsTabsActivity extends AppCompatActivity implements FragmentDrawer.DrawerItemListener
{
    private TabLayout tabLayout;
    public ViewPager viewPager;
    private TabsAdapter tabsAdapter;
    /**
     * Index 0 holds the editing fragment and index 1 the recording fragment. instantiateItem
     * replaces each entry with the fragment the pager actually shows.
     */
    private List<Fragment> fragments;
    public final int defaultTab = 1;
    public MenuItem deleteMenuItem;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    Toolbar toolbar;
    /**
     * Kept by reference, so the clear() calls in the setters empty the same list object that was
     * passed in.
     */
    private ArrayList<Integer> editingSelection;
    private ArrayList<Integer> recordingSelection;
    /**
     * A size of at least 1 makes the delete item visible while this tab is current.
     */
    private int editingCount;
    private int recordingCount;
    private Dialog deleteDialog;
    /**
     * The two animations are separate instances loaded from the same resource, so each dialog
     * button keeps its own listener.
     */
    private Animation yesAnimation, noAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fullscreen flags are set before setContentView so the first layout pass already uses
        // them.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.rintone_tabs);

        // Builds an ad request that marks the device named by the test_device string as a test
        // device, then loads it into the banner.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.test_device)).build();
        AdView mAdView = (AdView) this.findViewById(R.id.adView);
        mAdView.loadAd(adRequest);

        // The list must exist before initViews, because setupViewPager adds both tab fragments
        // into it.
        fragments = new ArrayList<>();
        initViews();
        // Runs after initViews because the drawer toggle and FragmentDrawer both need the toolbar
        // that initViews assigns.
        setupDrawer();
        yesAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
        noAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
        // The dialog is built once and reused for both tabs. Its button listeners are attached
        // each time the delete item is tapped.
        deleteDialog = new Dialog(RingtoneMakerCreationsTabsActivity.this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setContentView(R.layout.deletedialog);
        // getWindow can return null, so the full width, centering and transparent background are
        // applied only when a window exists.
        if(deleteDialog.getWindow() != null)
        {
            deleteDialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;
            deleteDialog.getWindow().setGravity(Gravity.CENTER);
            deleteDialog.getWindow().setBackgroundDrawableResource(R.color.Transparent);
        }
        ((ImageView)deleteDialog.findViewById(R.id.icon)).setImageResource(R.drawable.delete);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);

        deleteMenuItem = menu.findItem(R.id.delete);
        System.out.println("calledddddddddddddd");
        // Tab 0 checks editingCount and any other tab checks recordingCount. For example, with 2
        // editing files selected and tab 0 showing, the item is visible. invalidateOptionsMenu in
        // the setters and in getItem makes this method run again.
        if(viewPager.getCurrentItem() == 0)
        {
            if(editingCount >= 1)
            {
                deleteMenuItem.setVisible(true);
            }
            else
            {
                deleteMenuItem.setVisible(false);
            }
        }
        else
        {
            if(recordingCount >= 1)
            {
                deleteMenuItem.setVisible(true);
            }
            else
            {
                deleteMenuItem.setVisible(false);
            }

        }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        if(item.getItemId() == R.id.delete)
        {
            // Each tap sets new listeners on the same two buttons, replacing those from an earlier
            // tap, so the buttons always act on the tab that was current when the menu was used.
            if(viewPager.getCurrentItem() == 0)
            {
                deleteDialog.show();
                final Button noButton = (Button)deleteDialog.findViewById(R.id.no);
                final Button yesButton = (Button)deleteDialog.findViewById(R.id.yes);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // On the editing tab, the delete and dismiss wait in onAnimationEnd, so
                        // they happen only after the button animation finishes.
                        yesButton.startAnimation(yesAnimation);

                        yesAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                ((EditingFilesFragment) fragments.get(0)).deleteSelected();
                                deleteDialog.dismiss();

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });


                    }
                });


                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noButton.startAnimation(noAnimation);
                        noAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                deleteDialog.dismiss();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                    }
                });

            }

            else
            {
                // On the recording tab, the buttons act at once without an animation.
                deleteDialog.show();
                final Button noButton = (Button)deleteDialog.findViewById(R.id.no);
                final Button yesButton = (Button)deleteDialog.findViewById(R.id.yes);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RecordingFilesFragment)fragments.get(1)).deleteSelected();
                        deleteDialog.dismiss();
                    }
                });
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDialog.dismiss();
                    }
                });

            }


        }


        // Returns true for every menu item, not only delete.
        return true;
    }


    private void initViews()
    {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.pager);
        setupViewPager(viewPager);

        // A static flag on RecordingActivity opens the recordings tab at startup. Without it, the
        // pager stays on its first page.
        if (RecordingActivity.openRecordingsTab)
        {

            viewPager.setCurrentItem(1);
        }

        else
        {
            RecordingActivity.openRecordingsTab = false;
        }

        // Linked after the adapter is set, so the tab labels come from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager)
    {
        // The order of the two addFragment calls fixes indexes 0 and 1, which every cast in this
        // class relies on.
        tabsAdapter = new TabsAdapter(getSupportFragmentManager());

        tabsAdapter.addFragment(new EditingFilesFragment(), "Editing Files");
        tabsAdapter.addFragment(new RecordingFilesFragment(), "Recording Files");
        viewPager.setAdapter(tabsAdapter);
    }






    private void setupDrawer()
    {
        drawerLayout = (DrawerLayout) findViewById(R.id.main_activity_DrawerLayout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.DodgerBlue));
        // Passing the toolbar lets the toggle draw the drawer icon on it and open the drawer when
        // that icon is tapped.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,R.string.drawer_open, R.string.drawer_close)
        {
            //keeps the drawer icon from animating while sliding
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, 0);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        // Brings the toggle icon in line with the drawer's current open or closed state.
        drawerToggle.syncState();
        // The drawer fragment comes from the layout and is set up with the same DrawerLayout.
        // Registering this activity means item taps arrive in onDrawerItemSelected.
        FragmentDrawer drawer = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawer.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.main_activity_DrawerLayout), toolbar);
        drawer.setDrawerListener((FragmentDrawer.DrawerItemListener) this);
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        handleDrawerItem(position);
    }

    private void handleDrawerItem(int position)
    {
        Uri uri;
        Intent intent;

        // Position 4 and any position above 7 do nothing. Positions 5 to 7 each open a fixed store
        // page link.
        switch (position)
        {
            case 0:
                //rate us/open store
                uri = Uri.parse(getString(R.string.app_url));
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                break;

            case 1:
                //share app

                String shareSub = getString(R.string.share_app);
                String shareBody = getString(R.string.share_text_prefix);
                String appLink = getString(R.string.app_url);
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                // The prefix and the link are joined with no separator, so any spacing must be
                // part of share_text_prefix.
                intent.putExtra(Intent.EXTRA_TEXT, shareBody + appLink);

                // The chooser is titled with this activity's title.
                startActivity(Intent.createChooser(intent, getTitle()));
                break;

            case 2:
                //more apps
                uri = Uri.parse(getString(R.string.more_apps));
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                break;

            case 3:
                // Starts another instance of this same activity on top of the current one.
                intent = new Intent(this, RingtoneMakerCreationsTabsActivity.class);
                startActivity(intent);
                break;

            case 5:
                //open store: birthday video maker
                 uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.birthday.videos.maker");
                 intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                break;

            case 6:
                //open store: tattoo maker
                 uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.tatoomaker.boys.girls");
                 intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                break;

            case 7:
                //open store: photo collage maker
                 uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.photo.collage.grid.pic.maker");
                 intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                break;


        }
    }


    class TabsAdapter extends FragmentPagerAdapter
    {
        private List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fm)
        {
            super(fm);
        }


        /**
         * Before returning the fragment, this asks for the menu to be rebuilt when that tab
         * already has selected items, so the delete item matches the tab.
         */
        @Override
        public Fragment getItem(int position)
        {
            if (position == 0)
            {
                if (editingCount >= 1)
                {
                    invalidateOptionsMenu();
                }
            }
            else
            {
                if (recordingCount >= 1)
                {
                    invalidateOptionsMenu();
                }
            }


            return fragments.get(position);
        }

        /**
         * After a recreation the pager shows the fragments the FragmentManager restored, not the
         * new ones in the list, so the list takes the fragment the pager uses for each tab.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Keeps later casts on fragments.get(0) and fragments.get(1) pointed at the live
            // fragments, so deleteSelected and clearSelection reach the files on screen.
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Equals the number of addFragment calls, which is 2 here. The titles list grows in
            // step with it, so getPageTitle never reads past its end.
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);
            titles.add(title);
        }


        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }
    }

    /**
     * A selection in one tab clears the other tab's selection. For example, if 3 recordings were
     * selected and 1 editing file is now picked, the recording list and fragment are cleared,
     * recordingCount becomes 0, editingCount becomes 1, and the menu is rebuilt. The selection
     * must not be null, since its size is read first.
     */
    public void setEditingSelection(ArrayList<Integer> selection)
    {
        editingCount = selection.size();
        editingSelection = selection;
        if (recordingSelection != null && recordingSelection.size() >= 1)
        {
            recordingSelection.clear();
            ((RecordingFilesFragment)fragments.get(1)).clearSelection();
            // The count is read after clear(), so it becomes 0.
            recordingCount = recordingSelection.size();
        }
        invalidateOptionsMenu();
    }

    /**
     * This mirrors setEditingSelection, clearing the editing tab's selection when recordings are
     * picked.
     */
    public void setRecordingSelection(ArrayList<Integer> selection)
    {
        recordingCount = selection.size();
        recordingSelection = selection;
        if (editingSelection != null && editingSelection.size() >= 1)
        {
            editingSelection.clear();
            ((EditingFilesFragment)fragments.get(0)).clearSelection();
            editingCount = editingSelection.size();
        }
        invalidateOptionsMenu();
    }


    /**
     * Request code 40 finishes the activity whatever the result. Request 1 with RESULT_OK passes
     * its data on as this activity's result without finishing. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 40)
        {
            finish();
            return;
        }

        switch (requestCode) {
            case 1:
                if (resultCode != Activity.RESULT_OK)
                    return;
                setResult(RESULT_OK, data);
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The pager reset and flag clear happen before the drawer check, so even a back press that
        // only closes the drawer leaves the first tab showing.
        viewPager.setCurrentItem(0);
        RecordingActivity.openRecordingsTab = false;
        if (drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else
        {
            super.onBackPressed();
        }
        // The zoom transition is applied in both branches, including when only the drawer closes.
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper decodes the result and reports it through the callbacks below.
        PermissionHelper.handleResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(PermissionHelper.PermissionType permissionType) {
                if (permissionType != PermissionHelper.PermissionType.READ
                        && permissionType != PermissionHelper.PermissionType.WRITE
                        && permissionType != PermissionHelper.PermissionType.CAMERA
                        && permissionType != PermissionHelper.PermissionType.CALENDAR
                        && permissionType != PermissionHelper.PermissionType.PHONESTATE
                        && permissionType != PermissionHelper.PermissionType.WRITESETTINGS
                        && permissionType != PermissionHelper.PermissionType.AUDIO
                        && permissionType != PermissionHelper.PermissionType.CONTACTS) {
                    PermissionHelper.PermissionType smsType = PermissionHelper.PermissionType.SMS;
                }
            }

            @Override
            public void onReadGranted() {

            }

            @Override
            public void onWriteGranted() {

            }

            @Override
            public void onCameraGranted() {

            }

            @Override
            public void onCalendarGranted() {

            }

            @Override
            public void onPhoneStateGranted() {

            }

            @Override
            public void onWriteSettingsGranted() {

            }

            @Override
            public void onAudioGranted() {

            }

            @Override
            public void onContactsGranted() {

            }

            // Reloads the file list of whichever tab is current. The tab index is only 0 or 1, so
            // at most one branch runs. getItem may also rebuild the menu when that tab has
            // selections.
            @Override
            public void onPermissionGranted() {
                if (viewPager.getCurrentItem() == 0)
                {
                    ((EditingFilesFragment) tabsAdapter.getItem(0)).reloadFiles();
                }

                if (viewPager.getCurrentItem() == 1)
                {
                    ((RecordingFilesFragment) tabsAdapter.getItem(1)).reloadFiles();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {

        // A dialog still showing is dismissed before super.onDestroy, so its window does not
        // outlive the destroyed activity.
        if(deleteDialog != null)
        {
            if(deleteDialog.isShowing())
            {
                deleteDialog.dismiss();
            }
        }
        super.onDestroy();
    }
}
