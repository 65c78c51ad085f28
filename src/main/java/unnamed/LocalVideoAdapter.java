/*
 * Shows a list of videos in a RecyclerView: each non-null entry becomes a row with thumbnail,
 * title, channel, age, view count and duration, and each null entry becomes a loading row with an
 * indeterminate progress bar. The caller hands over the list through setVideos, which rebinds
 * every row. getItemCount, getItemViewType and onBindViewHolder all read that same list by index,
 * so it should only change together with a notify call. A tap on a row goes to the registered
 * OnItemClickListener. The overflow button on a row opens a popup menu that shares the video, adds
 * it to a playlist, favorites or account playlist, or deletes it.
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

public class LocalVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list; it stays null until setVideos is called, and getItemCount reports zero rows in
     * that state.
     */
    private ArrayList<VideoObject> videos;
    private Activity activity;
    private VideoRepository database;
    private AppPreferences prefs;
    /**
     * getItemViewType returns these values and onCreateViewHolder matches them, so the two must
     * stay distinct.
     */
    private final int itemViewType = 0;
    private final int loadingViewType = 1;
    /**
     * Each row holder reads this field at click time, so a listener set after rows exist still
     * applies; while it is null, row taps do nothing.
     */
    OnItemClickListener listener;

    public LocalVideoAdapter(Activity activity) {
        this.activity = activity;
        this.database = new VideoRepository(activity);
        this.prefs = new AppPreferences(activity);
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * The given list itself is kept, not a copy, so later edits the caller makes to it appear only
     * after another notify call.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The loading footer is an entry too, so ten videos plus a null footer report 11 rows.
        return getVideos() == null ? 0 : getVideos().size();
    }

    // A null entry stands for the loading footer
    @Override
    public int getItemViewType(int position) {
        return getVideos().get(position) == null ? loadingViewType : itemViewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The holder class was chosen in onCreateViewHolder from getItemViewType, so it tells
        // which kind of entry sits at this position.
        if (holder instanceof LocalVideoHolder) {
            final LocalVideoHolder videoHolder = (LocalVideoHolder) holder;
            final VideoObject video = getVideos().get(position);

            videoHolder.nameText.setText(video.getTitle());
            videoHolder.authorText.setText(video.getChannelTitle());
            videoHolder.dateText.setText(AppUtils.formatTimeAgo(video.getDate()));
            String viewString;
            // Only counts above one take the plural: 2 gives "views", while 1 and 0 both give
            // "view".
            if (video.getViewCount() > 1L) {
                viewString = AppUtils.formatCompactCount(video.getViewCount()) + " views";
            } else {
                viewString = AppUtils.formatCompactCount(video.getViewCount()) + " view";
            }
            videoHolder.viewsText.setText(viewString);
            // A status containing "live" shows the dot and the LIVE label in place of a duration.
            // Both branches set the dot's visibility because a recycled row keeps whatever state
            // its previous bind left.
            if (video.getStatus().contains("live")) {
                videoHolder.dotImage.setVisibility(View.VISIBLE);
                videoHolder.durationText.setText("LIVE");
            } else {
                videoHolder.dotImage.setVisibility(View.GONE);
                videoHolder.durationText.setText(TimeFormatter.format(video.getDuration()));
            }
            // A missing thumbnail URL falls back to the placeholder set as background, with no
            // load started and the image of an earlier bind dropped.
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
            // The click listener is replaced on every bind, so a recycled row's button acts on its
            // current video. It captures the bind-time position, unlike the row tap, which reads
            // getAdapterPosition when clicked.
            videoHolder.optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVideoMenu(v, video, position);
                }
            });
        } else if (holder instanceof LocalVideoLoadingHolder) {
            LocalVideoLoadingHolder loadingHolder = (LocalVideoLoadingHolder) holder;
            // The footer has no data to bind; it only shows an indeterminate spinner.
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Views are inflated with attachToRoot false so the RecyclerView can add them itself. Any
        // type other than the two known values yields null.
        if (viewType == itemViewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_video_adapter, viewGroup, false);
            return new LocalVideoHolder(view);
        } else if (viewType == loadingViewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading_adapter, viewGroup, false);
            return new LocalVideoLoadingHolder(view);
        } else {
            return null;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Looks up the row's child views once, so each bind can set them without repeated findViewById
     * calls.
     */
    public class LocalVideoHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameText;
        TextView durationText;
        TextView authorText;
        TextView dateText;
        TextView viewsText;
        View optionView;
        ImageView dotImage;

        public LocalVideoHolder(View view) {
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
                    // getAdapterPosition gives the row's place at click time, which can differ
                    // from the bind-time position after list changes. It is -1 (NO_POSITION) while
                    // the row is being removed, and it is passed on unchanged.
                    final int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(view, position);
                    }
                }
            });
        }
    }

    public class LocalVideoLoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LocalVideoLoadingHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * A new popup is built on each tap, styled through a ContextThemeWrapper and anchored to the
     * tapped button. Handled items return true; any other id returns false.
     */
    protected void showVideoMenu(View view, final VideoObject video, final int position) {
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(activity, R.style.AppTheme_PopupOverlay), view);
        popup.getMenuInflater().inflate(R.menu.menu_item_video_local, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_share:
                        // The stored floating value is broadcast before sharing only when it is
                        // positive; zero or below skips the broadcast.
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
                        // When the user is not logged in, the login message is shown and a sign-in
                        // broadcast is sent instead of adding the video. Both paths return true,
                        // so the item counts as handled.
                        if (prefs.isLoggedIn()) {
                            PlaylistDialogs.addToAccountPlaylist(activity, video);
                        } else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.message_login), Toast.LENGTH_SHORT).show();
                            Intent intentLogin = new Intent("action.floating.music.signin.account");
                            activity.sendBroadcast(intentLogin);
                        }
                        return true;
                    // This branch passes only the activity and the video, and leaves the adapter's
                    // own list untouched.
                    case R.id.menu_delete_video:
                        PlaylistDialogs.deleteVideo(activity, video);
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

}
