/*
 * Each Song is a mutable record with public fields, so values can be set through the setters or
 * directly; the two static lists are shared across the whole process.
 */
package model;

import java.util.ArrayList;

/**
 * One audio file read from MediaStore. The static list holds the songs of the latest scan:
 * add queues a song and update moves the queued songs into the list that getAll returns.
 */
public class Song {

    /**
     * The live list handed out by getAll; it grows only through update, which appends and never
     * clears it.
     */
    private static final ArrayList<Song> all = new ArrayList<>();
    /**
     * Songs added since the last update, held in arrival order.
     */
    private static final ArrayList<Song> pending = new ArrayList<>();

    public long id;
    public String name;
    public String displayName;
    public String title;
    public String artist;
    public String album;
    public long duration;
    public String size;
    public String data;
    public String path;
    public String uri;
    public String extension;
    public int type;

    public Song() {
    }

    /**
     * Leaves title, path, uri, extension and type at their defaults; a null path files the song
     * under the empty key in Folder.groupSongs.
     */
    public Song(long id, String name, String displayName, String artist, String album, long duration, String size, String data) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.size = size;
        this.data = data;
    }

    public static ArrayList<Song> getAll() {
        return all;
    }

    public static void add(Song song) {
        pending.add(song);
    }

    /**
     * Appends in queue order, then empties the queue, so a second update with no add in between
     * changes nothing.
     */
    public static void update() {
        all.addAll(pending);
        pending.clear();
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }

    public String getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Stores the number as decimal text, so 2048 becomes "2048" and reads back through getSize as
     * a String.
     */
    public void setSize(int size) {
        this.size = String.valueOf(size);
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
