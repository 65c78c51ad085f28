/*
 * Describes a playlist: its title, owning channel name and id, video count, image URL,
 * description, an update time and a selection flag, and carries these across Parcel boundaries.
 * writeToParcel and the protected Parcel constructor share one fixed field order, and CREATOR
 * calls that constructor. Neither side catches exceptions.
 */
package com.zenletra.musical.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

public class PlaylistObject implements Parcelable {
    private String title;
    private String channelName;
    private String channelId;
    private int videoCount;
    private String imageUrl;
    private String description;
    /**
     * updatedAt has no setter or getter; it stays 0 unless a value is restored from a parcel.
     */
    private long updatedAt;
    private boolean selected;

    /**
     * Every string starts empty and every number and flag at zero or false.
     */
    public PlaylistObject() {
        this.title = "";
        this.channelName = "";
        this.channelId = "";
        this.videoCount = 0;
        this.imageUrl = "";
        this.description = "";
        this.updatedAt = 0;
        this.selected = false;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Protected rather than private, so subclasses can restore from a Parcel too; the reads must
     * follow writeToParcel's order exactly or later fields receive the wrong values.
     */
    protected PlaylistObject(Parcel src) {
        title = src.readString();
        channelName = src.readString();
        channelId = src.readString();
        videoCount = src.readInt();
        imageUrl = src.readString();
        description = src.readString();
        updatedAt = src.readLong();
        // A single byte carries the flag; writeToParcel stores 1 or 0, and any nonzero byte reads
        // back as true.
        selected = src.readByte() != 0;
    }

    /**
     * The stored title may hold HTML, and this returns it as plain text, e.g. "Rock &amp; Roll"
     * becomes "Rock & Roll". The parcel carries the raw form.
     */
    public String getTitle() {
        return Html.fromHtml(title).toString();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(channelName);
        dest.writeString(channelId);
        dest.writeInt(videoCount);
        dest.writeString(imageUrl);
        dest.writeString(description);
        dest.writeLong(updatedAt);
        // Parcel has no boolean write here, so the flag becomes a byte: true is 1 and false is 0.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    /**
     * Parcelable entry point; createFromParcel delegates to the protected constructor and newArray
     * returns a typed PlaylistObject array of the requested size.
     */
    public static final Creator<PlaylistObject> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

        public PlaylistObject readFromParcel(Parcel src) {
            return new PlaylistObject(src);
        }

        public PlaylistObject[] newArrayOf(int size) {
            return new PlaylistObject[size];
        }
    };
}
