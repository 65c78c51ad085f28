/*
 * Shows videos in a RecyclerView: each non-null entry becomes a row with thumbnail, title, author,
 * age, view count and duration, and each null entry becomes a loading row. setVideos replaces the
 * list and addVideos appends to it, and both rebind every row. Counting, view types and binding
 * read the same list by index. A row tap is passed to the VideoItemClickListener. The overflow
 * button on a row opens a menu that shares the video or adds it to a playlist, favorites or an
 * account playlist.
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

public class VideoAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list; it is null until setVideos, and getItemCount treats that as zero rows.
     */
    private ArrayList<VideoObject> videos;
    private Activity activity;
    private VideoRepository database;
    private AppPreferences prefs;
    private final int itemViewType = 0;
    private final int loadingViewType = 1;
    /**
     * Holders read this field when a row is tapped, so setting it after rows exist still works;
     * while it is null, taps are ignored.
     */
    VideoItemClickListener listener;

    public VideoAdapter2(Activity activity) {
        this.activity = activity;
        this.database = new VideoRepository(activity);
        this.prefs = new AppPreferences(activity);
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Adds to the current list in place, so setVideos must have supplied a non-null list first,
     * and the caller's list grows with it.
     */
    public void addVideos(ArrayList<VideoObject> videos) {
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null footer is an entry like any other, so 30 videos plus a footer report 31 rows.
        return getVideos() == null ? 0 : getVideos().size();
    }

    // A null entry stands for the loading footer
    @Override
    public int getItemViewType(int position) {
        return getVideos().get(position) == null ? loadingViewType : itemViewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The holder class was chosen in onCreateViewHolder from this position's view type, which
        // selects the branch here.
        if (holder instanceof VideoHolder) {
            final VideoHolder videoHolder = (VideoHolder) holder;
            final VideoObject video = getVideos().get(position);

            videoHolder.nameText.setText(video.getTitle());
            videoHolder.authorText.setText(video.getAuthor());
            videoHolder.dateText.setText(AppUtils.formatTimeAgo(video.getDate()));
            String viewString;
            // The plural applies only above one: 5 gives "views", while 1 and 0 both give "view".
            if (video.getViewCount() > 1L) {
                viewString = AppUtils.formatCompactCount(video.getViewCount()) + " views";
            } else {
                viewString = AppUtils.formatCompactCount(video.getViewCount()) + " view";
            }
            videoHolder.viewsText.setText(viewString);
            // Any status containing "live" shows the dot and the LIVE label instead of the
            // duration. Both branches set the dot's visibility, since recycled rows keep their
            // previous state.
            if (video.getStatus().contains("live")) {
                videoHolder.dotImage.setVisibility(View.VISIBLE);
                videoHolder.durationText.setText("LIVE");
            } else {
                videoHolder.dotImage.setVisibility(View.GONE);
                videoHolder.durationText.setText(TimeFormatter.format(video.getDuration()));
            }
            // An empty or null thumbnail URL gets the placeholder as background, and no load is
            // made; the image of an earlier bind is dropped.
            if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
                Picasso.with(activity)
                        .load(video.getThumbnailUrl())
                        .placeholder(R.drawable.thumb_no_fill_image)
                        .error(R.drawable.thumb_no_fill_image)
                        .into(videoHolder.thumbView);
            } else {
                Picasso.with(activity).cancelRequest(videoHolder.thumbView);
                videoHolder.thumbView.setImageDrawable(null);
                videoHolder.thumbView.setBackgroundResource(R.drawable.thumb_no_fill_image);
            }
            // Set again on every bind so a recycled row's button targets its current video. It
            // captures the bind-time position, while row taps use getAdapterPosition at click
            // time.
            videoHolder.optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVideoMenu(v, video, position);
                }
            });
        } else if (holder instanceof VideoLoadingHolder) {
            VideoLoadingHolder loadingHolder = (VideoLoadingHolder) holder;
            // The loading footer binds no data and only makes its spinner indeterminate.
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Views are inflated with attachToRoot false so the RecyclerView adds them; an unexpected
        // type gives null.
        if (viewType == itemViewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_video_adapter, viewGroup, false);
            return new VideoHolder(view);
        } else if (viewType == loadingViewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading_adapter, viewGroup, false);
            return new VideoLoadingHolder(view);
        } else {
            return null;
        }
    }

    public void setOnItemClickListener(VideoItemClickListener listener) {
        this.listener = listener;
    }

    public interface VideoItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Looks up the row's child views once, so binding reuses them.
     */
    public class VideoHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameText;
        TextView durationText;
        TextView authorText;
        TextView dateText;
        TextView viewsText;
        View optionView;
        ImageView dotImage;

        public VideoHolder(View view) {
            super(view);
            thumbView = (ImageView) view.findViewById(R.id.img_thumb);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            authorText = (TextView) view.findViewById(R.id.txt_author);
            viewsText = (TextView) view.findViewById(R.id.txt_view);
            durationText = (TextView) view.findViewById(R.id.txt_duration);
            dateText = (TextView) view.findViewById(R.id.txt_date);
            optionView = view.findViewById(R.id.btn_option);
            dotImage = (ImageView) itemView.findViewById(R.id.img_dot);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition reflects the row's place at click time and is -1
                    // (NO_POSITION) during removal; it is passed on without a check.
                    final int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(view, position);
                    }
                }
            });
        }
    }

    public class VideoLoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public VideoLoadingHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * A new popup is built on each tap, styled through a ContextThemeWrapper and anchored to the
     * button. Handled ids return true, and any other returns false.
     */
    protected void showVideoMenu(View view, final VideoObject video, final int position) {
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(activity, R.style.AppTheme_PopupOverlay), view);
        popup.getMenuInflater().inflate(R.menu.menu_item_video, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_share:
                        // Broadcasts the stored floating value before sharing only when it is
                        // positive; zero or less skips the broadcast.
                        if (prefs.getShowFloat() > 0) {
                            Intent intentHeadShow = new Intent("action.INTENT_FLOAT_SHOW");
                            intentHeadShow.putExtra("showFloat", prefs.getShowFloat());
                            activity.sendBroadcast(intentHeadShow);
                        }
                        AppUtils.shareVideo(activity, video);
                        return true;
                    case R.id.menu_add_playlist:
                        PlaylistDialogs.addToPlaylist(activity, video);
                        return true;
                    case R.id.menu_add_favorite:
                        PlaylistDialogs.addToFavorites(activity, video);
                        return true;
                    case R.id.menu_add_account_playlist:
                        // Without a login, the user gets the login message and a sign-in broadcast
                        // instead of the add dialog. Either way the item returns true, so it is
                        // treated as handled.
                        if (prefs.isLoggedIn()) {
                            PlaylistDialogs.addToAccountPlaylist(activity, video);
                        } else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.message_login), Toast.LENGTH_SHORT).show();
                            Intent intentLogin = new Intent("action.floating.music.signin.account");
                            activity.sendBroadcast(intentLogin);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

}
