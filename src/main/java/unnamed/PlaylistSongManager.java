/*
 * Gives playlist-membership calls a Context-based entry point: each method builds a new
 * PlaylistSongDao on DatabaseManager's database and delegates to it, so no DAO state is kept
 * between calls.
 */
package unnamed;

import android.content.Context;

public class PlaylistSongManager {
    private Context context;

    public PlaylistSongManager(Context context) {
        this.context = context;
    }

    /**
     * Clearing and removal run without the write bracket, and the DAO swallows their exceptions.
     */
    public void clearPlaylist(int playlistId) {
        new PlaylistSongDao(DatabaseManager.getDatabase(context)).clearPlaylist(playlistId);
    }

    public void removeSong(PlaylistSong playlistSong) {
        new PlaylistSongDao(DatabaseManager.getDatabase(context)).removeSong(playlistSong);
    }

    public void addSong(PlaylistSong playlistSong) {
        PlaylistSongDao dao = new PlaylistSongDao(DatabaseManager.getDatabase(context));
        // Only addSong is wrapped in beginWrite/endWrite. endWrite runs even when the insert
        // throws, so the write is never left open.
        DatabaseManager.beginWrite();
        try {
            dao.addSong(playlistSong);
        } finally {
            DatabaseManager.endWrite();
        }
    }

    public boolean containsSong(int playlistId, String songId) {
        return new PlaylistSongDao(DatabaseManager.getDatabase(context)).containsSong(playlistId, songId);
    }
}
