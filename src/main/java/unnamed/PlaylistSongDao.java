/*
 * Keeps playlist membership in joinTable, one row per playlist id and song id pair, with methods
 * to add, remove, clear and test pairs. VideoDao.getPlaylistVideos joins this table to VideoTable
 * on the song id.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlaylistSongDao {
    private final SQLiteDatabase database;

    public PlaylistSongDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * The table declares no key or uniqueness, so duplicate pairs are kept out only by the check
     * inside addSong.
     */
    public static void createTable(SQLiteDatabase db) {
        final String sql = "Create Table joinTable(" +
                "playlistId integer," +
                "songId text)";
        db.execSQL(sql);
    }


    // Inserts the pair only when it is not stored yet
    public void addSong(PlaylistSong playlistSong) {
        // The song id is bound twice, once as the inserted value and once in the existence check;
        // with pair (3, "abc") already stored, the inner SELECT finds it, the outer SELECT yields
        // no row and nothing is inserted.
        String query = "INSERT INTO joinTable SELECT " + playlistSong.getPlaylistId() +
                ", ? WHERE NOT EXISTS(" +
                "SELECT * FROM joinTable WHERE playlistId = " + playlistSong.getPlaylistId() +
                " AND songId = ?)";
        database.execSQL(query, new Object[]{
                String.valueOf(playlistSong.getSongId()),
                String.valueOf(playlistSong.getSongId())
        });
    }

    public void removeSong(PlaylistSong playlistSong) {
        try {
            // Deletes every row for the pair and drops any exception, so callers get no sign of
            // failure.
            database.delete("joinTable", "playlistId = " + playlistSong.getPlaylistId() +
                    " AND songId = ?", new String[]{String.valueOf(playlistSong.getSongId())});
        } catch (Exception ignored) {
        }
    }

    public void clearPlaylist(int playlistId) {
        try {
            database.delete("joinTable", "playlistId = " + playlistId, null);
        } catch (Exception ignored) {
        }
    }

    public boolean containsSong(int playlistId, String songId) {
        PlaylistSong playlistSong = new PlaylistSong();
        String query = "SELECT * FROM joinTable WHERE playlistId = " + playlistId +
                " AND songId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(songId)});
        if (cursor.moveToFirst()) {
            playlistSong = new PlaylistSong(
                    cursor.getInt(0),
                    cursor.getString(1)
            );
        }
        cursor.close();
        // True only when a row was read back with both ids equal to the arguments; without a
        // match, the comparison runs on a PlaylistSong from the no-argument constructor.
        return playlistSong.getPlaylistId() == playlistId && playlistSong.getSongId().equals(songId);
    }
}
