package unnamed;

import android.app.Activity;

import com.zenletra.musical.R;

/**
 * Three-column grid of the popular playlists read from the popular.json asset.
 */
public class PopularAdapter extends TopChartsAdapter {

    public PopularAdapter(Activity activity) {
        super(activity, R.layout.item_grid_media_adapter);
    }

    public interface OnPopularClickListener extends OnTopChartClickListener {
    }
}
