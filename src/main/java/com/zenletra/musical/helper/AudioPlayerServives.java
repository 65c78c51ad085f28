/*
 * Plays a playlist of streamed tracks through one MediaPlayer at a time and tracks playback in its
 * own PlayerState field. playTrackAt chooses the track, and prepareTrack builds a fresh player and
 * calls prepareAsync. onPrepared only marks the player PREPARED and broadcasts ready.play; play()
 * must still be called to start sound. While STARTED or LOADING_MORE, a handler posts a tick each
 * second that records the position and broadcasts a seek-bar update. Notification buttons and
 * other components drive the service through the broadcasts actionReceiver handles, and initialize
 * must run before anything reads dataManager.
 */
package com.zenletra.musical.helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.zenletra.musical.model.TrackObject;

import java.util.ArrayList;
import java.util.Random;

import unnamed.AppPreferences;

public class AudioPlayerServives extends Service
        implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * Handed to in-process clients by onBind; getService returns this instance for direct method
     * calls.
     */
    private LocalBinder binder = new LocalBinder();
    private MediaPlayer mediaPlayer;
    private AudioNotification notification;
    private ArrayList<TrackObject> playlist = new ArrayList<>();
    /**
     * Index into playlist of the loaded track; setPlaylist does not reset it, so it can point past
     * the end of a shorter new list.
     */
    private int currentIndex = 0;
    /**
     * END means no MediaPlayer exists. releasePlayer sets it whenever it frees a player.
     */
    private PlayerState state = PlayerState.END;
    private Random random = new Random();

    /**
     * Null until initialize runs; the receiver, playTrackAt, playNext and onCompletion all read
     * it.
     */
    AppPreferences dataManager;

    public enum PlayerState {
        /**
         * LOADING_MORE covers both buffering and a pending seek. Together with PAUSED, PREPARED
         * and STARTED it makes up the states isActive accepts.
         */
        IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR, LOADING_MORE
    }

    /**
     * Receiver action intents.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Seek ticks stop first, so no tick reports the old track's position after the switch.
            if ("action.maudio.play.next".equals(action)) {    // NEXT INTENT
                stopSeekUpdate();
                playNext();
            }
            else if ("action.maudio.play.back".equals(action)) {   // PLAY BACK INTENT
                stopSeekUpdate();
                playPrevious();
            }
            else if (action.equals("action.maudio.send.pause.play")) {
                // A missing KEY_POSITION extra plays index 0.
                int position = intent.getIntExtra("KEY_POSITION", 0);
                playTrackAt(position);
            }
            else if (action.equals("action.maudio.send.pause.INTENT_AUDIO_PLAY_THIS_POSITION")) {
                // Despite its name, this action is what the notification's play button sends, and
                // it toggles between play and pause.
                togglePlayPause();
            }
            else if (action.equals("action.maudio.send.pause.close")) {
                // Both branches close the player and notification. Only when keeping the service
                // is off does stopPlayback also call stopSelf.
                if (dataManager.isKeepServiceOnClose())
                    closePlayer();
                else {
                    closePlayer();
                    stopPlayback();
                }
            }
        }
    };

    /**
     * initialize runs on every bind and every start command, and this flag keeps the receiver from
     * being registered twice. dataManager and notification are still recreated on each call.
     */
    private boolean receiverRegistered = false;
    private TrackObject currentTrack = new TrackObject();
    /**
     * Built on the thread that creates the service, so the seek ticks run there.
     */
    private Handler handler = new Handler();
    private boolean updatingSeekBar = false;
    /**
     * Last known position in milliseconds; the ticks update it and playTrackAt resets it to 0.
     */
    private int seekPosition = 0;
    /**
     * After hideNotification clears it, updateNotification posts nothing until
     * setShowNotification(true) is called.
     */
    private boolean showNotification = true;
    private boolean keepAlive = false;
    @Override
    public IBinder onBind(Intent intent) {
        initialize();
        return binder;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    private void initialize() {
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action.maudio.play.next");
            intentFilter.addAction("action.maudio.play.back");
            intentFilter.addAction("action.maudio.send.pause.close");
            intentFilter.addAction("action.maudio.send.pause.play");
            intentFilter.addAction("action.maudio.send.pause.INTENT_AUDIO_PLAY_THIS_POSITION");
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(actionReceiver, intentFilter);
            receiverRegistered = true;
        }
        dataManager = new AppPreferences(getApplicationContext());
        notification = new AudioNotification(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, with a null
        // intent; initialize never reads the intent, so that case works.
        initialize();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown order: free the player, drop the receiver, publish -1 as the playing id so
        // listeners clear their selection, then remove the notification.
        super.onDestroy();
        releasePlayer();
        if (receiverRegistered) {
            unregisterReceiver(actionReceiver);
            receiverRegistered = false;
        }
        dataManager.setPlayingTrackId(-1L);
        sendBroadcast(new Intent("action.intent.track.current.play"));
        hideNotification();
    }

    /**
     * stopSelf ends the service only once no client is still bound.
     */
    public void stopPlayback() {
        releasePlayer();
        stopSelf();
    }

    /**
     * Leaves the service running but without a player or notification; -1 marks that no track is
     * playing.
     */
    public void closePlayer() {
        releasePlayer();
        setKeepAlive(false);
        hideNotification();
        dataManager.setPlayingTrackId(-1L);
        sendBroadcast(new Intent("action.intent.track.current.play"));
    }

    /**
     * releasePlayer runs first, so at most one MediaPlayer exists. All listeners are attached
     * before prepareAsync so onPrepared and onError are delivered.
     */
    private void prepareTrack() {
        releasePlayer();
        if (currentTrack != null) {
            dataManager.setPlayingTrackId(currentTrack.getTrackId());
            sendBroadcast(new Intent("action.intent.track.current.play"));
            mediaPlayer = new MediaPlayer();
            state = PlayerState.IDLE;
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Appends the client id as a query string: stream URL S and client id K give
                // S?client_id=K.
                String uri = currentTrack.getStreamUrl() + String.format("?client_id=%1$s", dataManager.getClientId());
                mediaPlayer.setDataSource(uri);
                mediaPlayer.prepareAsync();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
                // Each setup failure goes through onError as an I/O error, so the state becomes
                // ERROR and a toast appears; togglePlayPause can then retry the same index.
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
            }
            catch (SecurityException e) {
                e.printStackTrace();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
            }
        }
    }

    /**
     * Each run re-posts itself before broadcasting, giving one tick per second. The chain ends
     * without re-posting once the state leaves STARTED/LOADING_MORE or updatingSeekBar is cleared.
     * The broadcast carries no extras; the position is only stored in seekPosition.
     */
    private void scheduleSeekUpdate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((getState() == PlayerState.STARTED || getState() == PlayerState.LOADING_MORE) && updatingSeekBar) {
                    seekPosition = getCurrentPosition();
                    scheduleSeekUpdate();
                    sendBroadcast(new Intent("action.maudio.update.seekbar"));
                }
            }
        }, 1000L);
    }

    private void startSeekUpdate() {
        // The guard keeps play and onSeekComplete from starting a second parallel chain of ticks.
        if (!updatingSeekBar) {
            updatingSeekBar = true;
            scheduleSeekUpdate();
        }
    }

    private void stopSeekUpdate() {
        // Passing null drops every pending runnable on this handler, which only carries the seek
        // ticks.
        handler.removeCallbacksAndMessages(null);
        updatingSeekBar = false;
    }

    /**
     * Returns false when there is no player or it is not prepared yet, for example IDLE while
     * preparing, ERROR or END.
     */
    public boolean play() {
        if (mediaPlayer != null && isActive()) {
            if (!mediaPlayer.isPlaying()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.start();
                        sendBroadcast(new Intent("action.maudio.reload.control"));
                    }
                }).start();
            }
            // Set on the caller's thread before the worker's start() has run, so isPlaying() can
            // briefly be false while the state already reads STARTED.
            state = PlayerState.STARTED;
            startSeekUpdate();
            updateNotification();
            return true;
        }
        return false;
    }

    public boolean pause() {
        // Ticks stop even when the method returns false.
        stopSeekUpdate();
        // Only STARTED or LOADING_MORE can pause; a PREPARED or already PAUSED player returns
        // false.
        if ((state == PlayerState.STARTED || state == PlayerState.LOADING_MORE) && mediaPlayer != null) {
            state = PlayerState.PAUSED;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.pause();
                    sendBroadcast(new Intent("action.maudio.reload.control"));
                }
            }).start();
            updateNotification();
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no player exists, such as after releasePlayer. A player left in ERROR by
     * prepareTrack still exists, so it reaches the retry branch.
     */
    public void togglePlayPause() {
        if (mediaPlayer != null) {
            if (isActive()) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            } else {
                // Retries the current index only when the stream URL is longer than 10 characters
                // and the state is ERROR; any other inactive state is ignored.
                if (getCurrentTrack().getStreamUrl().length() > 10) {
                    if (getState() == PlayerState.ERROR) {
                        playTrackAt(getCurrentIndex());
                    }
                }
            }
        }
    }

    public void releasePlayer() {
        stopSeekUpdate();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // END is set only when a player was actually freed; with no player, the state is left
            // as it was.
            state = PlayerState.END;
        }
    }

    public void seekTo(final int position) {
        if (mediaPlayer != null && isActive()) {
            // Stored before the seek so the next tick and the UI start from the target rather than
            // the old position.
            seekPosition = position;
            stopSeekUpdate();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // LOADING_MORE until onSeekComplete sets STARTED and restarts the updates
                    // stopped before the seek.
                    state = PlayerState.LOADING_MORE;
                    mediaPlayer.seekTo(position);
                }
            }).start();

        }
    }

    /**
     * Milliseconds while prepared, started, paused or seeking; -1 otherwise.
     */
    public int getDuration() {
        if (mediaPlayer != null && (state == PlayerState.PAUSED || state == PlayerState.PREPARED
                || state == PlayerState.STARTED || state == PlayerState.LOADING_MORE)) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    /**
     * Milliseconds; 0 when no track is loaded or it is still preparing.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null && (state == PlayerState.PAUSED || state == PlayerState.STARTED || state == PlayerState.LOADING_MORE)) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * With 5 tracks and repeat value 2, index -1 wraps to 4 and index 5 wraps to 0. With any other
     * repeat value both cases return and nothing changes. Index 6 or more always returns.
     */
    public void playTrackAt(int index) {
        if (playlist == null || playlist.isEmpty()) {
            return;
        }

        if (index < 0) {
            if (dataManager.getRepeatAudio() == 2) {
                currentIndex = playlist.size() - 1;
                playTrackAt(currentIndex);
            }
            return;
        }

        if (index == playlist.size()) {
            if (dataManager.getRepeatAudio() == 2) {
                currentIndex = 0;
                playTrackAt(currentIndex);
            }
            return;
        }

        if (index > playlist.size()) {
            return;
        }

        currentTrack = playlist.get(index);
        currentIndex = index;
        stopSeekUpdate();
        seekPosition = 0;
        // IDLE until onPrepared, so play() refuses to start the track before it is prepared.
        state = PlayerState.IDLE;
        sendBroadcast(new Intent("action.maudio.update.content.view"));
        sendBroadcast(new Intent("action.maudio.play.loading"));
        prepareTrack();
    }

    /**
     * Shuffle draws uniformly from [0, size), so it can pick the current track again. Otherwise
     * moving past the last track is left to playTrackAt's wrap rule.
     */
    public void playNext() {
        if (playlist == null || playlist.size() <= 0) return;
        if (dataManager.getShuffleAudio()) {
            currentIndex = random.nextInt(playlist.size());
            playTrackAt(currentIndex);
        }
        else playTrackAt(currentIndex + 1);
    }

    public void playPrevious() {
        if (playlist == null || playlist.size() <= 0) return;
        if (dataManager.getShuffleAudio()) {
            currentIndex = random.nextInt(playlist.size());
            playTrackAt(currentIndex);
        }
        else playTrackAt(currentIndex - 1);
    }

    /** Get playlist of the playing queue.
     */
    public ArrayList<TrackObject> getPlaylist() {
        return playlist;
    }

    /** Set playlist of the playing queue.
     * @param playlist -
     */
    public void setPlaylist(ArrayList<TrackObject> playlist) {
        // Keeps the caller's list itself, so later changes the caller makes to that list show up
        // in the queue.
        this.playlist = playlist;
        sendBroadcast(new Intent("action.maudio.set.data.listview.player"));
    }

    /** Get current playing track.
     */
    public TrackObject getCurrentTrack() {
        // Falls back to a new empty TrackObject when the queue is empty or currentIndex is out of
        // range for it.
        if (playlist != null && playlist.size() > 0 && currentIndex < playlist.size())
            return currentTrack;
        return new TrackObject();
    }

    public PlayerState getState() {
        return state;
    }

    /** Check if the player is alive.
     */
    public boolean isActive() {
        // The states in which the MediaPlayer is prepared and can report duration and position.
        return state == PlayerState.PAUSED
                || state == PlayerState.PREPARED
                || state == PlayerState.STARTED
                || state == PlayerState.LOADING_MORE;
    }

    /** Player Listeners.
     * @param mp
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The ended track counts as paused (play starts it again) until a next one is loaded.
        stopSeekUpdate();
        state = PlayerState.PAUSED;
        // Repeat value 1 reloads the same index; otherwise playNext applies shuffle or moves on.
        // On the last of 5 tracks with no wrap, nothing loads, the state stays PAUSED and the
        // notification shows a play icon.
        if (dataManager.getRepeatAudio() == 1) {
            playTrackAt(currentIndex);
        } else {
            playNext();
        }
        updateNotification();
        sendBroadcast(new Intent("action.maudio.reload.control"));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        state = PlayerState.ERROR;
        stopSeekUpdate();
        if (what == MediaPlayer.MEDIA_ERROR_MALFORMED || what == MediaPlayer.MEDIA_ERROR_IO)
            Toast.makeText(getApplicationContext(), "Please check internet connection!", Toast.LENGTH_SHORT).show();
        return true;
    }

    private void onReadyToPlay() {
        sendBroadcast(new Intent("action.maudio.ready.play"));
        getCurrentTrack();
        // Restore the previous position, if any
        if (seekPosition > 0)
            mediaPlayer.seekTo(seekPosition);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        state = PlayerState.PREPARED;
        onReadyToPlay();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // A value of 0 or one outside 1 to 100 is not broadcast.
        if (percent > 0 && percent <= 100) {
            Intent intent = new Intent("action.maudio.buffer.update");
            intent.putExtra("percent", percent);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // ready.play is broadcast before the state moves to STARTED.
        sendBroadcast(new Intent("action.maudio.ready.play"));
        state = PlayerState.STARTED;
        startSeekUpdate();
    }

    /** Called to indicate an info or a warning.
     * @param mediaPlayer
     * @param what              Can be one of {@link MediaPlayer#MEDIA_INFO_BUFFERING_START}
     *                          if player will pause for buffering
     *                          {@link MediaPlayer#MEDIA_INFO_BUFFERING_END}
     *                          if player will resume playback
     * @param extra an extra code, specific to the info. Typically
     * implementation dependent.
     * @return bool
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // LOADING_MORE still counts as active, so the ticks keep running during buffering.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
            state = PlayerState.LOADING_MORE;
        }
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            sendBroadcast(new Intent("action.maudio.ready.play"));
            state = PlayerState.STARTED;
        }
        return true;
    }

    public class LocalBinder extends Binder {
        public AudioPlayerServives getService() {
            return AudioPlayerServives.this;
        }
    }

    public boolean isPlaying() {
        // Requires both the player's own flag and an active state, so a player in ERROR or IDLE
        // reports false.
        return mediaPlayer != null && mediaPlayer.isPlaying() && isActive();
    }
    public void setShowNotification(boolean show) {
        showNotification = show;
    }
    public void hideNotification() {
        if (notification != null) {
            // Also blocks later updateNotification calls through setShowNotification(false).
            notification.cancelNotification();
            setShowNotification(false);
        }
    }
    public void updateNotification() {
        if (showNotification) {
            // Only STARTED and LOADING_MORE count as playing, which picks the pause icon and the
            // ongoing flag.
            if (getState() != PlayerState.STARTED && getState() != PlayerState.LOADING_MORE)
                notification.showNotificationAsync(getCurrentTrack(), false);
            else
                notification.showNotificationAsync(getCurrentTrack(), true);
        }
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }
}
