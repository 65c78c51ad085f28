package unnamed;

import com.zhy.view.flowlayout.TagAdapter;

import java.util.List;

/**
 * Adapter over a list of items for a TagFlowLayout; the caller builds each tag view in getView.
 */
public abstract class TagListAdapter<T> extends TagAdapter<T> {

    private final List<T> items;

    public TagListAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }
}
