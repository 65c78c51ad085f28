package unnamed;

import android.app.Activity;

/**
 * The signed-in user's YouTube playlists: the same rows and loading footer as a channel's
 * playlists.
 */
public class YoutubePlaylistAdapter extends ChannelPlaylistAdapter {

    public YoutubePlaylistAdapter(Activity activity) {
        super(activity);
    }

    public interface OnItemClickListener extends ItemClickListener {
    }
}
