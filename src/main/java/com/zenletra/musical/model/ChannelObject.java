/*
 * Holds one channel's title, URL, id, subscriber count, type, banner URL and owner, and moves it
 * between components as a Parcelable. CREATOR rebuilds an instance through the private Parcel
 * constructor, which reads the fields in the order writeToParcel writes them. Both directions
 * catch and print exceptions instead of letting them propagate.
 */
package com.zenletra.musical.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelObject implements Parcelable {

    public String title;
    public String url;
    public String channelId;
    public long subscribers;
    /**
     * type and owner have setters but no getters in this class, so the only code here that reads
     * them is writeToParcel.
     */
    private int type;
    private String bannerUrl;
    private String owner;

    /**
     * Strings start empty rather than null and numbers at zero, so getters return "" or 0 until a
     * setter stores something else.
     */
    public ChannelObject() {
        this.title = "";
        this.url = "";
        this.channelId = "";
        this.subscribers = 0;
        this.type = 0;

        this.bannerUrl = "";
        this.owner = "";

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public long getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(long subscribers) {
        this.subscribers = subscribers;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }


    /**
     * Android looks up this static CREATOR field to rebuild objects from a Parcel;
     * createFromParcel and newArray forward to typed helpers, so callers get ChannelObject and
     * ChannelObject[] even though the Creator is declared raw.
     */
    public static final Creator<ChannelObject> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

        public ChannelObject[] newArrayOf(int size) {
            return new ChannelObject[size];
        }

        public ChannelObject readFromParcel(Parcel src) {
            return new ChannelObject(src);
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and numbers and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is title, channelId, url, subscribers, type, bannerUrl, owner, and the
        // Parcel constructor must read in exactly this order. Any exception is printed and
        // swallowed, which can leave a partly written parcel.
        try {
            dest.writeString(title);
            dest.writeString(channelId);
            dest.writeString(url);
            dest.writeLong(subscribers);
            dest.writeInt(type);

            dest.writeString(bannerUrl);
            dest.writeString(owner);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Private, so CREATOR is the only way to build an instance from a Parcel.
     */
    private ChannelObject(Parcel src) {
        // start from the defaults so a failed read leaves them in place
        this();

        try {
            this.title = src.readString();
            this.channelId = src.readString();
            this.url = src.readString();
            // subscribers is read as a long and type as an int, mirroring writeLong and writeInt;
            // a width mismatch would shift every field read after it.
            this.subscribers = src.readLong();
            this.type = src.readInt();
            this.bannerUrl = src.readString();
            this.owner = src.readString();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
