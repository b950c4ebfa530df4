/*
 * Holds one audio item's metadata and lets Android pass it between components as a Parcelable.
 * writeToParcel writes the nine fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.ralrodor.ring.tone.maker.creator.media;

import android.os.Parcel;
import android.os.Parcelable;

public class Media implements Parcelable {
    public String name;
    private String path;
    public Long duration;
    public String title;
    public String artist;
    public String fileName;
    private long size;
    public String album;
    public int type;

    public Media() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads the fields
        dest.writeString(name);
        dest.writeString(path);
        // A null duration is written as 0, so after a trip through a Parcel it comes back as 0
        // rather than null.
        dest.writeLong(duration != null ? duration : 0L);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(fileName);
        dest.writeLong(size);
        dest.writeString(album);
        dest.writeInt(type);
    }

    /**
     * Android looks up this static CREATOR field to rebuild Media objects from a Parcel;
     * createFromParcel hands the work to the Parcel constructor.
     */
    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel source) {
            return new Media(source);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    /**
     * Changing the read order here without changing writeToParcel shifts every later field into
     * the wrong member.
     */
    public Media(Parcel in) {
        name = in.readString();
        path = in.readString();
        // readLong returns a primitive that is autoboxed into the Long field, so duration is never
        // null after this constructor.
        duration = in.readLong();
        title = in.readString();
        artist = in.readString();
        fileName = in.readString();
        size = in.readLong();
        album = in.readString();
        type = in.readInt();
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }


    public void setType(int type) {
        this.type = type;
    }
}
