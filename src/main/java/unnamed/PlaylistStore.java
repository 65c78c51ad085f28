package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The local playlists, in playlistTable. Their ids are the playlistId of joinTable.
 */
public class PlaylistStore {
    private final SQLiteDatabase database;

    public PlaylistStore(Context context) {
        database = DatabaseManager.getDatabase(context);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("Create Table playlistTable(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name text," +
                "remoteId text," +
                "videoCount integer)");
    }

    /**
     * Playlists in the order they were added.
     */
    public ArrayList<LocalPlaylist> getPlaylists() {
        ArrayList<LocalPlaylist> playlists = new ArrayList<LocalPlaylist>();
        Cursor cursor = database.rawQuery("SELECT id, name, remoteId, videoCount FROM playlistTable ORDER BY id ASC", null);
        try {
            while (cursor.moveToNext()) {
                playlists.add(new LocalPlaylist(cursor.getInt(0), cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return playlists;
    }

    /**
     * Stores a new playlist and returns its id.
     */
    public int addPlaylist(LocalPlaylist playlist) {
        ContentValues values = new ContentValues();
        values.put("name", playlist.getName());
        values.put("remoteId", playlist.getRemoteId());
        values.put("videoCount", playlist.getVideoCount());
        return (int) database.insert("playlistTable", null, values);
    }

    /**
     * Stores the remote id and video count of the playlist with the same id. The name is set
     * when the playlist is added and stays.
     */
    public void updatePlaylist(LocalPlaylist playlist) {
        ContentValues values = new ContentValues();
        values.put("remoteId", playlist.getRemoteId());
        values.put("videoCount", playlist.getVideoCount());
        database.update("playlistTable", values, "id = ?", new String[]{String.valueOf(playlist.getId())});
    }
}
