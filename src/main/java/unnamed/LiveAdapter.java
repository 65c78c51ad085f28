/*
 * Binds a list of VideoObjects to tiles inflated from item_horizontal_media_adapter. The list
 * stays null until setVideos is called, and a null list counts as no tiles. Each bind sets the
 * title and fills the thumbnail. A video with a thumbnail URL is loaded through Picasso, with the
 * blank thumbnail as placeholder and on error. A video without one gets the blank thumbnail
 * directly. A tap reports the tile's adapter position to the OnLiveClickListener, if one is set,
 * and that position indexes getVideos.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

/**
 * Horizontal row of live videos: each tile shows the video's thumbnail and title.
 */
public class LiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private ArrayList<VideoObject> videos;
    OnLiveClickListener listener;

    public LiveAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the held list itself, so a caller changing it must notify the adapter.
     */
    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        // Replaces the whole list and redraws every tile; there is no per-item change notice.
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Null before setVideos, which gives zero tiles instead of a crash.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_horizontal_media_adapter, parent, false);
        return new LiveViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LiveViewHolder liveHolder = (LiveViewHolder) holder;
        VideoObject video = getVideos().get(position);
        liveHolder.nameText.setText(video.getTitle());
        if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
            Picasso.with(activity).load(video.getThumbnailUrl())
                    .placeholder(R.drawable.thumb_no_fill_image)
                    .error(R.drawable.thumb_no_fill_image)
                    .into(liveHolder.thumbnail);
        } else {
            // Setting the image here matters because holders are recycled: otherwise a tile
            // without a URL could keep the previous video's thumbnail.
            liveHolder.thumbnail.setImageResource(R.drawable.thumb_no_fill_image);
        }
    }

    public class LiveViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;

        public LiveViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignored while no listener is set.
                    if (listener != null) {
                        listener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface OnLiveClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnLiveClickListener listener) {
        this.listener = listener;
    }
}
