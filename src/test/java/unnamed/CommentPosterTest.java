/*
 * Checks the signed-in user's actions in CommentPoster against the local API server started by
 * ApiServerHelper. Each test starts the server, stores an API key, exchanges the helper's refresh
 * token for an access token, stores that token, and then builds a CommentPoster on a Robolectric
 * activity. The tests post comments, subscribe, like and dislike, create and fill playlists, and
 * page the library lists. The last test replaces the stored token after the poster is built, and
 * its calls then fail, so the poster reads the token when each call is made, not only when it is
 * constructed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenletra.musical.model.ChannelObject;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.model.VideoObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The signed-in user's data and actions, through the app's classes against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class CommentPosterTest {

    private Activity activity;
    private AppPreferences prefs;
    private CommentPoster user;

    @Before
    public void setUp() throws Exception {
        // Started before the token exchange below, so that request has a server to answer it.
        ApiServerHelper.start();
        activity = Robolectric.buildActivity(Activity.class).get();
        prefs = new AppPreferences(activity);
        prefs.setYoutubeApiKey("test-key");
        // requestToken returns null for a refresh token the server rejects, as the last test
        // shows, so a failed exchange here stops setUp with a NullPointerException.
        JSONObject token = new HttpRequester().requestToken(ApiConstants.REFRESH_TOKEN_URL, ApiServerHelper.refreshToken());
        prefs.setAccessToken(token.getString("access_token"));
        user = new CommentPoster(activity);
    }

    @Test
    public void postedCommentComesFirstByTime() {
        assertTrue(user.postComment("v02aaaaaaaa", "Lovely harmonies"));
        assertTrue(user.postComment("v02aaaaaaaa", "Great bass line"));
        // With the "time" order the newest comment is first, so the second post sits at index 0
        // and the first post at index 1.
        ArrayList<Comment> comments = new CommentRepository(activity).getComments("v02aaaaaaaa", "time");
        assertEquals("Great bass line", comments.get(0).getText());
        assertEquals("Lovely harmonies", comments.get(1).getText());
        // The author name comes from the account behind the access token, not from anything passed
        // to postComment.
        assertEquals("Sam Listener", comments.get(0).getAuthorName());
        // An empty text and an unknown video id both make postComment return false rather than
        // throw.
        assertFalse(user.postComment("v02aaaaaaaa", ""));
        assertFalse(user.postComment("noSuchVideo", "hello"));
    }

    @Test
    public void subscribeThenUnsubscribe() {
        VideoObject video = new VideoObject();
        video.setChannelId("UCcityLightsCrew00000003");
        assertFalse(user.isSubscribed(video));
        // A successful subscribe stores the new subscription id on the video, which is read on the
        // next line.
        assertTrue(user.subscribe(video));
        String subscriptionId = video.getSubscriptionId();
        assertTrue(user.isSubscribed(video));
        // isSubscribed leaves the stored subscription id unchanged.
        assertEquals(subscriptionId, video.getSubscriptionId());
        // A second subscribe to a channel that is already subscribed returns false.
        assertFalse(user.subscribe(video));

        ArrayList<ChannelObject> channels = user.getSubscribedChannels();
        // getTotalCount reflects the last list call, here the subscribed channels, and all of them
        // fit in the returned list.
        assertEquals(user.getTotalCount(), channels.size());
        assertEquals("City Lights Crew", channels.get(channels.size() - 1).getTitle());

        assertTrue(user.unsubscribe(subscriptionId));
        assertFalse(user.isSubscribed(video));
        // The same id cannot be unsubscribed twice, so the second call returns false.
        assertFalse(user.unsubscribe(subscriptionId));
    }

    @Test
    public void likingShowsInTheStateCountsAndLikedVideos() {
        VideoObject video = new VideoObject();
        video.setVideoId("v25cccccccc");
        // refreshVideoStatus reads the user's current rating from the server into the video, and
        // it starts as "none".
        user.refreshVideoStatus(video);
        assertEquals("none", video.getLikeState());
        assertTrue(user.submitLike(video));
        assertEquals("like", video.getLikeState());
        // After one like, getViewCount reads 1; after switching to a dislike it drops back to 0
        // and getDislikeCount reads 1.
        assertEquals(1, video.getViewCount());
        assertTrue(user.submitDislike(video));
        assertEquals(0, video.getViewCount());
        assertEquals(1, video.getDislikeCount());
        user.refreshVideoStatus(video);
        assertEquals("dislike", video.getLikeState());
        // A like after a dislike still returns true, so the rating can switch in both directions.
        assertTrue(user.submitLike(video));

        boolean found = false;
        for (VideoObject liked : user.getLikedVideos()) found |= liked.getVideoId().equals("v25cccccccc");
        assertTrue(found);
    }

    @Test
    public void playlistsCreatedAndFilled() {
        // Counted first, so the check below holds however many playlists the account already has.
        int before = user.loadPlaylists().size();
        assertTrue(user.createPlaylist("Road Trip"));
        ArrayList<PlaylistObject> playlists = user.loadPlaylists();
        assertEquals(before + 1, playlists.size());
        PlaylistObject created = playlists.get(playlists.size() - 1);
        assertEquals("Road Trip", created.getTitle());
        // The playlist's id is carried in getChannelName, and the same id is passed to
        // getPlaylistVideos.
        assertTrue(user.addToPlaylist(created.getChannelName(), "v07aaaaaaaa"));
        ArrayList<VideoObject> videos = user.getPlaylistVideos(created.getChannelName());
        assertEquals(1, videos.size());
        assertEquals("v07aaaaaaaa", videos.get(0).getVideoId());
        // A playlist with one video fits in one page, so no next page token is left.
        assertNull(user.getNextPageToken());
    }

    @Test
    public void libraryListsPageOn() {
        ArrayList<VideoObject> popular = user.getWhatToWatchVideos();
        // The first page holds 20 of the 36 videos, and the next page brings the remaining 36 - 20
        // = 16.
        assertEquals(20, popular.size());
        assertEquals(20, user.getResultsPerPage());
        // The first two entries are in descending timestamp order.
        assertTrue(popular.get(0).getTimestamp() >= popular.get(1).getTimestamp());
        assertEquals(36, user.getTotalCount());
        assertEquals(16, user.getMoreWhatToWatchVideos().size());

        ArrayList<VideoObject> uploads = user.getUploadedVideos();
        assertEquals(1, uploads.size());
        assertEquals("My First Cover", uploads.get(0).getTitle());
    }

    @Test
    public void signedOutOrRevokedCallsFail() {
        // A rejected refresh token gives null rather than an exception.
        assertNull(new HttpRequester().requestToken(ApiConstants.REFRESH_TOKEN_URL, "not-a-token"));
        // Replacing the token after the poster is built makes every call below run with a token
        // the server refuses.
        prefs.setAccessToken("expired");
        VideoObject video = new VideoObject();
        video.setVideoId("v01aaaaaaaa");
        video.setChannelId("UCnorthWindBand000000001");
        assertFalse(user.postComment("v01aaaaaaaa", "hi"));
        assertFalse(user.subscribe(video));
        assertFalse(user.submitLike(video));
        // A failed like leaves the video's like state as it was.
        assertEquals("none", video.getLikeState());
        assertTrue(user.loadPlaylists().isEmpty());
    }
}
