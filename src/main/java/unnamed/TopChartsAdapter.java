/*
 * Binds a list of MediaItem to tiles, each showing a name and a thumbnail loaded from the app's
 * assets, and forwards tile taps by adapter position to one listener. The tile layout is fixed at
 * construction: the public constructor uses the horizontal item layout, and the protected one lets
 * subclasses pass another. setItems replaces the list and redraws all tiles. Until it is first
 * called the list is null and the count is 0.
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

import java.util.ArrayList;

/**
 * Tiles of MediaItem entries: the top-chart row here, and the popular and artist grids through
 * its subclasses. Each tile shows the item's name and the bundled asset image that "image" names.
 */
public class TopChartsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private ArrayList<MediaItem> items;
    /**
     * Every tile uses this one layout, because onCreateViewHolder ignores viewType.
     */
    private int layoutId;
    /**
     * Typed as the base interface, so a subclass interface that extends it, such as
     * OnPopularClickListener, can be passed to setOnItemClickListener.
     */
    OnTopChartClickListener listener;

    public TopChartsAdapter(Activity activity) {
        this(activity, R.layout.item_horizontal_media_adapter);
    }

    protected TopChartsAdapter(Activity activity, int layoutId) {
        this.activity = activity;
        this.layoutId = layoutId;
    }

    public ArrayList<MediaItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<MediaItem> items) {
        // Kept by reference and not copied, so getItems returns the same list the caller passed
        // in.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Goes through getItems rather than the field, so a subclass that overrides getItems
        // controls the count as well.
        return getItems() == null ? 0 : getItems().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(layoutId, parent, false);
        return new TopChartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TopChartViewHolder chartHolder = (TopChartViewHolder) holder;
        MediaItem item = getItems().get(position);
        chartHolder.nameText.setText(item.getName());
        // Runs on every bind, including when a recycled holder is reused for another item.
        Bitmap bitmap = AppUtils.loadBitmapFromAssets(activity, item.getImage());
        if (bitmap != null) {
            chartHolder.thumbnail.setImageBitmap(bitmap);
        } else {
            // The placeholder also replaces any image a recycled holder still shows from its
            // previous item.
            chartHolder.thumbnail.setImageResource(R.drawable.thumb_no_fill_image);
        }
    }

    public class TopChartViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText;

        public TopChartViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.img_thumb);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position indexes getItems(), which lets the listener look up the
                        // tapped MediaItem.
                        listener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface OnTopChartClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnTopChartClickListener listener) {
        this.listener = listener;
    }
}
