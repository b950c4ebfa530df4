package app.ringtone.picker;

import com.ralrodor.ring.tone.maker.creator.R;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.ring.tone.maker.creator.ringtonemakermp3cutter.RingtoneMakerSongsInFolderActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import model.Folder;
import model.FolderRegistry;
import model.Song;

/**
 * Fragment zur Anzeige und Filterung von Ordnern (Folders) mit Musikdateien.
 * Holt Dateien über MediaStore, gruppiert sie und zeigt sie in einer RecyclerView.
 */
public class SongsFragment extends Fragment {

    // UI-Elemente
    private TextView emptyView;
    private ImageView searchIcon;
    private EditText searchInput;
    RecyclerView folderList;

    // Ordnerdaten
    private ArrayList visibleFolders;
    /**
     * Unfiltered base list for the search. visibleFolders holds the current filter result, and
     * binding and clicks read positions from it.
     */
    public ArrayList allFolders = null;
    public FolderAdapter adapter;

    /**
     * Behandelt Touch-Events auf dem Suchsymbol (Drücken, Loslassen oder Abbrechen).
     * Zeigt die Tastatur und entfernt ggf. Farbfilter.
     */
    private boolean onSearchTouch(View v, MotionEvent event) {
        // Returning true for every action consumes the gesture, so the icon keeps receiving the
        // later UP or CANCEL that clears the pressed color.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Farbe ändern beim Drücken
                searchIcon.getDrawable().setColorFilter(
                        getResources().getColor(R.color.icon_pressed),
                        PorterDuff.Mode.SRC_ATOP
                );
                break;
            case MotionEvent.ACTION_UP:
                // A failed keyboard request is only logged, so the fall-through below still resets
                // the icon color.
                try {
                    InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // weiter wie bei ACTION_CANCEL
            case MotionEvent.ACTION_CANCEL:
                // Farbe zurücksetzen
                searchIcon.getDrawable().clearColorFilter();
                searchIcon.invalidate();
                break;
        }
        return true;
    }

