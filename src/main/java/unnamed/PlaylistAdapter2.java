/*
 * Binds a list of LocalPlaylist to item_my_playlist cards that show only the name. A tapped card's
 * adapter position goes to the ItemClickListener when one is set. The list starts empty, and
 * setPlaylists swaps in a new one and redraws every card; a null list counts as zero cards.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenletra.musical.R;

import java.util.ArrayList;

/**
 * The playlists kept on the device, one card each with the playlist's name.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<PlaylistAdapter2.PlaylistHolder> {
    private Activity activity;
    /**
     * Starts empty rather than null, so counting and getPlaylists work before any setPlaylists
     * call.
     */
    private ArrayList<LocalPlaylist> playlists = new ArrayList<LocalPlaylist>();
    ItemClickListener listener;

    public PlaylistAdapter2(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the held list itself; changes to it must be followed by a notify call.
     */
    public ArrayList<LocalPlaylist> getPlaylists() {
        return playlists;
    }

    /**
     * The list is replaced, not copied, and every card is redrawn.
     */
    public void setPlaylists(ArrayList<LocalPlaylist> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    /** The height of a card in pixels, as item_my_playlist sets it. */
    public int getItemHeight() {
        return AppUtils.dpToPixels(activity, 100);
    }

    @Override
    public int getItemCount() {
        return playlists == null ? 0 : playlists.size();
    }

    @Override
    public PlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaylistHolder(LayoutInflater.from(activity).inflate(R.layout.item_my_playlist, parent, false));
    }

    @Override
    public void onBindViewHolder(PlaylistHolder holder, int position) {
        // Only the name is bound; the id, remote id and count are left for callers to read through
        // getPlaylists.
        holder.nameText.setText(playlists.get(position).getName());
    }

    public class PlaylistHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        public PlaylistHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Position is read at tap time, so it follows the card's current binding;
                        // nothing happens without a listener.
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
