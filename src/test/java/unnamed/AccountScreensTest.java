/*
 * Robolectric tests that open the Account tab's YouTube screens against the local API server and
 * check what they list, create, play and subscribe to. Each test signs in first, except the one
 * that checks the signed-out subscribe prompt. open() finds the LibraryFragment once per test,
 * taps one of its rows, starts whichever activity that tap asked for and hands back its list. The
 * server is shared by every test, so assertions on data other tests may change check that an item
 * is present rather than matching a whole list.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.ChannelObject;
import com.zenletra.musical.model.VideoObject;
import com.zenletra.musical.ui.DetailChannelActivity;
import com.zenletra.musical.ui.MyPlaylistYoutubeActivity;
import com.zenletra.musical.ui.SubscribeActivity;
import com.zenletra.musical.ui.VideoDetailsOfPlaylistActivity;
import com.zenletra.musical.ui.VideoYoutubeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.LibraryTesting.*;

/**
 * The signed-in YouTube screens the Account tab opens, against the replacement server of
 * stubs/server, signed in through AuthActivity and the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Set by the first open() call in a test and reused by later calls. JUnit makes a new instance
     * for each test, so it starts null every time.
     */
    private LibraryFragment tab;

    @Before
    public void setUp() throws Exception {
        // Safe to call before every test because start() returns at once when something already
        // answers on the server's port.
        ApiServerHelper.start();
        // Stores a YouTube API key so screens that read this preference find a value.
        new AppPreferences(RuntimeEnvironment.getApplication()).setYoutubeApiKey("test-key");
    }

    /**
     * Taps the given row of the library list, takes the intent that tap started, launches the
     * activity that intent names and returns its recycle_view list.
     */
    private RecyclerView open(int row) throws Exception {
        if (tab == null) {
            // The fragment is looked up only once, so the taps in one test all go through the same
            // fragment.
            tab = child(page().getChildFragmentManager(), LibraryFragment.class);
        }
        tap((RecyclerView) tab.getView().findViewById(R.id.recycle_view), row);
        Intent intent = nextStarted();
        return list(start(activityClass(intent), intent));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws Exception {
        // The class is resolved from the intent's component name, so one helper can launch
        // whichever screen a row opens. The unchecked cast assumes that name is an Activity
        // subclass.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycle_view);
    }

    private static ArrayList<VideoObject> videos(RecyclerView list) {
        // Assumes the list's adapter is a VideoAdapter2; any other adapter throws
        // ClassCastException here.
        return ((VideoAdapter2) list.getAdapter()).getVideos();
    }

    @Test
    public void libraryRowsListTheUsersVideosAndPageOn() throws Exception {
        signIn();
        // Row 1 and row 2 each open a new screen; their lists fill asynchronously, so each is
        // awaited before it is read.
        RecyclerView uploaded = open(1);
        await(uploaded, 1);
        assertEquals("v31samsamsa", videos(uploaded).get(0).getVideoId());
        RecyclerView liked = open(2);
        await(liked, 2);
        boolean likedByTheUser = false; // other tests may like more videos on the shared server
        // The non-short-circuit |= keeps the flag true once any row matches.
        for (VideoObject video : videos(liked)) likedByTheUser |= "v03aaaaaaaa".equals(video.getVideoId());
        assertTrue(likedByTheUser);

        final RecyclerView toWatch = open(0);
        // Row 0 must show a full first page of at least 20 videos before scrolling.
        await(toWatch, 20);
        row(toWatch, 0);
        // Scrolling far past the end asks for the next page. The wait ends only when the list has
        // grown past 20 items and holds no null entries.
        toWatch.scrollBy(0, 100000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return toWatch.getAdapter().getItemCount() > 20 && !videos(toWatch).contains(null);
            }
        });
    }

    @Test
    public void myPlaylistsListAndCreateOne() throws Exception {
        signIn();
        RecyclerView playlists = open(3);
        await(playlists, 1);
        // The list's context is the activity that open(3) started, so it can be cast to the
        // playlist screen.
        MyPlaylistYoutubeActivity screen = (MyPlaylistYoutubeActivity) playlists.getContext();
        assertEquals("Favourites", text(row(playlists, 0).itemView, R.id.txt_name));

        // The count is taken before creating, so the new playlist is expected at index count. For
        // example, with 1 playlist, "Gym" is expected at index 1 and the list waits for 2 rows.
        int count = playlists.getAdapter().getItemCount();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        type("Gym");
        press(DialogInterface.BUTTON_POSITIVE);
        await(playlists, count + 1);
        assertEquals("Gym", text(row(playlists, count).itemView, R.id.txt_name));
    }

    /** On a screen too short for one row, the user scrolls while a reload's first page waits to be shown. */
    @Test
    @Config(qualifiers = "h120dp")
    public void aScrollDuringAReloadKeepsTheReloadedPlaylists() throws Exception {
        signIn();
        // Started directly, not through open(), so no library tab is needed.
        MyPlaylistYoutubeActivity screen = start(MyPlaylistYoutubeActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyPlaylistYoutubeActivity.class));
        RecyclerView playlists = list(screen);
        await(playlists, 1);
        int count = playlists.getAdapter().getItemCount();
        // The playlist is created on the server first, and the broadcast then asks the open screen
        // to reload its list.
        assertTrue(new CommentPoster(screen).createPlaylist("Commute"));
        screen.sendBroadcast(new Intent("action.floating.music.reload.youtube.playlist"));
        // Runs only the task that delivers the reload broadcast.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Sleeps in 20 ms steps, up to 500 times (10 s), while the main looper is idle. It stops
        // as soon as a task is queued, so the scroll below lands before the reload's first page is
        // shown.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        playlists.scrollBy(0, 30);
        await(playlists, count + 1);
        // Reads the adapter's data rather than a bound row, because the short screen may not bind
        // the new row.
        assertEquals("Commute", ((YoutubePlaylistAdapter) playlists.getAdapter()).getPlaylists().get(count).getTitle());
    }

    @Test
    public void aPlaylistsVideosPlay() throws Exception {
        signIn();
        RecyclerView playlists = open(3);
        await(playlists, 1);
        // Tapping playlist 0 starts the playlist's video screen, which nextStarted() then hands to
        // start().
        tap(playlists, 0);
        RecyclerView videos = list(start(VideoDetailsOfPlaylistActivity.class, nextStarted()));
        await(videos, 2);

        tap(videos, 1);
        // Tapping a video row broadcasts the whole list together with the tapped position.
        Intent play = lastBroadcast("action.ACTION_ITEM_LISTVIEW_CLICKED");
        ArrayList<VideoObject> queue = play.getParcelableArrayListExtra("videoLists");
        assertEquals(videos(videos).get(1).getVideoId(), queue.get(1).getVideoId());
        // The default of -1 makes a missing position extra fail this check rather than read as 0.
        assertEquals(1, play.getIntExtra("videoPosition", -1));
    }

    @Test
    public void aRowsMenuAddsTheVideoToAYoutubePlaylist() throws Exception {
        signIn();
        RecyclerView toWatch = open(0);
        await(toWatch, 20);
        String videoId = videos(toWatch).get(2).getVideoId();

        // Opens row 2's menu through its btn_option view and chooses the add-to-account-playlist
        // item. The run calls around the pick give the playlist list and the add request time to
        // finish.
        menu(toWatch, 2, R.id.menu_add_account_playlist, R.id.btn_option);
        run(1000);
        pick("Favourites");
        run(1000);
        boolean added = false;
        // Checks the server, not the screen: the video must now appear in that playlist. tab was
        // set by open(0), so its activity serves as the context.
        for (VideoObject video : new CommentPoster(tab.getActivity()).getPlaylistVideos("PLsamFavourites000000008")) {
            added |= videoId.equals(video.getVideoId());
        }
        assertTrue(added);
    }

    @Test
    public void subscriptionsListAChannelWhoseScreenShowsItsVideosAndPlaylists() throws Exception {
        signIn();
        RecyclerView channels = open(4);
        // Two subscribed channels are expected, with "Lumina Keys" first.
        await(channels, 2);
        assertEquals("Lumina Keys", text(row(channels, 0).itemView, R.id.txt_name));

        tap(channels, 1);
        // Channel row 1 is checked only for its subscriber text and banner; row 0 is then checked
        // in full.
        shows(start(DetailChannelActivity.class, nextStarted()), "UCkaleo00000000000000009", "215K");
        tap(channels, 0);
        DetailChannelActivity channel = start(DetailChannelActivity.class, nextStarted());
        assertEquals("Lumina Keys", text(channel.getWindow().getDecorView(), R.id.txt_channel_name));
        shows(channel, "UCluminaKeys000000000002", "56.4K");
        // The channel screen hosts separate video and playlist fragments, each with its own
        // recycler_view, and each fills on its own.
        RecyclerView videos = (RecyclerView) child(channel.getSupportFragmentManager(), ChannelVideoFragment.class)
                .getView().findViewById(R.id.recycler_view);
        await(videos, 10);
        RecyclerView playlists = (RecyclerView) child(channel.getSupportFragmentManager(), ChannelPlaylistFragment.class)
                .getView().findViewById(R.id.recycler_view);
        await(playlists, 1);
        assertEquals("Piano for Studying", text(row(playlists, 0).itemView, R.id.txt_name));
    }

    /** The channel screen shows the channel's subscriber count and loads its banner from the channel's banner address. */
    private static void shows(DetailChannelActivity screen, String channelId, String subscribers) throws Exception {
        // The subscriber count is shown behind a fixed "Subscribers : " prefix, for example
        // "Subscribers : 56.4K".
        assertEquals("Subscribers : " + subscribers, text(screen.getWindow().getDecorView(), R.id.txt_subscribed));
        ChannelObject channel = screen.getIntent().getParcelableExtra("channelObject");
        // The expected banner address is built from the musical.api.host system property, so the
        // test follows whatever host the server runs on.
        assertEquals(System.getProperty("musical.api.host") + "/img/" + channelId + "-banner.png", channel.getBannerUrl());
        final ImageView banner = (ImageView) screen.findViewById(R.id.img_channel_banner);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until the banner no longer shows the default placeholder drawable, which
                // means a loaded image has replaced it.
                return shadowOf(banner.getDrawable()).getCreatedFromResId() != R.drawable.thumb_banner_channel_default;
            }
        });
    }

    @Test
    public void subscribeAndUnsubscribeChangeTheServerAndTheButton() throws Exception {
        signIn();
        DetailChannelActivity screen = channel("UCcityLightsCrew00000003", "City Lights Crew");
        View button = screen.findViewById(R.id.btn_subscribe);
        // This VideoObject carries only the channel id, which is what the isSubscribed check is
        // given here.
        VideoObject state = new VideoObject();
        state.setChannelId("UCcityLightsCrew00000003");
        CommentPoster server = new CommentPoster(screen);
        assertEquals(R.drawable.selector_ic_subscribe_normal, shadowOf(button.getBackground()).getCreatedFromResId());

        // Subscribing needs no confirmation. run(1000) lets the request finish before both the
        // server and the button drawable are checked.
        button.performClick();
        run(1000);
        assertTrue(server.isSubscribed(state));
        assertEquals(R.drawable.selector_ic_subscribe_ok, shadowOf(button.getBackground()).getCreatedFromResId());
        // The screen also broadcasts the change, with isSubscribeKey set to true for a subscribe.
        Intent told = lastBroadcast("action.floating.music.reload.subscription.account");
        assertTrue(told.getBooleanExtra("isSubscribeKey", false));

        // news of another channel leaves this one's button alone
        screen.sendBroadcast(new Intent("action.floating.music.reload.subscription.account")
                .putExtra("isSubscribeKey", false).putExtra("channelId", "UCluminaKeys000000000002"));
        // Gives the screen's receiver time to handle the broadcast about the other channel.
        run(300);
        assertEquals(R.drawable.selector_ic_subscribe_ok, shadowOf(button.getBackground()).getCreatedFromResId());

        button.performClick();
        // Unsubscribing asks for confirmation first, and the positive button confirms it.
        press(DialogInterface.BUTTON_POSITIVE);
        run(1000);
        assertFalse(server.isSubscribed(state));
        assertEquals(R.drawable.selector_ic_subscribe_normal, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void signedOutSubscribeAsksToSignIn() throws Exception {
        // No signIn here, so the subscribe tap must open a prompt instead of subscribing.
        DetailChannelActivity screen = channel("UCcityLightsCrew00000003", "City Lights Crew");
        screen.findViewById(R.id.btn_subscribe).performClick();
        // The prompt alone must not send the sign-in broadcast; only its positive button does.
        assertNull(lastBroadcast("action.floating.music.signin.account"));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(lastBroadcast("action.floating.music.signin.account"));

        // A cancelled prompt leaves the button working: the next tap asks again.
        screen.findViewById(R.id.btn_subscribe).performClick();
        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastBroadcast("action.floating.music.signin.account") != null);
    }

    private static DetailChannelActivity channel(String id, String title) throws Exception {
        ChannelObject channel = new ChannelObject();
        channel.setChannelId(id);
        channel.setTitle(title);
        // The channel goes in under the "channelObject" extra, the same key shows() reads back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailChannelActivity.class).putExtra("channelObject", channel);
        DetailChannelActivity screen = start(DetailChannelActivity.class, intent);
        // Lets run(700) pass before returning the screen, so callers get it after that wait.
        run(700);
        return screen;
    }
}
