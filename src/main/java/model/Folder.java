/*
 * Groups songs by the directory that holds each song's file. groupSongs rebuilds one static map
 * from scratch and getFolders returns that same live map, so a later call changes what earlier
 * callers hold.
 */
package model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The songs of one directory. groupSongs fills the shared map, keyed by the parent directory's
 * path, that getFolders returns.
 */
public class Folder {

    private static final HashMap<String, Folder> folders = new HashMap<>();

    private final String name;
    private final ArrayList<Song> songs = new ArrayList<>();

    public Folder(String name) {
        this.name = name;
    }

    public static void groupSongs(ArrayList<Song> list) {
        folders.clear();
        for (Song song : list) {
            // A null path falls back to an empty File, whose parent is null, so the song lands
            // under key "" with an empty name; /music/pop/a.mp3 gives key /music/pop and name pop.
            File parent = new File(song.getPath() != null ? song.getPath() : "").getParentFile();
            String key = parent == null ? "" : parent.getPath();
            Folder folder = folders.get(key);
            if (folder == null) {
                folder = new Folder(parent == null ? "" : parent.getName());
                folders.put(key, folder);
            }
            folder.songs.add(song);
        }
    }

    public static HashMap<String, Folder> getFolders() {
        return folders;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
