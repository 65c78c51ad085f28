/*
 * Drives MainActivity's search bar, its suggestion list, the search page's tabs and the mini
 * player against the stub server. setUp stores the API keys and creates and starts the audio
 * service. It registers that service's binder, so the activity's bind reaches the same instance
 * the tests query. It then opens the search page and focuses the bar. page() and tabList() look
 * fragments up at call time and return null until they exist, which lets the waitUntil conditions
 * poll them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.SearchTestSupport.record;
import static unnamed.SearchTestSupport.waitUntil;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenletra.musical.MainActivity;
import com.zenletra.musical.R;
import com.zenletra.musical.helper.AudioPlayerServives;
import com.zenletra.musical.model.TrackObject;
import com.zenletra.musical.model.VideoObject;
import com.zenletra.musical.ui.AudioPlayerActivity;
import com.zenletra.musical.ui.VideoByPlaylistIdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/** The search bar and the mini player of MainActivity, with the search page and the audio service. */
@RunWith(RobolectricTestRunner.class)
public class MainSearchTest {

    private MainActivity main;
    private AudioPlayerServives service;
    private EditText bar;

    @Before
    public void setUp() throws Exception {
        ApiServerHelper.start();
        Application app = RuntimeEnvironment.getApplication();
        // Both keys are written to musical_settings before any app component is created.
        app.getSharedPreferences("musical_settings", Context.MODE_PRIVATE).edit()
                .putString("client_id", "test-client").putString("youtube_api_key", "test-key").commit();
        Intent intent = new Intent(app, AudioPlayerServives.class);
        // startCommand makes the service a started one as well as bound. The instance is kept so
        // tests can read its playlist, index and state.
        service = Robolectric.buildService(AudioPlayerServives.class, intent).create().startCommand(0, 1).get();
        // Any bindService call for this component gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerServives.class), service.onBind(intent));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bottom search item brings up the search page that page() finds.
        main.findViewById(R.id.ll_bottom_search).performClick();
        bar = main.findViewById(R.id.search_bar_text);
        bar.requestFocus();
    }

