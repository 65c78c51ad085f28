/*
 * Robolectric tests of the floating video player service: each test creates the service directly,
 * finds its window root, its WebView and the script bridge registered as "PlayerJavaInterface",
 * and calls the bridge in place of the player page. A queue is sent with
 * AppUtils.broadcastVideoClick; onPlayerReady then makes the service load the chosen video through
 * a javascript: URL, and the tests read that URL, the single notification, broadcasts, toasts and
 * window views. Tests that fetch video data need the local API server that startServer brings up
 * once per class. waitFor and layOut poll while background tasks post their results, and set()
 * swaps private collaborators by reflection.
 */
package com.zenletra.musical.helper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;
import com.zenletra.musical.ui.MyPlaylistActivity;
import com.zenletra.musical.ui.VideoInfoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.Comment;
import unnamed.CommentAdapter;
import unnamed.CommentFragment;
import unnamed.CommentPoster;
import unnamed.CommentRepository;
import unnamed.InformationFragment;
import unnamed.RelatedVideoFragment;
import unnamed.VideoAdapter2;
import unnamed.VideoRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating video player, started as MainActivity starts it and driven by the broadcasts and
 * taps the app sends. Robolectric's WebView runs no script, so the tests call the bridge methods
 * the player page would call.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private Application app;
    private AppPreferences prefs;
    private ServiceController<PlayerService> controller;
    private PlayerService service;
    private View window;
    private WebView webView;
    private PlayerService.JsBridge page;

    /** Starts the replacement API server of stubs/server (a class of the unnamed package) unless it runs. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The port comes from the API host system property, which must be a URL carrying an
        // explicit port.
        int port = new URL(System.getProperty("musical.api.host")).getPort();
        // A successful connection means a server already listens on that port, so nothing is
        // started; try-with-resources closes the probe socket.
        try (Socket running = new Socket("127.0.0.1", port)) {
            return;
        } catch (IOException notYet) {
            // The server class lives in the default package, so it is loaded by name and its
            // static start(int) is called by reflection.
            Class.forName("ApiServer").getMethod("start", int.class).invoke(null, port);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new AppPreferences(app);
        // These preferences are stored before the service is created.
        prefs.setMainScreenActive(true);
        prefs.setYoutubeApiKey("test-key");
        controller = Robolectric.buildService(PlayerService.class).create();
        service = controller.get();
        // blackView is one view of the service's overlay; its root view is the window that every
        // later lookup searches.
        window = service.blackView.getRootView();
        webView = (WebView) window.findViewById(R.id.webView);
        // The bridge object the service registered on the WebView; because scripts do not run
        // here, tests call its methods as the page would.
        page = (PlayerService.JsBridge) shadowOf(webView).getJavascriptInterface("PlayerJavaInterface");
    }

    @After
    public void tearDown() {
        // Destroying the service after each test gives the next test a fresh service.
        controller.destroy();
    }

    @Test
    public void playsTheQueueSentByAListAndShowsItInTheNotification() throws Exception {
        // Position 1 picks the second video of the three as the one to play.
        AppUtils.broadcastVideoClick(app, videos("v01aaaaaaaa", "v02aaaaaaaa", "v03aaaaaaaa"), 1);
        idle();

        assertEquals(View.VISIBLE, window.getVisibility());
        // The player page is loaded as data with this base URL, and its markup refers to the
        // bridge by name.
        assertEquals("https://www.youtube.com", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("PlayerJavaInterface"));

        page.onPlayerReady();
        idle();
        // Only once the page reports ready does the service load the queued video.
        assertEquals("javascript:loadVideo(\"v02aaaaaaaa\");", shadowOf(webView).getLastLoadedUrl());

        Notification notification = notification();
        // The title comes from the videos() helper, which names each video "Title " followed by
        // its id.
        assertEquals("Title v02aaaaaaaa", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VideoInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("v02aaaaaaaa", ((VideoObject) open.getParcelableExtra("videoObject")).getVideoId());

        // Its buttons: previous, play/pause, next, close.
        tap(notification, 0);
        assertLoaded("v01aaaaaaaa");
        // The player state has not been reported as playing, so the play/pause action sends
        // playVideo.
        tap(notification(), 1);
        assertEquals("javascript:playVideo();", shadowOf(webView).getLastLoadedUrl());
        tap(notification(), 2);
        assertLoaded("v02aaaaaaaa");
        View touch = window.findViewById(R.id.viewTouch);
        touch(touch, MotionEvent.ACTION_DOWN, 0);
        // A press and release at the same spot with no move counts as a tap, and that tap expands
        // the player.
        touch(touch, MotionEvent.ACTION_UP, 0); // expanded over the screen
        tap(notification(), 3);
        // Close hides the window and removes the notification.
        assertEquals(View.GONE, window.getVisibility());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        // With the expanded player closed, Back leaves a screen at once.
        MyPlaylistActivity screen = Robolectric.buildActivity(MyPlaylistActivity.class).setup().get();
        // With the expanded player closed, Back finishes the screen at once.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationOpensVideoInformationThatFollowsThePlayingVideo() throws Exception {
        playQueue(0, "v01aaaaaaaa", "v11bbbbbbbb");
        // The notification's content intent carries the playing video, so the video screen opens
        // for it.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        VideoInfoActivity activity = Robolectric.buildActivity(VideoInfoActivity.class, open).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        assertEquals("Information", tabs.getTabAt(1).getText().toString());

        View information = null;
        // The information tab's view is found among the attached fragments; if none is an
        // InformationFragment, information stays null and the next line throws.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InformationFragment) {
                information = fragment.getView();
            }
        }
        final TextView title = (TextView) information.findViewById(R.id.txt_name);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The title is fetched from the local server, so the test waits for it.
                return "North Wind Band - River Song".equals(title.getText().toString());
            }
        });

        // Next in the player moves the open information screen on to the second video.
        click(R.id.btn_next_player);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Lumina Keys - Nocturne Song".equals(title.getText().toString());
            }
        });

        // The player's lock holds the open screen's orientation; the notification's close ends it.
        click(R.id.btn_lock_screen);
        // The lock button requests portrait on the open screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        tap(notification(), 3);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenButtonInLandscapeTurnsTheOpenScreenToPortrait() throws Exception {
        // "+land" adds landscape to the current configuration before the screen is built, and the
        // full-screen button then requests portrait.
        RuntimeEnvironment.setQualifiers("+land");
        playQueue(0, "v01aaaaaaaa");
        VideoInfoActivity activity = Robolectric.buildActivity(VideoInfoActivity.class, shadowOf(notification().contentIntent).getSavedIntent()).setup().get();
        click(R.id.btn_full_player);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void videoInformationListsReloadForANewVideoWhilePagingAndPageOnAfterwards() throws Exception {
        // The video screen is built directly from an intent that carries one video, without a
        // playing queue.
        VideoInfoActivity activity = Robolectric.buildActivity(VideoInfoActivity.class,
                new Intent(app, VideoInfoActivity.class).putExtra("videoObject", videos("v01aaaaaaaa").get(0))).setup().get();
        CommentFragment comment = null;
        RelatedVideoFragment related = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommentFragment) comment = (CommentFragment) fragment;
            if (fragment instanceof RelatedVideoFragment) related = (RelatedVideoFragment) fragment;
        }
        final RecyclerView comments = (RecyclerView) comment.getView().findViewById(R.id.recycler_view);
        final RecyclerView relatedList = (RecyclerView) related.getView().findViewById(R.id.recycler_view);
        // The adapters are kept so the test can reach the rows behind each list.
        final CommentAdapter commentRows = (CommentAdapter) comments.getAdapter();
        final VideoAdapter2 relatedRows = (VideoAdapter2) relatedList.getAdapter();

        // A row that showed a loaded avatar, bound again to a comment without one, drops it.
        layOut(() -> comments.findViewHolderForAdapterPosition(0) != null && loaded((ImageView) comments
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_icon), R.drawable.default_user_avatar));
        RecyclerView.ViewHolder first = comments.findViewHolderForAdapterPosition(0);
        // Comment 1 now has an empty second argument; binding it into row 0's holder must clear
        // the avatar left from the earlier bind.
        commentRows.getComments().set(1, new Comment("Bo", "", "No picture"));
        commentRows.onBindViewHolder(first, 1);
        assertNull(((ImageView) first.itemView.findViewById(R.id.img_icon)).getDrawable());

        // Both lists page on while there is a next page: 24 comments and 20 videos a video, one row a page.
        CommentRepository pages = new CommentRepository(app) {
            public ArrayList<Comment> getComments(String videoId, String order) {
                ArrayList<Comment> list = new ArrayList<>();
                for (int i = 0; i < 24; i++) list.add(new Comment(videoId, "", "Comment " + i));
                return list;
            }
            public ArrayList<Comment> getMoreComments() {
                return new ArrayList<>(java.util.Collections.singletonList(new Comment("next", "", "Next page")));
            }
            public ArrayList<VideoObject> getRelatedVideos(String videoId) {
                ArrayList<VideoObject> list = new ArrayList<>();
                for (int i = 0; i < 20; i++) list.addAll(videos(videoId + i));
                return list;
            }
            public ArrayList<VideoObject> getNextRelatedVideos() {
                return videos("next");
            }
            public String getNextPageToken() {
                return "next";
            }
        };
        set(comment, "repository", pages);
        set(related, "repository", pages);
        // The progress bars show while a list loads, and the lists count as reloaded only when
        // both are gone.
        final View commentsBusy = comment.getView().findViewById(R.id.progressBar), relatedBusy = related.getView().findViewById(R.id.progressBar);
        // A one-element array lets the lambdas below read the video currently shown.
        final String[] shown = {"v02aaaaaaaa"};
        // For "v02aaaaaaaa" this requires exactly 24 comments with that author first and 20 videos
        // starting at "v02aaaaaaaa0", so a next page appended by mistake makes the counts 25 or
        // 21.
        Callable<Boolean> reloaded = () -> commentsBusy.getVisibility() == View.GONE && relatedBusy.getVisibility() == View.GONE
                && commentRows.getItemCount() == 24 && shown[0].equals(commentRows.getComments().get(0).getAuthorName())
                && relatedRows.getItemCount() == 20 && (shown[0] + 0).equals(relatedRows.getVideos().get(0).getVideoId());
        comment.setVideo(videos(shown[0]).get(0));
        related.setVideo(videos(shown[0]).get(0));
        layOut(reloaded);

        // A new video comes while a next page loads, then the user scrolls to the end while the lists reload.
        scrollToTheEnd(comments, relatedList);
        // The scroll just above starts loading a next page, and the new video must replace the
        // lists, not receive that page.
        shown[0] = "v03aaaaaaaa";
        comment.setVideo(videos(shown[0]).get(0));
        related.setVideo(videos(shown[0]).get(0));
        layOut(reloaded);
        // This time the scroll to the end comes while the new video's lists reload, and it must
        // not add a row to them.
        shown[0] = "v04aaaaaaaa";
        comment.setVideo(videos(shown[0]).get(0));
        related.setVideo(videos(shown[0]).get(0));
        scrollToTheEnd(comments, relatedList);
        layOut(reloaded);

        // Once the reload is done, scrolling pages normally: exactly one comment and one video are
        // appended, at positions 24 and 20.
        scrollToTheEnd(comments, relatedList);
        layOut(() -> commentRows.getItemCount() == 25 && commentRows.getComments().get(24) != null
                && relatedRows.getItemCount() == 21 && relatedRows.getVideos().get(20) != null);
        assertEquals("Next page", commentRows.getComments().get(24).getText());
        assertEquals("next", relatedRows.getVideos().get(20).getVideoId());
    }

    @Test
    public void playPauseNextAndPreviousFollowShuffleAndRepeat() throws Exception {
        // Until the page reports a state, the player counts as not playing, so the first press
        // sends playVideo.
        playQueue(0, "v01aaaaaaaa", "v02aaaaaaaa", "v03aaaaaaaa");

        click(R.id.btn_pause_play_player);
        assertEquals("javascript:playVideo();", shadowOf(webView).getLastLoadedUrl());
        // State 1 is the YouTube player's playing state, so the next press sends pauseVideo.
        page.onPlayerStateChanged(1);
        idle();
        click(R.id.btn_pause_play_player);
        assertEquals("javascript:pauseVideo();", shadowOf(webView).getLastLoadedUrl());

        // With the default repeat mode, next moves from the first video to the second.
        click(R.id.btn_next_player);
        assertLoaded("v02aaaaaaaa");
        // Repeat mode 1 makes next reload the same video.
        prefs.setRepeatMode(1);
        click(R.id.btn_next_player);
        assertLoaded("v02aaaaaaaa");

        prefs.setRepeatMode(0);
        // With repeat off, the two next buttons together end on the last video.
        click(R.id.btn_next_player2);
        click(R.id.btn_next_player);
        assertLoaded("v03aaaaaaaa");
        // Repeat mode 2 wraps both ways: next from the last video loads the first, and previous
        // from the first loads the last.
        prefs.setRepeatMode(2);
        click(R.id.btn_next_player);
        assertLoaded("v01aaaaaaaa");
        click(R.id.btn_prev_player);
        assertLoaded("v03aaaaaaaa");

        prefs.setShuffleOn(true);
        set(service, "random", new Random() {
            @Override
            public int nextInt(int bound) {
                return 1;
            }
        });
        click(R.id.btn_prev_player2);
        assertLoaded("v02aaaaaaaa");
    }

    @Test
    public void relatedTabFillsFromTheServerAndATapPlaysThatRow() throws Exception {
        playQueue(0, "v01aaaaaaaa");
        final ListView related = (ListView) window.findViewById(R.id.lv_related);

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list counts as filled once it has more than one item and its first item is
                // not the playing video.
                return related.getCount() > 1 && !"v01aaaaaaaa".equals(((VideoObject) related.getItemAtPosition(0)).getVideoId());
            }
        });
        final VideoObject row = (VideoObject) related.getItemAtPosition(1);
        assertTrue(row.getTitle().startsWith("North Wind Band"));

        // The row's position is passed as both its position and its id, and the tap makes the
        // service load that row's video.
        related.performItemClick(null, 1, 1);
        idle();
        assertLoaded(row.getVideoId());

        // The tapped video's related videos replace the list under the one loading footer.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list holds new items once the item at position 1 is no longer the tapped
                // row.
                return related.getCount() > 2 && related.getItemAtPosition(1) != row;
            }
        });
        // Replacing the list must keep exactly one loading footer rather than add another.
        assertEquals(1, related.getFooterViewsCount());
    }

    @Test
    public void aLateInfoOfThePreviousVideoLeavesThePlayingOneAndItsSubscription() throws Exception {
        // The latch holds the first video's info fetch on its background thread, so the second
        // video's info arrives first.
        final CountDownLatch switched = new CountDownLatch(1);
        // Records the thread that runs the first video's status refresh, which happens only after
        // its held fetch returns.
        final AtomicReference<Thread> late = new AtomicReference<>();
        set(service, "videoLoader", new CommentRepository(app) {
            @Override
            public VideoObject fetchVideoInfo(Context context, VideoObject video) {
                if ("v01aaaaaaaa".equals(video.getVideoId())) {
                    try {
                        switched.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.fetchVideoInfo(context, video);
            }
        });
        // The first video's channel counts as subscribed, the second's not.
        set(service, "userRepository", new CommentPoster(app) {
            @Override
            public boolean isSubscribed(VideoObject video) {
                return "v01aaaaaaaa".equals(video.getVideoId());
            }

            @Override
            public void refreshVideoStatus(VideoObject video) {
                if ("v01aaaaaaaa".equals(video.getVideoId())) late.set(Thread.currentThread());
            }

            @Override
            public boolean subscribe(VideoObject video) {
                return true;
            }
        });
        // Logged in, so the subscribe button acts instead of asking the user to sign in.
        prefs.setLoggedIn(true);
        playQueue(0, "v01aaaaaaaa", "v02aaaaaaaa");
        click(R.id.btn_next_player);
        // The second video's details are shown before the first one's fetch is released.
        waitFor(textIs(R.id.txt_name, "North Wind Band - River Song (Live)"));

        // The first video's info arrives now; its task ends once its result is posted.
        switched.countDown();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Once the thread that ran the late refresh is in a timed wait, its work is done
                // and its result has been posted.
                return late.get() != null && late.get().getState() == Thread.State.TIMED_WAITING;
            }
        });
        idle();
        // The late result must leave the second video's title in place.
        assertEquals("North Wind Band - River Song (Live)", text(R.id.txt_name));
        // The button still follows the second video's unsubscribed state, so the tap subscribes
        // and the toast says so.
        click(R.id.btn_subscribe);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Subscribed".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void infoTabShowsTheVideoDetailsFromTheServer() throws Exception {
        playQueue(0, "v01aaaaaaaa");
        click(R.id.tabInfo);
        // The info tab shows its container at once; its text fields fill when the server answers.
        assertEquals(View.VISIBLE, window.findViewById(R.id.containerInfo).getVisibility());

        waitFor(textIs(R.id.txt_name, "North Wind Band - River Song"));
        assertEquals("North Wind Band", text(R.id.txt_channel));
        assertEquals("Music", text(R.id.txt_category));
        assertEquals("02/02/2019", text(R.id.txt_date_added));
        assertEquals("River by North Wind Band.", text(R.id.txt_information));
    }

    @Test
    public void likeAndSubscribeReachTheServerWhenSignedIn() throws Exception {
        // Unlike prefs.setLoggedIn alone, signIn stores a token the local server accepts, so like
        // and subscribe requests succeed.
        signIn();
        playQueue(0, "v01aaaaaaaa");
        waitFor(textIs(R.id.txt_name, "North Wind Band - River Song"));

        click(R.id.view_likes);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The like icon is selected once the server accepts the like.
                return window.findViewById(R.id.btn_likes).isSelected();
            }
        });

        click(R.id.btn_subscribe);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Subscribed".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The subscription reload broadcast says the channel is now subscribed.
        assertTrue(lastSent("action.floating.music.reload.subscription.account").getBooleanExtra("isSubscribeKey", false));
    }

    @Test
    public void likeWhenSignedOutAsksToSignIn() {
        playQueue(0, "v01aaaaaaaa");

        // Signed out, a like asks the user to sign in, and the positive button broadcasts the
        // sign-in request.
        click(R.id.view_likes);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.message_login), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(sent("action.floating.music.signin.account"));
    }

    @Test
    public void postedCommentIsSentAndTheListReloads() throws Exception {
        signIn();
        playQueue(0, "v02aaaaaaaa");
        final ListView comments = (ListView) window.findViewById(R.id.lv_comment);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a comment the local server holds for this video.
                return texts(comments, R.id.txt_comment).contains("Great sound.");
            }
        });

        // Position 0 of the comment list is the header row with the add button; getView builds it
        // even if the list has not laid it out.
        View header = comments.getAdapter().getView(0, null, comments);
        header.findViewById(R.id.btAddComment).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is the first EditText found in its view tree.
        editText(dialog.getWindow().getDecorView()).setText("Lovely tune");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(comments, R.id.txt_comment).contains("Lovely tune");
            }
        });
        // The toast text is compared exactly as the app writes it.
        assertEquals("Add comment successed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playedVideoEntersTheHistory() {
        playQueue(0, "v09aaaaaaaa");

        // Playing a video adds it to the stored history and broadcasts a history refresh.
        assertTrue(ids(new VideoRepository(app).getHistory()).contains("v09aaaaaaaa"));
        assertTrue(sent("action.ACTION_REFRESH_HISTORY"));
    }

    @Test
    public void sleepTimerCountdownEndsByClosingTheApp() throws Exception {
        // A 1500 ms timer, so one simulated second later the tick reports 500 ms left.
        prefs.setSleepTimerDuration(1500);
        prefs.setSleepTimerEnabled(true);

        app.sendBroadcast(new Intent("action.INTENT_SLEEP_TIMER_START"));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app will auto close"));

        // Advances the main looper's clock by one second, which runs the timer's ticks due by
        // then.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(500, lastSent("action.INTENT_TIMER_SENDER").getIntExtra("timer", 0));

        // When the countdown ends, the app-close broadcast is sent and the timer is switched off.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent("action.INTENT_SLEEP_TIMER_CLOSE_APP");
            }
        });
        assertFalse(prefs.isSleepTimerEnabled());
    }

    @Test
    public void bindingKeepsTheOnePlayerWindow() {
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        // Counts the windows before binding, so binding must not add a second player window.
        int shown = windows.getViews().size();
        service.onBind(new Intent(app, PlayerService.class));
        assertEquals(shown, windows.getViews().size());

        playQueue(0, "v01aaaaaaaa", "v02aaaaaaaa");
        assertEquals(View.VISIBLE, window.getVisibility());
        click(R.id.btn_next_player);
        assertLoaded("v02aaaaaaaa");
    }

    @Test
    public void minimisedPlayerExpandsOnATapMinimisesOnBackAndClosesOnTheBottomZone() throws Exception {
        // The floating service's view holds the drop zones shown while the player is dragged.
        ServiceController<ServiceFloating> floating = Robolectric.buildService(ServiceFloating.class).create();
        View zones = floating.get().floatingView;
        playQueue(0, "v01aaaaaaaa", "v02aaaaaaaa");
        View touch = window.findViewById(R.id.viewTouch);

        touch(touch, MotionEvent.ACTION_DOWN, 0);
        // Pressing the player shows the zones, and releasing it without a move expands it,
        // broadcasts that it covers the screen and hides the zones again.
        assertEquals(View.VISIBLE, zones.getVisibility());
        touch(touch, MotionEvent.ACTION_UP, 0);
        assertTrue(lastSent("action.INTENT_IS_SCREEN").getBooleanExtra("isScreen", false));
        assertEquals(View.GONE, zones.getVisibility());

        click(R.id.btn_back_player);
        // The back button makes the player small again and broadcasts that it no longer covers the
        // screen.
        assertFalse(lastSent("action.INTENT_IS_SCREEN").getBooleanExtra("isScreen", true));

        touch(touch, MotionEvent.ACTION_DOWN, 0);
        // A move to the display's bottom edge puts the pointer over the bottom zone, which takes
        // its focus colour.
        touch(touch, MotionEvent.ACTION_MOVE, app.getResources().getDisplayMetrics().heightPixels);
        int focus = app.getResources().getColor(R.color.floating_bg_focus);
        assertEquals(focus, ((ColorDrawable) zones.findViewById(R.id.view_bottom).getBackground()).getColor());
        // Lets 250 ms of real time pass between the move and the release.
        Thread.sleep(250);
        touch(touch, MotionEvent.ACTION_UP, app.getResources().getDisplayMetrics().heightPixels);

        // Releasing over the bottom zone closes the player: the window is hidden, the video stops
        // and the notification goes.
        assertEquals(View.GONE, window.getVisibility());
        assertEquals("javascript:stopVideo();", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        floating.destroy();
    }

    /** Sets a private field that the owner's own class declares. */
    private static void set(Object owner, String field, Object value) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so the
        // field must be declared by that exact class.
        java.lang.reflect.Field declared = owner.getClass().getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(owner, value);
    }

    private static void scrollToTheEnd(RecyclerView... lists) {
        for (RecyclerView list : lists) {
            // Scrolling up first and then far down produces a fresh scroll to the end even when
            // the list is already there.
            list.scrollBy(0, -100000);
            list.scrollBy(0, 100000);
        }
    }

    /** An image loaded into the view, not the placeholder. */
    private static boolean loaded(ImageView view, int placeholder) {
        // Tells a loaded image from the placeholder by the resource the drawable was created from.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != placeholder;
    }

    /** Like waitFor, and lets the main looper's clock run so that lists lay out their rows and images arrive. */
    private static void layOut(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds, each advancing the main looper by 20 ms and sleeping 10 ms of real
        // time for background threads, before the final assertion.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private void playQueue(int position, String... ids) {
        // The first idle delivers the queue, and the second lets the service load the video after
        // the ready call.
        AppUtils.broadcastVideoClick(app, videos(ids), position);
        idle();
        page.onPlayerReady();
        idle();
    }

    /** Signs in at the replacement server as the app's sign-in does, and keeps the token. */
    private void signIn() throws Exception {
        String host = System.getProperty("musical.api.host");
        // Redirects are not followed, so the authorization code can be read from the Location
        // header of the first response.
        HttpURLConnection auth = (HttpURLConnection) new URL(host + "/o/oauth2/v2/auth?response_type=code&client_id=app&redirect_uri=app:/cb").openConnection();
        auth.setInstanceFollowRedirects(false);
        String location = auth.getHeaderField("Location");
        HttpURLConnection token = (HttpURLConnection) new URL(host + "/token").openConnection();
        token.setRequestMethod("POST");
        token.setDoOutput(true);
        // The code is everything after "code=" in the redirect location; for "app:/cb?code=X" the
        // substring from the index plus 5 gives "X".
        token.getOutputStream().write(("grant_type=authorization_code&code=" + location.substring(location.indexOf("code=") + 5)).getBytes("UTF-8"));
        // The delimiter matches only the start of input, so next() returns the whole response
        // body.
        Scanner body = new Scanner(token.getInputStream(), "UTF-8").useDelimiter("\\A");
        prefs.setAccessToken(new JSONObject(body.next()).getString("access_token"));
        prefs.setLoggedIn(true);
    }

    private static List<String> ids(List<VideoObject> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoObject video : videos) {
            ids.add(video.getVideoId());
        }
        return ids;
    }

    /**
     * Builds bare videos with only an id and a title of "Title " plus that id.
     */
    private static ArrayList<VideoObject> videos(String... ids) {
        ArrayList<VideoObject> list = new ArrayList<>();
        for (String id : ids) {
            VideoObject video = new VideoObject();
            video.setVideoId(id);
            video.setTitle("Title " + id);
            list.add(video);
        }
        return list;
    }

    private String text(int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    private Callable<Boolean> textIs(final int id, final String expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(id));
            }
        };
    }

    /** The text of one view in each row of a list, header and footer rows left out. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convert view builds each row fresh, rows not laid out included; rows that
            // lack the view are skipped.
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches depth-first and returns the first EditText found, or null if there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(int id) {
        window.findViewById(id).performClick();
        idle();
    }

    /** Taps one of the notification's buttons. */
    private static void tap(Notification notification, int button) throws Exception {
        // Sending the action's PendingIntent delivers it, and idle() runs the service's handling.
        notification.actions[button].actionIntent.send();
        idle();
    }

    private void touch(View view, int action, int y) {
        long now = SystemClock.uptimeMillis();
        // The event is at x 0 and the given y, and its down time and event time are the same
        // moment.
        MotionEvent event = MotionEvent.obtain(now, now, action, 0, y, 0);
        // The event goes straight to the service's touch handler, not through view dispatch.
        service.onTouch(view, event);
        event.recycle();
        idle();
    }

    private void assertLoaded(String id) {
        assertEquals("javascript:loadVideo(\"" + id + "\");", shadowOf(webView).getLastLoadedUrl());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notification() {
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        // Exactly one notification must be posted, so a leftover or missing one fails here.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private boolean sent(String action) {
        return lastSent(action) != null;
    }

    private Intent lastSent(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast back, so it returns the latest one with that action,
        // or null.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction())) {
                return intents.get(i);
            }
        }
        return null;
    }

    private static void idle() {
        // Runs the tasks that are due now on the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** Lets background tasks finish and their results reach the main thread. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of idle, check and a 10 ms sleep, about five seconds, before the test
        // fails; unlike layOut, the looper's clock is not advanced.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }
}