    /**
     * Lädt alle Songs vom Gerät, gruppiert sie nach Ordnern
     * und setzt die RecyclerView-Adapter für die Anzeige vor.
     */
    private void loadFolders() {
        try {
            // Must run before scanSongs so a repeated load starts from an empty song list.
            Song.getAll().clear(); // Vorherige Song-Daten löschen
            scanSongs(); // Songs neu laden

            FolderRegistry.build();
            Map albumMap = FolderRegistry.getAlbums();

            // Logging der Anzahl Einträge pro Album
            Iterator iterator = albumMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Log.i("ALBUM", ((ArrayList) entry.getValue()).size() + "");
            }

            // Groups the list that scanSongs just filled, so it must follow the scan.
            Folder.groupSongs(Song.getAll());

            folderList.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            allFolders = new ArrayList();

            HashMap folders = Folder.getFolders();
            groupFolders(folders);

            allFolders.clear();
            // allFolders gets a copy of the entries, not the same list. This lets filterFolders
            // clear visibleFolders and refill it from allFolders.
            allFolders.addAll(visibleFolders); // Grundliste zum Filtern

            // The count comes from allFolders, but binding reads visibleFolders; at this point
            // both hold the same folders in the same order.
            adapter = new FolderAdapter(getActivity(), allFolders);
            folderList.setLayoutManager(layoutManager);
            folderList.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Liest alle Musikdateien vom Gerät über den MediaStore.
     * Speichert relevante Informationen im Song-Objekt und übergibt Songs mit einer Dauer > 0 an Song.add.
     */
    void scanSongs() {
        Cursor cursor = null;
        try {
            ContentResolver resolver = requireActivity().getContentResolver();
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            // Alle Musikeinträge abfragen
            cursor = resolver.query(uri, null, null, null, null);

            // moveToNext moves to the first row. A null cursor or an empty result skips the scan
            // and leaves the song list empty.
            if (cursor != null && cursor.moveToNext()) {
                // Spaltenindizes auslesen
                int nameCol = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int idCol = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int fileCol = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                int artistCol = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int albumCol = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int sizeCol = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                int durationCol = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int dataCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                do {
                    // Songdaten extrahieren
                    long id = cursor.getLong(idCol);
                    String name = cursor.getString(nameCol);
                    String artist = cursor.getString(artistCol);
                    String album = cursor.getString(albumCol);
                    String size = cursor.getString(sizeCol);
                    long duration = cursor.getLong(durationCol);
                    String file = cursor.getString(fileCol);
                    String absolute = cursor.getString(dataCol);
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    // The last three characters of the path, e.g. "/music/a.mp3" gives "mp3" and
                    // "b.flac" gives "lac". A row with a null or shorter path is skipped and the
                    // scan goes on with the next row.
                    if (path == null || path.length() < 3) {
                        continue;
                    }
                    String ext = path.substring(path.length() - 3);

                    Song song = new Song(id, name, file, artist, album, duration, size, absolute);

                    // Erzeuge eine zusätzliche Uri für den Content-Provider
                    String pat = "/" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    song.setUri(uri.toString() + pat);

                    // Setze Felder explizit
                    song.setDuration(duration);
                    song.setSize(size);
                    song.setExtension(ext);
                    song.setId(id);
                    song.setTitle(name);
                    song.setAlbum(album);
                    song.setArtist(artist);
                    song.setPath(path);
                    song.setData(absolute);

                    // Nur Songs mit Dauer > 0 übernehmen
                    if (duration > 0L) {
                        Song.add(song); // zur globalen Songliste hinzufügen
                    }

                    // Runs for every row, including rows skipped by the duration check.
                    Song.update();

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Übernimmt alle Ordner aus einer Map in eine Liste zur Anzeige.
     */
    void groupFolders(HashMap<String, Folder> folders) {
        try {
            // A new list on each call, so the copy held in allFolders is unaffected.
            visibleFolders = new ArrayList();

            // HashMap iteration has no defined order, so folders appear unsorted.
            for (Map.Entry<String, Folder> entry : folders.entrySet()) {
                visibleFolders.add(entry.getValue());
                Log.i("Folder", entry.getValue().getSongs().size() + "");
            }
        } catch (Exception ex) {
            // On failure visibleFolders keeps the folders added before the exception.
            ex.printStackTrace();
        }
    }

    /**
     * Filtert Ordner basierend auf Suchtext und zeigt Ergebnisse in der RecyclerView an.
     */
    public void filterFolders(String textInput) {
        try {
            // Entferne alle nicht-alphanumerischen Zeichen aus dem Suchtext und wandle in Kleinbuchstaben um
            String query = textInput.replaceAll("[^\\p{L}\\p{N}]", "")
                    .toLowerCase(Locale.getDefault());

            // The adapter built earlier in this method may hold this same list, so it is empty
            // until the new adapter is set below.
            visibleFolders.clear(); // Vorherige Suchergebnisse löschen

            // A query that is empty after normalization, e.g. " -- ", shows every folder.
            if (query.length() == 0) {
                // Wenn der Suchtext leer ist, füge alle Ordner hinzu
                visibleFolders.addAll(allFolders);
            } else {
                // Iteriere durch alle Ordner, um nach passenden zu suchen
                for (Iterator it = allFolders.iterator(); it.hasNext(); ) {
                    try {
                        Folder folder = (Folder) it.next();
                        // Normalisiere auch den Inhalt des Ordnertitels
                        String folderTitle = folder.getName().replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.getDefault());

                        // Wenn der Suchtext im Titel enthalten ist, füge ihn hinzu
                        if (folderTitle.contains(query)) {
                            visibleFolders.add(folder);
                        }
                    } catch (Exception ex) {
                        // Fehlerbehandlung innerhalb der Schleife
                        ex.printStackTrace();
                    }
                }
                Collections.reverse(visibleFolders);
            }

            // Zeige Hinweis, wenn keine Ergebnisse vorhanden sind
            if (visibleFolders.size() == 0) {
                emptyView.setText(getString(R.string.no_results));
                emptyView.setVisibility(View.VISIBLE);
                folderList.setVisibility(View.GONE);
            } else {
                try {
                    emptyView.setVisibility(View.GONE);
                    folderList.setVisibility(View.VISIBLE);

                    // Neuen Adapter setzen und Layout für das Grid definieren
                    adapter = new FolderAdapter(getActivity(), visibleFolders);
                    GridLayoutManager layoutManager = new NonScrollingGridLayoutManager(getContext(), 1);
                    folderList.setLayoutManager(layoutManager);
                    folderList.setAdapter(adapter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // Fehlerbehandlung der gesamten Methode
            ex.printStackTrace();
        }
    }

    private static class NonScrollingGridLayoutManager extends GridLayoutManager {

        public NonScrollingGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public boolean canScrollVertically() {
            return false;
        }
    }

    /**
     * Adapter für die RecyclerView zur Darstellung von Ordnern.
     * Bindet die Daten an ViewHolder-Elemente.
     */
    class FolderAdapter extends RecyclerView.Adapter {

        Context context;
        public ArrayList folders;

        public FolderAdapter(Context context, ArrayList folders) {
            this.context = context;
            this.folders = folders;
        }

        /**
         * Klick auf einen Ordner – öffnet die Activity mit den enthaltenen Songs.
         */
        private void openFolder(FolderViewHolder holder, View view) {
            try {
                // Reads visibleFolders, not this adapter's folders list. A folder without a name
                // shows a toast instead of opening.
                if (((Folder) visibleFolders.get(holder.getAdapterPosition())).getName() != null) {
                    Intent intent = new Intent(getActivity(), RingtoneMakerSongsInFolderActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // The folder name travels under the extra key "movie", which the receiving
                    // activity has to read under the same key.
                    intent.putExtra("movie", ((Folder) visibleFolders.get(holder.getAdapterPosition())).getName());
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), getString(R.string.folderNameMissing), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Setzt die Beschreibung des Ordners für Accessibility.
         */
        private void setFolderDescription(TextView title, int position) {
            try {
                title.setContentDescription(((Folder) visibleFolders.get(position)).getName());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Bindet Daten an den ViewHolder und registriert Klick-Listener.
         */
        public void bindFolder(FolderViewHolder holder, int position) {
            try {
                holder.title.setText(((Folder) visibleFolders.get(holder.getAdapterPosition())).getName());
                setFolderDescription(holder.title, holder.getAdapterPosition());
                // A recycled view gets a new listener on each bind, which replaces the old one, so
                // a click acts on the holder's current entry.
                holder.container.setOnClickListener(view -> openFolder(holder, view));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_folder, parent, false);
            return new FolderViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFolder((FolderViewHolder) holder, position);
        }

        /**
         * ViewHolder-Klasse: enthält Referenzen auf UI-Elemente eines Listeneintrags.
         */
        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public LinearLayout container;

            public FolderViewHolder(View itemView) {
                super(itemView);
                // Both ids must exist in the item layout; otherwise the fields stay null and
                // binding fails inside its catch.
                this.title = (TextView) itemView.findViewById(R.id.folderName);
                this.container = (LinearLayout) itemView.findViewById(R.id.folderItem);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Erzeugt die Fragment-Ansicht, initialisiert UI-Elemente,
     * lädt die Ordner und setzt Listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_folders, container, false);

        try {
            folderList = (RecyclerView) view.findViewById(R.id.folderList);
            searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
            emptyView = (TextView) view.findViewById(R.id.emptyText);
            // folderList must be assigned before this call. loadFolders does not use searchInput, so
            // that lookup can follow.
            loadFolders(); // Ordner laden und darstellen
            searchInput = (EditText) view.findViewById(R.id.searchInput);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Listener für Texteingabe in der Suchleiste
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Dieses Event wird hier nicht verwendet
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Wird aufgerufen, wenn Text eingegeben wird – hier nicht verwendet
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nach jeder Texteingabe – hier wird die Suche verarbeitet
                try {
                    // Suchtext in Kleinbuchstaben, ohne Leerzeichen vorne/hinten
                    String query = searchInput.getText().toString()
                            .toLowerCase(Locale.getDefault()).trim();
                    // filterFolders normalizes the text again, so this lowercasing and trimming is
                    // not its only input cleanup.
                    filterFolders(query); // Filtere die sichtbaren Ordner
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Listener für Touch auf das Suchsymbol
        searchIcon.setOnTouchListener((v, event) -> onSearchTouch(v, event));

        return view;
    }

}
