/*
 * Shows up to nine channels as square genre cards in a RecyclerView, each titled with the channel
 * name less its " - Topic" suffix and pictured with a bundled genre drawable chosen by position,
 * not with the channel's own image. setChannels copies at most nine entries, which keeps every
 * position inside the nine-entry image array. Card clicks go to the registered OnItemClickListener
 * with the adapter position.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Point;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenletra.musical.R;
import com.zenletra.musical.model.ChannelObject;

import java.util.ArrayList;

public class GenreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    OnItemClickListener listener;
    private Activity activity;
    private ArrayList<ChannelObject> channels;
    private int itemWidth;

    public ArrayList<ChannelObject> getChannels() {
        return channels;
    }

    // Keeps at most the first nine channels, one for each genre image.
    public void setChannels(ArrayList<ChannelObject> channels) {
        // Builds a new list, so later changes to the caller's list don't reach the adapter; e.g.
        // 12 input channels leave 9, 4 leave 4. A null argument throws at size().
        this.channels = new ArrayList<>();

        if (channels.size() > 0) {
            for (int index = 0; index < 9 && index < channels.size(); index++) {
                this.channels.add(channels.get(index));
            }
        }
        notifyDataSetChanged();
    }

    public GenreAdapter(Activity activity) {
        this.activity = activity;
        // The same third-of-screen width as in ChannelAdapter, but less AppUtils.dpToPixels for 8
        // instead of 3.
        this.itemWidth = getScreenWidth() / 3 - AppUtils.dpToPixels(activity, 8);
    }

    /**
     * Indexed by adapter position in onBindViewHolder, positions 0 to 8 mapping to the nine
     * drawables in order.
     */
    int[] genreImages = {R.drawable.genres_01, R.drawable.genres_02, R.drawable.genres_03,
            R.drawable.genres_04, R.drawable.genres_05, R.drawable.genres_06, R.drawable.genres_07,
            R.drawable.genres_08, R.drawable.genres_09};

    public int getScreenWidth() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_genres_adapter, parent, false);
        return new GenreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GenreViewHolder) {
            GenreViewHolder genreHolder = (GenreViewHolder) holder;
            ChannelObject channel = this.getChannels().get(position);
            genreHolder.nameText.setText(removeTopicSuffix(channel.getTitle()));

            // Position stays below 9 because of the cap in setChannels, so the index is within the
            // array.
            Picasso.with(activity).load(genreImages[position]).into(genreHolder.thumbnail);
        }
    }

    @Override
    public int getItemCount() {
        // 0 for a null or empty list.
        return getChannels() != null && getChannels().size() > 0 ? getChannels().size() : 0;
    }

    public class GenreViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        CardView card;

        public GenreViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
            this.nameText = (TextView) view.findViewById(R.id.txt_name);

            this.card = (CardView) view.findViewById(R.id.cardview);
            // Square card, itemWidth on each side.
            card.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be RecyclerView.NO_POSITION (-1) during removal or before layout; passed
                    // on unchanged.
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

    /**
     * Replaces every " - Topic" occurrence; a null name throws NullPointerException.
     */
    public String removeTopicSuffix(String name) {
        return name.replace(" - Topic", "");
    }
}
