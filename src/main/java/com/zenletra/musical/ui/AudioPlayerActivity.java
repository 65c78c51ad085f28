/*
 * Runs a full-screen audio player that mirrors a bound AudioPlayerServives instance and forwards
 * user actions to it. onStart starts and binds the service. When the connection arrives after the
 * views are bound, fillFromService copies the current track, position and playlist into the views
 * and the list adapter. From then on, broadcasts from the player drive the screen: seekbar ticks,
 * buffer percentages, track changes and play/pause state each call a small update method. Repeat
 * and shuffle modes live in AppPreferences, and the next and previous buttons go out as broadcasts
 * instead of direct service calls.
 */
package com.zenletra.musical.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.helper.AudioPlayerServives;
import com.zenletra.musical.model.TrackObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import com.squareup.picasso.Picasso;
import unnamed.ThemeColors;
import unnamed.TimeFormatter;
import unnamed.TrackBroadcastAdapter;

public class AudioPlayerActivity extends BaseAppCompatActivity2 implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Starts empty and is replaced by the service's playlist in fillFromService.
     */
    private ArrayList<TrackObject> tracks;
    private TrackBroadcastAdapter trackAdapter;

    /**
     * Null until onServiceConnected and set back to null by onServiceDisconnected, so the methods
     * below test it before calling into the service.
     */
    private AudioPlayerServives playerService;

    private ImageView thumbImage, pausePlayButton, nextButton, prevButton, repeatButton, shuffleButton;
    private SeekBar seekBar;
    private TextView currentTimeText, totalTimeText, trackNameText, singerNameText;
    private ProgressBar progressBar;

    private RecyclerView trackRecyclerView;
    /**
     * Set at the end of bindViews; onServiceConnected reads it so that fillFromService, which
     * writes to the views, never runs before they are found.
     */
    private boolean viewReady = false;
    boolean serviceBound = false;

    /**
     * Both use the units returned by the service's getCurrentPosition and getDuration, which are
     * also the seekbar's units because updateDurationView sets its max to duration. duration stays
     * 0 until a content-view broadcast or updateSeekProgress reads it from the service.
     */
    private int currentPosition = 0, duration = 0;

    private AppPreferences playbackSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player_activity);
        playbackSettings = new AppPreferences(this);

        // Views are bound here in onCreate, before onStart binds the service, so viewReady is
        // already true when the connection callback arrives.
        bindViews();


        initTrackList();
        // Registered in onCreate and unregistered in onDestroy, so player broadcasts keep reaching
        // this screen while it is stopped but not destroyed.
        registerActionReceiver();
    }

    private void initTrackList() {

        tracks = new ArrayList<>();
        trackRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_audio);
        trackRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        trackRecyclerView.setLayoutManager(layoutManager);
        trackAdapter = new TrackBroadcastAdapter(activity);

        // The adapter is filled from the service's playlist in fillFromService, so a row index is
        // passed straight to the service as a playlist index. Before the service connects, clicks
        // do nothing.
        trackAdapter.setOnItemClickListener(new TrackBroadcastAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                if (playerService != null) {
                    playerService.playTrackAt(pos);
                }

            }
        });
        trackRecyclerView.setAdapter(trackAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // startService comes before bindService so the service is started, not only bound, and
        // does not depend on this binding alone. onStart runs on every return to the foreground,
        // so both calls repeat each time.
        Intent playerIntent = new Intent(AudioPlayerActivity.this, AudioPlayerServives.class);
        startService(playerIntent);
        bindService(playerIntent, serviceConnection, Context.BIND_IMPORTANT);
    }

    /**
     * Fills title, artist, position, playlist and artwork from the service. It requires a
     * connected service and bound views. The artwork is loaded from getArtworkUrl(), and an empty value
     * falls back to ic_audio.
     */
    private void fillFromService() {
        TrackObject track = playerService.getCurrentTrack();

        trackNameText.setText(track.getTitle());
        singerNameText.setText(track.getArtist());

        // Only the time text is set here. The seekbar is moved by the next update-seekbar
        // broadcast, once duration and max are known.
        currentPosition = playerService.getCurrentPosition();

        currentTimeText.setText(TimeFormatter.format(currentPosition));

        tracks = playerService.getPlaylist();
        trackAdapter.setTracks(tracks);
        if (!TextUtils.isEmpty(track.getArtworkUrl())) {
            Picasso.with(activity).load(track.getArtworkUrl())
                    .error(R.drawable.ic_audio).placeholder(R.drawable.ic_audio).into(thumbImage);
        } else {
            thumbImage.setImageResource(R.drawable.ic_audio);
        }
    }

    /**
     * Set to null in onDestroy after unbinding, which keeps unbindService from being called twice
     * on the same connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is the service's LocalBinder, which holds only for a
            // binding in the same process.
            playerService = ((AudioPlayerServives.LocalBinder) service).getService();
            Log.e("AudioPlayerActivity", "onServiceConnected()--->myService : " + playerService.getPlaylist());
            if (playerService != null && viewReady) {
                fillFromService();
            }
            // Set after the fill, so the flag turns true even when the views were not ready and no
            // fill took place.
            serviceBound = true;
        }
    };

    /**
     * Finds every view, resets both time labels to 00:00, hides the spinner and wires this
     * activity as the click and seek listener.
     */
    private void bindViews() {

        thumbImage = (ImageView) findViewById(R.id.img_thumb_audio);
        seekBar = (SeekBar) findViewById(R.id.seekbar_player_audio);
        seekBar.setOnSeekBarChangeListener(this);
        currentTimeText = (TextView) findViewById(R.id.txt_current_time_audio);
        currentTimeText.setText("00:00");

        totalTimeText = (TextView) findViewById(R.id.txt_total_time_audio);
        totalTimeText.setText("00:00");

        trackNameText = (TextView) findViewById(R.id.txt_name_track);
        singerNameText = (TextView) findViewById(R.id.txt_name_singer);

        progressBar = (ProgressBar) findViewById(R.id.progressBarPlayer);
        progressBar.setVisibility(View.GONE);

        pausePlayButton = (ImageView) findViewById(R.id.btn_pause_play_player);
        pausePlayButton.setOnClickListener(this);

        nextButton = (ImageView) findViewById(R.id.btn_next_player_audio);
        nextButton.setOnClickListener(this);

        prevButton = (ImageView) findViewById(R.id.btn_prev_player_audio);
        prevButton.setOnClickListener(this);

        repeatButton = (ImageView) findViewById(R.id.btn_repeat_audio);
        repeatButton.setOnClickListener(this);

        shuffleButton = (ImageView) findViewById(R.id.btn_shuffle_audio);
        shuffleButton.setOnClickListener(this);

        findViewById(R.id.btn_back_audio_player).setOnClickListener(this);
        findViewById(R.id.btn_close_player_full).setOnClickListener(this);

        viewReady = true;

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The player container's height is the value AppUtils.scaleTo720p returns for the screen
        // width in pixels, and its width fills the parent.
        int videoViewHeight = AppUtils.scaleTo720p(screenWidth);

        RelativeLayout containerPlayer = (RelativeLayout) findViewById(R.id.containerPlayer);
        containerPlayer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, videoViewHeight));

        // Runs last because it paints shuffleButton and repeatButton, which must already be found.
        updateRandomRepeatViews();
    }

    /**
     * Resets progress, buffer and time for a new track, then sets the seekbar range from the
     * duration field. The content-view branch stores duration before calling this. Empty artwork
     * falls back to thumb_no_fill_image, not the ic_audio used by fillFromService.
     */
    private void showTrack(TrackObject track) {
        updatePlayPauseButton();
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        currentTimeText.setText("00:00");

        trackNameText.setText(track.getTitle());
        singerNameText.setText(track.getArtist());

        updateDurationView();
        if (!TextUtils.isEmpty(track.getArtworkUrl())) {
            Picasso.with(activity).load(track.getArtworkUrl())
                    .error(R.drawable.thumb_no_fill_image).placeholder(R.drawable.thumb_no_fill_image).into(thumbImage);
        } else {
            thumbImage.setImageResource(R.drawable.thumb_no_fill_image);
        }

    }

    /**
     * While playing, the pause icon shows and the spinner hides. In any other state, paused
     * included, the play icon shows with the spinner visible. With no service, nothing changes.
     */
    private void updatePlayPauseButton() {

        if (playerService != null) {
            if (playerService.isPlaying()) {
                pausePlayButton.setImageResource(R.drawable.play_pause_on);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                pausePlayButton.setImageResource(R.drawable.play_play_on);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and for the setProgress calls in updateSeekProgress, so the label
        // follows both playback and dragging.
        currentTimeText.setText(TimeFormatter.format(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The seek is sent only when the drag ends, so a drag produces one seekTo call, not one per
     * step. Without a connected service there is nothing to seek.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        currentTimeText.setText(TimeFormatter.format(seekBar.getProgress()));
        // The dragged position is kept locally even when no service is connected to receive the
        // seek.
        currentPosition = seekBar.getProgress();
        if (playerService != null) {
            playerService.seekTo(seekBar.getProgress());
        }
        this.seekBar.setProgress(seekBar.getProgress());
    }

    private void updateDurationView() {
        totalTimeText.setText("" + TimeFormatter.format(duration));
        // Progress and secondary progress are both measured against this max, so they share the
        // duration's units.
        seekBar.setMax(duration);
    }

    private void updateBuffer(int bufferPercent) {
        // The percentage is scaled to the duration. For example, 50 percent of a duration of
        // 200000 gives 50 * 200000 / 100 = 100000.
        seekBar.setSecondaryProgress(bufferPercent * duration / 100);
    }

    /**
     * Called on each update-seekbar broadcast. It moves the label and the bar to the service's
     * position, but only while the service reports itself active.
     */
    private void updateSeekProgress() {

        if (playerService != null && playerService.isActive()) {
            currentPosition = playerService.getCurrentPosition();
            currentTimeText.setText(TimeFormatter.format(currentPosition));
            seekBar.setProgress(currentPosition);
            // While the stored duration is 3000 or less, including the initial 0, it is read again
            // from the service on each tick, and the range is reset until a larger value arrives.
            if ((duration <= 3000)) {

                duration = playerService.getDuration();
                updateDurationView();
            }
        }
    }

    /**
     * With an active service, STARTED pauses and any other state plays. With an inactive service,
     * it retries the current index only when the state is ERROR and the current stream URL is
     * longer than 10 characters. Otherwise the click does nothing.
     */
    private void onPlayPauseClicked() {
        if (playerService != null && playerService.isActive()) {
            if (playerService.getState() == AudioPlayerServives.PlayerState.STARTED) {
                pause();
            } else {
                play();
            }
        } else {
            if (playerService != null && playerService.getCurrentTrack().getStreamUrl().length() > 10
                    && playerService.getState() == AudioPlayerServives.PlayerState.ERROR) {
                playerService.playTrackAt(playerService.getCurrentIndex());
            }
        }
    }

    /**
     * Runs on the ready-to-play broadcast. A PAUSED service gets pause() again so it stays paused,
     * and every other active state is started.
     */
    private void onReadyToPlay() {
        if (playerService != null && playerService.isActive()) {
            if (playerService.getState() == AudioPlayerServives.PlayerState.PAUSED) {
                pause();
            } else {
                play();
            }
        }
    }

    protected void play() {
        if (playerService != null && playerService.isActive()) {
            playerService.play();
            // Re-applies the stored duration without asking the service for a new one.
            updateDurationView();
        }

    }

    protected void pause() {
        if (playerService != null && playerService.isActive()) {
            playerService.pause();
        }
    }


    @Override
    public void onCloseRequested() {
        // Finishes without closing the player in the service, unlike the close button.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next_player_audio:
                // Next and previous go out as broadcasts. This activity's own receiver does not
                // list these two actions.
                sendBroadcast(new Intent("action.maudio.play.next"));
                break;
            case R.id.btn_prev_player_audio:
                sendBroadcast(new Intent("action.maudio.play.back"));
                break;
            case R.id.btn_pause_play_player:
                onPlayPauseClicked();
                break;
            case R.id.btn_repeat_audio:
                toggleRepeat();
                break;
            case R.id.btn_shuffle_audio:
                toggleShuffle();
                break;
            case R.id.btn_close_player_full:
                // Closes the player in the service (when one is connected), announces the close,
                // then finishes this screen.
                if (playerService != null) {
                    playerService.closePlayer();
                }
                sendBroadcast(new Intent("action.maudio.update.INTENT_AUDIO_CLOSE_PLAYER_FULL"));
                finish();
                break;
            case R.id.btn_back_audio_player:
                finish();
                break;
        }
    }

    // Repeat modes cycle: 0 (off) -> 1 (current track) -> 2 (all) -> 0
    private void toggleRepeat() {
        // Any stored value other than 1 or 2 takes the last branch, so an out-of-range value such
        // as 5 becomes 1.
        if (playbackSettings.getRepeatAudio() == 2) {
            playbackSettings.setRepeatAudio(0);
        } else if (playbackSettings.getRepeatAudio() == 1) {
            playbackSettings.setRepeatAudio(2);
        } else {
            playbackSettings.setRepeatAudio(1);
        }
        updateRandomRepeatViews();
    }

    private void toggleShuffle() {
        // Flips the stored flag and repaints, so the button always reflects what was persisted.
        if (playbackSettings.getShuffleAudio()) {
            playbackSettings.setShuffleAudio(false);
        } else {
            playbackSettings.setShuffleAudio(true);
        }
        updateRandomRepeatViews();
    }

    /**
     * Reads both settings from AppPreferences on each call. Active modes are tinted with the
     * theme's primary color and inactive ones with a fixed color. Repeat 2 and repeat 1 use
     * different selected icons.
     */
    private void updateRandomRepeatViews() {
        Log.e("AudioPlayerActivity", "checkRandomRepeat()--->getShuffleAudio : " + playbackSettings.getShuffleAudio());
        Log.e("AudioPlayerActivity", "checkRandomRepeat()--->getRepeatAudio : " + playbackSettings.getRepeatAudio());
        ThemeColors themeColors = playbackSettings.getThemeColors();

        if (playbackSettings.getShuffleAudio()) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle_selected);
            shuffleButton.setColorFilter(themeColors.getPrimaryColor());
        } else {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
            shuffleButton.setColorFilter(0xffb8b8b8);
        }
        if (playbackSettings.getRepeatAudio() == 2) {
            repeatButton.setImageResource(R.drawable.ic_repeat_selected);
            repeatButton.setColorFilter(themeColors.getPrimaryColor());
        } else if (playbackSettings.getRepeatAudio() == 1) {
            repeatButton.setImageResource(R.drawable.ic_repeat_selected_one);
            repeatButton.setColorFilter(themeColors.getPrimaryColor());
        } else {
            repeatButton.setImageResource(R.drawable.ic_repeat);
            repeatButton.setColorFilter(0xffb8b8b8);
        }
    }

    @Override
    public void onStatusUpdated() {

    }

    private void registerActionReceiver() {
        // onReceive dispatches on the action string. Actions in this filter that have no branch
        // there are received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.INTENT_CHANGE_COLOR_STYLE");
        filter.addAction("action.INTENT_SHOW_ADS_BACK_PLAYER");
        filter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");
        filter.addAction("action.maudio.item.clickplay");
        filter.addAction("action.maudio.update.content.view");
        filter.addAction("action.maudio.buffer.update");
        filter.addAction("action.maudio.update.seekbar");
        filter.addAction("action.maudio.play.loading");
        filter.addAction("action.maudio.ready.play");
        filter.addAction("action.maudio.reload.control");
        filter.addAction("action.ACTION_ITEM_LISTVIEW_CLICKED");
        filter.addAction("action.maudio.send.pause.close");
        filter.addAction("action.intent.track.current.play");
        registerReceiver(playerReceiver, filter);

    }

    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The player reports it is ready, and onReadyToPlay decides between play and pause
            // from the service state.
            if ("action.maudio.ready.play".equals(action)) {
                onReadyToPlay();
            } else if ("action.maudio.play.loading".equals(action)) {
            } else if ("action.maudio.update.seekbar".equals(action)) {
                updateSeekProgress();
            } else if ("action.maudio.buffer.update".equals(action)) {
                // A missing percent extra counts as 0, which clears the buffered part of the bar.
                int bufferPercent = intent.getIntExtra("percent", 0);

                updateBuffer(bufferPercent);

            } else if ("action.maudio.update.content.view".equals(action)) {
                if (null != playerService) {
                    TrackObject track = playerService.getCurrentTrack();
                    // duration is stored before showTrack because showTrack's updateDurationView
                    // reads this field to set the label and the seekbar max.
                    duration = playerService.getDuration();
                    showTrack(track);
                    // After the view is refreshed, the service is told to show and update its
                    // notification.
                    playerService.setShowNotification(true);
                    playerService.updateNotification();
                    getFragmentManager().executePendingTransactions();
                }
            } else if ("action.maudio.reload.control".equals(action)) {
                updatePlayPauseButton();
            } else if ("action.maudio.send.pause.close".equals(action)) {
                // Finishes only this screen and leaves the service as it is.
                finish();
            } else if ("action.intent.track.current.play".equals(action)) {

                // Rebinds every row after the current track changes, without fetching the playlist
                // again.
                if (null != trackAdapter)
                    trackAdapter.notifyDataSetChanged();

            } else if ("action.ACTION_ITEM_LISTVIEW_CLICKED".equals(action)) {
                // A list item click pauses playback, but only if something is playing.
                if (playerService != null && playerService.isPlaying())
                    playerService.pause();
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection is unbound and nulled after super.onDestroy. The receiver from onCreate
        // is unregistered last.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        unregisterReceiver(playerReceiver);
    }

    @Override
    public void onBackPressed() {
        // Finishes first, then replaces the default exit transition with the slide animations.
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
}
