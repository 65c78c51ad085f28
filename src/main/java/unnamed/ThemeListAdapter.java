/*
 * Shows a grid swatch for each ThemeColors in the given list, filled with its primary colour. The
 * theme_selected string goes on the single row whose position equals selectedPosition. The caller
 * moves that mark with setSelectedPosition, which redraws all rows, and learns of taps through the
 * listener with the tapped position. Positions index the same list that getItems returns.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenletra.musical.R;

import java.util.List;

/**
 * The drawer's theme grid: one swatch in each theme's primary colour, the selected one marked.
 */
public class ThemeListAdapter extends RecyclerView.Adapter<ThemeListAdapter.ThemeViewHolder> {
    OnItemClickListener listener;
    private Activity activity;
    private List<ThemeColors> items;
    /**
     * -1 matches no row, so no swatch is marked until setSelectedPosition is called. Any value
     * outside 0 to size-1 also marks none.
     */
    private int selectedPosition = -1;

    public ThemeListAdapter(Activity activity, List<ThemeColors> items) {
        this.activity = activity;
        this.items = items;
    }

    public List<ThemeColors> getItems() {
        return items;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Rebinds all rows, because both the old and the new marked swatch need redrawing.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list gives zero swatches.
        return items != null ? items.size() : 0;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_theme, parent, false);
        return new ThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {
        holder.swatch.setBackgroundColor(items.get(position).getPrimaryColor());
        // Unmarked rows get an empty string because holders are recycled. Without it, a reused
        // holder would keep the mark it had for an earlier position.
        holder.swatch.setText(position == selectedPosition ? activity.getString(R.string.theme_selected) : "");
    }

    public class ThemeViewHolder extends RecyclerView.ViewHolder {
        TextView swatch;

        public ThemeViewHolder(View view) {
            super(view);
            this.swatch = (TextView) view.findViewById(R.id.txt_theme);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The listener gets the grid position and can pass it back to
                        // setSelectedPosition to move the mark.
                        listener.onItemClick(view, getAdapterPosition());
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
