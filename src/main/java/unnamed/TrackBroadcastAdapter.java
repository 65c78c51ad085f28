/*
 * Shows audio tracks in a RecyclerView: each non-null entry becomes a row with artwork, title,
 * artist, like count and duration, and each null entry becomes a loading row. setTracks replaces
 * the list and rebinds all rows, and getItemCount, getItemViewType and onBindViewHolder read the
 * list by index. The row whose track id equals the playing id in AppPreferences shows a looping
 * frame animation. A row tap is forwarded to the OnItemClickListener. The overflow button's menu
 * either shares the track or sends a broadcast carrying the row's position.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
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

public class TrackBroadcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list; it is null until setTracks is called, which getItemCount treats as zero rows.
     */
    private ArrayList<TrackObject> tracks;
    private Activity activity;
    private AppPreferences prefs;
    private final int itemViewType = 0;
    private final int loadingViewType = 1;
    OnItemClickListener listener;

    public TrackBroadcastAdapter(Activity activity) {
        this.activity = activity;
        this.prefs = new AppPreferences(activity);
    }

    public ArrayList<TrackObject> getTracks() {
        return tracks;
    }

    /**
     * The list is stored as given, without copying, so the caller's later edits need another
     * notify call before they show.
     */
    public void setTracks(ArrayList<TrackObject> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The null footer entry is counted as a row, so 15 tracks plus a footer report 16.
        return getTracks() == null ? 0 : getTracks().size();
    }

    // A null entry stands for the loading footer
    @Override
    public int getItemViewType(int position) {
        return getTracks().get(position) == null ? loadingViewType : itemViewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The holder's class, fixed in onCreateViewHolder by the view type, decides which binding
        // runs.
        if (holder instanceof TrackBroadcastHolder) {
            final TrackBroadcastHolder trackHolder = (TrackBroadcastHolder) holder;
            final TrackObject track = getTracks().get(position);

            trackHolder.nameText.setText(track.getTitle());
            trackHolder.authorText.setText(track.getArtist());
            trackHolder.likeText.setText(AppUtils.formatNumberWithCommas(track.getLikeCount()));
            trackHolder.durationText.setText(TimeFormatter.format(track.getDuration()));

            // Without a thumbnail URL the audio icon is set as background instead of loading an
            // image, and the image of an earlier bind is dropped.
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
            // A fresh animation is built and started on each bind. Frames of 80, 160 and 240 ms
            // make a 480 ms cycle, and setOneShot(false) keeps it looping.
            AnimationDrawable frameAnimation = new AnimationDrawable();
            frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.image_gif_1), 80);
            frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.image_gif_2), 160);
            frameAnimation.addFrame(activity.getResources().getDrawable(R.drawable.image_gif_3), 240);
            frameAnimation.setOneShot(false);
            frameAnimation.start();
            trackHolder.animImage.setImageDrawable(frameAnimation);
            // Both outcomes set visibility so that a recycled row does not keep the animation of
            // the track it held before.
            if (prefs.getPlayingTrackId() == track.getTrackId()) {
                trackHolder.animImage.setVisibility(View.VISIBLE);
            } else {
                trackHolder.animImage.setVisibility(View.GONE);
            }
            // The listener is set again on each bind so the button acts on this row's track. The
            // position it captures is from bind time, whereas a row tap reads getAdapterPosition
            // when clicked.
            trackHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrackMenu(v, track, position);
                }
            });
        } else if (holder instanceof BroadcastLoadingHolder) {
            BroadcastLoadingHolder loadingHolder = (BroadcastLoadingHolder) holder;
            // The footer only shows an indeterminate spinner; there is nothing else to bind.
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Views are inflated with attachToRoot false so the RecyclerView attaches them; any other
        // type returns null.
        if (viewType == itemViewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_audio_adapter, viewGroup, false);
            return new TrackBroadcastHolder(view);
        } else if (viewType == loadingViewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading_adapter, viewGroup, false);
            return new BroadcastLoadingHolder(view);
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
     * Finds each child view once when the row is created, so binds reuse the references.
     */
    public class TrackBroadcastHolder extends RecyclerView.ViewHolder {
        CircleImageView thumbView;
        TextView nameText;
        TextView durationText;
        TextView authorText;
        TextView likeText;
        ImageView optionButton;
        ImageView animImage;

        public TrackBroadcastHolder(View view) {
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
                    // The position is read at click time and can be -1 (NO_POSITION) while the row
                    // is being removed; the listener receives it unchanged.
                    final int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(view, position);
                    }
                }
            });
        }
    }

    public class BroadcastLoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public BroadcastLoadingHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * A new popup is built on each tap, styled through a ContextThemeWrapper and anchored at the
     * button. Known items return true, and others return false.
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
                        // Play does not call any player directly: it broadcasts an action with the
                        // bind-time position under the KEY_POSITION extra, and only a receiver for
                        // that action reacts.
                        Intent intentPlayTrack = new Intent("action.maudio.send.pause.play");
                        intentPlayTrack.putExtra("KEY_POSITION", position);
                        activity.sendBroadcast(intentPlayTrack);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

}
