package com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrodor.ring.tone.maker.creator.R;
import com.ralrodor.ring.tone.maker.creator.ringtonemakercreations.CreationsPagerAdapter;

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
        // The adapter hands the pages setUserVisibleHint, which stops a preview on a tab that is left.
        CreationsPagerAdapter adapter = new CreationsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new MusicPickerFragment(), getString(R.string.cutter_tab_songs));
        adapter.addFragment(new SongsFragment(), getString(R.string.cutter_tab_folders));
        viewPager.setAdapter(adapter);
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
}
