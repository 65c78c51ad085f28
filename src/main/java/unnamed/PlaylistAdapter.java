/*
 * Lists playlists in a RecyclerView with a single row type, each row showing the playlist title
 * and a bitmap that AppUtils.loadBitmapFromAssets produces from the playlist's channel id. When no
 * bitmap comes back, a fallback drawable is set as the image's background. Row clicks go to the
 * registered OnItemClickListener with the adapter position.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.PlaylistObject;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    OnItemClickListener listener;
    private Activity activity;

    private ArrayList<PlaylistObject> playlists;

    public ArrayList<PlaylistObject> getPlaylists() {
        return playlists;
    }

    /**
     * Keeps the caller's list object itself and refreshes every row.
     */
    public void setPlaylists(ArrayList<PlaylistObject> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    public PlaylistAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // 0 until setPlaylists gives a non-null list.
        return getPlaylists() != null ? getPlaylists().size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever builds PlaylistViewHolder, so this cast holds for every
        // row.
        PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;

        PlaylistObject playlist = this.getPlaylists().get(position);

        playlistHolder.titleText.setText(playlist.getTitle());

        // The bitmap is produced inside the bind call, once per bind, keyed by the channel id.
        Bitmap bitmap = AppUtils.loadBitmapFromAssets(activity, playlist.getChannelId());
        if (bitmap != null){
            playlistHolder.thumbnail.setImageBitmap(bitmap);
        } else {
            // The fallback is applied as the view background, not as its image drawable, which
            // is cleared of an earlier row's bitmap.
            playlistHolder.thumbnail.setImageDrawable(null);
            playlistHolder.thumbnail.setBackgroundResource(R.drawable.thumb_no_fill_image);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row is built from item_country_adapter regardless of viewType.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_country_adapter, parent, false);
        return new PlaylistViewHolder(view);
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView titleText;

        public PlaylistViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.image);
            this.titleText = (TextView) view.findViewById(R.id.txt_name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be RecyclerView.NO_POSITION (-1) during removal or before layout; the
                    // listener receives it unchanged.
                    int pos = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(view, pos);
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
