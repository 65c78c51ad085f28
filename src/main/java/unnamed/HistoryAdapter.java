package unnamed;

import android.app.Activity;

import com.zenletra.musical.model.VideoObject;

/**
 * The history list: the bookmarks' rows and menu, but a swipe takes the video out of the history
 * rather than the favourites, and the rows keep the order they were watched in.
 */
public class HistoryAdapter extends VideoAdapter {
    private VideoRepository database;

    public HistoryAdapter(Activity activity) {
        super(activity);
        database = new VideoRepository(activity);
    }

    @Override
    public void onItemDismiss(int position) {
        VideoObject video = getVideos().remove(position);
        notifyItemRemoved(position);
        video.setHistory(0);
        database.updateHistory(video);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    public interface OnHistoryClickListener extends OnItemClickListener {
    }
}
