package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.SearchTestSupport.host;
import static unnamed.SearchTestSupport.record;
import static unnamed.SearchTestSupport.waitUntil;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.TrackObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The search page's Audio tab against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class TrackListFragmentTest {

    @Test
    public void searchListsTracksPagesOnAndATapHandsTheListToThePlayer() throws Exception {
        final TrackListFragment tab = new TrackListFragment();
        host(tab);
        tab.search("piano");
        final RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        final TrackAdapter adapter = (TrackAdapter) list.getAdapter();
        waitUntil(() -> adapter.getItemCount() == 20 && list.getChildCount() > 0);

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Piano Sketch 1", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("keysmith", ((TextView) row.findViewById(R.id.txt_author)).getText().toString());
        assertEquals("01:00", ((TextView) row.findViewById(R.id.txt_duration)).getText().toString());

        // Scrolling near the end loads the next (last) page.
        list.scrollToPosition(19);
        waitUntil(() -> adapter.getItemCount() == 22 && adapter.getTracks().get(21) != null);
        assertEquals("Piano Lullaby 3", adapter.getTracks().get(21).getTitle());

        ArrayList<Intent> clicks = record(tab.getActivity(), "action.maudio.item.clickplay");
        list.scrollToPosition(0);
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitUntil(() -> clicks.size() == 1);
        assertEquals(1, clicks.get(0).getIntExtra("KEY_POSITION", -1));
        ArrayList<TrackObject> handed = clicks.get(0).getParcelableArrayListExtra("KEY_LIST_TRACKS");
        assertEquals(22, handed.size());
        assertEquals("Piano Loop 1", handed.get(1).getTitle());
        assertFalse(handed.get(1).getStreamUrl().isEmpty());
    }

    @Test
    public void aSearchWithoutResultsShowsTheEmptyView() throws Exception {
        final TrackListFragment tab = new TrackListFragment();
        host(tab);
        tab.search("nocturne");
        final View empty = tab.getView().findViewById(R.id.view_empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No result", ((TextView) tab.getView().findViewById(R.id.txt_empty)).getText().toString());
    }
}
