/*
 * Carries one audio track's metadata: id, title, like count, artist, album, artwork and thumbnail
 * URLs, track number, date added, stream and share URLs, duration and a favorite flag. It passes
 * them between components as a Parcelable. Unlike the other models, its no-argument constructor
 * assigns nothing, so strings start null and numbers zero until setters run. writeToParcel writes
 * all thirteen fields, and the public Parcel constructor, called by CREATOR, reads them back in
 * the same order without catching exceptions.
 */
package com.zenletra.musical.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TrackObject implements Parcelable {

    private long trackId;
    private String title;
    private long likeCount;
    private String artist;
    /**
     * album and thumbnail have setters but no getters here; only writeToParcel reads them.
     */
    private String album;
    private String artworkUrl;
    private String thumbnail;
    private int trackNumber;
    private long dateAdded;
    private String streamUrl;
    private String shareUrl;
    private long duration;
    private boolean favorite;

    /**
     * Must be declared explicitly because the class also has a Parcel constructor, and Java
     * generates no default constructor when another one exists.
     */
    public TrackObject() {

    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public String getArtist() {
        return artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public void setArtworkUrl(String artworkUrl) {
        this.artworkUrl = artworkUrl;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int describeContents() {
        // Returns 0 since no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: trackId, title, likeCount, artist, album, artworkUrl,
        // thumbnail, trackNumber, dateAdded, streamUrl, shareUrl, duration, favorite. The Parcel
        // constructor reads in the same order.
        dest.writeLong(trackId);
        dest.writeString(title);
        dest.writeLong(likeCount);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(artworkUrl);
        dest.writeString(thumbnail);
        dest.writeInt(trackNumber);
        dest.writeLong(dateAdded);
        dest.writeString(streamUrl);
        dest.writeString(shareUrl);
        dest.writeLong(duration);
        // The boolean is sent as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (favorite ? 1 : 0));
    }

    /**
     * Parcelable entry point; createFromParcel delegates to the Parcel constructor and newArray
     * returns a typed TrackObject array of the requested size.
     */
    public static final Creator<TrackObject> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

        public TrackObject[] newArrayOf(int size) {
            return new TrackObject[size];
        }

        public TrackObject readFromParcel(Parcel src) {
            return new TrackObject(src);
        }
    };

    /**
     * Public, so other code can also build a track straight from a Parcel positioned at the start
     * of these fields. The reads go long, String, long, four Strings, int, long, two Strings,
     * long, byte, matching writeToParcel; one type mismatch shifts every later field.
     */
    public TrackObject(Parcel src) {
        trackId = src.readLong();
        title = src.readString();
        likeCount = src.readLong();
        artist = src.readString();
        album = src.readString();
        artworkUrl = src.readString();
        thumbnail = src.readString();
        trackNumber = src.readInt();
        dateAdded = src.readLong();
        streamUrl = src.readString();
        shareUrl = src.readString();
        duration = src.readLong();
        // Any nonzero byte restores favorite as true.
        favorite = src.readByte() != 0;
    }
}