    private SearchFragment page() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment) return (SearchFragment) f;
        }
        return null;
    }

    private RecyclerView tabList(Class<? extends Fragment> type) {
        for (Fragment f : page().getChildFragmentManager().getFragments()) {
            // Only a fragment whose view exists counts. Otherwise the result is null, which is why
            // callers check it before using it.
            if (type.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.recycler_view);
        }
        return null;
    }

    @Test
    public void typingShowsSuggestionsAndATappedOneSearches() throws Exception {
        bar.setText("lumina");
        final RecyclerView suggestions = main.findViewById(R.id.suggestions_list);
        // Suggestions arrive from the server after typing, so the test waits for their first row.
        waitUntil(() -> suggestions.findViewHolderForAdapterPosition(0) != null);
        View first = suggestions.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("lumina keys", ((TextView) first.findViewById(R.id.txt_name)).getText().toString());

        // The tapped suggestion fills the bar, empties the suggestion list, shows the results view
        // and loads 10 videos.
        first.performClick();
        assertEquals("lumina keys", bar.getText().toString());
        assertEquals(0, suggestions.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page().getView().findViewById(R.id.view_search).getVisibility());
        waitUntil(() -> tabList(VideoTabFragment.class) != null && tabList(VideoTabFragment.class).getAdapter().getItemCount() == 10);

        // the tab strip with "Audio" lies below the floating search bar, not under it
        View tabs = page().getView().findViewById(R.id.tab_layout), searchBar = main.findViewById(R.id.floating_search_view);
        // index 1 holds the y coordinate. With the bar at y=40 and 56 px tall, the tabs must start
        // at 96 or lower on screen.
        int[] tabsAt = new int[2], barAt = new int[2];
        tabs.getLocationInWindow(tabsAt);
        searchBar.getLocationInWindow(barAt);
        assertTrue(tabs.getHeight() > 0 && tabsAt[1] >= barAt[1] + searchBar.getHeight());
    }

    @Test
    public void anEmptyQueryAsksForAKeywordAndClearingReturnsToTheCountries() throws Exception {
        // An empty bar only shows the toast and starts no search.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Please enter a keyword to search!", ShadowToast.getTextOfLatestToast());

        bar.setText("piano");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search hides the country list, and the clear button shows it again in place of the
        // results.
        assertEquals(View.GONE, page().getView().findViewById(R.id.view_country).getVisibility());
        main.findViewById(R.id.clear_btn).performClick();
        assertEquals(View.VISIBLE, page().getView().findViewById(R.id.view_country).getVisibility());
        assertEquals(View.GONE, page().getView().findViewById(R.id.view_search).getVisibility());
    }

    @Test
    public void aTappedTrackPlaysAndTheMiniBarFollows() throws Exception {
        bar.setText("piano");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> tabList(TrackListFragment.class) != null
                && tabList(TrackListFragment.class).findViewHolderForAdapterPosition(2) != null);
        // Scrolling near the end of the Audio tab loads its next (last) page.
        final TrackAdapter tracks = (TrackAdapter) tabList(TrackListFragment.class).getAdapter();
        // 22 means two pages in all. The wait also needs row 21 to hold a track rather than null.
        tabList(TrackListFragment.class).scrollToPosition(19);
        waitUntil(() -> tracks.getItemCount() == 22 && tracks.getTracks().get(21) != null);
        tabList(TrackListFragment.class).scrollToPosition(0);
        waitUntil(() -> tabList(TrackListFragment.class).findViewHolderForAdapterPosition(2) != null);
        for (TrackObject each : tracks.getTracks()) {
            // Registers each stream address, with the client_id appended, as ShadowMediaPlayer
            // media with the track's duration and a 100 ms preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(each.getStreamUrl() + "?client_id=test-client"),
                    new ShadowMediaPlayer.MediaInfo((int) each.getDuration(), 100));
        }
        TrackObject track = tracks.getTracks().get(2);
        ArrayList<Intent> queued = record(main, "action.maudio.set.data.listview.player");
        // Tapping row 2 makes the whole 22-track list the service's playlist, with index 2
        // current.
        tabList(TrackListFragment.class).findViewHolderForAdapterPosition(2).itemView.performClick();

        waitUntil(() -> service.isPlaying());
        assertEquals(1, queued.size()); // the tapped list is handed to the service once
        assertEquals(22, service.getPlaylist().size());
        assertEquals(2, service.getCurrentIndex());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_player_home).getVisibility());
        assertEquals("Rainy Piano 1", ((TextView) main.findViewById(R.id.txt_name_audio)).getText().toString());
        final TextView time = main.findViewById(R.id.txt_time_track);
        // "00:01/" shows one second has played. The part after the slash must be the tapped
        // track's duration formatted by TimeFormatter.
        waitUntil(() -> time.getText().toString().startsWith("00:01/"));
        assertTrue(time.getText().toString().endsWith("/" + TimeFormatter.format(track.getDuration())));

        // The mini bar drives the service and opens the audio screen.
        main.findViewById(R.id.layout_btn_play_header).performClick();
        waitUntil(() -> service.getState() == AudioPlayerServives.PlayerState.PAUSED && !service.isPlaying());
        main.findViewById(R.id.layout_btn_play_header).performClick();
        waitUntil(() -> service.isPlaying());
        // Next moves the service from index 2 to 3, and the mini bar shows that track's title.
        main.findViewById(R.id.btn_next_player_audio_small).performClick();
        waitUntil(() -> service.getCurrentIndex() == 3 && service.isPlaying());
        assertEquals("Piano Waltz 1", ((TextView) main.findViewById(R.id.txt_name_audio)).getText().toString());
        main.findViewById(R.id.view_player_home).performClick();
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Closing hides the mini bar and leaves the service inactive.
        main.findViewById(R.id.btn_close_player).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.view_player_home).getVisibility());
        assertFalse(service.isActive());

        // A row that showed a loaded thumbnail drops it when bound again to a track without one.
        final RecyclerView.ViewHolder row = tabList(TrackListFragment.class).findViewHolderForAdapterPosition(0);
        final ImageView thumb = row.itemView.findViewById(R.id.img_thumb);
        // First waits until row 0 shows a loaded image, not the ic_audio placeholder.
        waitUntil(() -> thumb.getDrawable() != null && shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.ic_audio);
        tracks.getTracks().get(5).setArtworkUrl("");
        // Rebinds the same holder to track 5, whose artwork address is now empty. The old image
        // must not stay.
        tracks.onBindViewHolder(row, 5);
        assertNull(thumb.getDrawable());
    }

    @Test
    public void aVideoResultHandsTheListToThePlayer() throws Exception {
        // Recording starts before the search, so the click's intent is caught.
        ArrayList<Intent> clicks = record(main, "action.ACTION_ITEM_LISTVIEW_CLICKED");
        bar.setText("lumina");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> tabList(VideoTabFragment.class) != null
                && tabList(VideoTabFragment.class).findViewHolderForAdapterPosition(2) != null);
        tabList(VideoTabFragment.class).findViewHolderForAdapterPosition(2).itemView.performClick();
        waitUntil(() -> clicks.size() == 1);
        // The click's intent carries the whole 10-video result list and the tapped position 2.
        ArrayList<VideoObject> queue = clicks.get(0).getParcelableArrayListExtra("videoLists");
        assertEquals(10, queue.size());
        assertEquals(2, clicks.get(0).getIntExtra("videoPosition", -1));
        assertEquals("Lumina Keys - Rain Song - Acoustic", queue.get(2).getTitle());
    }

    @Test
    public void aCountryOpensItsPlaylist() throws Exception {
        final RecyclerView countries = page().getView().findViewById(R.id.recycle_view_country);
        waitUntil(() -> countries.findViewHolderForAdapterPosition(0) != null);
        assertEquals(3, countries.getAdapter().getItemCount());
        countries.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoByPlaylistIdActivity.class.getName(), opened.getComponent().getClassName());
        // Builds the started activity from the caught intent, and its list must load 6 videos.
        VideoByPlaylistIdActivity playlist = Robolectric.buildActivity(VideoByPlaylistIdActivity.class, opened).setup().get();
        final RecyclerView videos = playlist.findViewById(R.id.recycle_view);
        waitUntil(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 6);

        // A row that showed a flag drops it when bound again to a country without an image.
        PlaylistAdapter rows = (PlaylistAdapter) countries.getAdapter();
        ImageView flag = countries.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image);
        assertNotNull(flag.getDrawable());
        rows.getPlaylists().get(1).setChannelId("country/none.png");
        // Holder 0 is bound to entry 1, whose image path was changed, and the flag it showed must
        // be gone.
        rows.onBindViewHolder(countries.findViewHolderForAdapterPosition(0), 1);
        assertNull(flag.getDrawable());
    }
}
