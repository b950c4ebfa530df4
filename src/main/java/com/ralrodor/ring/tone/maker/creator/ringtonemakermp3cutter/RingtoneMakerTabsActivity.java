package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrodor.ring.tone.maker.creator.R;

import app.ringtone.picker.MusicPickerFragment;
import app.ringtone.picker.SongsFragment;
import permissions.PermissionHelper;

/**
 * The cutter's start screen: tab 0 lists every song (MusicPickerFragment), tab 1 the folders
 * that hold songs (SongsFragment).
 */
public class RingtoneMakerTabsActivity extends AppCompatActivity {

    public ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_maker_tabs);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
    }

    /**
     * The songs tab asks for contacts access through this activity; once granted, its contact
     * action goes on for the song whose options dialog is open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handleResult(this, requestCode, permissions, grantResults, new PermissionHelper.PermissionCallback() {
            @Override
            public void onContactsGranted() {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof MusicPickerFragment) {
                        ((MusicPickerFragment) fragment).setAsContactRingtone();
                    }
                }
            }
        });
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            // This behaviour hands the pages setUserVisibleHint, which stops a preview on a tab
            // that is left.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new MusicPickerFragment() : new SongsFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.cutter_tab_songs : R.string.cutter_tab_folders);
        }
    }
}
