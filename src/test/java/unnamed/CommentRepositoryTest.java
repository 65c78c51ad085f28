/*
 * Checks the public YouTube reads of CommentRepository and the paging of TrackSearch against the
 * local API server, with a test API key stored in AppPreferences. The repository keeps the paging
 * state of its last list call: getTotalCount and getNextPageToken describe that call, and
 * loadMoreVideos, loadMorePlaylists and getMoreComments continue from it, returning empty lists
 * when no page is left. TrackSearch reads its client id from the "musical_settings" preferences
 * and keeps its position in a PagingState that the caller creates and passes to each call. The
 * last test shows that an empty API key, an empty client id or an unreachable server give empty or
 * null results rather than exceptions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.zenletra.musical.model.ChannelObject;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.model.TrackObject;
import com.zenletra.musical.model.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The public YouTube data and the track search, through the app's classes against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class CommentRepositoryTest {

    private Activity activity;
    private CommentRepository repository;

    @Before
    public void setUp() throws Exception {
        ApiServerHelper.start();
        activity = Robolectric.buildActivity(Activity.class).get();
        new AppPreferences(activity).setYoutubeApiKey("test-key");
        repository = new CommentRepository(activity);
    }

    @Test
    public void searchReturnsTheMatchingVideosAndPagesOn() {
        // "lantern song" matches two videos, and the first of them is the one checked below.
        ArrayList<VideoObject> lantern = repository.getVideosByArtist("lantern song");
        assertEquals(2, lantern.size());
        VideoObject video = lantern.get(0);
        assertEquals("North Wind Band - Lantern Song", video.getTitle());
        assertEquals("North Wind Band", video.getAuthor());
        assertEquals("UCnorthWindBand000000001", video.getChannelId());
        // For search results the timestamp is positive and equal to the view count.
        assertTrue(video.getTimestamp() > 0 && video.getTimestamp() == video.getViewCount());
        // The type is positive and a whole multiple of 1000.
        assertTrue(video.getType() > 0 && video.getType() % 1000 == 0);
        // These check the values the repository stores in each field, including the one ending in
        // ".png" that it keeps in getPublishedAt.
        assertTrue(video.getPublishedAt().endsWith(".png"));
        assertTrue(video.getDate().startsWith("20"));

        // "song" matches 30 videos, so the first call returns a page of 20 and leaves a next page
        // token.
        ArrayList<VideoObject> first = repository.getVideosByArtist("song");
        assertEquals(20, first.size());
        assertEquals(30, repository.getTotalCount());
        assertNotNull(repository.getNextPageToken());
        // The second page returns the remaining 30 - 20 = 10 videos and clears the token.
        ArrayList<VideoObject> second = repository.loadMoreVideos();
        assertEquals(10, second.size());
        assertNull(repository.getNextPageToken());
        HashSet<String> ids = new HashSet<>();
        for (VideoObject v : first) ids.add(v.getVideoId());
        // HashSet.add returns false for an id it already holds, so this fails if the second page
        // repeats a video from the first.
        for (VideoObject v : second) assertTrue(ids.add(v.getVideoId()));
        // With no token left, a further load returns an empty list.
        assertTrue(repository.loadMoreVideos().isEmpty());
    }

    @Test
    public void relatedVideosShareTheChannelOrATagAndLeaveTheVideoOut() {
        ArrayList<VideoObject> related = repository.getRelatedVideos("v01aaaaaaaa");
        // Nine related videos, all by the same author and none of them the video that was asked
        // about; they fit in one page, so no token is left.
        assertEquals(9, related.size());
        for (VideoObject v : related) {
            assertFalse(v.getVideoId().equals("v01aaaaaaaa"));
            assertEquals("North Wind Band", v.getAuthor());
        }
        assertNull(repository.getNextPageToken());
        // An unknown video id gives an empty list, not null.
        assertTrue(repository.getRelatedVideos("noSuchVideo").isEmpty());
    }

    @Test
    public void aChannelsPlaylistsCarryTheirIdInChannelName() {
        // The channel's two playlists fit in one page, so getTotalCount is 2 and loadMorePlaylists
        // returns nothing.
        ArrayList<PlaylistObject> playlists = repository.getPlaylistsByChannel("UCpopTopic00000000000004");
        assertEquals(2, playlists.size());
        assertEquals(2, repository.getTotalCount());
        assertEquals("Pop Hits", playlists.get(0).getTitle());
        // The playlist id is carried in getChannelName; this is the id that getVideosByPlaylistId
        // takes.
        assertEquals("PLpopHits000000000000004", playlists.get(0).getChannelName());
        assertEquals(6, playlists.get(0).getVideoCount());
        // The value ending in ".png" is kept in getChannelId.
        assertTrue(playlists.get(0).getChannelId().endsWith(".png"));
        assertTrue(repository.loadMorePlaylists().isEmpty());
    }

    @Test
    public void aPlaylistsVideosComeInItsOrder() {
        // The six videos come in the playlist's own order, with v21cccccccc first.
        ArrayList<VideoObject> videos = repository.getVideosByPlaylistId("PLpopHits000000000000004");
        assertEquals(6, videos.size());
        assertEquals("v21cccccccc", videos.get(0).getVideoId());
        assertEquals("City Lights Crew", videos.get(0).getAuthor());
        assertTrue(repository.getVideosByPlaylistId("PLnoSuchList").isEmpty());
    }

    @Test
    public void videoDetailsAndTheInfoTab() {
        VideoObject live = new VideoObject();
        live.setVideoId("v05aaaaaaaa");
        VideoObject other = new VideoObject();
        other.setVideoId("v11bbbbbbbb");
        ArrayList<VideoObject> asked = new ArrayList<>();
        asked.add(live);
        asked.add(other);
        // The details come back in the order of the videos asked for, and the first is marked
        // "live".
        ArrayList<VideoObject> details = repository.getVideoDetails(asked);
        assertEquals("v05aaaaaaaa", details.get(0).getVideoId());
        assertEquals("live", details.get(0).getStatus());
        assertEquals("Lumina Keys", details.get(1).getAuthor());

        // fetchVideoInfo fills the fields the info tab shows, including the asserted duration of
        // 56400, and it returns null for an unknown video id.
        VideoObject info = repository.fetchVideoInfo(activity, other);
        assertEquals("Music", info.getThumbnailUrl());
        assertEquals(56400, info.getDuration());
        assertEquals("none", info.getLikeState());
        assertTrue(info.getDescription().endsWith(".png"));
        assertTrue(info.getCategory().contains("Lumina Keys"));
        VideoObject missing = new VideoObject();
        missing.setVideoId("nothing");
        assertNull(repository.fetchVideoInfo(activity, missing));
    }

    @Test
    public void commentsComeInTheAskedOrder() {
        // With "relevance" order the first comment is the one asserted here, and at least five are
        // returned in one page, so getMoreComments is empty.
        ArrayList<Comment> comments = repository.getComments("v01aaaaaaaa", "relevance");
        assertTrue(comments.size() >= 5);
        assertEquals("Cy", comments.get(0).getAuthorName());
        assertEquals("The chorus at 2:10 is perfect.", comments.get(0).getText());
        assertTrue(comments.get(0).getAvatarUrl().endsWith(".png"));
        assertNull(repository.getNextPageToken());
        assertTrue(repository.getMoreComments().isEmpty());
    }

    @Test
    public void genresAreTheMusicCategorysChannels() {
        ArrayList<ChannelObject> genres = repository.getGenres();
        // Three genres, each a channel whose title ends in " - Topic", with the Pop topic channel
        // first.
        assertEquals(3, genres.size());
        for (ChannelObject genre : genres) assertTrue(genre.getTitle().endsWith(" - Topic"));
        assertEquals("UCpopTopic00000000000004", genres.get(0).getChannelId());
    }

    @Test
    public void suggestionsCompleteTheQuery() {
        // getSuggestions is static, so it uses and changes no repository paging state.
        List<SuggestionItem> suggestions = CommentRepository.getSuggestions("lant");
        assertEquals(2, suggestions.size());
        for (SuggestionItem item : suggestions) assertTrue(item.getText().contains("lantern"));
    }

    @Test
    public void trackSearchPagesOnAndItsStreamPlays() throws Exception {
        // The client id is written under "client_id" with commit, so it is on disk before the
        // search reads it.
        activity.getSharedPreferences("musical_settings", Context.MODE_PRIVATE).edit().putString("client_id", "test-client").commit();
        PagingState paging = new PagingState();
        // 22 tracks match "piano": the first call returns 20 and leaves PagingState reporting a
        // next page.
        ArrayList<TrackObject> first = TrackSearch.search(activity, "piano", paging);
        assertEquals(20, first.size());
        assertEquals("Piano Sketch 1", first.get(0).getTitle());
        assertEquals("keysmith", first.get(0).getArtist());
        assertTrue(paging.hasNextPage());
        // The next page returns the last 22 - 20 = 2 tracks, after which PagingState reports no
        // more pages and a further call returns an empty list.
        ArrayList<TrackObject> second = TrackSearch.loadNextPage(activity, paging);
        assertEquals(2, second.size());
        assertFalse(paging.hasNextPage());
        assertTrue(TrackSearch.loadNextPage(activity, paging).isEmpty());

        // The stream URL needs the client id appended as a query parameter, and the data served
        // there starts with the four-byte RIFF header.
        byte[] audio = ApiServerHelper.get(first.get(0).getStreamUrl() + "?client_id=test-client");
        assertEquals("RIFF", new String(audio, 0, 4, "US-ASCII"));
    }

    @Test
    public void failuresGiveEmptyResults() throws Exception {
        // With an empty key the search returns an empty list, leaves no next page token, and the
        // comments call also returns an empty list.
        new AppPreferences(activity).setYoutubeApiKey("");
        assertTrue(repository.getVideosByArtist("song").isEmpty());
        assertNull(repository.getNextPageToken());
        assertTrue(repository.loadMoreVideos().isEmpty());
        assertTrue(repository.getComments("v01aaaaaaaa", "time").isEmpty());

        PagingState paging = new PagingState();
        // An empty client id makes the track search return an empty list and leaves PagingState
        // without a next page.
        activity.getSharedPreferences("musical_settings", Context.MODE_PRIVATE).edit().putString("client_id", "").commit();
        assertTrue(TrackSearch.search(activity, "piano", paging).isEmpty());
        assertFalse(paging.hasNextPage());

        // a server that is down: a port of this machine that nothing listens on
        ServerSocket free = new ServerSocket(0);
        // Closing the socket frees the port the system chose for port 0, so a connection to it is
        // refused.
        free.close();
        // The host is taken from API_BASE, so only the port differs from the real server address.
        String down = "http://" + URI.create(ApiConstants.API_BASE).getHost() + ":" + free.getLocalPort() + "/youtube/v3/search";
        // requestJson returns null when the connection fails.
        assertNull(new HttpRequester().requestJson("GET", down, null, null));
    }
}
