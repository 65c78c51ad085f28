/*
 * Feeds a RecyclerView grid of channel cards from a list of ChannelObject, where a null entry
 * becomes a loading row and every other entry a square card about a third of the screen wide.
 * Binding strips the " - Topic" suffix from each title and loads the thumbnail through Picasso
 * when the channel has a URL. A card click reaches the registered OnItemClickListener with the
 * adapter position. setChannels replaces the list and addChannels appends to it, each followed by
 * a full refresh.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Point;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null until setOnItemClickListener is called; clicks are then ignored.
     */
    OnItemClickListener listener;
    private Activity activity;
    private ArrayList<ChannelObject> channels;
    /**
     * Set once in the constructor; every ChannelViewHolder uses it for both the card's width and
     * height.
     */
    private int itemWidth;

    public ArrayList<ChannelObject> getChannels() {
        return channels;
    }

    /**
     * Holds the caller's list object itself rather than a copy, then redraws every row.
     */
    public void setChannels(ArrayList<ChannelObject> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    /**
     * Appends into the list set by setChannels, which must already have been called with a
     * non-null list.
     */
    public void addChannels(ArrayList<ChannelObject> channels) {
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }

    public ChannelAdapter(Activity activity) {
        this.activity = activity;
        // Example: on a 1080-pixel-wide display, 1080 / 3 = 360, less the pixel value
        // AppUtils.dpToPixels returns for 3; integer division drops remainders, so 1000 gives 333.
        this.itemWidth = getScreenWidth() / 3 - AppUtils.dpToPixels(activity, 3);
    }

    public int getScreenWidth() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    // A null entry is the loading footer a paging caller appends.
    @Override
    public int getItemViewType(int position) {
        // Returns 1 for that footer and 0 for a channel, the two values onCreateViewHolder
        // branches on.
        return getChannels().get(position) == null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // The loading row gets a bare anonymous holder because nothing is bound to it;
            // onBindViewHolder skips it through its instanceof check.
            return new RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_loading_adapter, parent, false)) {
            };
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.row_genres_adapter, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChannelViewHolder) {
            ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
            ChannelObject channel = this.getChannels().get(position);
            channelHolder.nameText.setText(removeTopicSuffix(channel.getTitle()));

            if (!TextUtils.isEmpty(channel.getUrl())) {
                Picasso.with(activity).load(channel.getUrl())
                        .placeholder(R.drawable.thumb_no_fill_image)
                        .error(R.drawable.thumb_no_fill_image)
                        .into(channelHolder.thumbnail);
            } else {
                // Without a URL the fallback drawable is set as the view background, not through
                // Picasso.
                channelHolder.thumbnail.setBackgroundResource(R.drawable.thumb_no_fill_image);

            }

        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0.
        return getChannels() != null && getChannels().size() > 0 ? getChannels().size() : 0;
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;
        CardView card;

        public ChannelViewHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
            this.nameText = (TextView) view.findViewById(R.id.txt_name);

            this.card = (CardView) view.findViewById(R.id.cardview);
            // Makes the card a square of itemWidth on each side.
            card.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));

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

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /** The name SubscribeActivity uses for the same listener. */
    public interface ItemClickListener extends OnItemClickListener {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Removes every occurrence, e.g. "Artist - Topic" becomes "Artist"; a null name throws
     * NullPointerException.
     */
    public String removeTopicSuffix(String name) {
        return name.replace(" - Topic", "");
    }
}
