/*
 * Shows a list of SuggestionItem texts as clickable rows and forwards each tap, by adapter
 * position, to one listener. setItems swaps the whole list and redraws every row. A null list is
 * allowed and shows nothing, because the count falls back to 0. The caller can read the current
 * list through getItems to map a tapped position back to its item.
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
import java.util.List;

/**
 * Query suggestions under the search bar, one text row each.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    OnItemClickListener listener;
    private Activity activity;

    /**
     * Starts empty, so the adapter shows zero rows before setItems is first called.
     */
    private List<SuggestionItem> items = new ArrayList<SuggestionItem>();

    public SuggestionAdapter(Activity activity) {
        this.activity = activity;
    }

    public List<SuggestionItem> getItems() {
        return items;
    }

    public void setItems(List<SuggestionItem> items) {
        // The list is kept by reference, so later edits made by the caller show only after another
        // notify call.
        this.items = items;
        // Rebinds every row, so it works for any change in size, from empty to full or back.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, setItems(null) gives 0 rows, so onBindViewHolder is never called with the
        // null list.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SuggestionViewHolder) holder).textView.setText(items.get(position).getText());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_suggestion_adapter, parent, false);
        return new SuggestionViewHolder(view);
    }

    public class SuggestionViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public SuggestionViewHolder(View view) {
            super(view);
            this.textView = (TextView) view.findViewById(R.id.txt_name);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position indexes the list that getItems returns at the moment of the
                        // tap.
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
