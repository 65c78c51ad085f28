package unnamed;

import android.app.Activity;

import com.zenletra.musical.R;

/**
 * Three-column grid of the artists kept in the settings (name and bundled image).
 */
public class ArtistsAdapter extends TopChartsAdapter {

    public ArtistsAdapter(Activity activity) {
        super(activity, R.layout.item_grid_media_adapter);
    }

    public interface OnArtistClickListener extends OnTopChartClickListener {
    }
}
