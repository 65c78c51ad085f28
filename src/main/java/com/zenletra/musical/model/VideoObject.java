/*
 * Holds one video's metadata, such as id, title, channel, dates, counts and like state, along with
 * int-valued favorite, history and position entries. It passes fifteen of its twenty-four fields
 * through a Parcel. After a round trip, duration, thumbnailUrl, channelTitle, description,
 * viewCount, dislikeCount, subscriptionId, tags and playlistId come back at their constructor
 * values. Both directions catch and print exceptions, so a read that fails midway leaves the
 * fields read so far and defaults for the rest.
 */
package com.zenletra.musical.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable video record. Most strings default to empty, but date defaults to "0" and status
 * and likeState to "none".
 */
public class VideoObject implements Parcelable {

    private String videoId;
    private String title;
    private String publishedAt;
    private String author;
    private String category;
    /**
     * duration is set here and read through getDuration, but it is not parceled.
     */
    private long duration;
    private String thumbnailUrl;
    private String channelTitle;
    private String likeState;
    private String description;
    private String date;
    private long viewCount;
    private long dislikeCount;

    private String status;
    private String channelId;
    private String subscriptionId;
    /**
     * displayName has a setter but no getter; outside this class it is visible only through the
     * parcel.
     */
    private String displayName;
    private long timestamp;
    private int type;
    /**
     * favorite and history are ints, not booleans, and travel through writeInt and readInt, so any
     * int value survives the parcel.
     */
    private int favorite;
    private int history;
    private int position;
    /**
     * tags and playlistId are not written to the parcel, so a copy rebuilt by CREATOR has tags ""
     * and playlistId 0.
     */
    private String tags;
    private int playlistId;

    /**
     * playlistId is not assigned here and keeps Java's default of 0. Some fields are assigned
     * twice with the same value, so the order of those lines makes no difference.
     */
    public VideoObject() {
        this.videoId = "";
        this.title = "";
        this.publishedAt = "";
        this.author = "";
        this.timestamp = 0;
        this.type = 0;
        this.category = "";
        this.duration = 0;
        this.thumbnailUrl = "";
        this.channelTitle = "";
        this.description = "";
        this.date = "0";
        this.viewCount = 0;
        this.dislikeCount = 0;
        this.favorite = 0;
        this.history = 0;
        this.position = 0;
        this.status = "none";
        this.channelId = "";
        this.channelTitle = "";
        this.description = "";
        this.duration = 0;
        this.thumbnailUrl = "";
        this.subscriptionId = "";
        this.displayName = "";
        this.likeState = "none";
        this.tags = "";

    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getViewCount() {
        return viewCount;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    public long getDislikeCount() {
        return dislikeCount;
    }

    public void setDislikeCount(long dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }


    public void setTags(String tags) {
        this.tags = tags;
    }


    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public String getLikeState() {
        return likeState;
    }

    public void setLikeState(String likeState) {
        this.likeState = likeState;
    }

    /**
     * Returns the stored int as it is; this class gives no meaning to particular values.
     */
    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public int getHistory() {
        return history;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    /**
     * Returns 0 because only strings and numbers are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // timestamp is written as a long and type, favorite, history and position as ints; the
        // reader must use the same widths at the same positions.
        try {
            // The field order here defines the wire format and must match the Parcel constructor
            // exactly: videoId, title, publishedAt, author, timestamp, type, category, date,
            // favorite, history, position, channelId, displayName, likeState, status.
            dest.writeString(videoId);
            dest.writeString(title);
            dest.writeString(publishedAt);
            dest.writeString(author);
            dest.writeLong(timestamp);
            dest.writeInt(type);
            dest.writeString(category);
            dest.writeString(date);
            dest.writeInt(favorite);
            dest.writeInt(history);
            dest.writeInt(position);


            dest.writeString(channelId);
            dest.writeString(displayName);
            dest.writeString(likeState);
            dest.writeString(status);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parcelable entry point; createFromParcel delegates to the private Parcel constructor and
     * newArray returns a typed VideoObject array of the requested size.
     */
    public static final Creator<VideoObject> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

        public VideoObject[] newArrayOf(int size) {
            return new VideoObject[size];
        }

        public VideoObject readFromParcel(Parcel src) {
            return new VideoObject(src);
        }
    };


    /**
     * Private, so only CREATOR can build a VideoObject from a Parcel.
     */
    private VideoObject(Parcel src) {
        // fields not stored in the parcel keep their defaults
        this();

        try {
            this.videoId = src.readString();
            this.title = src.readString();
            this.publishedAt = src.readString();
            this.author = src.readString();
            // A long here pairs with writeLong(timestamp); reading an int instead would misalign
            // category and every string after it.
            this.timestamp = src.readLong();
            this.type = src.readInt();
            this.category = src.readString();
            this.date = src.readString();
            this.favorite = src.readInt();
            this.history = src.readInt();
            this.position = src.readInt();

            this.channelId = src.readString();
            this.displayName = src.readString();
            this.likeState = src.readString();
            this.status = src.readString();


        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
