/*
 * Drives the playlist page the way a user does and checks each outcome both on screen and in the
 * stores behind it. Before every test, setUp starts ApiServerHelper, sets an API key and opens a
 * PlaylistStore, so each test begins with the server running and a store it can seed or read.
 * Tests seed data through PlaylistStore, VideoRepository and PlaylistSongManager. They open the
 * page or an activity through the static LibraryTesting helpers, act with taps, dialog buttons,
 * menus and swipes, and let queued work run before asserting.
 */
package unnamed;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.helper.PlayerService;
import com.zenletra.musical.model.VideoObject;
import com.zenletra.musical.ui.MyPlaylistActivity;
import com.zenletra.musical.ui.VideoDetailsOfMyPlaylistIdActivity;
import com.zenletra.musical.ui.VideoDetailsOfPlaylistActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.LibraryTesting.*;

/**
 * The main screen's third page: local playlists, History and Favorite, driven as a user does,
 * with the replacement server of stubs/server behind the YouTube lists and the player.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPlaylistPageTest {

    private Application app;
    private PlaylistStore store;

    @Before
    public void setUp() throws Exception {
        ApiServerHelper.start();
        app = RuntimeEnvironment.getApplication();
        // The key is set in every test before any screen is built, because each test creates the
        // page itself afterwards.
        new AppPreferences(app).setYoutubeApiKey("test-key");
        store = new PlaylistStore(app);
    }

    @Test
    public void newPlaylistNeedsANameAndThenFillsTheStrip() throws Exception {
        MyPlaylistFragment page = page();
        View root = page.getView();

        root.findViewById(R.id.btn_new_playlist).performClick();
        // A name made only of spaces is rejected: after OK, no playlist is stored and the
        // new-playlist button stays visible, as it is while the store is empty.
        type("  ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, store.getPlaylists().size());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_new_playlist).getVisibility());

        root.findViewById(R.id.btn_new_playlist).performClick();
        type("Road trip");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Road trip", store.getPlaylists().get(0).getName());
        RecyclerView strip = (RecyclerView) root.findViewById(R.id.recyclerview);
        assertEquals(1, strip.getAdapter().getItemCount());
        assertEquals("Road trip", ((TextView) row(strip, 0).itemView.findViewById(R.id.txt_name)).getText().toString());
        // Once one playlist exists, the new-playlist button is hidden and the more button takes
        // its place.
        assertEquals(View.GONE, root.findViewById(R.id.btn_new_playlist).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_more).getVisibility());
    }

    @Test
    public void videoAddedFromARowPlaysFromItsPlaylistAndLeavesIt() throws Exception {
        signIn();
        // The id returned by addPlaylist is kept because the local row's intent must later carry
        // it as playlistId.
        int id = store.addPlaylist(new LocalPlaylist(0, "Road trip", "", 0));
        // In this test the strip follows insertion order: row 0 is the local playlist, and row 1
        // is the one whose third argument holds a YouTube playlist id.
        store.addPlaylist(new LocalPlaylist(0, "North Wind", "PLnorthWindBest0000000001", 0));
        MyPlaylistFragment page = page();
        RecyclerView strip = (RecyclerView) page.getView().findViewById(R.id.recyclerview);

        // the mirrored playlist opens as the YouTube playlist it stands for
        tap(strip, 1);
        // The intent the tap produced is started by hand, and await waits on the video list before
        // the title and menus are checked.
        VideoDetailsOfPlaylistActivity youtube = start(VideoDetailsOfPlaylistActivity.class, nextStarted());
        RecyclerView videos = (RecyclerView) youtube.findViewById(R.id.recycle_view);
        await(videos, 5);
        assertEquals("North Wind", youtube.getTitle().toString());

        menu(videos, 0, R.id.menu_add_playlist, R.id.btn_option);
        // The first video's menu adds it to a playlist, and pick(0) chooses the first one offered.
        // The local playlist ends up holding exactly one video, which shows that choice is Road
        // trip.
        pick(0);

        tap(strip, 0);
        Intent open = nextStarted();
        assertEquals(id, open.getIntExtra("playlistId", -1));
        VideoDetailsOfMyPlaylistIdActivity playlist = start(VideoDetailsOfMyPlaylistIdActivity.class, open);
        RecyclerView list = (RecyclerView) playlist.findViewById(R.id.recycle_view);
        assertEquals(1, list.getAdapter().getItemCount());
        String title = ((TextView) row(list, 0).itemView.findViewById(R.id.txt_name)).getText().toString();
        // The expected title is read from the adapter's own data, because it comes from the
        // server's response and is not known to the test.
        assertEquals(((LocalVideoAdapter) list.getAdapter()).getVideos().get(0).getTitle(), title);

        tap(list, 0);
        // With row 0 tapped, the video at index 0 of the broadcast's videoLists must be the one
        // shown in that row.
        Intent play = lastBroadcast("action.ACTION_ITEM_LISTVIEW_CLICKED");
        ArrayList<VideoObject> queue = play.getParcelableArrayListExtra("videoLists");
        assertEquals(title, queue.get(0).getTitle());

        menu(list, 0, R.id.menu_delete_video, R.id.btn_option);
        assertEquals(0, list.getAdapter().getItemCount());
        // Deleting the only video empties the adapter and makes the empty view visible.
        assertEquals(View.VISIBLE, playlist.findViewById(R.id.view_empty).getVisibility());
    }

    @Test
    public void clearEmptiesThePlaylistAndKeepsIt() throws Exception {
        int id = store.addPlaylist(new LocalPlaylist(0, "Road trip", "", 0));
        VideoObject video = video("v01aaaaaaaa", "First");
        new VideoRepository(app).saveVideo(video);
        // The video must be saved before it is linked to the playlist id through a PlaylistSong.
        new PlaylistSongManager(app).addSong(new PlaylistSong(id, video.getVideoId()));

        // The activity gets the same two extras a strip row sends: playlistId and playlistName.
        Intent open = new Intent(app, VideoDetailsOfMyPlaylistIdActivity.class)
                .putExtra("playlistId", id).putExtra("playlistName", "Road trip");
        VideoDetailsOfMyPlaylistIdActivity playlist = start(VideoDetailsOfMyPlaylistIdActivity.class, open);
        assertEquals(1, ((RecyclerView) playlist.findViewById(R.id.recycle_view)).getAdapter().getItemCount());

        // The toolbar action is fired as a RoboMenuItem and its confirmation accepted. The adapter
        // and the repository must then both be empty, while the playlist itself remains under its
        // name.
        playlist.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ((RecyclerView) playlist.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        assertEquals(0, new VideoRepository(app).getPlaylistVideos(id).size());
        assertEquals("Road trip", store.getPlaylists().get(0).getName());
    }

    @Test
    public void seeAllListsEveryPlaylist() throws Exception {
        store.addPlaylist(new LocalPlaylist(0, "Road trip", "", 0));
        store.addPlaylist(new LocalPlaylist(0, "Focus", "", 0));
        MyPlaylistFragment page = page();

        // The more button starts the full-list screen. With two playlists stored, row 1 is Focus,
        // and tapping it sends Focus as playlistName.
        page.getView().findViewById(R.id.btn_more).performClick();
        MyPlaylistActivity all = start(MyPlaylistActivity.class, nextStarted());
        RecyclerView list = (RecyclerView) all.findViewById(R.id.recycle_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Focus", ((TextView) row(list, 1).itemView.findViewById(R.id.txt_name)).getText().toString());

        tap(list, 1);
        assertEquals("Focus", nextStarted().getStringExtra("playlistName"));
    }

    @Test
    public void playedVideoTopsHistoryAndSwipeRemovesIt() throws Exception {
        MyPlaylistFragment page = page();
        // Both steps happen before the first click is broadcast, because the history assertions
        // depend on the service playing each queued video.
        new AppPreferences(app).setMainScreenActive(true);
        Robolectric.buildService(PlayerService.class).create();

        ArrayList<VideoObject> queue = new ArrayList<>();
        queue.add(video("v01aaaaaaaa", "First"));
        queue.add(video("v02aaaaaaaa", "Second"));
        AppUtils.broadcastVideoClick(app, queue, 0);
        // Letting 500 ms of work run after each click keeps the two plays in order, so Second is
        // the newer entry and must sit in row 0.
        run(500);
        AppUtils.broadcastVideoClick(app, queue, 1);
        run(500);

        HistoryFragment history = child(page.getChildFragmentManager(), HistoryFragment.class);
        RecyclerView list = (RecyclerView) history.getView().findViewById(R.id.recycle_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Second", ((TextView) row(list, 0).itemView.findViewById(R.id.txt_name)).getText().toString());

        // The swipe removes Second, leaving First as the only history entry. The row menu's delete
        // then empties the history completely.
        swipe(history, list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("v01aaaaaaaa", new VideoRepository(app).getHistory().get(0).getVideoId());
        assertEquals(1, new VideoRepository(app).getHistory().size());

        menu(list, 0, R.id.menu_delete_video, R.id.btn_option);
        assertEquals(0, new VideoRepository(app).getHistory().size());
    }

    @Test
    public void favouriteFromARowShowsInFavoriteAndSwipeRemovesItForGood() throws Exception {
        VideoObject video = video("v03aaaaaaaa", "Third");
        video.setChannelTitle("North Wind Band");
        video.setViewCount(1500);
        video.setDuration(185000);
        // setHistory(1) puts the video in the History tab without playing it. The channel, view
        // count and duration feed the formatted row checks below.
        video.setHistory(1);
        new VideoRepository(app).saveVideo(video);
        MyPlaylistFragment page = page();

        RecyclerView history = (RecyclerView) child(page.getChildFragmentManager(), HistoryFragment.class).getView().findViewById(R.id.recycle_view);
        menu(history, 0, R.id.menu_add_favorite, R.id.btn_option);

        BookmarksFragment favorite = child(page.getChildFragmentManager(), BookmarksFragment.class);
        RecyclerView list = (RecyclerView) favorite.getView().findViewById(R.id.recycle_view);
        assertEquals(1, list.getAdapter().getItemCount());
        View item = row(list, 0).itemView;
        assertEquals("Third", text(item, R.id.txt_name));
        assertEquals("North Wind Band", text(item, R.id.txt_author));
        assertEquals(AppUtils.formatCompactCount(1500) + " views", text(item, R.id.txt_view));
        // The duration is in milliseconds: 185000 ms is 185 s, which is 3 min 5 s and is shown as
        // 03:05.
        assertEquals("03:05", text(item, R.id.txt_duration));

        swipe(favorite, list, 0);
        // After the swipe, the bookmark refresh broadcast is sent and given 300 ms; then both the
        // visible list and the stored favorites must be empty.
        app.sendBroadcast(new Intent("action.ACTION_REFESH_BOOKMARKS"));
        run(300);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, new VideoRepository(app).getFavorites().size());
    }

    /**
     * Only the id and title are set; every other field keeps the default VideoObject gives it.
     */
    private static VideoObject video(String id, String title) {
        VideoObject video = new VideoObject();
        video.setVideoId(id);
        video.setTitle(title);
        return video;
    }

    /** A sideways swipe on the row, handed on as the list's ItemTouchHelper does. */
    private static void swipe(Fragment fragment, RecyclerView list, int position) throws Exception {
        // Both private fields are reached by reflection, so this depends on the fragment keeping a
        // field named touchHelper and on ItemTouchHelper's mCallback.
        Field helperField = fragment.getClass().getDeclaredField("touchHelper");
        helperField.setAccessible(true);
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(helperField.get(fragment));
        // onSwiped is called directly with START, with no gesture, and run(300) lets the
        // fragment's removal work finish before the caller asserts.
        callback.onSwiped(row(list, position), ItemTouchHelper.START);
        run(300);
    }
}
