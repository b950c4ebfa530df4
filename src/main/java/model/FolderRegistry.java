/*
 * Groups songs by their album field into one static map that build clears and refills, and
 * getAlbums returns that live map. build sees only songs that Song.update has already moved into
 * getAll, and songs whose album is null share the null key.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Groups the scanned songs (Song.getAll) by album. */
public class FolderRegistry {

    private static final HashMap<String, ArrayList<Song>> albums = new HashMap<>();

    public static void build() {
        albums.clear();
        for (Song song : Song.getAll()) {
            ArrayList<Song> list = albums.get(song.album);
            if (list == null) {
                list = new ArrayList<>();
                albums.put(song.album, list);
            }
            list.add(song);
        }
    }

    public static Map<String, ArrayList<Song>> getAlbums() {
        return albums;
    }
}
