/*
 * Checks that the app's local stores read back what was written. Covers history order, bookmark
 * ranking, playlist membership, and the edge cases of matching, saving and updating. setUp creates
 * fresh store objects on the Robolectric application before each test. play() repeats the
 * history-recording steps, and ids() flattens a list into space-separated ids, so one string
 * comparison checks both content and order.
 */
package unnamed;

import android.content.Context;

import com.zenletra.musical.model.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * History, bookmarks and local playlists, stored and read back the way the app's screens and
 * player service call VideoRepository, PlaylistSongManager and PlaylistStore.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private Context context;
    private VideoRepository videos;
    private PlaylistSongManager songs;
    private AppPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        videos = new VideoRepository(context);
        songs = new PlaylistSongManager(context);
        prefs = new AppPreferences(context);
    }

    /**
     * Fills every field with values derived from the id and title, so reading back shows whether
     * each one was stored, e.g. "img/b_c.jpg" and 213000.
     */
    private static VideoObject video(String id, String title) {
        VideoObject video = new VideoObject();
        video.setVideoId(id);
        video.setTitle(title);
        video.setChannelTitle("Channel " + title);
        video.setThumbnailUrl("img/" + id + ".jpg");
        video.setDuration(213000);
        video.setViewCount(1234);
        video.setDate("2020-01-31T10:00:00Z");
        video.setStatus("live");
        return video;
    }

    /** The steps of PlayerService.recordHistory. */
    private void play(VideoObject video) {
        // The shared history index grows by one after each play. Three plays get n, n+1 and n+2,
        // so the last one ranks first.
        video.setHistory(prefs.getHistoryIndex());
        // A known id only has its history value changed. An unknown id is saved whole.
        if (videos.hasVideo(video.getVideoId())) {
            videos.updateHistory(video);
        } else {
            videos.saveVideo(video);
        }
        prefs.setHistoryIndex(prefs.getHistoryIndex() + 1);
    }

    private static String ids(ArrayList<VideoObject> list) {
        StringBuilder text = new StringBuilder();
        // trim() removes the trailing space, and an empty list gives "".
        for (VideoObject video : list) text.append(video.getVideoId()).append(' ');
        return text.toString().trim();
    }

    @Test
    public void historyBookmarksAndPlaylistAreStoredAndReadBackInOrder() {
        VideoObject first = video("dQw4w9WgXcQ", "First");
        VideoObject second = video("9bZkp7q19f0", "Second");

        // History: the most recent play comes first; replaying moves a video up.
        play(first);
        play(second);
        // A new object with the first video's id takes the updateHistory path and gets the highest
        // index, so it moves ahead of the second.
        play(video("dQw4w9WgXcQ", "First"));
        ArrayList<VideoObject> history = videos.getHistory();
        assertEquals("dQw4w9WgXcQ 9bZkp7q19f0", ids(history));
        // The first history row is the replayed video, and every field set in video() comes back
        // unchanged.
        VideoObject stored = history.get(0);
        assertEquals("First", stored.getTitle());
        assertEquals("Channel First", stored.getChannelTitle());
        assertEquals("img/dQw4w9WgXcQ.jpg", stored.getThumbnailUrl());
        assertEquals(213000, stored.getDuration());
        assertEquals(1234, stored.getViewCount());
        assertEquals("2020-01-31T10:00:00Z", stored.getDate());
        assertEquals("live", stored.getStatus());

        // Bookmarks: a larger favorite value comes first; 0 unmarks.
        first.setFavorite(1);
        videos.updateFavorite(first);
        second.setFavorite(2);
        videos.updateFavorite(second);
        assertEquals("9bZkp7q19f0 dQw4w9WgXcQ", ids(videos.getFavorites()));
        assertTrue(videos.isFavorite("dQw4w9WgXcQ"));
        second.setFavorite(0);
        videos.updateFavorite(second);
        assertEquals("dQw4w9WgXcQ", ids(videos.getFavorites()));
        assertFalse(videos.isFavorite("9bZkp7q19f0"));

        // A local playlist holds the videos added to it until they are removed.
        int playlistId = new PlaylistStore(context).addPlaylist(new LocalPlaylist(0, "Mix", "", 0));
        songs.addSong(new PlaylistSong(playlistId, "dQw4w9WgXcQ"));
        songs.addSong(new PlaylistSong(playlistId, "9bZkp7q19f0"));
        assertTrue(songs.containsSong(playlistId, "9bZkp7q19f0"));
        // A song row is removed by a new PlaylistSong with the same playlist id and video id.
        songs.removeSong(new PlaylistSong(playlistId, "dQw4w9WgXcQ"));
        ArrayList<VideoObject> inPlaylist = videos.getPlaylistVideos(playlistId);
        assertEquals("9bZkp7q19f0", ids(inPlaylist));
        assertEquals("Second", inPlaylist.get(0).getTitle());
        assertFalse(songs.containsSong(playlistId, "dQw4w9WgXcQ"));
        // An id that no song row uses gives an empty list.
        assertEquals("", ids(videos.getPlaylistVideos(playlistId + 1)));
    }

    @Test
    public void videoIdsMatchExactly() {
        // The stored id contains an underscore. A substring, the same id with X in place of the
        // underscore, and the empty string must all fail to match.
        videos.saveVideo(video("ab_cd", "Stored"));
        assertTrue(videos.hasVideo("ab_cd"));
        assertFalse(videos.hasVideo("b_c"));
        assertFalse(videos.hasVideo("abXcd"));
        assertFalse(videos.hasVideo(""));

        VideoObject other = video("b_c", "Other");
        // b_c was not stored, so play saves it. ab_cd, stored by saveVideo without play, does not
        // appear in the history.
        play(other);
        assertEquals("b_c", ids(videos.getHistory()));
        assertFalse(videos.isFavorite("b_c"));
    }

    @Test
    public void savingAStoredVideoKeepsItsValuesAndUnknownIdsChangeNothing() {
        VideoObject bookmarked = video("dQw4w9WgXcQ", "First");
        bookmarked.setFavorite(3);
        videos.saveVideo(bookmarked);
        // Saving again with the same id keeps the first title and favorite value 3.
        videos.saveVideo(video("dQw4w9WgXcQ", "Again"));
        assertEquals("First", videos.getFavorites().get(0).getTitle());
        assertEquals(3, videos.getFavorites().get(0).getFavorite());

        VideoObject unknown = video("9bZkp7q19f0", "Unknown");
        unknown.setFavorite(5);
        // Updating the favorite of an id that was never saved neither inserts the video nor
        // changes the bookmarks.
        videos.updateFavorite(unknown);
        assertFalse(videos.hasVideo("9bZkp7q19f0"));
        assertEquals("dQw4w9WgXcQ", ids(videos.getFavorites()));
    }

    @Test
    public void playlistRowsAreUniqueNeedAStoredVideoAndClearKeepsThePlaylist() {
        PlaylistStore store = new PlaylistStore(context);
        int playlistId = store.addPlaylist(new LocalPlaylist(0, "Mix", "", 0));
        videos.saveVideo(video("dQw4w9WgXcQ", "First"));
        songs.addSong(new PlaylistSong(playlistId, "dQw4w9WgXcQ"));
        // The second identical add does not create a second row, since the playlist lists
        // dQw4w9WgXcQ once.
        songs.addSong(new PlaylistSong(playlistId, "dQw4w9WgXcQ"));
        // A song row can name a video that was never saved. containsSong sees it, but
        // getPlaylistVideos lists only saved videos.
        songs.addSong(new PlaylistSong(playlistId, "notStored"));
        assertTrue(songs.containsSong(playlistId, "notStored"));
        assertEquals("dQw4w9WgXcQ", ids(videos.getPlaylistVideos(playlistId)));
        // Membership is per playlist, so the next id does not contain the song.
        assertFalse(songs.containsSong(playlistId + 1, "dQw4w9WgXcQ"));

        // The steps of VideoDetailsOfMyPlaylistIdActivity.clearPlaylist.
        songs.clearPlaylist(playlistId);
        // Even though this update passes an empty name, the assertions below show the playlist
        // still exists with the name "Mix" and its id.
        store.updatePlaylist(new LocalPlaylist(playlistId, "", "", 0));
        assertEquals(0, videos.getPlaylistVideos(playlistId).size());
        assertFalse(songs.containsSong(playlistId, "dQw4w9WgXcQ"));
        ArrayList<LocalPlaylist> playlists = store.getPlaylists();
        assertEquals(1, playlists.size());
        assertEquals("Mix", playlists.get(0).getName());
        assertEquals(playlistId, playlists.get(0).getId());
    }
}
