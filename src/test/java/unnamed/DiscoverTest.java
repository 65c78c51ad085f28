/*
 * Drives the Discover page of the main screen and the screens its rows open, with the local API
 * server running and a test API key stored. The discover helper launches MainActivity and waits
 * until each of the five rows reaches its expected count, because the rows fill asynchronously;
 * tap and text also wait until a row is laid out before they touch it. The open helper takes the
 * next intent Robolectric recorded as started by an activity, checks its target class, and builds
 * that activity with the same intent, so each screen runs with exactly the extras the app sent.
 * The tests follow chains such as tile to playlist videos with paging on scroll, artist or tag to
 * that artist's videos, genre to channel playlists to playlist videos, the live screen, a video
 * tap that sends its list to the player, and unknown ids that show the empty view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.SearchTestSupport.record;
import static unnamed.SearchTestSupport.waitUntil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenletra.musical.MainActivity;
import com.zenletra.musical.R;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.model.VideoObject;
import com.zenletra.musical.ui.ArtistActivity;
import com.zenletra.musical.ui.GenresActivity;
import com.zenletra.musical.ui.LiveVideoActivity;
import com.zenletra.musical.ui.PlaylistByChannelIdActivity;
import com.zenletra.musical.ui.VideoByArtistsActivity;
import com.zenletra.musical.ui.VideoByPlaylistIdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The Discover page as the main screen shows it, against the replacement server, and the screens
 * its rows open, each started with the intent the page or screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /** The server running, and the API key stored that the remote config would have stored. */
    private static void serverAndKey() throws Exception {
        // Must run before any screen loads, because the rows below query the server with this key.
        ApiServerHelper.start();
        // Written with commit, so the key is on disk before the launched screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("musical_settings", Context.MODE_PRIVATE).edit()
                .putString("youtube_api_key", "test-key").commit();
    }

    /** The main screen as the launcher starts it, once every row of its Discover page has filled. */
    private static MainActivity discover() throws Exception {
        serverAndKey();
        final MainActivity main = Launcher.launch(true);
        // Waits for 4 top chart tiles, 3 artists, 4 popular tiles, 4 live videos and 3 genres, so
        // later taps and reads do not race with loading.
        waitUntil(() -> count(main, R.id.recycle_view_top_chart) == 4 && count(main, R.id.recycle_view_artists) == 3
                && count(main, R.id.recycle_view_popular) == 4 && count(main, R.id.recycle_view_live) == 4
                && count(main, R.id.recycle_view_genres) == 3);
        return main;
    }

    private static int count(Activity activity, int listId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(listId)).getAdapter();
        // A list whose adapter is not yet set counts as 0, so the wait can poll before a row is
        // set up.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Taps a row once it is laid out. */
    private static void tap(Activity activity, int listId, final int position) throws Exception {
        final RecyclerView list = activity.findViewById(listId);
        // findViewHolderForAdapterPosition returns null until that row is laid out, so the click
        // waits for it.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(Activity activity, int listId, final int position) throws Exception {
        final RecyclerView list = activity.findViewById(listId);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        // Reads the name label of the row at that position.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txt_name)).getText().toString();
    }

    /** Starts the screen the activity asked for, with that intent. */
    private static Activity open(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns, so consecutive opens from the same
        // activity see its started screens in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume with the recorded intent.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void eachRowFillsFromItsSource() throws Exception {
        MainActivity main = discover();
        // The progress view is hidden once the rows have filled.
        assertEquals(View.GONE, main.findViewById(R.id.view_progress).getVisibility());
        assertEquals("Top 25", text(main, R.id.recycle_view_top_chart, 0));
        assertEquals("Lumina Keys", text(main, R.id.recycle_view_artists, 1));
        assertEquals("Jazz Evening", text(main, R.id.recycle_view_popular, 1));
        assertEquals("North Wind Band - Lantern Song", text(main, R.id.recycle_view_live, 0));
        assertEquals("Pop", text(main, R.id.recycle_view_genres, 0));
        // The more-genres button is visible once the genres row has loaded.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_more_genres).getVisibility());
    }

    @Test
    public void aTopChartOrPopularTileOpensItsPlaylistsVideosWhichPageOnWhileScrolling() throws Exception {
        MainActivity main = discover();
        tap(main, R.id.recycle_view_top_chart, 0);
        final Activity videos = open(main, VideoByPlaylistIdActivity.class);
        assertEquals("Top 25", videos.getTitle().toString());
        final RecyclerView list = videos.findViewById(R.id.recycle_view);
        // The playlist's first page holds 20 videos; scrolling to the last of them, position 19,
        // loads the next page, bringing the total to 25.
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        waitUntil(() -> list.getAdapter().getItemCount() == 25);
        // The 25th video, at index 24, is v25cccccccc, so the second page is appended after the
        // first.
        assertEquals("v25cccccccc", ((VideoAdapter2) list.getAdapter()).getVideos().get(24).getVideoId());

        tap(main, R.id.recycle_view_popular, 1);
        final Activity popular = open(main, VideoByPlaylistIdActivity.class);
        assertEquals("Jazz Evening", popular.getTitle().toString());
        // The popular tile at position 1 opens its own playlist, which has four videos.
        waitUntil(() -> count(popular, R.id.recycle_view) == 4);
    }

    @Test
    public void anArtistOpensThatArtistsVideos() throws Exception {
        MainActivity main = discover();
        tap(main, R.id.recycle_view_artists, 1);
        Activity videos = open(main, VideoByArtistsActivity.class);
        assertEquals("Lumina Keys", videos.getTitle().toString());
        final RecyclerView list = videos.findViewById(R.id.recycle_view);
        // Ten videos are found for the artist, and every title starts with the artist's name.
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        for (VideoObject video : ((VideoAdapter2) list.getAdapter()).getVideos()) {
            assertTrue(video.getTitle().startsWith("Lumina Keys"));
        }
    }

    @Test
    public void moreArtistsShowsTheTagsAndATagOpensItsVideos() throws Exception {
        MainActivity main = discover();
        main.findViewById(R.id.btn_more_artists).performClick();
        Activity artists = open(main, ArtistActivity.class);
        ViewGroup tags = artists.findViewById(R.id.tag_flow_layout);
        // The tags are the children of the flow layout, and the first one is named "A boogie wit
        // da Hoodie".
        assertEquals("A boogie wit da Hoodie", ((TextView) tags.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        tags.getChildAt(2).performClick();
        Activity videos = open(artists, VideoByArtistsActivity.class);
        // The tag at index 2 sends its name in the "artists" extra, which the videos screen
        // searches for.
        assertEquals("Adele", videos.getIntent().getStringExtra("artists"));
        final RecyclerView list = videos.findViewById(R.id.recycle_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        for (VideoObject video : ((VideoAdapter2) list.getAdapter()).getVideos()) {
            assertTrue(video.getTitle().startsWith("Adele - "));
        }
    }

    @Test
    public void aGenreOpensTheChannelsPlaylistsAndOneOpensItsVideos() throws Exception {
        MainActivity main = discover();
        main.findViewById(R.id.btn_more_genres).performClick();
        final Activity genres = open(main, GenresActivity.class);
        // The genres screen lists the same three topic channels as the Discover row.
        waitUntil(() -> count(genres, R.id.recycle_view) == 3);
        tap(genres, R.id.recycle_view, 1);
        Intent fromMore = shadowOf(genres).getNextStartedActivity();
        // The intent from the genres screen is only checked for its channel id, not opened.
        assertEquals("UCrockTopic0000000000005", fromMore.getStringExtra("channelId"));

        // The first genre row on the main screen opens the Pop topic channel's playlists, and the
        // screen is titled with the channel title.
        tap(main, R.id.recycle_view_genres, 0);
        final Activity playlists = open(main, PlaylistByChannelIdActivity.class);
        assertEquals("Pop - Topic", playlists.getTitle().toString());
        waitUntil(() -> count(playlists, R.id.recycle_view) == 2);
        // The second playlist, New Pop, opens its videos screen, which shows four videos.
        tap(playlists, R.id.recycle_view, 1);
        final Activity videos = open(playlists, VideoByPlaylistIdActivity.class);
        assertEquals("New Pop", videos.getTitle().toString());
        waitUntil(() -> count(videos, R.id.recycle_view) == 4);
    }

    @Test
    public void theLiveRowAndItsMoreScreenListTheLiveVideos() throws Exception {
        MainActivity main = discover();
        main.findViewById(R.id.btn_more_live).performClick();
        Activity lives = open(main, LiveVideoActivity.class);
        final RecyclerView list = lives.findViewById(R.id.recycle_view);
        // The more-live screen lists the same four live videos as the row, starting with
        // v05aaaaaaaa and ending with v12bbbbbbbb.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        ArrayList<VideoObject> shown = ((VideoAdapter2) list.getAdapter()).getVideos();
        assertEquals("v05aaaaaaaa", shown.get(0).getVideoId());
        assertEquals("North Wind Band - Lantern Song", shown.get(0).getTitle());
        assertEquals("v12bbbbbbbb", shown.get(3).getVideoId());
    }

    @Test
    public void tappingAVideoHandsTheListToThePlayer() throws Exception {
        MainActivity main = discover();
        // clicks collects each intent sent with this action, so the wait below polls its size.
        ArrayList<Intent> clicks = record(main, "action.ACTION_ITEM_LISTVIEW_CLICKED");
        tap(main, R.id.recycle_view_live, 2);
        waitUntil(() -> clicks.size() == 1);
        ArrayList<VideoObject> queue = clicks.get(0).getParcelableArrayListExtra("videoLists");
        // The whole live row of four videos is sent along with the tapped position 2, rather than
        // the tapped video alone.
        assertEquals(4, queue.size());
        assertEquals(2, clicks.get(0).getIntExtra("videoPosition", -1));
        assertEquals("v06aaaaaaaa", queue.get(2).getVideoId());
    }

    @Test
    public void aPlaylistOrChannelTheServerDoesNotKnowShowsTheEmptyView() throws Exception {
        // No launcher here: each screen is built directly from an intent made by the test.
        serverAndKey();
        PlaylistObject unknown = new PlaylistObject();
        unknown.setChannelName("PLnoSuchPlaylist");
        // The playlist id is set through setChannelName and sent in the "playlistObject" extra.
        Intent playlist = new Intent(RuntimeEnvironment.getApplication(), VideoByPlaylistIdActivity.class).putExtra("playlistObject", unknown);
        final Activity videos = Robolectric.buildActivity(VideoByPlaylistIdActivity.class, playlist).setup().get();
        waitUntil(() -> videos.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
        // Once the empty view shows, the progress bar is hidden.
        assertEquals(View.GONE, videos.findViewById(R.id.progressbar).getVisibility());

        Intent channel = new Intent(RuntimeEnvironment.getApplication(), PlaylistByChannelIdActivity.class)
                .putExtra("channelId", "UCnoSuchChannel").putExtra("channelName", "Nobody");
        final Activity playlists = Robolectric.buildActivity(PlaylistByChannelIdActivity.class, channel).setup().get();
        waitUntil(() -> playlists.findViewById(R.id.view_empty).getVisibility() == View.VISIBLE);
        // For an unknown channel the list has no items while the empty view is visible.
        assertEquals(0, count(playlists, R.id.recycle_view));
    }
}
