package unnamed;

/**
 * One row of joinTable: a video id (songId) in a local playlist (playlistId).
 */
public class PlaylistSong {
    private int playlistId;
    private String songId;

    public PlaylistSong() {
        this(0, "");
    }

    public PlaylistSong(int playlistId, String songId) {
        this.playlistId = playlistId;
        this.songId = songId;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public String getSongId() {
        return songId;
    }
}
