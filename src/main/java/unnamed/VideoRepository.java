/*
 * Gives callers a Context-based front for VideoDao on DatabaseManager's database: saveVideo
 * brackets the insert between beginWrite and endWrite, and the read and update methods pass
 * straight through to the DAO.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

public class VideoRepository {
    private VideoDao videoDao;
    private Context context;

    public VideoRepository(Context context) {
        this.context = context;
        videoDao = new VideoDao(DatabaseManager.getDatabase(context), context);
    }

    public void saveVideo(VideoObject video) {
        DatabaseManager.beginWrite();
        videoDao.insertVideo(video);
        DatabaseManager.endWrite();
    }

    public ArrayList<VideoObject> getFavorites() {
        return videoDao.getFavorites();
    }

    public ArrayList<VideoObject> getHistory() {
        return videoDao.getHistory();
    }

    public ArrayList<VideoObject> getPlaylistVideos(int playListId) {
        return videoDao.getPlaylistVideos(playListId);
    }

    public void updateHistory(VideoObject video) {
        videoDao.updateHistory(video);
    }

    public void updateFavorite(VideoObject video) {
        videoDao.updateFavorite(video);
    }

    /**
     * findVideo returns a blank video when nothing matches, so an empty id means the video is not
     * stored and gives false; a stored video with favorite 3 gives true, and one with 0 gives
     * false.
     */
    public boolean isFavorite(String youtubeId) {
        VideoObject video = videoDao.findVideo(youtubeId);
        if (!TextUtils.isEmpty(video.getVideoId())) {
            return video.getFavorite() > 0;
        }
        return false;
    }

    public boolean hasVideo(String youtubeId) {
        return videoDao.hasVideo(youtubeId);
    }
}
