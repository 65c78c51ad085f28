/*
 * Drives a video RecyclerView that can be reordered and swiped: as an ItemTouchAdapter it removes
 * a row in onItemDismiss and exchanges rows in onItemMove. A null entry becomes a loading row;
 * every other row shows title, channel, age, view count, duration or LIVE and a Picasso thumbnail,
 * plus an option button opening a popup menu for share, playlists, favourites, account playlist
 * and removal. Each VideoObject's favorite value is set to 0 on dismissal and traded between
 * videos on a move, every change saved through VideoRepository.updateFavorite. AppPreferences
 * supplies the login state and float setting the menu reads.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {
    OnItemClickListener listener;
    private Activity activity;
    /**
     * Read on menu clicks for the float setting and login state.
     */
    private AppPreferences session;
    /**
     * Receives every favorite-value change from dismissals and moves.
     */
    private VideoRepository database;

    private ArrayList<VideoObject> videos;
    /**
     * getItemViewType returns these and onCreateViewHolder matches on them.
     */
    private final int itemType = 0;
    private final int loadingType = 1;

    /**
     * Builds its repository and preferences from the activity; videos stay null, so the count is 0
     * until setVideos.
     */
    public VideoAdapter(Activity activity) {
        this.activity = activity;
        this.database = new VideoRepository(activity);
        this.session = new AppPreferences(activity);
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView asks only for positions below getItemCount, so the list is non-null here.
        return getVideos().get(position) == null ? loadingType : itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // Final so the option-button listener below can capture it.
            final VideoObject video = this.getVideos().get(position);
            // The fields are those VideoDao stores: channel title, published date, view count,
            // duration and thumbnail URL.
            videoHolder.titleText.setText(video.getTitle());
            videoHolder.authorText.setText(video.getChannelTitle());
            videoHolder.dateText.setText(AppUtils.formatTimeAgo(video.getDate()));

            String views = "";
            // Counts of 0 and 1 take the singular: 1 gives the compact form of 1 plus " view",
            // while 2 or more take " views".
            if (video.getViewCount() > 1) {
                views = AppUtils.formatCompactCount(video.getViewCount()) + " views";
            } else views = AppUtils.formatCompactCount(video.getViewCount()) + " view";
            videoHolder.viewsText.setText(views);

            // Any status holding "live" as a substring counts as live; a null status throws
            // NullPointerException.
            if (video.getStatus().contains("live")) {
                videoHolder.dotImage.setVisibility(View.VISIBLE);
                videoHolder.durationText.setText("LIVE");
            } else {
                videoHolder.dotImage.setVisibility(View.GONE);
                videoHolder.durationText.setText(TimeFormatter.format(video.getDuration()));
            }

            if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
                Picasso.with(activity).load(video.getThumbnailUrl())
                        .placeholder(R.drawable.thumb_no_fill_image)
                        .error(R.drawable.thumb_no_fill_image)
                        .into(videoHolder.thumbnail);
            } else {
                // Cancels a load left from the video this recycled row showed before, then clears
                // its image so only the background fallback shows.
                Picasso.with(activity).cancelRequest(videoHolder.thumbnail);
                videoHolder.thumbnail.setImageDrawable(null);
                videoHolder.thumbnail.setBackgroundResource(R.drawable.thumb_no_fill_image);
            }

            // Set on each bind so the menu acts on the video now in this row, not the one a
            // recycled holder showed earlier.
            videoHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(view, video);
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    protected void showPopupMenu(View view, final VideoObject video) {
        // Wraps the activity in the popup overlay theme so the menu takes that style.
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(activity, R.style.AppTheme_PopupOverlay), view);
        popup.getMenuInflater().inflate(R.menu.menu_item_video_local, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.menu_share: {
                        // Only a positive float setting sends the broadcast, which carries that
                        // value as showFloat, before the share starts.
                        if (session.getShowFloat() > 0) {
                            Intent intentShowFloat = new Intent("action.INTENT_FLOAT_SHOW");
                            intentShowFloat.putExtra("showFloat", session.getShowFloat());
                            activity.sendBroadcast(intentShowFloat);
                        }
                        AppUtils.shareVideo(activity, video);

                    }
                    return true;

                    case R.id.menu_add_playlist: {
                        PlaylistDialogs.addToPlaylist(activity, video);
                    }
                    return true;

                    case R.id.menu_add_favorite: {
                        PlaylistDialogs.addToFavorites(activity, video);
                    }
                    return true;

                    case R.id.menu_add_account_playlist: {
                        // Signed-out users get a toast and a sign-in broadcast instead of the
                        // dialog.
                        if (session.isLoggedIn()){
                            PlaylistDialogs.addToAccountPlaylist(activity, video);
                        }else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.message_login), Toast.LENGTH_SHORT).show();
                            activity.sendBroadcast(new Intent("action.floating.music.signin.account"));
                        }
                    }
                    return true;
                    case R.id.menu_delete_video: {

                        // The same as a swipe: onItemDismiss takes the video out of this list
                        // (the favourites here, the history in HistoryAdapter), then the broadcast.
                        onItemDismiss(getVideos().indexOf(video));
                        activity.sendBroadcast(new Intent("action.ACTION_REFESH_BOOKMARKS"));
                        return true;
                    }
                    default:
                        break;
                }
                // Items not listed return false, reporting the click as unhandled.
                return false;
            }
        });

        popup.show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == itemType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_video_adapter_drag, parent, false);
            return new VideoViewHolder(view);
        } else if (viewType == loadingType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading_adapter, parent, false);
            return new LoadingViewHolder(view);
        }

        // Reached only for types getItemViewType never returns.
        return null;
    }
    @Override
    public void onItemDismiss(int position) {
        // The video is read before removal so its favorite can be zeroed and saved after the row
        // is gone; position must be a valid index.
        final VideoObject video = this.getVideos().get(position);
        this.getVideos().remove(position);
        // notifyItemRemoved animates just this row instead of redrawing the whole list.
        notifyItemRemoved(position);

        video.setFavorite(0);
        database.updateFavorite(video);
    }
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Collections.swap exchanges only the two entries; rows between them keep their places.
        java.util.Collections.swap(getVideos(), fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        // This runs after the swap, so the video at oldPosition is the one that was at toPosition.
        // Example: A at 2 with favorite 5 and B at 3 with favorite 7; dragging A to 3 leaves A with 7
        // and B with 5.
        updatePositions(fromPosition, toPosition);
        return true;
    }

    // Exchanges the stored order values step by step between the two positions and saves them.
    public void updatePositions(int oldPosition, int newPosition) {
        // Does nothing for a null or empty list.
        if (getVideos() != null && getVideos().size() > 0) {
            VideoObject movedVideo = this.getVideos().get(oldPosition);

            // Moving up: walk from just above oldPosition down to newPosition, each step giving
            // movedVideo the partner's value and the partner movedVideo's former value, saving the
            // partner at once.
            if (oldPosition > newPosition) {
                for (int index = oldPosition - 1; index >= newPosition; index--) {
                    int movedOrder = movedVideo.getFavorite();
                    VideoObject partner = getVideos().get(index);
                    int partnerOrder = partner.getFavorite();
                    movedVideo.setFavorite(partnerOrder);
                    partner.setFavorite(movedOrder);
                    database.updateFavorite(partner);
                }
            } else {
                // Moving down or staying put: e.g. oldPosition 1 with value 10, values 20, 30, 40
                // at 2 to 4, newPosition 4: the steps leave 2 with 10, 3 with 20, 4 with 30 and
                // movedVideo with 40. Equal positions skip the loop.
                for (int index = oldPosition + 1; index <= newPosition; index++) {
                    int movedOrder = movedVideo.getFavorite();
                    VideoObject partner = getVideos().get(index);
                    int partnerOrder = partner.getFavorite();
                    movedVideo.setFavorite(partnerOrder);
                    partner.setFavorite(movedOrder);
                    database.updateFavorite(partner);
                }
            }

            // Saved once after the loop, holding the value from the last partner.
            database.updateFavorite(movedVideo);

        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView titleText;
        TextView authorText;
        TextView viewsText;
        TextView durationText;
        TextView dateText;
        View optionButton;
        ImageView dotImage;
        public VideoViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
            this.titleText = (TextView) view.findViewById(R.id.txt_name);
            this.authorText = (TextView) view.findViewById(R.id.txt_author);
            this.viewsText = (TextView) view.findViewById(R.id.txt_view);
            this.durationText = (TextView) view.findViewById(R.id.txt_duration);
            this.dateText = (TextView) view.findViewById(R.id.txt_date);
            this.optionButton = view.findViewById(R.id.btn_option);
            // itemView is the same view passed to super.
            dotImage = (ImageView) itemView.findViewById(R.id.img_dot);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be RecyclerView.NO_POSITION (-1) while the row is being removed or not
                    // yet laid out; the listener receives it unchanged.
                    int pos = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(view, pos);
                    }
                }
            });
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
