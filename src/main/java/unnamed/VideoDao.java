/*
 * Stores video metadata in VideoTable, one row per video id, and reads it back into VideoObject
 * instances by column position. favorite and history are integer columns: any value above zero
 * puts a video in that list, and larger values sort first; the two update methods each change just
 * one of them. getPlaylistVideos joins VideoTable to joinTable, whose rows PlaylistSongDao
 * maintains, on video id equal to song id. The three list readers and findVideo close their
 * cursors in finally and swallow query errors, returning an empty or partly filled result.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

public class VideoDao {
    private final SQLiteDatabase database;
    Context context;

    public VideoDao(SQLiteDatabase database, Context context) {
        this.database = database;
        this.context = context;
    }

    public static void createTable(SQLiteDatabase db) {
        // ytId is the primary key, so a video id can have at most one row; the bracketed numbers
        // are the column positions that the readers pass to the cursor getters.
        final String sql = "Create Table VideoTable(" +
                "Id INTEGER ," + //{0}
                "name text," +   //{1}
                "author text," +    //{2}
                "image text," +    //{3}
                "ytId text PRIMARY KEY," +   //{4}
                "favorite integer," +    //{5}
                "history integer," +    //{6}
                "duration integer," +    //{7}
                "viewCount integer," +    //{8}
                "date text," +    //{9}
                "live text)";    //{10}
        db.execSQL(sql);
    }

    /**
     * Copies every column except Id from the video. Returns the new row id, or -1 when the insert
     * was skipped for an existing id or failed; to change favorite or history on a stored video,
     * use updateFavorite or updateHistory.
     */
    public long insertVideo(VideoObject video) {

        ContentValues cv = new ContentValues();
        cv.put("name", video.getTitle());
        cv.put("author", video.getChannelTitle());
        cv.put("image", video.getThumbnailUrl());
        cv.put("ytId", video.getVideoId());
        cv.put("favorite", video.getFavorite());
        cv.put("history", video.getHistory());
        cv.put("duration", video.getDuration());
        cv.put("viewCount", video.getViewCount());
        cv.put("date", video.getDate());
        cv.put("live", video.getStatus());

        // CONFLICT_IGNORE: inserting a ytId that is already
        // stored keeps the existing row, including its favorite and history values.
        return database.insertWithOnConflict("VideoTable", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }


    /**
     * Returns videos whose favorite value is above zero, highest first: stored values 5, 0 and 9
     * give the order 9, 5, with the 0 row left out. If the query throws part-way, the rows read so
     * far are returned.
     */
    public ArrayList<VideoObject> getFavorites() {
        ArrayList<VideoObject> favouriteList = new ArrayList<VideoObject>();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM VideoTable WHERE favorite > 0 ORDER BY favorite DESC";
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();
                    // Reads start at position 1 because position 0 is Id, which VideoObject is not
                    // given; positions follow the column order in createTable.
                    video.setTitle(cursor.getString(1));
                    video.setChannelTitle(cursor.getString(2));
                    video.setThumbnailUrl(cursor.getString(3));
                    video.setVideoId(cursor.getString(4));
                    video.setFavorite(cursor.getInt(5));
                    video.setHistory(cursor.getInt(6));
                    video.setDuration(cursor.getInt(7));
                    video.setViewCount(cursor.getLong(8));
                    video.setDate(cursor.getString(9));
                    video.setStatus(cursor.getString(10));
                    favouriteList.add(video);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return favouriteList;
    }

    /**
     * Same as getFavorites but filtered and sorted on history, so videos with larger history
     * values come first.
     */
    public ArrayList<VideoObject> getHistory() {
        ArrayList<VideoObject> historyList = new ArrayList<VideoObject>();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM VideoTable WHERE history > 0 ORDER BY history DESC";
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();
                    video.setTitle(cursor.getString(1));
                    video.setChannelTitle(cursor.getString(2));
                    video.setThumbnailUrl(cursor.getString(3));
                    video.setVideoId(cursor.getString(4));
                    video.setFavorite(cursor.getInt(5));
                    video.setHistory(cursor.getInt(6));
                    video.setDuration(cursor.getInt(7));
                    video.setViewCount(cursor.getLong(8));
                    video.setDate(cursor.getString(9));
                    video.setStatus(cursor.getString(10));
                    historyList.add(video);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return historyList;
    }

    public ArrayList<VideoObject> getPlaylistVideos(int playlistId) {
        ArrayList<VideoObject> playlistVideoList = new ArrayList<VideoObject>();
        Cursor cursor = null;
        try {
            // The inner join keeps only songs that also have a VideoTable row, so a playlist entry
            // whose song id was never saved as a video is left out. The joined row lists
            // VideoTable's columns first, which is why positions 0 to 10 read the same as in the
            // other readers.
            String query = "SELECT * FROM VideoTable INNER JOIN joinTable " +
                    "ON ytId = songId WHERE playlistId = " + playlistId +
                    " ORDER BY Id ASC";
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject video = new VideoObject();
                    video.setTitle(cursor.getString(1));
                    video.setChannelTitle(cursor.getString(2));
                    video.setThumbnailUrl(cursor.getString(3));
                    video.setVideoId(cursor.getString(4));
                    video.setFavorite(cursor.getInt(5));
                    video.setHistory(cursor.getInt(6));
                    video.setDuration(cursor.getInt(7));
                    video.setViewCount(cursor.getLong(8));
                    video.setDate(cursor.getString(9));
                    video.setStatus(cursor.getString(10));
                    // column 11 is playlistId from joinTable
                    video.setPlaylistId(cursor.getInt(11));
                    playlistVideoList.add(video);
                } while (cursor.moveToNext());
            }


        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return playlistVideoList;
    }

    //update history video
    public int updateHistory(VideoObject video) {
        // Writes only the history column for the row with this video id and returns the number of
        // rows changed: 0 when the id is not stored, else 1 because ytId is the primary key.
        ContentValues values = new ContentValues();
        values.put("history", video.getHistory());
        return database.update("VideoTable", values,
                "ytId = ?",
                new String[]{String.valueOf(video.getVideoId())});
    }

    /**
     * Same as updateHistory for the favorite column; the other columns are left as they are.
     */
    public int updateFavorite(VideoObject video) {
        ContentValues values = new ContentValues();
        values.put("favorite", video.getFavorite());
        return database.update("VideoTable", values,
                "ytId = ?",
                new String[]{String.valueOf(video.getVideoId())});
    }

    //find video
    public VideoObject findVideo(String youtubeId) {
        // On no match or a failed query, the blank VideoObject is returned;
        // VideoRepository.isFavorite detects this by its empty video id.
        VideoObject video = new VideoObject();
        Cursor cursor = null;
        try {
            // The id is matched exactly, so only that video's row is read.
            String query = "SELECT * FROM VideoTable where ytId " +
                    "= ?";
            cursor = database.rawQuery(query, new String[]{youtubeId});
            if (cursor.moveToFirst()) {
                video.setTitle(cursor.getString(1));
                video.setChannelTitle(cursor.getString(2));
                video.setThumbnailUrl(cursor.getString(3));
                video.setVideoId(cursor.getString(4));
                video.setFavorite(cursor.getInt(5));
                video.setHistory(cursor.getInt(6));
                video.setDuration(cursor.getInt(7));
                video.setViewCount(cursor.getLong(8));
                video.setDate(cursor.getString(9));
                video.setStatus(cursor.getString(10));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return video;
    }

    /**
     * True when the exact-id query returns any row, which for the primary key means exactly one;
     * unlike findVideo, a query error is not caught here.
     */
    public boolean hasVideo(String youtubeId) {
        // Uses the same exact match as findVideo.
        String query = "SELECT * FROM VideoTable where ytId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{youtubeId});
        try {
            return (cursor != null && cursor.getCount() > 0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


}
