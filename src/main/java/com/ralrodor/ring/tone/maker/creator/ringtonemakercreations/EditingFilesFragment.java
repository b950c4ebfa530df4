/*
 * onCreateView builds a multiple-choice ListView over titles, with centered text shown when it is
 * empty, and loads the rows. reloadFiles fills three index-aligned lists, uris, paths and titles,
 * from a MediaStore query over the bucket; titles backs the adapter. Taps keep selection in step
 * with the list's checked state and pass it to the host through reportSelection, which a subclass
 * overrides, along with bucket, to list another folder and report to another setter.
 */
package com.ralrodor.ring.tone.maker.creator.ringtonemakercreations;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralrodor.ring.tone.maker.creator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The "Editing Files" tab of RingtoneMakerCreationsTabsActivity: the ringtones the editor saved in
 * Music/ringtone_maker_ringtones, newest first. A tap checks or unchecks a row and reports the
 * checked positions to the host; deleteSelected removes the checked files.
 */
public class EditingFilesFragment extends Fragment {
    /**
     * Checked row positions in tap order; each position indexes the three lists below.
     */
    private final ArrayList<Integer> selection = new ArrayList<>();
    private final ArrayList<Uri> uris = new ArrayList<>();
    private final ArrayList<String> paths = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    /** The MediaStore folder (bucket) this tab lists. */
    protected String bucket() {
        return "ringtone_maker_ringtones";
    }

    protected void reportSelection(RingtoneMakerCreationsTabsActivity host, ArrayList<Integer> selection) {
        host.setEditingSelection(selection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        listView = new ListView(inflater.getContext());
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice, titles);
        listView.setAdapter(adapter);
        TextView empty = new TextView(inflater.getContext());
        empty.setText(R.string.no_creations);
        empty.setGravity(Gravity.CENTER);
        root.addView(listView);
        root.addView(empty);
        listView.setEmptyView(empty);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The list has already toggled the row, so its checked state says whether to add or
            // drop the position.
            if (listView.isItemChecked(position)) {
                selection.add(position);
            } else {
                // Integer.valueOf makes this remove by value; remove(int) would remove the element
                // at that index.
                selection.remove(Integer.valueOf(position));
            }
            reportSelection((RingtoneMakerCreationsTabsActivity) requireActivity(), selection);
        });
        reloadFiles();
        return root;
    }

    /** Lists the bucket's files again; a selection is dropped, since positions change. */
    public void reloadFiles() {
        // Before onCreateView there is no adapter to refresh, so a call then does nothing.
        if (listView == null) {
            return;
        }
        uris.clear();
        paths.clear();
        titles.clear();
        // From Android 10 the query matches the bucket name; before that it matches the file path,
        // e.g. .../Music/ringtone_maker_ringtones/x.mp3 matches "%/ringtone_maker_ringtones/%".
        String selectionClause = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "bucket_display_name=?" : "_data LIKE ?";
        String arg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? bucket() : "%/" + bucket() + "/%";
        try (Cursor cursor = requireContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "_data"}, selectionClause, new String[]{arg}, "date_modified DESC")) {
            // A null cursor leaves the lists empty, so the empty text shows.
            while (cursor != null && cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                titles.add(cursor.getString(1));
                paths.add(cursor.getString(2));
            }
        }
        adapter.notifyDataSetChanged();
        // The host hears of an emptied selection only when there was one to drop.
        if (!selection.isEmpty()) {
            clearSelection();
            reportSelection((RingtoneMakerCreationsTabsActivity) requireActivity(), selection);
        }
    }

    public void clearSelection() {
        selection.clear();
        if (listView != null) {
            listView.clearChoices();
            adapter.notifyDataSetChanged();
        }
    }

    /** Removes each checked file from MediaStore and from the folder, then lists the rest. */
    public void deleteSelected() {
        // Works on a copy, highest position first, and indexes the lists as they were before
        // reloadFiles rebuilds them.
        ArrayList<Integer> positions = new ArrayList<>(selection);
        Collections.sort(positions, Collections.reverseOrder());
        for (int position : positions) {
            requireContext().getContentResolver().delete(uris.get(position), null, null);
            // A row with no path is removed from MediaStore only.
            if (paths.get(position) != null) {
                new File(paths.get(position)).delete();
            }
        }
        Toast.makeText(requireContext(), R.string.deleted, Toast.LENGTH_SHORT).show();
        // Relisting drops the selection and reports it empty to the host.
        reloadFiles();
    }
}
