/*
 * Shows audio tracks in a RecyclerView: each non-null entry becomes a row with artwork, title,
 * artist, like count and duration, and each null entry becomes a loading row. The list is set with
 * setTracks or extended with addTracks, and both rebind every row. Counting, view types and
 * binding all read that list by index. The row whose track id equals the playing id stored in
 * AppPreferences shows a looping frame animation. A row tap goes to the OnItemClickListener, and
 * the overflow button opens a menu that shares the track or passes its position and the list to
 * AppUtils.broadcastTrackClick.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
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

import com.squareup.picasso.Picasso;
import com.zenletra.musical.R;
import com.zenletra.musical.model.TrackObject;
import com.zenletra.musical.widget.CircleImageView;

import java.util.ArrayList;

public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list; it is null until setTracks, and getItemCount then reports zero.
     */
    private ArrayList<TrackObject> tracks;
    private Activity activity;
    private AppPreferences prefs;
    private final int itemViewType = 0;
    private final int loadingViewType = 1;
    OnItemClickListener listener;

    public TrackAdapter(Activity activity) {
        this.activity = activity;
        this.prefs = new AppPreferences(activity);
    }

    public ArrayList<TrackObject> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<TrackObject> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    /**
     * Appends in place to the list last given to setTracks, so that list must be non-null and the
     * caller's own list grows too.
     */
    public void addTracks(ArrayList<TrackObject> tracks) {
        this.tracks.addAll(tracks);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null footer counts as a row, so 20 tracks plus a footer give 21.
        return getTracks() == null ? 0 : getTracks().size();
    }

    // A null entry stands for the loading footer
    @Override
    public int getItemViewType(int position) {
        return getTracks().get(position) == null ? loadingViewType : itemViewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof TrackHolder) {
            final TrackHolder trackHolder = (TrackHolder) holder;
            final TrackObject track = getTracks().get(position);

            trackHolder.nameText.setText(track.getTitle());
            trackHolder.authorText.setText(track.getArtist());
            trackHolder.likeText.setText(AppUtils.formatNumberWithCommas(track.getLikeCount()));
            trackHolder.durationText.setText(TimeFormatter.format(track.getDuration()));

            // A track with an empty or null thumbnail URL gets the audio icon as background and no
            // load is started; the image of an earlier bind is dropped.
            if (!TextUtils.isEmpty(track.getArtworkUrl())) {
                Picasso.with(activity)
                        .load(track.getArtworkUrl())
                        .placeholder(R.drawable.ic_audio)
                        .error(R.drawable.ic_audio)
                        .into(trackHolder.thumbView);
            } else {
                Picasso.with(activity).cancelRequest(trackHolder.thumbView);
                trackHolder.thumbView.setImageDrawable(null);
                trackHolder.thumbView.setBackgroundResource(R.drawable.ic_audio);
            }
            // A new animation is built and started on every bind. Its frames last 80, 160 and 240
            // ms, so one loop takes 480 ms, and setOneShot(false) makes it repeat.
            AnimationDrawable frameAnimation = new AnimationDrawable();
            frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.image_gif_1), 80);
            frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.image_gif_2), 160);
            frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.image_gif_3), 240);
            frameAnimation.setOneShot(false);
            frameAnimation.start();
            trackHolder.animImage.setImageDrawable(frameAnimation);
            // Both branches set visibility because a recycled row could still show the animation
            // from the track it held before.
            if (prefs.getPlayingTrackId() == track.getTrackId()) {
                trackHolder.animImage.setVisibility(View.VISIBLE);
            } else {
                trackHolder.animImage.setVisibility(View.GONE);
            }
            // Replaced on every bind so the menu acts on this row's track. It keeps the bind-time
            // position, while a row tap reads getAdapterPosition at click time.
            trackHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackMenu(v, track, position);
                }
            });
        } else if (holder instanceof LoadingHolder) {
            LoadingHolder loadingHolder = (LoadingHolder) holder;
            // The loading row binds no data and only turns its spinner indeterminate.
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Views are inflated with attachToRoot false so the RecyclerView adds them; an unknown
        // type yields null.
        if (viewType == itemViewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_audio_adapter, viewGroup, false);
            return new TrackHolder(view);
        } else if (viewType == loadingViewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading_adapter, viewGroup, false);
            return new LoadingHolder(view);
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
     * Child views are looked up once here and reused on every bind of this row.
     */
    public class TrackHolder extends RecyclerView.ViewHolder {
        CircleImageView thumbView;
        TextView nameText;
        TextView durationText;
        TextView authorText;
        TextView likeText;
        ImageView optionButton;
        ImageView animImage;

        public TrackHolder(View view) {
            super(view);
            thumbView = (CircleImageView) view.findViewById(R.id.img_thumb);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            authorText = (TextView) view.findViewById(R.id.txt_author);
            durationText = (TextView) view.findViewById(R.id.txt_duration);
            likeText = (TextView) view.findViewById(R.id.txt_like);
            optionButton = (ImageView) view.findViewById(R.id.btn_option);
            animImage = (ImageView) view.findViewById(R.id.imageAnim);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current adapter position can be -1 (NO_POSITION) while the row is being
                    // removed, and it is handed to the listener as is.
                    final int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(view, position);
                    }
                }
            });
        }
    }

    public class LoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * A fresh popup is made on each tap, styled through a ContextThemeWrapper and anchored at the
     * button. Handled items return true, and any other id returns false.
     */
    protected void showTrackMenu(View view, final TrackObject track, final int position) {
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(activity, R.style.AppTheme_PopupOverlay), view);
        popup.getMenuInflater().inflate(R.menu.menu_item_track, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_share:
                        AppUtils.shareTrack(activity, track);
                        return true;
                    case R.id.menu_play:
                        // Play passes the bind-time position together with the adapter's whole
                        // current list, including any null footer entry.
                        AppUtils.broadcastTrackClick(activity, position, getTracks());
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

}
