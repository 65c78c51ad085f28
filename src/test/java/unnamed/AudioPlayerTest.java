/*
 * Robolectric tests for the audio playback service and the screen that controls it. setUp fetches
 * the "piano" tracks from the local server and tells ShadowMediaPlayer each stream's length under
 * its client_id address. It records every MediaPlayer created, builds the service through create
 * and startCommand, and registers its binder so the screen's bindService reaches that same
 * instance. Tests start playback through playFromTheAudioScreen, then drive the buttons, seek bar,
 * notification and broadcasts. Results are polled with waitUntil rather than asserted at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.SearchTestSupport.record;
import static unnamed.SearchTestSupport.waitUntil;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.helper.AudioPlayerServives;
import com.zenletra.musical.model.TrackObject;
import com.zenletra.musical.ui.AudioPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The audio player: AudioPlayerServives as the host runs it (created, started, bound), the audio
 * screen as MainActivity opens it, and Robolectric's MediaPlayer told each stream's length.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private Application app;
    private AudioPlayerServives service;
    private ArrayList<TrackObject> tracks;
    /**
     * Grows by one entry for each MediaPlayer created during a test, in creation order.
     */
    private final ArrayList<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ApiServerHelper.start();
        app = RuntimeEnvironment.getApplication();
        // The client id stored here is the same value appended to every stream address below.
        app.getSharedPreferences("musical_settings", Context.MODE_PRIVATE).edit().putString("client_id", "test-client").commit();
        tracks = TrackSearch.search(Robolectric.buildActivity(Activity.class).get(), "piano", new PagingState());
        for (TrackObject track : tracks) {
            // The second MediaInfo argument is the preparation delay in milliseconds. The duration
            // comes from the track, so the fake player reports each track's real length.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getStreamUrl() + "?client_id=test-client"),
                    new ShadowMediaPlayer.MediaInfo((int) track.getDuration(), 100));
        }
        // Registered before the service is built, so every player the service creates is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(app, AudioPlayerServives.class);
        service = Robolectric.buildService(AudioPlayerServives.class, intent).create().startCommand(0, 1).get();
        // Without this, bindService from the audio screen would not connect to this service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerServives.class), service.onBind(intent));
    }

    @After
    public void tearDown() {
        // The create listener is static, so it is cleared after each test to stop it adding
        // players to a later test's list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    private MediaPlayer player() {
        // Returns the newest player, the one the service is using after a retry or a track change.
        // Throws IndexOutOfBoundsException if none has been created.
        return players.get(players.size() - 1);
    }

    /** The queue MainActivity hands over on a track tap, with the audio screen open over it. */
    private AudioPlayerActivity playFromTheAudioScreen(int position) throws Exception {
        // The screen is set up first, then the service gets the queue and starts the given
        // position. The method returns once the service reports playing.
        AudioPlayerActivity screen = Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(app, AudioPlayerActivity.class)).setup().get();
        service.setPlaylist(tracks);
        service.playTrackAt(position);
        waitUntil(() -> service.isPlaying());
        return screen;
    }

    @Test
    public void aTrackStreamsWithTheClientIdAndTheScreenAndProgressFollow() throws Exception {
        AudioPlayerActivity screen = playFromTheAudioScreen(1);
        String stream = tracks.get(1).getStreamUrl() + "?client_id=test-client";
        // Checks that the player was given the stream address with the client_id query.
        assertEquals(DataSource.toDataSource(stream), shadowOf(player()).getDataSource());
        assertTrue(ApiServerHelper.get(stream).length > 44);
        assertEquals(3002L, new AppPreferences(app).getPlayingTrackId());
        assertEquals("Piano Loop 1", ((TextView) screen.findViewById(R.id.txt_name_track)).getText().toString());
        assertEquals("lowfi_lou", ((TextView) screen.findViewById(R.id.txt_name_singer)).getText().toString());

        // A second of playback: the service's progress broadcast moves the bar and the time.
        final SeekBar bar = screen.findViewById(R.id.seekbar_player_audio);
        // Progress is in milliseconds, so 1000 means one second of playback has been reported.
        waitUntil(() -> bar.getProgress() >= 1000);
        // The total time is shown as mm:ss of the 64321 ms duration: 64 s shows as "01:04".
        assertEquals("01:04", ((TextView) screen.findViewById(R.id.txt_total_time_audio)).getText().toString());
        assertEquals(64321, bar.getMax());
        service.onBufferingUpdate(player(), 50);
        // A 50% buffering update sets the secondary progress to half the maximum: 64321 / 2 =
        // 32160 with integer division.
        waitUntil(() -> bar.getSecondaryProgress() == 64321 / 2);

        // Seeking from the bar: the player jumps there and goes on.
        bar.setProgress(30000);
        // Releasing the bar seeks to its progress, here 30000 ms.
        screen.onStopTrackingTouch(bar);
        waitUntil(() -> service.getState() == AudioPlayerServives.PlayerState.STARTED && player().getCurrentPosition() >= 30000);
        assertTrue(service.isPlaying());

        // The screen opened on the playing queue lists it; a row that showed a loaded thumbnail
        // drops it when bound again to a track without one.
        AudioPlayerActivity again = Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(app, AudioPlayerActivity.class)).setup().get();
        RecyclerView list = again.findViewById(R.id.recycler_view_audio);
        RecyclerView.ViewHolder row = LibraryTesting.row(list, 0);
        final ImageView thumb = row.itemView.findViewById(R.id.img_thumb);
        waitUntil(() -> thumb.getDrawable() != null && shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.ic_audio);
        TrackBroadcastAdapter rows = (TrackBroadcastAdapter) list.getAdapter();
        rows.getTracks().get(2).setArtworkUrl("");
        // Rebinding the same holder to track 2, whose artwork address is now empty, must clear the
        // image the row showed before.
        rows.onBindViewHolder(row, 2);
        assertNull(thumb.getDrawable());

        // The service goes away without a close (its last client unbound): the player is released
        // and the progress updates end with it.
        service.onDestroy();
        // END is the state the shadow player enters once released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        ArrayList<Intent> ticks = record(app, "action.maudio.update.seekbar");
        // Any seekbar broadcast sent during this 3 s of looper time would land in ticks.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(ticks.isEmpty());
    }

    @Test
    public void theScreenPlaysPausesSkipsRepeatsAndShuffles() throws Exception {
        AudioPlayerActivity screen = playFromTheAudioScreen(18);
        screen.findViewById(R.id.btn_pause_play_player).performClick();
        waitUntil(() -> !player().isPlaying());
        assertEquals(AudioPlayerServives.PlayerState.PAUSED, service.getState());
        screen.findViewById(R.id.btn_pause_play_player).performClick();
        waitUntil(() -> service.isPlaying());

        screen.findViewById(R.id.btn_next_player_audio).performClick();
        // Next from 18 moves to 19, and the screen's title follows the new track.
        waitUntil(() -> service.getCurrentIndex() == 19 && service.isPlaying());
        assertEquals("Piano Waltz 3", ((TextView) screen.findViewById(R.id.txt_name_track)).getText().toString());
        screen.findViewById(R.id.btn_prev_player_audio).performClick();
        waitUntil(() -> service.getCurrentIndex() == 18 && service.isPlaying());

        // Repeat cycles off -> one -> all; the service reads what the screen stored.
        screen.findViewById(R.id.btn_repeat_audio).performClick();
        assertEquals(1, new AppPreferences(app).getRepeatAudio());
        // With repeat set to one, a finished track restarts at the same index, 18.
        service.onCompletion(player());
        waitUntil(() -> service.isPlaying());
        assertEquals(18, service.getCurrentIndex());
        screen.findViewById(R.id.btn_repeat_audio).performClick();
        assertEquals(2, new AppPreferences(app).getRepeatAudio());
        service.playTrackAt(19);
        waitUntil(() -> service.isPlaying());
        screen.findViewById(R.id.btn_next_player_audio).performClick();
        // With repeat set to all, next from 19 wraps to 0, which shows that 19 is the last index.
        waitUntil(() -> service.getCurrentIndex() == 0 && service.isPlaying());
        screen.findViewById(R.id.btn_repeat_audio).performClick();
        assertEquals(0, new AppPreferences(app).getRepeatAudio());

        // Without shuffle next stops at the last track; with it, next picks another one.
        service.playTrackAt(19);
        waitUntil(() -> service.isPlaying());
        // With repeat off and no shuffle, next on the last track keeps index 19.
        screen.findViewById(R.id.btn_next_player_audio).performClick();
        waitUntil(() -> service.isPlaying());
        assertEquals(19, service.getCurrentIndex());
        // When that last track ends the service stands paused: the progress updates stop, the
        // notification leaves the playing state and play starts the track again.
        service.seekTo(service.getDuration() - 500);
        waitUntil(() -> shadowOf(player()).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        assertEquals(AudioPlayerServives.PlayerState.PAUSED, service.getState());
        ArrayList<Intent> ticks = record(app, "action.maudio.update.seekbar");
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 102 is the notification id the service posts under. The ongoing flag is cleared once
        // playback stops.
        waitUntil(() -> (shadowOf(manager).getNotification(102).flags & Notification.FLAG_ONGOING_EVENT) == 0);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(ticks.isEmpty());
        screen.findViewById(R.id.btn_pause_play_player).performClick();
        waitUntil(() -> service.isPlaying());
        assertEquals(19, service.getCurrentIndex());
        screen.findViewById(R.id.btn_shuffle_audio).performClick();
        assertTrue(new AppPreferences(app).getShuffleAudio());
        // Up to five presses of next are allowed until shuffle leaves index 19.
        for (int i = 0; i < 5 && service.getCurrentIndex() == 19; i++) {
            screen.findViewById(R.id.btn_next_player_audio).performClick();
            waitUntil(() -> service.isPlaying());
        }
        assertNotEquals(19, service.getCurrentIndex());
    }

    @Test
    public void theNotificationShowsTheTrackItsButtonsActAndCloseEndsIt() throws Exception {
        AudioPlayerActivity screen = playFromTheAudioScreen(0);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(manager).getNotification(102) != null
                && shadowOf(manager).getNotification(102).contentView != null);
        Notification notification = shadowOf(manager).getNotification(102);
        FrameLayout parent = new FrameLayout(app);
        // Applying the notification's RemoteViews to a parent gives real views whose buttons can
        // be clicked.
        android.view.View shown = notification.contentView.apply(app, parent);
        assertEquals("Piano Sketch 1", ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());

        shown.findViewById(R.id.btnPlay1).performClick();
        waitUntil(() -> service.getState() == AudioPlayerServives.PlayerState.PAUSED);
        assertEquals(0, service.getCurrentIndex());
        shown.findViewById(R.id.btnNext1).performClick();
        waitUntil(() -> service.getCurrentIndex() == 1 && service.isPlaying());

        // The player closes while the notification's artwork is still loading.
        ServerSocket artwork = new ServerSocket(0);
        artwork.setSoTimeout(10000);
        service.getCurrentTrack().setArtworkUrl("http://" + URI.create(System.getProperty("musical.api.host")).getHost() + ":" + artwork.getLocalPort() + "/art.png");
        service.updateNotification();
        // Blocks until the service's artwork load connects. No reply is ever sent, so the load is
        // still running when close is tapped.
        Socket loading = artwork.accept();
        ArrayList<Intent> closed = record(app, "action.maudio.update.INTENT_AUDIO_CLOSE_PLAYER_FULL");
        screen.findViewById(R.id.btn_close_player_full).performClick();
        waitUntil(() -> closed.size() == 1);
        assertTrue(screen.isFinishing());
        assertFalse(service.isActive());
        // Closing resets the stored playing track id to -1.
        assertEquals(-1L, new AppPreferences(app).getPlayingTrackId());
        loading.close();
        artwork.close();
        // Checks 50 times over about one second that the notification stays gone, even after the
        // pending artwork connection is closed.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            assertNull(shadowOf(manager).getNotification(102));
        }
    }

    @Test
    public void beforeItsServiceConnectsTheScreenTakesADragAndCloses() throws Exception {
        // Makes bindService fail, so the screen never gets the service. The drag and the close
        // below must work without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioPlayerServives.class));
        AudioPlayerActivity screen = Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(app, AudioPlayerActivity.class)).setup().get();
        SeekBar bar = screen.findViewById(R.id.seekbar_player_audio);
        screen.onStartTrackingTouch(bar);
        screen.onStopTrackingTouch(bar);
        ArrayList<Intent> closed = record(app, "action.maudio.update.INTENT_AUDIO_CLOSE_PLAYER_FULL");
        screen.findViewById(R.id.btn_close_player_full).performClick();
        waitUntil(() -> closed.size() == 1);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theVideoPlayersLockHoldsTheAudioScreenAndItsNotificationCloseEndsIt() throws Exception {
        AudioPlayerActivity screen = playFromTheAudioScreen(0);
        app.sendBroadcast(new Intent("action.INTENT_LOCK_SCREEN"));
        shadowOf(Looper.getMainLooper()).idle();
        // The lock broadcast makes the audio screen request portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        app.sendBroadcast(new Intent("action.ACTION_NOTIFICATION_CLOSE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theVideoPlayersFullScreenTurnsALandscapeAudioScreenToPortrait() throws Exception {
        // "+land" switches the device configuration to landscape before the screen is built.
        RuntimeEnvironment.setQualifiers("+land");
        AudioPlayerActivity screen = Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(app, AudioPlayerActivity.class)).setup().get();
        app.sendBroadcast(new Intent("action.INTENT_CHANGE_FULL_SCREEN").putExtra("full", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    @Test
    public void aStreamErrorIsReportedAndPlayRetriesTheTrack() throws Exception {
        AudioPlayerActivity screen = playFromTheAudioScreen(4);
        MediaPlayer failed = player();
        // Simulates an I/O error on the current player.
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        assertEquals(AudioPlayerServives.PlayerState.ERROR, service.getState());
        assertEquals("Please check internet connection!", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_pause_play_player).performClick();
        waitUntil(() -> service.isPlaying());
        // Play after an error creates a new player for the same track rather than reusing the
        // failed one.
        assertNotEquals(failed, player());
        assertEquals(4, service.getCurrentIndex());

        // A stream address the player can't open fails the same way, not left loading.
        ShadowMediaPlayer.addException(DataSource.toDataSource(tracks.get(5).getStreamUrl() + "?client_id=test-client"), new IOException("no stream"));
        service.playTrackAt(5);
        assertEquals(AudioPlayerServives.PlayerState.ERROR, service.getState());
    }
}
