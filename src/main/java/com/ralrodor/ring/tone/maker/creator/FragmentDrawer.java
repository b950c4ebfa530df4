/*
 * The host sets a listener and calls setUp with the drawer's container id and layout, and
 * onCreateView builds a one-line list from the drawer_items string array. Each tap first closes
 * the drawer, once setUp has run, and then passes the tapped row's view and position to the
 * listener, when one is set.
 */
package com.ralrodor.ring.tone.maker.creator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

/**
 * The navigation drawer's list. A tap closes the drawer and hands the item's position to the
 * listener that the host set.
 */
public class FragmentDrawer extends Fragment {

    public interface DrawerItemListener {
        void onDrawerItemSelected(View view, int position);
    }

    private DrawerLayout drawerLayout;
    private View containerView;
    private DrawerItemListener drawerListener;

    public void setDrawerListener(DrawerItemListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.drawer_items)));
        // Before setUp, a tap still reaches the listener but leaves the drawer open; with no
        // listener set, a tap only closes the drawer.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (drawerLayout != null && containerView != null) {
                drawerLayout.closeDrawer(containerView);
            }
            if (drawerListener != null) {
                drawerListener.onDrawerItemSelected(view, position);
            }
        });
        return list;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Looks the container up in the host activity, so the fragment must be attached and the id
        // must be in the activity's layout.
        this.containerView = requireActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
    }
}
