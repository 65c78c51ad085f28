/*
 * Shows each string of a string-array resource as one clickable row in a RecyclerView and reports
 * taps to a single listener with the row's adapter position. The titles are read once in the
 * constructor, so the row count and order stay fixed for the adapter's life. The listener can be
 * set or replaced at any time, because each click reads the field when it happens.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenletra.musical.R;

/**
 * The drawer's settings rows, one title each: 0 sleep timer, 1 player size.
 */
public class SettingsListAdapter extends RecyclerView.Adapter<SettingsListAdapter.MenuViewHolder> {
    /**
     * Read on every click, so a listener set after rows were built still gets taps; while it is
     * null, taps are ignored.
     */
    OnItemClickListener listener;
    private Activity activity;
    private String[] titles;

    public SettingsListAdapter(Activity activity) {
        this(activity, R.array.drawer_settings);
    }

    /**
     * Takes any string-array resource id; the public constructor passes the drawer settings array.
     */
    SettingsListAdapter(Activity activity, int titlesId) {
        this.activity = activity;
        // Read once here; later changes to the resource are not seen until a new adapter is made.
        this.titles = activity.getResources().getStringArray(titlesId);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.row_drawer_menu, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        holder.titleText.setText(titles[position]);
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public MenuViewHolder(View view) {
            super(view);
            this.titleText = (TextView) view.findViewById(R.id.txt_title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // getAdapterPosition() gives the row's current place in the array, and can
                        // be RecyclerView.NO_POSITION (-1) while a layout change is pending.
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
