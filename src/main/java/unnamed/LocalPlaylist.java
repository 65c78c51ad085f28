package unnamed;

/**
 * A playlist kept in the local database. remoteId is empty for a playlist that exists only here.
 */
public class LocalPlaylist {
    private int id;
    private String name;
    private String remoteId;
    private int videoCount;

    public LocalPlaylist(int id, String name, String remoteId, int videoCount) {
        this.id = id;
        this.name = name;
        this.remoteId = remoteId;
        this.videoCount = videoCount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public int getVideoCount() {
        return videoCount;
    }
}
