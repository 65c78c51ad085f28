package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.SearchTestSupport.host;
import static unnamed.SearchTestSupport.record;
import static unnamed.SearchTestSupport.waitUntil;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;
import com.zenletra.musical.ui.VideoByPlaylistIdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The search page hosted alone: results pane, country list, and what their rows hand on. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private static RecyclerView list(Fragment tab) {
        return tab.getView().findViewById(R.id.recycler_view);
    }

    private static <T extends Fragment> T tab(SearchFragment page, Class<T> type) {
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    @Test
    public void aSearchShowsVideosAndTracksAndClearingBringsTheCountriesBack() throws Exception {
        final SearchFragment page = new SearchFragment();
        host(page);
        final View countries = page.getView().findViewById(R.id.view_country);
        final View results = page.getView().findViewById(R.id.view_search);
        final RecyclerView countryList = page.getView().findViewById(R.id.recycle_view_country);
        waitUntil(() -> countryList.getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, countries.getVisibility());
        assertEquals(View.GONE, results.getVisibility());

        page.prepareSearch();
        page.search("lumina");
        assertEquals(View.GONE, countries.getVisibility());
        assertEquals(View.VISIBLE, results.getVisibility());
        waitUntil(() -> tab(page, VideoTabFragment.class) != null && list(tab(page, VideoTabFragment.class)).getAdapter().getItemCount() == 10);

        page.prepareSearch();
        page.search("piano");
        waitUntil(() -> list(tab(page, TrackListFragment.class)).getAdapter().getItemCount() == 20);

        page.clearSearch();
        assertEquals(View.VISIBLE, countries.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void aVideoResultHandsTheListToThePlayer() throws Exception {
        final SearchFragment page = new SearchFragment();
        AppCompatActivity activity = host(page);
        ArrayList<Intent> clicks = record(activity, "action.ACTION_ITEM_LISTVIEW_CLICKED");
        page.prepareSearch();
        page.search("lumina");
        waitUntil(() -> tab(page, VideoTabFragment.class) != null
                && list(tab(page, VideoTabFragment.class)).findViewHolderForAdapterPosition(2) != null);
        list(tab(page, VideoTabFragment.class)).findViewHolderForAdapterPosition(2).itemView.performClick();
        waitUntil(() -> clicks.size() == 1);
        ArrayList<VideoObject> queue = clicks.get(0).getParcelableArrayListExtra("videoLists");
        assertEquals(10, queue.size());
        assertEquals(2, clicks.get(0).getIntExtra("videoPosition", -1));
        assertEquals("Lumina Keys - Rain Song - Acoustic", queue.get(2).getTitle());
    }

    @Test
    public void aCountryOpensItsPlaylist() throws Exception {
        final SearchFragment page = new SearchFragment();
        AppCompatActivity activity = host(page);
        final RecyclerView countryList = page.getView().findViewById(R.id.recycle_view_country);
        waitUntil(() -> countryList.findViewHolderForAdapterPosition(0) != null);
        countryList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoByPlaylistIdActivity.class.getName(), opened.getComponent().getClassName());
    }
}
