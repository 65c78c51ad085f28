/*
 * Shows a playlist list as RecyclerView rows, choosing between a playlist row and a loading row by
 * whether the entry is null, and binding the title and count only for playlist rows. The list is
 * the caller's own object: setPlaylists keeps it, addPlaylists appends to it, and a row tap passes
 * its adapter position to the listener set by setOnItemClickListener.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.PlaylistObject;

import java.util.ArrayList;

/**
 * A channel's playlists, one row each with the title and the number of videos. A null entry is
 * the loading footer the callers append while the next page loads.
 */
public class ChannelPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder.
     */
    private final int itemViewType = 0;
    private final int loadingViewType = 1;
    private Activity activity;
    private ArrayList<PlaylistObject> playlists;
    /**
     * Set through setOnItemClickListener; while it is null, taps are ignored.
     */
    ItemClickListener listener;

    public ChannelPlaylistAdapter(Activity activity) {
        this.activity = activity;
    }

    public ArrayList<PlaylistObject> getPlaylists() {
        return playlists;
    }

    /**
     * Keeps the caller's list object, so the loading footer the caller adds to it shows here.
     */
    public void setPlaylists(ArrayList<PlaylistObject> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    /**
     * Needs setPlaylists to have run first, since it appends to the kept list; the whole set is
     * redrawn rather than only the new range.
     */
    public void addPlaylists(ArrayList<PlaylistObject> playlists) {
        this.playlists.addAll(playlists);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero until setPlaylists gives a list, so the view can be attached before any data
        // arrives.
        return getPlaylists() == null ? 0 : getPlaylists().size();
    }

    @Override
    public int getItemViewType(int position) {
        return getPlaylists().get(position) == null ? loadingViewType : itemViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == loadingViewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_loading_adapter, parent, false)) {
            };
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.item_channel_playlist_adapter, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows use an anonymous holder with nothing to bind, so only playlist rows are
        // filled.
        if (holder instanceof PlaylistViewHolder) {
            PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;
            PlaylistObject playlist = getPlaylists().get(position);
            playlistHolder.titleText.setText(playlist.getTitle());
            // Example: a playlist with 12 videos shows "12 videos".
            playlistHolder.countText.setText(playlist.getVideoCount() + " videos");
        }
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView countText;

        public PlaylistViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.txt_name);
            countText = (TextView) view.findViewById(R.id.txt_count);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so it follows rows inserted or removed
                    // since this holder was bound.
                    if (listener != null) {
                        listener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }
}
