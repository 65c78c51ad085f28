package unnamed;

import android.app.Activity;

import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

/**
 * The signed-in user's YouTube videos (what to watch, uploads, likes): the online video rows with
 * their loading footer.
 */
public class YoutubeVideoAdapter extends VideoAdapter2 {

    public YoutubeVideoAdapter(Activity activity) {
        super(activity);
    }

    /** The keyword names the list the videos come from; their rows are drawn alike. */
    public void setVideos(ArrayList<VideoObject> videos, String keyword) {
        setVideos(videos);
    }
}
