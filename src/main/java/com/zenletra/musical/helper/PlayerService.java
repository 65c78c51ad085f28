package com.zenletra.musical.helper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenletra.musical.MainActivity;
import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;
import com.zenletra.musical.utils.HardwareReceiver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CommentArrayAdapter;
import unnamed.CommentRepository;
import unnamed.Comment;
import android.support.v4.content.ContextCompat;
import com.squareup.picasso.Picasso;
import unnamed.MediaController;
import unnamed.PlaylistDialogs;
import unnamed.BackgroundTask;
import unnamed.ThemeColors;
import unnamed.TimeFormatter;
import unnamed.CommentPoster;
import unnamed.VideoRepository;
import unnamed.WeakHandler;

/**
 * Besides being the service, the class is its own click, touch and seek-bar listener for the
 * overlay views, and it receives the onHardwareBack and onHardwareHome callbacks from the
 * HardwareReceiver registered in initHardwareReceiver.
 */
@SuppressWarnings("deprecation")
public class PlayerService extends Service implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, HardwareReceiver.HardwareListener {

    /**
     * Returned from onBind. It declares no methods, so a bound client gets only a plain Binder;
     * the control paths into the player shown here are the broadcasts handled by actionReceiver.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Internal message codes: 1 hides the controls, 9 removes the black view and loads the current
     * video once the page is ready, 2 clears playPending, 4 plays the next item and 6 shows an
     * error toast. Code 1 is posted with a delay after control interactions, and removeMessages(1)
     * is always called first so only the latest timeout stays pending.
     */
    private final Handler messageHandler = new PlayerHandler(this);

    public boolean active = false;

    /**
     * Longest touch, in milliseconds, that onTouch still counts as a tap on the minimized box; a
     * 150 ms touch opens the player, a 250 ms one does not.
     */
    private static int clickThreshold = 200;

    /**
     * Pixel size of the minimized box's root layout. It starts from the default dimension and
     * updateDragSize replaces it from the floating-size setting before updateLayout applies it.
     */
    int dragWidth = 0;
    int dragHeight = 0;
    /**
     * Reassigned to the window's layoutParams at the start of every onTouch call, so moves write
     * straight into the same object that updateLayoutSize and closePlayer use.
     */
    WindowManager.LayoutParams dragParams = this.layoutParams;
    /**
     * Armed while a drag of the minimized box is past the top or bottom threshold and acted on
     * when the finger lifts: the top flag expands the player, the bottom flag closes it.
     */
    boolean dragToTopFlag = false;
    boolean dragToBottom = false;

    /**
     * Set at the end of initComponents; it keeps onBind from building a second window and keeps
     * onConfigurationChanged from laying out views that don't exist yet.
     */
    private boolean serviceReady = false;

    /**
     * Time of the last ACTION_DOWN, compared with clickThreshold on ACTION_UP to tell a tap from a
     * drag.
     */
    private long touchDownTime;
    /**
     * Window offset and raw finger position saved on ACTION_DOWN; each move sets the offset to the
     * saved one plus the finger's total travel, so rounding never accumulates across move events.
     */
    int touchStartY;
    int touchStartX;
    float touchRawY;
    float touchRawX;

    private Context appContext;
    private LocalBinder localBinder = new LocalBinder();
    private MediaController mediaController;
    private AppPreferences settingsManager;
    private AudioManager audioManager;

    /**
     * True while the player fills the screen, false while it is the small floating box.
     * updateLayout reads it to choose the layout, and AppPreferences holds a copy through
     * setPlayerOpen for other screens.
     */
    private boolean playerOpen = false;
    /**
     * Follows the last state the page reported, through updatePlayState; togglePlayPause and
     * onScreenOff decide from it whether to pause or play.
     */
    private boolean isPlaying = false;

    /**
     * Set by JsBridge.onPlayerReady. Until then reloadVideo returns at once, and the chosen video
     * is loaded later by message 9.
     */
    private boolean playerReady = false;

    private WindowManager windowManager;
    private LayoutInflater layoutInflater;

    private View rootView;
    View blackView;

    private RelativeLayout playerContainer;
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private LinearLayout rootLayout;

    PopupWindow popupWindow;

    private SeekBar seekBar;
    private SeekBar seekBar2;

    private ImageView backButton;
    private ImageView backButton2;

    private ImageView lockButton;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleLandscapeText;
    private TextView numberLandscapeText;

    private ImageView prevButton;
    private ImageView nextButton;

    private ImageView prevButton2;
    private ImageView nextButton2;
    private ImageView pausePlayButton;
    private ImageView pausePlayButton2;

    private ImageView shuffleButton;
    private ImageView repeatButton;

    private ProgressBar loadingProgress;

    private LinearLayout floatingLayout;
    /**
     * Window parameters of the overlay, created in initWindow. x and y are the drag offsets; they
     * return to 0 when the player expands from a drag or closes.
     */
    WindowManager.LayoutParams layoutParams;

    /**
     * Values stored as display mode. getShowFloat is compared against minimizedMode with <=.
     */
    private int minimizedMode = 0;
    /**
     * Written to the display-mode setting whenever updateLayout shows the expanded player.
     */
    private int expandedMode = 1;

    /**
     * The play queue. It is replaced by the list from ACTION_ITEM_LISTVIEW_CLICKED, or by the
     * related adapter's list on ACTION_PLAY_THIS_POSITION. It is handed to the related adapter by
     * reference, so the queue and the list on screen can be the same ArrayList.
     */
    private ArrayList<VideoObject> videoList = new ArrayList<VideoObject>();

    /**
     * Toggled by the lock button. While set, Back and full-screen presses in landscape only
     * broadcast a full-screen change instead of minimizing and rotating back.
     */
    private boolean screenLocked = false;

    /**
     * Index into videoList of the playing item; playVideoAt assigns it after its range checks,
     * shuffle assigns it directly.
     */
    private int videoIndex = 0;

    /**
     * Shared by shuffle in both directions; nextInt(size) gives any index from 0 to size − 1, the
     * current one included.
     */
    private Random random = new Random();

    /**
     * Backs recordHistory: hasVideo decides between updateHistory and saveVideo.
     */
    private VideoRepository historyManager;

    /**
     * An empty VideoObject until the first play request; loadVideoInfo may later replace it with
     * the fetched copy for the same id.
     */
    private VideoObject currentVideo = new VideoObject();
    /**
     * Id last sent to the page by jsLoadVideo; progress reports are accepted only while it equals
     * currentVideo's id.
     */
    private String loadedVideoId = null;
    /**
     * Quality choice shown on the quality button as HD or SD and passed to the page's setQuality
     * together with the screen width.
     */
    private boolean hdQuality = false;

    private Button qualityButton;
    private ImageView addPlaylistButton;
    private ImageView fullButton;
    private ImageView fullButton2;

    private WebView webView;

    /**
     * View that receives the taps and drags handled by onTouch; no listener is set on the WebView
     * itself.
     */
    private View touchView;

    /**
     * Length of the current video in milliseconds as last reported by the page, used as the seek
     * bar maximum and for the buffer and remaining-time math; it holds 1000 until the first report
     * arrives.
     */
    private int totalDuration = 1000;
    private boolean playPending = false;
    /**
     * True from playVideoAt until closePlayer. refreshNotification does nothing while it is false,
     * so a closed player posts no notification.
     */
    private boolean videoLoaded = false;
    /**
     * Whether the top and bottom control bars are showing; hideControls clears it and showControls
     * sets it only in landscape.
     */
    private boolean controlsShown = true;
    /**
     * Delay in milliseconds before message 1 hides the controls after they were shown in
     * landscape.
     */
    private int controlsTimeout = 5000;

    /**
     * Tab indices used by selectTab; currentTab holds the chosen one, restoreTab reapplies it, and
     * the login-success branch checks it before reloading details.
     */
    private int relatedTabIndex = 0;
    private int infoTabIndex = 1;
    private int commentTabIndex = 2;
    private int currentTab = 0;

    /**
     * True while the expanded player is laid out for landscape; hideControls uses it to decide
     * whether the thin seek bar reappears.
     */
    private boolean landscapeMode = false;
    /**
     * Keeps showLockDialog from stacking a second dialog while one is open; each button clears it.
     */
    private boolean lockDialogShowing = false;
    /**
     * Set when the screen turns off during playback; refreshNotification then calls
     * showNotification instead of updateNotification.
     */
    private boolean screenOff = false;

    /**
     * Receives the messages built by sendPlayerMessage. It is created with the service's Looper,
     * so page callbacks, which the WebView delivers on a background thread, change views on the
     * main thread. The "message1" key selects the kind: 7 carries a player state, 8 carries
     * current and total time in milliseconds.
     */
    final Handler stateHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            Bundle data = msg.getData();

            switch (data.getInt("message1")) {
                case 7:

                    // player state reported by the page script
                    int state = data.getInt("state");

                    // Each reported state maps to a fixed UI change: -1 and 2 show the spinner
                    // with the play icon, 0 moves on to the next item, 1 shows the pause icon only
                    // when settings allow playback, 3 shows the spinner alone and 5 only resets
                    // the icon.
                    switch (state) {
                        case -1:
                            updatePlayState(false);
                            loadingProgress.setVisibility(View.VISIBLE);
                            break;
                        case 0:
                            updatePlayState(false);
                            // State 0 chains playback: playNext applies the repeat and shuffle
                            // settings, and at the end of the queue nothing plays unless repeat
                            // mode 2 is set.
                            playNext();
                            break;
                        case 1:

                            // When isReadyToPlay is false the page is told to stop as soon as it
                            // reports playing, so playback can't run while the setting blocks it.
                            if (settingsManager.isReadyToPlay()) {
                                updatePlayState(true);
                                loadingProgress.setVisibility(View.GONE);
                                // The notification is refreshed on state 1 and state 2, so its
                                // play/pause control follows the page.
                                refreshNotification();
                            } else {
                                jsStopVideo();
                            }
                            break;
                        case 2:
                            updatePlayState(false);
                            loadingProgress.setVisibility(View.VISIBLE);
                            refreshNotification();
                            break;
                        case 3:
                            loadingProgress.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            updatePlayState(false);
                            break;
                    }
                    break;
                case 8:
                    // Both values arrive already in milliseconds because onCurrentTimeChanged
                    // multiplies the page's seconds by 1000; 75 s of a 240 s video arrive as 75000
                    // and 240000.
                    int currentTime = data.getInt("state"); // Current time in millis
                    totalDuration = data.getInt("totaltime"); // Total time in millis

                    // The maximum is set before the progress because a SeekBar clamps progress to
                    // its maximum; with the old maximum a longer new video's position would be cut
                    // off.
                    seekBar.setMax(totalDuration);
                    seekBar2.setMax(totalDuration);

                    updateProgress(currentTime);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run afterwards; Handler's
            // default does nothing.
            return false;
        }
    });

    /**
     * One receiver for every action registered in registerActionReceiver. A runtime-registered
     * receiver runs on the main thread, so its branches change views directly. The actions are
     * compared in order and the first matching branch runs.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @SuppressLint("LongLogTag")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("action.ACTION_ITEM_LISTVIEW_CLICKED".equals(action)) {

                // Marks the service as running first; launchMainActivity reads the same flag to
                // avoid starting the activity while it is set.
                if (!settingsManager.isServiceRunning()) {
                    settingsManager.setServiceRunning(true);
                }

                // The HTML page is loaded on the first play request. playVideoAt below then sets
                // currentVideo, and message 9 loads it into the page once the page reports ready.
                if (!playerReady) {
                    loadPlayerPage();
                }

                if (getAppContext() != null) {
                    floatingLayout.setVisibility(View.VISIBLE);

                    // The intent's list replaces the queue outright; videoPosition is 0 when the
                    // extra is missing.
                    videoList = intent.getParcelableArrayListExtra("videoLists");
                    int videoPosition = intent.getIntExtra("videoPosition", 0);

                    // The queue is shown in the related list first; prepareAndPlay inside
                    // playVideoAt then clears the list and starts the related fetch, whose result
                    // replaces it when it finishes.
                    setRelatedVideos(videoList);
                    playVideoAt(videoPosition);
                    // updateLayout runs last so the window matches the state playVideoAt left and
                    // displayMetrics is filled in before the now visible window can be dragged.
                    updateLayout();
                }
            } else if ("action.ACTION_UPDATE_SEEKBAR".equals(action)) {

            } else if ("action.ACTION_MEDIA_BUFFERING_UPDATED".equals(action)) {

                // Read from the "percen" extra as a percentage of the video's length; 25 with a
                // 240000 ms video marks 60000 as buffered in updateBuffer.
                int percent = intent.getIntExtra("percen", 0);
                updateBuffer(percent);
            } else if ("action.INTENT_FLOAT_SHOW".equals(action)) {

                // A stored show-float value at or below minimizedMode (0) means the player is
                // already minimized, so only an expanded player reacts, and it then minimizes the
                // same way the Back button in onClick does.
                if (settingsManager.getShowFloat() <= minimizedMode) {

                } else {

                    // In landscape with auto-rotate on and the screen unlocked, the player
                    // minimizes and the activity is asked to rotate back; otherwise only a
                    // full-screen change is broadcast and the player stays expanded.
                    if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (AppUtils.isAutoRotateEnabled(getApplicationContext()) && !screenLocked) {
                            settingsManager.setDisplayMode(minimizedMode);
                            playerOpen = false;
                            settingsManager.setPlayerOpen(false);

                            sendBroadcast(new Intent("action.INTENT_CHANGE_STATUSBAR_COLOR"));
                            sendBroadcast(new Intent("action.INTENT_BACK_ROTATE_SCREEN"));
                            updateLayout();
                        } else {
                            sendFullScreen(true);
                        }
                    } else {

                        settingsManager.setDisplayMode(minimizedMode);
                        playerOpen = false;
                        settingsManager.setPlayerOpen(false);

                        sendBroadcast(new Intent("action.INTENT_CHANGE_STATUSBAR_COLOR"));
                        updateLayout();
                    }

                    // Sent for every request that reached this branch, whichever layout path ran.
                    sendBroadcast(new Intent("action.INTENT_SHOW_ADS_BACK_PLAYER"));
                }
            } else if ("action.ACTION_PLAY_NEXT_VIDEO".equals(action)) {

                playNext();
            } else if ("action.ACTION_PLAY_BACK_VIDEO".equals(action)) {

                playPrevious();
            } else if ("action.notification.play.pause".equals(action)) {

                togglePlayPause();
            } else if ("action.ACTION_NOTIFICATION_CLOSE".equals(action)) {

                // isServiceRunning picks between hiding the window and stopping the service; see
                // closePlayer.
                closePlayer(settingsManager.isServiceRunning());
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                // onScreenOff pauses only when the screen-off counter setting is 0 and a video is
                // playing.
                onScreenOff();
            } else if ("action.ACTION_SHOW_MESSAGE".equals(action)) {

                String show = intent.getStringExtra("show");
                String name = intent.getStringExtra("name");

                // The two extras are joined with a space; a missing extra appears as the text
                // "null", which is how Java string concatenation renders a null reference.
                showToast(show + " " + name);
            } else if ("action.ACTION_MEDIA_WAITING_FOR_LOADING".equals(action)) {

                loadingProgress.setVisibility(View.VISIBLE);
            } else if ("action.ACTION_PLAY_THIS_POSITION".equals(action)) {

                // The position comes from the related list's click listener. That list has no
                // header view, so the position indexes the adapter's list directly, and that list
                // becomes the queue before the index is used.
                int videoPosition = intent.getIntExtra("videoPosition", 0);
                videoList = relatedAdapter.getVideos();
                videoIndex = videoPosition;
                playVideoAt(videoIndex);
            } else if (action.equals("action.INTENT_SLEEP_TIMER_END")) {

                // SLEEP_TIMER_END only cancels the timer; CLOSE_APP, which SleepTimerTask sends
                // when its time runs out, stops the whole service through closePlayer(false).
                cancelSleepTimer();
            } else if (action.equals("action.INTENT_SLEEP_TIMER_CLOSE_APP")) {

                closePlayer(false);
            } else if (action.equals("action.INTENT_SLEEP_TIMER_START")) {

                startSleepTimer();
            } else if ("action.INTENT_CHANGE_COLOR_STYLE".equals(action)) {

                // Re-tints the existing controls from the current theme colours without rebuilding
                // any view.
                applyColorStyle();
            } else if ("action.INTENT_PLAYER_SIZE_CHANGED".equals(action)) {

                updateLayout();
            } else if (action.equals("action.floating.music.add.comment.success")) {
                loadComments();
            } else if(action.equals("action.floating.music.reload.subscription.account")
                    && currentVideo != null && TextUtils.equals(currentVideo.getChannelId(), intent.getStringExtra("channelId"))){

                // This service sends this broadcast itself after subscribe or unsubscribe, so both
                // its own result and outside changes to the playing video's channel arrive here.
                // The pending-subscribe flag is cleared either way.
                subscribed = intent.getBooleanExtra("isSubscribeKey", false);
                subscribeRequested = false;
                updateSubscribeButton(subscribed);
            } else if(action.equals("action.floating.music.logout.account.success")){

                // On logout the like state goes back to "none" and the info is
                // reloaded for a logged-out user.
                currentVideo.setSubscriptionId("");
                subscribed = false;
                currentVideo.setLikeState("none");
                loadVideoInfo();
            } else if (action.equals("action.floating.music.cancel.signin.account")){

                // Sign-in was abandoned, so pending subscribe, like and dislike requests are
                // dropped instead of being replayed by a later loadVideoInfo.
                subscribeRequested = false;
                likeRequested = false;
                dislikeRequested = false;

            } else if (action.equals("action.floating.music.signin.account")) {

                // Minimizes the player while sign-in runs, with the same steps as the Back button
                // but without the rotation or ad broadcasts.
                settingsManager.setDisplayMode(minimizedMode);
                playerOpen = false;
                settingsManager.setPlayerOpen(false);

                sendBroadcast(new Intent("action.INTENT_CHANGE_STATUSBAR_COLOR"));

                updateLayout();

            } else if (action.equals("action.floating.music.login.success")) {

                // A fresh login reloads the details only while the info tab is showing;
                // loadVideoInfo then replays any subscribe, like or dislike request made while
                // logged out.
                if (currentTab == infoTabIndex) {
                    if (settingsManager.isLoggedIn()) {
                        loadVideoInfo();
                    }
                }
            } else if (action.equals("action.floating.music.add.comment.success")) {

                loadComments();
            } else if ("action.ACTION_REFESH_BOOKMARKS".equals(action)) {

            } else if ("action.INTENT_VOLUME_CHANGE".equals(action)) {

            } else if ("action.maudio.item.clickplay".equals(action)) {
                // closePlayer(true) hides the window and stops the page but keeps the service
                // alive for the next play request.
                closePlayer(true);
            }
        }
    };

    /**
     * onCreate always runs before onBind and already sets serviceReady, so binding only returns
     * the binder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        if (!serviceReady) initComponents();
        return localBinder;
    }

    /**
     * Gives the application context, used where resources, configuration and auto-rotate checks
     * are read.
     */
    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Order matters: settingsManager must exist before initWindow because the related list adapter
     * reads theme colours from it, the views must exist before applyColorStyle tints them, and the
     * receiver is registered last because its branches touch those views. appContext is set first
     * since bindTabViews passes it to the repositories.
     */
    private void initComponents() {

        appContext = getApplicationContext();

        initManagers();
        initWindow();
        applyColorStyle();
        registerActionReceiver();

        serviceReady = true;
    }

    /**
     * mediaController backs the notification methods (show and clear) and historyManager backs
     * recordHistory; both are created before any view so later steps can use them.
     */
    private void initManagers() {

        mediaController = new MediaController(this);
        settingsManager = new AppPreferences(this);

        historyManager = new VideoRepository(this);
        initHardwareReceiver();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    HardwareReceiver hardwareReceiver;

    /**
     * Creates and registers the receiver only once; onDestroy unregisters it and sets the field
     * back to null, so a later initialisation would register a new one.
     */
    private void initHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    /**
     * Resizes the overlay window itself, not the views inside it; the change takes effect through
     * updateViewLayout on the already added view.
     */
    private void updateLayoutSize(int width, int height) {
        layoutParams.width = width;
        layoutParams.height = height;
        windowManager.updateViewLayout(floatingLayout, layoutParams);
    }

    /**
     * Builds and attaches the overlay window. Below Android O the legacy TYPE_PHONE type is used;
     * from O on, apps may add overlays only as TYPE_APPLICATION_OVERLAY. NOT_FOCUSABLE keeps the
     * overlay from taking key focus, and NOT_TOUCH_MODAL lets touches outside it reach the windows
     * behind.
     */
    private void initWindow() {

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int windowType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_PHONE
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Inflated without a parent because the window manager, not a view group, hosts this view.
        floatingLayout = (LinearLayout) layoutInflater.inflate(R.layout.player_layout, null);

        rootLayout = (LinearLayout) floatingLayout.findViewById(R.id.layout_root_player);
        rootLayout.setOnClickListener(this);

        // The window is added hidden; it becomes visible only when a play request arrives through
        // ACTION_ITEM_LISTVIEW_CLICKED.
        floatingLayout.setVisibility(View.GONE);
        windowManager.addView(floatingLayout, layoutParams);

        bindPlayerViews(floatingLayout);
        bindTabViews(floatingLayout);

    }

    /**
     * Looks up every player control and registers the service as their click and seek bar
     * listener. The control bars start hidden and the spinner visible until the page reports a
     * state.
     */
    private void bindPlayerViews(View layout) {

        rootView = layout.findViewById(R.id.view_root);
        blackView = layout.findViewById(R.id.view_black);

        playerContainer = (RelativeLayout) layout.findViewById(R.id.containerPlayer);
        loadingProgress = (ProgressBar) layout.findViewById(R.id.progressBarPlayer);
        loadingProgress.setVisibility(View.VISIBLE);

        topLayout = (RelativeLayout) layout.findViewById(R.id.layout_top_player);
        bottomLayout = (RelativeLayout) layout.findViewById(R.id.layout_bottom_player);

        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);

        backButton2 = (ImageView) layout.findViewById(R.id.btn_back_player2);
        backButton = (ImageView) layout.findViewById(R.id.btn_back_player);

        lockButton = (ImageView) layout.findViewById(R.id.btn_lock_screen);

        fullButton = (ImageView) layout.findViewById(R.id.btn_full_player);
        fullButton2 = (ImageView) layout.findViewById(R.id.btn_full_player2);

        repeatButton = (ImageView) layout.findViewById(R.id.btn_repeat);
        shuffleButton = (ImageView) layout.findViewById(R.id.btn_shuffle);
        qualityButton = (Button) layout.findViewById(R.id.btn_quality);
        addPlaylistButton = (ImageView) layout.findViewById(R.id.btn_add_playlist);

        backButton2.setOnClickListener(this);

        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);

        qualityButton.setOnClickListener(this);
        addPlaylistButton.setOnClickListener(this);

        fullButton.setOnClickListener(this);
        fullButton2.setOnClickListener(this);

        backButton.setOnClickListener(this);
        prevButton = (ImageView) layout.findViewById(R.id.btn_prev_player);
        prevButton.setOnClickListener(this);

        nextButton = (ImageView) layout.findViewById(R.id.btn_next_player);
        nextButton.setOnClickListener(this);

        prevButton2 = (ImageView) layout.findViewById(R.id.btn_prev_player2);
        prevButton2.setOnClickListener(this);

        nextButton2 = (ImageView) layout.findViewById(R.id.btn_next_player2);
        nextButton2.setOnClickListener(this);

        pausePlayButton = (ImageView) layout.findViewById(R.id.btn_pause_play_player);
        pausePlayButton2 = (ImageView) layout.findViewById(R.id.btn_pause_play_player2);

        pausePlayButton2.setOnClickListener(this);
        pausePlayButton.setOnClickListener(this);
        lockButton.setOnClickListener(this);

        seekBar = (SeekBar) layout.findViewById(R.id.seekbar_player);
        seekBar.setOnSeekBarChangeListener(this);

        seekBar2 = (SeekBar) layout.findViewById(R.id.seekbar_player2);
        seekBar2.setOnSeekBarChangeListener(this);

        currentTimeText = (TextView) layout.findViewById(R.id.txt_current_time);
        totalTimeText = (TextView) layout.findViewById(R.id.txt_total_time);
        titleLandscapeText = (TextView) layout.findViewById(R.id.txt_title_landscape);
        numberLandscapeText = (TextView) layout.findViewById(R.id.txt_number_landscape);

        // Default minimized size in pixels; updateLayout replaces it through updateDragSize before
        // using it.
        dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
        dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);

        initWebView(layout);
        initPopupWindow();
    }

    /**
     * Sets the WebView up for script-driven playback: JavaScript and DOM storage on, caching and
     * zoom off. From Jelly Bean MR1 playback is allowed without a user gesture, so jsPlayVideo and
     * loadVideo can start video from code.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initWebView(View layout) {

        touchView = layout.findViewById(R.id.viewTouch);
        webView = (WebView) layout.findViewById(R.id.webView);

        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes the WebView fetch every resource from the network instead of its
        // cache.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setting.setMediaPlaybackRequiresUserGesture(false);
        }

        setting.setDomStorageEnabled(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setSupportZoom(false);
        setting.setBuiltInZoomControls(false);
        setting.setDisplayZoomControls(false);
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        setting.setPluginState(WebSettings.PluginState.ON);

        webView.setWebViewClient(new PlayerWebViewClient());
        // Exposes JsBridge to the page under the name PlayerJavaInterface; only its
        // @JavascriptInterface methods are callable from script on Jelly Bean MR1 and later.
        webView.addJavascriptInterface(new JsBridge(this), "PlayerJavaInterface");

        webView.setWebChromeClient(new PlayerChromeClient());

        // The touch view gets both listeners. onTouch returns false, so a tap also reaches
        // onClick, which has no case for this view and falls to default.
        touchView.setOnClickListener(this);
        touchView.setOnTouchListener(this);
    }

    /**
     * Loads the bundled page as HTML data with an https base URL, so its scripts run under that
     * origin instead of a blank one. If readPlayerHtml failed, an empty page loads and
     * onPlayerReady is never called.
     */
    private void loadPlayerPage() {
        String data = readPlayerHtml();
        webView.loadDataWithBaseURL("https://www.youtube.com", data, "text/html", "utf-8", null);
    }

    /**
     * Reads the raw player resource line by line as UTF-8, putting a newline after each line; any
     * exception is printed and an empty string returned.
     */
    private String readPlayerHtml() {
        try {
            InputStream is = getResources().openRawResource(R.raw.player);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            is.close();
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Stores the playing flag and swaps both play/pause buttons: the play icon while paused and
     * the pause icon while playing.
     */
    private void updatePlayState(boolean isPlaying) {
        if (!isPlaying) {
            this.isPlaying = false;
            pausePlayButton.setImageResource(R.drawable.play_play_on);
            pausePlayButton2.setImageResource(R.drawable.play_play_on);
        } else {
            this.isPlaying = true;
            pausePlayButton.setImageResource(R.drawable.play_pause_on);
            pausePlayButton2.setImageResource(R.drawable.play_pause_on);
        }
        updatePlayIcons();
    }

    /**
     * Builds the window, managers and receiver as soon as the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initComponents();
    }

    /**
     * Opens the activity only while the service isn't marked running. FLAG_ACTIVITY_NEW_TASK is
     * required to start an activity from a service context, and SINGLE_TOP reuses an instance
     * already at the top of the task.
     */
    private void launchMainActivity() {
        if (!settingsManager.isServiceRunning()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Set when the user asks to subscribe, like or dislike, and cleared when the request finishes
     * or is abandoned. While set, more taps on the same button are ignored, and a later
     * loadVideoInfo replays the request once the user is logged in.
     */
    private boolean subscribeRequested = false;
    private boolean likeRequested = false;
    private boolean dislikeRequested = false;

    @Override
    public void onClick(View v) {

        // Logged out, no request stays pending from an earlier tap; a button below then sets its
        // own flag again before showing the login dialog.
        if(!settingsManager.isLoggedIn()){
            subscribeRequested = false;
            likeRequested = false;
            dislikeRequested = false;
        }

        switch (v.getId()) {

            // Back minimizes the player. In landscape with auto-rotate on and an unlocked screen
            // it also asks the activity to rotate back; otherwise only a full-screen change is
            // broadcast and the player stays expanded.
            case R.id.btn_back_player:
            case R.id.btn_back_player2:
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (AppUtils.isAutoRotateEnabled(this) && !screenLocked) {
                        settingsManager.setDisplayMode(minimizedMode);
                        playerOpen = false;
                        settingsManager.setPlayerOpen(false);

                        sendBroadcast(new Intent("action.INTENT_CHANGE_STATUSBAR_COLOR"));
                        sendBroadcast(new Intent("action.INTENT_BACK_ROTATE_SCREEN"));
                        updateLayout();
                    } else {
                        sendFullScreen(true);
                    }
                } else {

                    settingsManager.setDisplayMode(minimizedMode);
                    playerOpen = false;
                    settingsManager.setPlayerOpen(false);

                    sendBroadcast(new Intent("action.INTENT_CHANGE_STATUSBAR_COLOR"));
                    updateLayout();
                }

                sendBroadcast(new Intent("action.INTENT_SHOW_ADS_BACK_PLAYER"));

                break;

            // In landscape this makes the same rotate-or-full-screen choice as Back, without its
            // status bar and ad broadcasts; in portrait it broadcasts the full-screen change with
            // false.
            case R.id.btn_full_player:
            case R.id.btn_full_player2:
                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (AppUtils.isAutoRotateEnabled(this) && !screenLocked) {
                        settingsManager.setDisplayMode(minimizedMode);
                        playerOpen = false;

                        sendBroadcast(new Intent("action.INTENT_BACK_ROTATE_SCREEN"));
                        updateLayout();
                    } else {
                        sendFullScreen(true);
                    }
                } else {
                    sendFullScreen(false);
                }
                break;

            case R.id.btn_prev_player:
            case R.id.btn_prev_player2:
                playPrevious();
                break;

            case R.id.btn_pause_play_player:
            case R.id.btn_pause_play_player2:
                togglePlayPause();
                break;

            case R.id.btn_next_player:
            case R.id.btn_next_player2:
                playNext();
                break;

            // Shuffle and repeat taps push the hide-controls message 3 s into the future, so the
            // changed icon stays visible after the tap.
            case R.id.btn_shuffle:
                messageHandler.removeMessages(1);
                messageHandler.sendEmptyMessageDelayed(1, 3000L);
                toggleShuffle();
                break;

            case R.id.btn_repeat:
                messageHandler.removeMessages(1);
                messageHandler.sendEmptyMessageDelayed(1, 3000L);
                toggleRepeatMode();
                break;

            // The label always shows the newly chosen quality, and the page gets the choice
            // together with the screen width.
            case R.id.btn_quality:

                if (hdQuality) {
                    qualityButton.setText("SD");
                    hdQuality = false;
                } else {
                    qualityButton.setText("HD");
                    hdQuality = true;
                }
                jsSetQuality(hdQuality);
                break;

            case R.id.btn_add_playlist:
                PlaylistDialogs.addToPlaylist(appContext, currentVideo);
                break;

            // The lock broadcast goes out on every tap, before the flag and icon toggle.
            case R.id.btn_lock_screen:

                sendBroadcast(new Intent("action.INTENT_LOCK_SCREEN"));

                if (!screenLocked) {
                    screenLocked = true;
                    lockButton.setImageResource(R.drawable.ic_lock_on_active);
                } else {
                    screenLocked = false;
                    lockButton.setImageResource(R.drawable.ic_lock_off_normal);
                }
                break;

            // Like, dislike and subscribe share one pattern: a tap is ignored while its flag is
            // set; logged in, the request runs now; logged out, the login dialog opens and the
            // flag stays set so a later loadVideoInfo can replay it.
            case R.id.view_likes:
                if(likeRequested == false){
                    likeRequested = true;
                    if (settingsManager.isLoggedIn()) {
                        likeVideo(currentVideo);
                    } else {
                        AppUtils.showLoginDialog(appContext);
                    }
                }
                break;

            case R.id.view_dislikes:
                if(dislikeRequested == false){
                    dislikeRequested = true;
                    if (settingsManager.isLoggedIn()) {
                        dislikeVideo(currentVideo);
                    } else {
                        AppUtils.showLoginDialog(appContext);
                    }
                }
                break;

            case R.id.btn_subscribe:
                if(subscribeRequested == false){
                    subscribeRequested = true;
                    if (settingsManager.isLoggedIn()) {
                        toggleSubscription();
                    } else {
                        AppUtils.showLoginDialog(appContext);
                    }
                }
                break;

            // The add-comment button lives in the comment list's header view, wired to this
            // listener in addCommentHeader.
            case R.id.btAddComment:
                if (settingsManager.isLoggedIn()) {
                    showCommentDialog();
                } else {
                    AppUtils.showLoginDialog(appContext);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Brings the lock icon in line with screenLocked after a new video is prepared.
     */
    private void updateLockIcon() {
        if (!screenLocked) {
            lockButton.setImageResource(R.drawable.ic_lock_off_normal);
        } else {
            lockButton.setImageResource(R.drawable.ic_lock_on_active);
        }
    }

    /**
     * Broadcast for the activity; the "full" extra is true when the request comes from landscape
     * and false from portrait.
     */
    private void sendFullScreen(boolean isLandscape) {
        Intent intent = new Intent("action.INTENT_CHANGE_FULL_SCREEN");
        intent.putExtra("full", isLandscape);
        sendBroadcast(intent);
    }

    private void playPrevious() {
        playPreviousVideo();
    }

    private void playNext() {
        playNextVideo();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only the release of the thumb seeks, so a drag doesn't send one seek per move. Both bars are
     * set to the released position so they agree, and the spinner shows until the page reports a
     * new state.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekbar_player:
            case R.id.seekbar_player2:

                currentTimeText.setText(TimeFormatter.format(seekBar.getProgress()));

                seekToMillis(seekBar.getProgress());

                this.seekBar.setProgress(seekBar.getProgress());
                this.seekBar2.setProgress(seekBar.getProgress());
                loadingProgress.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * Handles taps and drags on touchView. Down records the start; move shifts the window and arms
     * or disarms the top and bottom flags by distance; up acts on an armed flag, opens the player
     * after a short tap, or toggles the controls when already open. Returning false leaves the
     * event to the view's own click handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motion) {
        // From here on dragParams and layoutParams are the same object, so the drag edits the
        // window's own parameters.
        dragParams = layoutParams;
        switch (motion.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                if (!playerOpen) {
                    // The minimized box is being touched, so the close target is shown; the
                    // release hides it again.
                    sendBroadcast(new Intent("action.INTENT_SHOW_DELETE_FLOATING"));
                }
                touchStartX = dragParams.x;
                touchStartY = dragParams.y;
                touchRawX = motion.getRawX();
                touchRawY = motion.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (!playerOpen) {
                    sendBroadcast(new Intent("action.INTENT_HIDDEN_DELETE_FLOATING"));
                    // A release past the top threshold expands the player, opens the activity and
                    // moves the window offset back to 0,0 so the expanded window starts at its
                    // gravity anchor.
                    if (dragToTopFlag) {
                        playerOpen = true;
                        settingsManager.setPlayerOpen(true);
                        sendBroadcast(new Intent("action.INTENT_CHANGE_STATUSBAR_COLOR"));
                        updateLayout();
                        launchMainActivity();
                        dragToTopFlag = false;
                        dragParams.x = 0;
                        dragParams.y = 0;
                        windowManager.updateViewLayout(floatingLayout, dragParams);
                    }
                    // A release past the bottom threshold closes the player; isServiceRunning
                    // decides whether the service stays alive.
                    if (dragToBottom) {
                        closePlayer(settingsManager.isServiceRunning());
                        dragToBottom = false;
                    }
                }
                // playerOpen is read again here, so after a drag-to-top expansion the same release
                // goes to the open branch below.
                if (!playerOpen) {
                    // Down at 1000 ms and up at 1150 ms gives 150 < 200, a tap that opens the
                    // player; up at 1300 ms gives 300 and is treated as the end of a drag.
                    if (System.currentTimeMillis() - touchDownTime < clickThreshold) {
                        playerOpen = true;
                        settingsManager.setPlayerOpen(true);

                        sendBroadcast(new Intent("action.INTENT_CHANGE_STATUSBAR_COLOR"));

                        updateLayout();
                        launchMainActivity();
                    }
                } else {

                    // In portrait landscapeMode is false, so every tap hides; in landscape taps
                    // alternate between hiding and showing the bars.
                    if (controlsShown || !landscapeMode) {
                        hideControls();
                    } else {
                        showControls();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // New offset is the offset at touch-down plus the finger's travel; a start y of
                // 100 and a finger now 250 px lower gives y 350.
                dragParams.x = touchStartX + (int) (motion.getRawX() - touchRawX);
                dragParams.y = touchStartY + (int) (motion.getRawY() - touchRawY);
                windowManager.updateViewLayout(floatingLayout, dragParams);
                // Distance from the centre at which the box's centre would reach the screen edge:
                // half the screen height minus half the view's height. displayMetrics comes from
                // updateLayout, which runs before the window is first shown.
                int dragToTop = displayMetrics.heightPixels / 2 - view.getHeight() / 2;
                // With a 1920 px screen, a 300 px view and 80 dp = 240 px, dragToTop is 960 − 150
                // = 810, so y at or past 570 sets y to 810 and arms closing, while y from 1 to 569
                // disarms it. At the top, with 60 dp = 180 px, y at or below −630 arms expanding
                // and y from −629 to −1 disarms it. A y of exactly 0 changes neither flag.
                if (dragParams.y > 0 && dragParams.y >= (dragToTop - dpToPx(80))) {
                    dragParams.y = dragToTop;
                    if (!playerOpen) {
                        sendBroadcast(new Intent("action.INTENT_MOVE_TO_FLOATING_BOTTOM"));
                        dragToBottom = true;
                    }
                } else if (dragParams.y > 0 && dragParams.y < (dragToTop - dpToPx(80))) {
                    if (!playerOpen) {
                        sendBroadcast(new Intent("action.INTENT_REMOVE_TO_FLOATING_BOTTOM"));
                        dragToBottom = false;
                    }
                } else if (dragParams.y < 0 && dragParams.y <= -(dragToTop - dpToPx(60))) {
                    if (!playerOpen) {
                        sendBroadcast(new Intent("action.INTENT_MOVE_TO_FLOATING_TOP"));
                        dragToTopFlag = true;
                    }
                } else if (dragParams.y < 0 && dragParams.y > -(dragToTop - dpToPx(60))) {
                    if (!playerOpen) {
                        sendBroadcast(new Intent("action.INTENT_REMOVE_TO_FLOATING_TOP"));
                        dragToTopFlag = false;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Converts dp to px from the horizontal physical dpi rather than the display density; with
     * xdpi 320 the factor is 320 / 160 = 2, so 80 dp becomes 160 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * The window is recentred before it is hidden, so the next show starts in the middle.
     * hidePlayer true only hides the window and keeps the service. false stops the service. Either
     * way the page is told to stop, the notification is cleared, and the stored display mode is
     * minimized, so the screens' Back no longer asks a closed player to minimize.
     */
    private void closePlayer(boolean hidePlayer) {
        // videoLoaded is cleared first so any refreshNotification that follows returns early.
        videoLoaded = false;
        // Centre gravity makes x and y offsets from the screen centre, which matches onTouch's
        // thresholds measured from half the screen height.
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.x = 0;
        layoutParams.y = 0;
        windowManager.updateViewLayout(floatingLayout, layoutParams);
        settingsManager.setPlayerOpen(false);
        settingsManager.setDisplayMode(minimizedMode);

        if (hidePlayer) {
            floatingLayout.setVisibility(View.GONE);
        } else {
            // stopPlayerService stops the page and then the service, and onDestroy follows.
            stopPlayerService();
        }

        settingsManager.setServiceRunning(false);
        // haltPlayer and stopController run in both cases, so the page stops and whatever
        // mediaController shows is cleared even when only hiding.
        haltPlayer();
        stopController();
    }

    /**
     * A rotation re-runs updateLayout so the expanded player switches between its portrait and
     * landscape arrangement; it is skipped until the views exist.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (serviceReady) {
            updateLayout();
        }
    }

    /**
     * Tells listeners whether the player is expanded; updateLayout sends it on every call.
     */
    private void sendScreenState(boolean on) {
        Intent intent = new Intent("action.INTENT_IS_SCREEN");
        intent.putExtra("isScreen", on);
        sendBroadcast(intent);
    }

    /**
     * Filled in on each updateLayout and read by onTouch for the drag thresholds.
     */
    DisplayMetrics displayMetrics;

    /**
     * Sizes the window and its views for the current state: expanded in landscape fills the whole
     * display with auto-hiding controls, expanded in portrait fills the display below the status
     * bar with the video height computed from the width, and minimized wraps the draggable box
     * sized from the floating-size setting. It also stores the matching display mode.
     */
    private void updateLayout() {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // This local layoutParams belongs to rootLayout and shadows the window's field of the same
        // name; updateLayoutSize below still resizes the window through the field.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        sendScreenState(playerOpen);

        if (playerOpen) {
            try {

                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.setMargins(0, 0, 0, 0);

                // The stored mode tells the rest of the app that the player is expanded; the
                // minimized branch below stores minimizedMode.
                settingsManager.setDisplayMode(expandedMode);

                if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showControls();
                    landscapeMode = true;
                    // The window covers the whole display, for example 1920 x 1080 in landscape.
                    updateLayoutSize(width, height);

                    messageHandler.removeMessages(1);
                    messageHandler.sendEmptyMessageDelayed(1, controlsTimeout);

                    ViewGroup.LayoutParams playerParams = playerContainer.getLayoutParams();
                    playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(playerParams);

                    seekBar.setVisibility(View.GONE);

                    titleLandscapeText.setVisibility(View.VISIBLE);

                    fullButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);

                } else {
                    landscapeMode = false;
                    hideControls();
                    // The window leaves room for the status bar; a 1920 px tall portrait display
                    // with a 63 px bar gives a 1857 px window.
                    updateLayoutSize(width, height - AppUtils.getStatusBarHeight(getAppContext()));
                    ViewGroup.LayoutParams playerParams = playerContainer.getLayoutParams();
                    // The video height comes from AppUtils.scaleTo720p applied to the screen
                    // width, while the width fills the window.
                    playerParams.height = AppUtils.scaleTo720p(width);
                    playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(playerParams);

                    titleLandscapeText.setVisibility(View.GONE);

                    fullButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);

                    if (!controlsShown) {
                        seekBar.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            landscapeMode = false;
            hideControls();


            settingsManager.setDisplayMode(minimizedMode);
            // WRAP_CONTENT lets the window take the fixed drag size set on the root layout below.
            updateLayoutSize(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            controlsShown = false;

            messageHandler.removeMessages(1);

            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            titleLandscapeText.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);

            fullButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);

            ViewGroup.LayoutParams playerParams = playerContainer.getLayoutParams();
            playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(playerParams);

            // The floating-size setting may have changed since the last minimize, so the size is
            // read again before it is applied.
            updateDragSize();

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dragWidth, dragHeight);
            rootLayout.setLayoutParams(params);
        }
    }

    /**
     * Registers actionReceiver for the app's own action strings and for the system's screen on and
     * off broadcasts, which are delivered only to receivers registered at runtime.
     */
    public void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("action.ACTION_MEDIA_READY_TO_PLAY");
        filter.addAction("action.ACTION_MEDIA_WAITING_FOR_LOADING");
        filter.addAction("action.ACTION_UPDATE_SEEKBAR");
        filter.addAction("action.ACTION_MEDIA_BUFFERING_UPDATED");
        filter.addAction("action.ACTION_ITEM_LISTVIEW_CLICKED");
        filter.addAction("action.INTENT_FLOAT_SHOW");
        filter.addAction("action.ACTION_PLAY_NEXT_VIDEO");
        filter.addAction("action.ACTION_PLAY_BACK_VIDEO");
        filter.addAction("action.notification.play.pause");
        filter.addAction("action.ACTION_NOTIFICATION_CLOSE");
        filter.addAction("action.ACTION_SHOW_MESSAGE");
        filter.addAction("action.INTENT_VOLUME_CHANGE");
        filter.addAction("action.ACTION_PLAY_THIS_POSITION");
        filter.addAction("action.INTENT_SLEEP_TIMER_END");
        filter.addAction("action.INTENT_SLEEP_TIMER_START");
        filter.addAction("action.INTENT_SLEEP_TIMER_CLOSE_APP");
        filter.addAction("action.INTENT_PLAYER_SIZE_CHANGED");
        filter.addAction("action.INTENT_CHANGE_COLOR_STYLE");
        filter.addAction("action.ACTION_REFESH_BOOKMARKS");
        filter.addAction("action.maudio.item.clickplay");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        filter.addAction("action.floating.music.add.comment.success");
        filter.addAction("action.floating.music.reload.subscription.account");
        filter.addAction("action.floating.music.logout.account.success");
        filter.addAction("action.floating.music.login.success");
        filter.addAction("action.floating.music.signin.account");
        filter.addAction("action.floating.music.cancel.signin.account");
        filter.addAction("action.floating.music.add.comment.success");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Context.RECEIVER_NOT_EXPORTED: only this app and the system can deliver these actions
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
    }

    /**
     * Teardown order: closePlayer stops playback and clears the notification, then the receiver is
     * unregistered, the overlay removed, ServiceFloating stopped, and the sleep timer callbacks
     * and hardware receiver released. The unregister is wrapped because unregisterReceiver throws
     * for a receiver that isn't registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        closePlayer(false);

        try {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (floatingLayout != null) {
            windowManager.removeView(floatingLayout);
        }
        stopService(new Intent(this, ServiceFloating.class));
        settingsManager.setServiceRunning(false);

        stopController();
        sleepHandler.removeCallbacksAndMessages(null);

        // Setting the field to null lets initHardwareReceiver register a new receiver if the
        // service is initialised again.
        hardwareReceiver.unregister();
        hardwareReceiver = null;
    }

    /**
     * Tints the transport buttons, both seek bars and thumbs, the quality text and the playlist
     * button with the theme's accent colour, then refreshes the shuffle and repeat icons, which
     * use their own colours.
     */
    private void applyColorStyle() {
        ThemeColors theme = settingsManager.getThemeColors();

        pausePlayButton.setColorFilter(theme.getAccentColor());
        pausePlayButton2.setColorFilter(theme.getAccentColor());

        prevButton.setColorFilter(theme.getAccentColor());
        nextButton.setColorFilter(theme.getAccentColor());
        prevButton2.setColorFilter(theme.getAccentColor());
        nextButton2.setColorFilter(theme.getAccentColor());

        fullButton2.setColorFilter(theme.getAccentColor());

        AppUtils.setSeekBarColor(seekBar, theme.getAccentColor());
        AppUtils.setSeekBarColor(seekBar2, theme.getAccentColor());

        seekBar.getThumb().setColorFilter(theme.getAccentColor(), PorterDuff.Mode.SRC_ATOP);
        seekBar2.getThumb().setColorFilter(theme.getAccentColor(), PorterDuff.Mode.SRC_ATOP);

        qualityButton.setTextColor(theme.getAccentColor());
        addPlaylistButton.setColorFilter(theme.getAccentColor());

        updateModeIcons();
    }

    private void updatePlayIcons() {
        if (!isPlaying) {
            pausePlayButton.setImageResource(R.drawable.play_play_on);
            pausePlayButton2.setImageResource(R.drawable.play_play_on);
        } else {
            pausePlayButton.setImageResource(R.drawable.play_pause_on);
            pausePlayButton2.setImageResource(R.drawable.play_pause_on);
        }
    }

    /**
     * Picks the minimized box size from the floating-size setting: 0 small, 1 default, 2 medium, 3
     * large. Any other value keeps the previous size.
     */
    private void updateDragSize() {
        if (settingsManager.getFloatingSize() == 0) {
            dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_small);
            dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_small);
        } else if (settingsManager.getFloatingSize() == 1) {
            dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
            dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
        } else if (settingsManager.getFloatingSize() == 2) {
            dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_medium);
            dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_medium);
        } else if (settingsManager.getFloatingSize() == 3) {
            dragWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_large);
            dragHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_large);
        }
    }

    public void showToast(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown when playback pauses at screen off, unless the user chose never to see it again. A
     * dialog from a service needs an overlay window type, TYPE_SYSTEM_ERROR before O and
     * TYPE_APPLICATION_OVERLAY from O on. The buttons are coloured after show because AlertDialog
     * creates them only then.
     */
    private void showLockDialog() {

        if (settingsManager.isLockDialogHidden() || lockDialogShowing) {
            return;
        }

        lockDialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(appContext, R.style.AppCompatAlertDialogStyle));
        ThemeColors mTheme = settingsManager.getThemeColors();
        builder.setTitle("Oops");
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.oops_lock_screen_message));
        builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                settingsManager.setLockDialogHidden(true);
                lockDialogShowing = false;
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockDialogShowing = false;
            }
        });

        AlertDialog dialog = builder.create();
        int windowType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        dialog.getWindow().setType(windowType);
        dialog.show();
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(mTheme.getAccentColor());
        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(mTheme.getAccentColor());
    }

    /**
     * Acts only when the screen-off counter setting is 0 and a video is playing: it pauses, shows
     * the lock dialog and sets screenOff, which makes the following refreshNotification use
     * showNotification.
     */
    private void onScreenOff() {
        if (settingsManager.getScreenOffCount() > 0) {

        } else {
            if (isPlaying) {
                screenOff = true;
                showLockDialog();
                jsPauseVideo();
                refreshNotification();
            }
        }
    }

    private void resetPlayPending() {
    }

    /**
     * Both branches minimize the player and broadcast the status bar change; when the back-press
     * counter setting is 0 the player is closed as well. setBusy brackets the whole sequence.
     */
    @Override
    public void onHardwareBack() {

        if (settingsManager.getBackPressCount() > 0) {
            settingsManager.setBusy(true);
            settingsManager.setDisplayMode(minimizedMode);
            playerOpen = false;
            settingsManager.setPlayerOpen(false);

            sendBroadcast(new Intent("action.INTENT_CHANGE_STATUSBAR_COLOR"));

            updateLayout();
        } else {
            settingsManager.setBusy(true);
            settingsManager.setDisplayMode(minimizedMode);
            playerOpen = false;
            settingsManager.setPlayerOpen(false);
            sendBroadcast(new Intent("action.INTENT_CHANGE_STATUSBAR_COLOR"));
            updateLayout();

            closePlayer(settingsManager.isServiceRunning());
        }
        settingsManager.setBusy(false);
    }

    @Override
    public void onHardwareHome() {

    }

    /**
     * Playback stops in the page before the service stops itself.
     */
    public void stopPlayerService() {
        stopVideo();
        stopSelf();
    }

    public void haltPlayer() {
        stopVideo();
    }

    /**
     * Restarts the current video as a stop followed by loadVideo. Before the page is ready it does
     * nothing, and message 9 loads currentVideo later.
     */
    private void reloadVideo() {
        if (!playerReady) {
            return;
        }

        stopVideo();

        if (currentVideo != null) {
            jsLoadVideo(currentVideo.getVideoId());
        }
    }

    /**
     * The id is recorded before the script call, so progress reports for the new video pass the
     * check in onCurrentTimeChanged.
     */
    public void jsLoadVideo(String videoId) {
        loadedVideoId = videoId;
        // Each js* method runs a global function of the bundled page by loading a javascript: URL;
        // the page is expected to define loadVideo, playVideo, pauseVideo, stopVideo, seekTo and
        // setQuality.
        webView.loadUrl(String.format(Locale.US, "javascript:loadVideo(\"%s\");", videoId));
    }

    public void jsPlayVideo() {
        webView.loadUrl("javascript:playVideo();");
    }

    public void jsPauseVideo() {
        webView.loadUrl("javascript:pauseVideo();");
    }

    public void jsStopVideo() {
        webView.loadUrl("javascript:stopVideo();");
    }

    /**
     * The page's seekTo takes whole seconds; seekToMillis does the conversion.
     */
    public void jsSeekTo(int seconds) {
        webView.loadUrl(String.format(Locale.US, "javascript:seekTo(%d)", seconds));
    }

    public void jsSetQuality(boolean highQuality) {
        int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        // The width goes in quoted as text and the quality flag as true or false, giving for
        // example setQuality("1080", true);
        webView.loadUrl(String.format(Locale.US, "javascript:setQuality(\"%s\", %b);", width, highQuality));
    }

    @SuppressLint("SetTextI18n")
    private void updateQualityText() {
        if (hdQuality) {
            qualityButton.setText("HD");
        } else {
            qualityButton.setText("SD");
        }
    }

    /**
     * Decides from the last reported state, not from the button icon; the icon changes only when
     * the page reports its new state through stateHandler.
     */
    public void togglePlayPause() {
        if (isPlaying) {
            jsPauseVideo();
            if (!playPending) {

            }
        } else {
            jsPlayVideo();
            if (!playPending) {

            }
        }
    }

    public void stopVideo() {
        jsStopVideo();
    }

    /**
     * Integer division drops the sub-second part; 90500 ms seeks to 90 s.
     */
    public void seekToMillis(int millis) {
        jsSeekTo(millis / 1000);
    }

    /**
     * One step past either end of the queue wraps only in repeat mode 2: −1 goes to the last item
     * and size goes to 0. In other modes nothing happens and the current video keeps playing or
     * stays stopped. Indices from 0 to size − 1 set currentVideo and run the full start sequence.
     */
    public void playVideoAt(int selectedIndex) {
        if (selectedIndex < 0) {
            if (settingsManager.getRepeatMode() == 2) {
                videoIndex = videoList.size() - 1;
                playVideoAt(videoIndex);
            }
        } else if (selectedIndex == videoList.size()) {
            if (settingsManager.getRepeatMode() == 2) {
                videoIndex = 0;
                playVideoAt(videoIndex);
            }
        } else {
            // currentVideo is set before prepareAndPlay so history, related, info and comments
            // load for the new item, and videoLoaded is set before refreshNotification so the
            // notification shows it.
            currentVideo = videoList.get(selectedIndex);
            videoIndex = selectedIndex;
            prepareAndPlay();
            // reloadVideo stops any playing video and loads the new id, or returns while the page
            // isn't ready yet.
            reloadVideo();
            videoLoaded = true;
            refreshNotification();
            // Puts the queue into the related list; the related fetch started in prepareAndPlay
            // replaces it when it finishes.
            setRelatedVideos(videoList);
        }
    }

    private void onPlaybackCleared() {
    }

    /**
     * Starts everything tied to a new current video: the history entry, related, info and comment
     * loads, the new-video broadcast, and a reset of the time labels, seek bars and icons. In
     * landscape the hide-controls timeout starts again; in portrait it is cancelled.
     */
    private void prepareAndPlay() {
        recordHistory();
        loadRelatedVideos(currentVideo);
        this.loadVideoInfo();
        // The id argument is ignored; comments always load for currentVideo.
        this.onCommentsChanged(currentVideo.getVideoId());

        Intent intent = new Intent("action.INTENT_PLAY_NEW_VIDEO");
        intent.putExtra("videoObject", currentVideo);
        sendBroadcast(intent);

        updateTitleAndTimes();
        onPlaybackCleared();
        updateQualityText();
        updateModeIcons();
        updateLockIcon();

        if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            messageHandler.removeMessages(1);
            messageHandler.sendEmptyMessageDelayed(1, controlsTimeout);
        } else {

            messageHandler.removeMessages(1);
        }
    }

    private void updateTitleAndTimes() {
        titleLandscapeText.setText(currentVideo.getTitle());
        // The position label counts from one; videoIndex 2 in a 10-item queue shows 3/10.
        numberLandscapeText.setText((videoIndex + 1) + "/" + getVideoList().size());

        // Labels and bars stay at zero until the first progress report for the new video.
        currentTimeText.setText("00:00");
        totalTimeText.setText("00:00");

        seekBar.setProgress(0);
        seekBar2.setProgress(0);

        pausePlayButton.setImageResource(R.drawable.play_play_on);
        pausePlayButton2.setImageResource(R.drawable.play_play_on);
    }

    /**
     * Saves the current history counter into the video's history field before it is saved or
     * updated. The counter then goes up by one, so each play gets a higher value than the previous
     * one.
     */
    public void recordHistory() {
        getCurrentVideo().setHistory(settingsManager.getHistoryIndex());

        // An existing entry is updated rather than saved a second time, so each video appears once
        // in history with its latest counter value.
        if (historyManager.hasVideo(getCurrentVideo().getVideoId())) {
            historyManager.updateHistory(getCurrentVideo());
        } else {
            historyManager.saveVideo(getCurrentVideo());
        }

        settingsManager.setHistoryIndex(settingsManager.getHistoryIndex() + 1);

        // Announces that history changed after every play.
        sendBroadcast(new Intent("action.ACTION_REFRESH_HISTORY"));
    }

    /**
     * Repeat mode 1 replays the current index; shuffle picks any index, the current one included;
     * otherwise the next index is tried and playVideoAt decides what happens past the end. With 5
     * items at index 4 and repeat mode 0, playVideoAt(5) does nothing; with repeat mode 2 it plays
     * index 0. A null or empty queue does nothing.
     */
    public void playNextVideo() {
        if (videoList != null && videoList.size() > 0) {

            if (settingsManager.getRepeatMode() == 1) {
                playVideoAt(videoIndex);
                return;
            }

            if (settingsManager.isShuffleOn()) {
                videoIndex = random.nextInt(videoList.size());
                playVideoAt(videoIndex);
            } else {
                playVideoAt(videoIndex + 1);
            }
        }
    }

    /**
     * Mirror of playNextVideo; at index 0 with repeat mode 2, playVideoAt(-1) plays the last item.
     */
    public void playPreviousVideo() {
        if (videoList != null && videoList.size() > 0) {
            if (settingsManager.getRepeatMode() == 1) {
                playVideoAt(videoIndex);
                return;
            }
            if (settingsManager.isShuffleOn()) {
                videoIndex = random.nextInt(videoList.size());
                playVideoAt(videoIndex);
            } else {
                playVideoAt(videoIndex - 1);
            }
        }
    }

    public ArrayList<VideoObject> getVideoList() {
        return videoList;
    }

    /**
     * Returns currentVideo only while videoIndex points inside a non-empty queue; otherwise a new
     * empty VideoObject, so callers such as the notification never receive null.
     */
    public VideoObject getCurrentVideo() {
        if (videoList != null && videoList.size() > 0 && videoIndex < videoList.size()) {
            return currentVideo;
        }
        return new VideoObject();
    }

    /**
     * Buffered part in seek bar units; 40 percent of a 300000 ms video is 120000.
     */
    private void updateBuffer(int percent) {
        int secondary = percent * totalDuration / 100;
        seekBar.setSecondaryProgress(secondary);
        seekBar2.setSecondaryProgress(secondary);
    }

    /**
     * Hides only the bars that are visible, each with a slide-out animation; in portrait the thin
     * seek bar comes back in their place, and the controls popup is closed.
     */
    public void hideControls() {

        controlsShown = false;
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            bottomLayout.setVisibility(View.GONE);
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_top_to_bottom);
            slide.setDuration(300);
            bottomLayout.setAnimation(slide);
            bottomLayout.animate();

        }
        if (topLayout.getVisibility() == View.VISIBLE) {
            topLayout.setVisibility(View.GONE);
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom_to_top);
            slide.setDuration(300);
            topLayout.setAnimation(slide);
            topLayout.animate();
        }
        if (!landscapeMode) {
            seekBar.setVisibility(View.VISIBLE);
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();

        }
    }

    /**
     * Acts only in landscape, so in portrait the bars never appear and controlsShown stays false.
     * Each call restarts the hide timeout.
     */
    public void showControls() {
        if (getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controlsShown = true;

            bottomLayout.setVisibility(View.VISIBLE);
            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_to_top);
            slide.setDuration(300);
            bottomLayout.setAnimation(slide);
            bottomLayout.animate();
            slide.start();

            topLayout.setVisibility(View.VISIBLE);
            Animation slide1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_top_to_bottom);
            slide1.setDuration(300);
            topLayout.setAnimation(slide1);
            topLayout.animate();
            slide1.start();

            messageHandler.removeMessages(1);
            messageHandler.sendEmptyMessageDelayed(1, controlsTimeout);
        }
    }

    /**
     * Called from message 9 when the page becomes ready; it loads whichever video was chosen
     * before that point, provided it has an id.
     */
    private void loadCurrentVideo() {

        if (getCurrentVideo() != null && !TextUtils.isEmpty(getCurrentVideo().getVideoId())) {
            jsLoadVideo(getCurrentVideo().getVideoId());
        }
    }

    /**
     * Packs a page event into a Message for stateHandler; messageId selects the branch there and
     * the other two ints are its state and total time.
     */
    public void sendPlayerMessage(int messageId, int state, int totalTime) {
        Message message = new Message();
        Bundle data = new Bundle();

        data.putInt("message1", messageId);
        data.putInt("state", state);
        data.putInt("totaltime", totalTime);

        message.setData(data);
        stateHandler.sendMessage(message);
    }


    /**
     * Shows elapsed time and the remaining time with a leading dash; with a total of 240000 and a
     * current 60000 the remaining 180000 is shown as "- " plus its formatted text. At or after the
     * end the remaining value is zero or negative and gets no dash.
     */
    private void updateProgress(int currentTime) {
        int display = this.totalDuration;
        currentTimeText.setText(TimeFormatter.format(currentTime));
        display = display - currentTime;

        String total = "";
        if (display > 0) {
            total = "- " + TimeFormatter.format(display);
        } else {
            total = TimeFormatter.format(display);
        }

        totalTimeText.setText(total);

        seekBar.setProgress(currentTime);
        seekBar2.setProgress(currentTime);
    }

    /**
     * getDefaultVideoPoster may return null or throw; a 2 x 1 bitmap is returned instead, so the
     * WebView always gets a poster to draw before playback.
     */
    class PlayerChromeClient extends WebChromeClient {

        @Override
        public Bitmap getDefaultVideoPoster() {
            Bitmap result = null;
            try {
                result = super.getDefaultVideoPoster();
            } catch (Exception e) {
            }
            if (result == null) {
                result = Bitmap.createBitmap(2, 1, Bitmap.Config.RGB_565);
            }
            return result;

        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }
    }

    /**
     * Sleep timer worker for its own thread: it sleeps for the whole duration and then, unless
     * cancelled meanwhile and still enabled in settings, turns the setting off and broadcasts the
     * close-app action. Cancelling only sets the flag; the thread keeps sleeping and ends without
     * acting.
     */
    class SleepTimerTask implements Runnable {

        private boolean cancelled = false;
        private long durationMillis;

        public SleepTimerTask(long durationMillis) {
            this.durationMillis = durationMillis;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            try {
                // An interrupt ends the sleep early; the checks below still run afterwards.
                Thread.sleep(durationMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!cancelled && settingsManager.isSleepTimerEnabled()) {
                settingsManager.setSleepTimerEnabled(false);
                sendBroadcast(new Intent("action.INTENT_SLEEP_TIMER_CLOSE_APP"));
            }
        }
    }

    /**
     * Methods the page calls through PlayerJavaInterface. The WebView calls them on a background
     * thread, so they only pass data on through handlers and flags and never touch views
     * themselves.
     */
    class JsBridge {

        private PlayerService service;

        public JsBridge(PlayerService service) {
            this.service = service;
        }

        @JavascriptInterface
        public boolean isPreKitKat() {
            // Reports to the page whether the device runs an Android version below KitKat.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
        }

        @JavascriptInterface
        public void onCurrentTimeChanged(long currentTimeSeconds, long totalTimeSeconds) {
            // Progress for any video other than the one last sent to jsLoadVideo is dropped. This
            // keeps late reports from the previous video from moving the seek bar of the new one.
            if (currentVideo.getVideoId().equals(loadedVideoId)) {

                // Reports at 0 s are dropped; positive ones are converted to milliseconds, so 12 s
                // of 200 s arrive as 12000 and 200000.
                if (currentTimeSeconds > 0) {
                    sendPlayerMessage(8, (int) currentTimeSeconds * 1000, (int) totalTimeSeconds * 1000);
                }
            }
        }

        @JavascriptInterface
        public void onPlayerError(String reason) {

        }

        @JavascriptInterface
        public void onPlayerReady() {
            // Set before posting message 9, so reloadVideo works from this point on.
            playerReady = true;
            messageHandler.sendEmptyMessage(9);
        }

        @JavascriptInterface
        public void onPlayerStateChanged(int state) {
            // The state code goes unchanged to stateHandler as message kind 7.
            sendPlayerMessage(7, state, 0);
        }

        @JavascriptInterface
        public void onSizeScreen(int width, int height) {

        }
    }

    public class PlayerWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Every navigation stays inside this WebView; returning true keeps the system from handing
         * the URL to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Handler behind messageHandler. It reaches the service through WeakHandler's getOwner and
     * drops the message when that returns null.
     */
    static class PlayerHandler extends WeakHandler<PlayerService> {

        public PlayerHandler(PlayerService owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerService service = getOwner();
            if (service == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    service.hideControls();
                    break;

                case 9:
                    // The black view is removed once the page reports ready, then the chosen video
                    // is loaded.
                    service.blackView.setVisibility(View.GONE);
                    service.loadCurrentVideo();
                    break;

                case 6:
                    Toast.makeText(service.appContext, "Video error. Player will auto play next video!", Toast.LENGTH_SHORT).show();
                    break;

                case 2:
                    service.resetPlayPending();
                    service.playPending = false;
                    break;

                case 4:
                    service.playNext();
                    break;
            }
        }
    }

    /**
     * Runs the once-a-second countdown posted by startSleepCountdown; onDestroy removes all of its
     * callbacks.
     */
    final Handler sleepHandler = new Handler();
    /**
     * Milliseconds left on the sleep timer as counted by the countdown; SleepTimerTask keeps its
     * own duration.
     */
    int sleepRemaining = 0;

    SleepTimerTask sleepTimer;

    /**
     * Keeps the countdown rescheduling itself; cancelSleepTimer clears it so the next tick stops.
     */
    private boolean sleepTimerActive = false;

    /**
     * Acts only when a timer task exists; setting the task's cancelled flag is enough because the
     * task checks it after sleeping.
     */
    public void cancelSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.setCancelled(true);
            sleepTimer = null;
            sleepTimerActive = false;
        }
    }

    /**
     * Starting again replaces any earlier timer: the old task is flagged cancelled and all pending
     * countdown ticks are removed. Durations of 1000 ms or less start the countdown but no closing
     * thread.
     */
    private void startSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.setCancelled(true);
            sleepTimer = null;
        }

        sleepHandler.removeCallbacksAndMessages(null);
        sleepTimerActive = true;
        startSleepCountdown();
        // The duration comes from settings in milliseconds; 1800000 gives a 30-minute timer.
        int durationMillis = settingsManager.getSleepTimerDuration();
        if (durationMillis > 1000) {
            sleepTimer = new SleepTimerTask(durationMillis);
            timerThread = new Thread(sleepTimer);
            timerThread.start();
        }
    }

    /**
     * Whole minutes, rounded down; 1790000 ms gives 29.
     */
    public int minutesFromMillis(int millis) {
        return millis / (1000 * 60);
    }

    /**
     * Starts from the full duration and subtracts 1000 ms per tick while the timer is active,
     * broadcasting every value above zero. Ticks keep going past zero until cancelSleepTimer
     * clears the flag.
     */
    private void startSleepCountdown() {
        this.sleepRemaining = settingsManager.getSleepTimerDuration();
        Toast.makeText(getApplicationContext(), "The app will auto close in about " + minutesFromMillis(sleepRemaining) + " minutes from now!", Toast.LENGTH_SHORT).show();
        sleepHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sleepTimerActive) {
                    PlayerService.this.sleepRemaining -= 1000;
                    broadcastSleepTimer(PlayerService.this.sleepRemaining);
                    sleepHandler.postDelayed(this, 1000L);
                } else {
                    sleepHandler.removeCallbacks(this);
                    broadcastSleepTimer(PlayerService.this.sleepRemaining);
                }
            }
        }, 1000L);
    }

    /**
     * Stores the remaining time in settings and broadcasts it in the "timer" extra; zero or
     * negative values are not sent.
     */
    private void broadcastSleepTimer(int remaining) {
        if (remaining > 0) {
            settingsManager.setSleepRemaining(remaining);
            Intent intent = new Intent("action.INTENT_TIMER_SENDER");
            intent.putExtra("timer", remaining);
            sendBroadcast(intent);
        }
    }

    View infoContainer;

    View commentContainer;

    View relatedTab;
    View infoTab;
    View commentTab;

    TextView relatedLabel;
    TextView infoLabel;
    TextView commentLabel;

    /**
     * Fetches related videos, video details and comments. Its paging calls take no arguments, so
     * the repository itself keeps the position of the last related or comment request.
     */
    CommentRepository videoLoader;

    /**
     * Binds the three tabs and their containers, applies the stored tab, then creates the two
     * repositories before the tab initialisers, which start loads through them.
     */
    private void bindTabViews(View layout) {

        relatedContainer = layout.findViewById(R.id.containerRelated);
        infoContainer = layout.findViewById(R.id.containerInfo);
        commentContainer = layout.findViewById(R.id.containerComment);

        relatedLabel = (TextView) layout.findViewById(R.id.txt_lb_related);
        infoLabel = (TextView) layout.findViewById(R.id.txt_lb_info);
        commentLabel = (TextView) layout.findViewById(R.id.txt_lb_comment);

        relatedTab = layout.findViewById(R.id.tabRelated);
        infoTab = layout.findViewById(R.id.tabInfo);
        commentTab = layout.findViewById(R.id.tabComment);

        relatedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(relatedTabIndex);
            }
        });

        infoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(infoTabIndex);
            }
        });

        commentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(commentTabIndex);
            }
        });

        restoreTab();

        videoLoader = new CommentRepository(appContext);

        userRepository = new CommentPoster(appContext);

        initRelatedList(layout);
        initInfomationTab(layout);
        initCommentTab(layout);
    }

    /**
     * Selects one tab, one label and one container for indices 0 to 2; any other index only
     * changes currentTab.
     */
    private void selectTab(int index) {
        currentTab = index;
        if (index == relatedTabIndex) {
            relatedTab.setSelected(true);
            infoTab.setSelected(false);
            commentTab.setSelected(false);

            relatedLabel.setSelected(true);
            infoLabel.setSelected(false);
            commentLabel.setSelected(false);

            relatedContainer.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.GONE);
            commentContainer.setVisibility(View.GONE);

        } else if (index == infoTabIndex) {
            relatedTab.setSelected(false);
            infoTab.setSelected(true);
            commentTab.setSelected(false);

            relatedLabel.setSelected(false);
            infoLabel.setSelected(true);
            commentLabel.setSelected(false);

            relatedContainer.setVisibility(View.GONE);
            infoContainer.setVisibility(View.VISIBLE);
            commentContainer.setVisibility(View.GONE);

        } else if (index == commentTabIndex) {
            relatedTab.setSelected(false);
            infoTab.setSelected(false);
            commentTab.setSelected(true);

            relatedLabel.setSelected(false);
            infoLabel.setSelected(false);
            commentLabel.setSelected(true);

            relatedContainer.setVisibility(View.GONE);
            infoContainer.setVisibility(View.GONE);
            commentContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Applies the stored currentTab to the freshly bound views.
     */
    private void restoreTab() {
        if (currentTab == relatedTabIndex) {
            selectTab(relatedTabIndex);
        } else if (currentTab == infoTabIndex) {
            selectTab(infoTabIndex);
        } else if (currentTab == commentTabIndex) {
            selectTab(commentTabIndex);
        }
    }

    private ListView relatedList;
    private VideoQueueAdapter relatedAdapter;

    View relatedContainer;
    /**
     * Set by onScroll when the last row is visible; onScrollStateChanged loads the next page only
     * when the list has also stopped and relatedHasMore allows a request.
     */
    private boolean relatedAtBottom = false;
    /**
     * Cleared while a next-page request runs and set again when it finishes, so one stop at the
     * bottom starts at most one request.
     */
    private boolean relatedHasMore = false;
    /**
     * Tracks whether the loading footer is attached, so it is never added or removed twice.
     */
    private boolean relatedFooterAdded = false;
    BackgroundTask relatedTask;

    private void initRelatedList(View layout) {
        relatedList = (ListView) layout.findViewById(R.id.lv_related);

        relatedAdapter = new VideoQueueAdapter(appContext);

        relatedList.setAdapter(relatedAdapter);

        // A row tap broadcasts its position; the receiver makes the adapter's current list the
        // queue and plays that index.
        relatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent("action.ACTION_PLAY_THIS_POSITION");
                intent.putExtra("videoPosition", position);
                appContext.sendBroadcast(intent);
            }
        });

        relatedList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (relatedAtBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && relatedHasMore) {
                    loadMoreRelated();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // First visible 5 with 6 visible rows out of 11, footer included, means the last
                // row is on screen.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    relatedAtBottom = true;
                } else {
                    relatedAtBottom = false;
                }
            }
        });
    }

    /**
     * Adapter for the related list. It keeps the list it is given rather than a copy, so
     * appendVideos adds to the same ArrayList, which after a row tap can also be the play queue.
     */
    public class VideoQueueAdapter extends BaseAdapter {

        private ArrayList<VideoObject> videos;
        private int selectedIndex = -1;
        Context context;
        private ThemeColors theme;

        public ArrayList<VideoObject> getVideos() {
            return videos;
        }

        public void setVideos(ArrayList<VideoObject> videos) {
            this.videos = videos;
            notifyDataSetChanged();
        }

        public void appendVideos(ArrayList<VideoObject> videos) {
            // setVideos must run first, since videos starts as null.
            this.videos.addAll(videos);
            notifyDataSetChanged();
        }

        public VideoQueueAdapter(Context context) {
            this.context = context;
            theme = settingsManager.getThemeColors();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return getVideos() == null ? 0 : getVideos().size();
        }

        @Override
        public Object getItem(int position) {
            return getVideos().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {

            ImageView thumbImage;
            View optionButton;
            TextView titleText;
            TextView dateText;
            TextView authorText;
            TextView viewsText;
            TextView durationText;
            ImageView dotImage;
            View rootView;

            private ViewHolder() {
            }
        }

        /**
         * Reuses row views through a ViewHolder stored as the row's tag, so findViewById runs only
         * when a row is first inflated. Rows are filled only while the list is non-empty.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_video_queue_adapter, null);
                holder = new ViewHolder();
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.img_thumb);
                holder.titleText = (TextView) convertView.findViewById(R.id.txt_name);
                holder.authorText = (TextView) convertView.findViewById(R.id.txt_author);
                holder.viewsText = (TextView) convertView.findViewById(R.id.txt_view);
                holder.durationText = (TextView) convertView.findViewById(R.id.txt_duration);
                holder.dateText = (TextView) convertView.findViewById(R.id.txt_date);
                holder.optionButton = convertView.findViewById(R.id.btn_option);

                holder.dotImage = (ImageView) convertView.findViewById(R.id.img_dot);
                holder.rootView = convertView.findViewById(R.id.view_root);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (getVideos() != null && getVideos().size() > 0) {

                final VideoObject video = getVideos().get(position);
                holder.titleText.setText(video.getTitle());
                holder.authorText.setText(video.getChannelTitle());
                holder.dateText.setText(AppUtils.formatTimeAgo(video.getDate()));

                String views = "";

                // Counts of 0 or 1 take the singular; 0 shows "0 view" and 2 shows "2 views".
                if (video.getViewCount() > 1) {
                    views = AppUtils.formatCompactCount(video.getViewCount()) + " views";
                } else {
                    views = AppUtils.formatCompactCount(video.getViewCount()) + " view";
                }
                holder.viewsText.setText(views);

                // A status containing "live" shows the dot and the word LIVE instead of a
                // duration.
                if (video.getStatus().contains("live")) {
                    holder.dotImage.setVisibility(View.VISIBLE);
                    holder.durationText.setText("LIVE");
                } else {
                    holder.dotImage.setVisibility(View.GONE);
                    holder.durationText.setText(TimeFormatter.format(video.getDuration()));
                }

                if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
                    Picasso.with(context).load(video.getThumbnailUrl()).error(R.drawable.thumb_no_fill_image).placeholder(R.drawable.thumb_no_fill_image).into(holder.thumbImage);
                } else {
                    holder.thumbImage.setBackgroundResource(R.drawable.thumb_no_fill_image);
                }

                // The listener is set again on every bind, so the menu acts on this row's video
                // and not on the video the recycled row showed before.
                holder.optionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemMenu(v, video);
                    }
                });
            }

            return convertView;
        }

        /**
         * Builds a popup list for one row: favourite, local playlist, account playlist (login
         * required) and share. Its width is half the screen on large screens and two thirds
         * otherwise, 540 or 720 px on a 1080 px wide screen. Any choice dismisses the popup.
         */
        private void showItemMenu(View view, VideoObject video) {

            String[] menuItems = {"Add to favorite", "Add to Playlist", getResources().getString(R.string.add_youtube_playlist), "Share"};

            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            final PopupWindow popupWindow = new PopupWindow(context);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.abc_popup_background_mtrl_mult));
            if (AppUtils.isLargeScreen(context)) {
                popupWindow.setWidth(metrics.widthPixels / 2);
            } else {
                popupWindow.setWidth(metrics.widthPixels * 2 / 3);
            }

            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            ListView popupListView = new ListView(context);
            popupListView.setDrawSelectorOnTop(true);
            popupListView.setDivider(new ColorDrawable(getResources().getColor(R.color.divider)));
            popupListView.setDividerHeight(0);

            ArrayAdapter<String> adapter = createMenuAdapter(menuItems);
            popupListView.setAdapter(adapter);

            final VideoObject topVideo = video;
            popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            PlaylistDialogs.addToFavorites(context, topVideo);
                            break;
                        case 1:
                            Intent playlistIntent = new Intent("action.floating.music.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
                            playlistIntent.putExtra("videoObject", topVideo);
                            context.sendBroadcast(playlistIntent);
                            break;
                        case 2:
                            if(settingsManager.isLoggedIn()){
                                Intent youtubePlaylistIntent = new Intent("action.floating.music.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE");
                                youtubePlaylistIntent.putExtra("videoObject", topVideo);
                                context.sendBroadcast(youtubePlaylistIntent);
                            }else{
                                AppUtils.showLoginDialog(context);
                            }

                            break;
                        case 3:
                            // Sharing first shrinks the expanded overlay to the floating box, with
                            // the same steps as Back, before the share call runs.
                            settingsManager.setDisplayMode(minimizedMode);
                            playerOpen = false;
                            settingsManager.setPlayerOpen(false);

                            sendBroadcast(new Intent("action.INTENT_CHANGE_STATUSBAR_COLOR"));

                            updateLayout();

                            AppUtils.shareVideo(context, topVideo);
                            break;
                    }
                    popupWindow.dismiss();
                }
            });

            popupWindow.setContentView(popupListView);
            popupWindow.update();
            popupWindow.showAsDropDown(view, -5, 0);

        }
    }

    /**
     * Builds a new TextView for every row without reusing convertView; theme type 1 gives white
     * text and any other type black.
     */
    private ArrayAdapter<String> createMenuAdapter(String[] entries) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String string = getItem(position);
                TextView textView = new TextView(PlayerService.this);
                textView.setText(string);
                textView.setTag(position);
                textView.setTextSize(16);
                textView.setPadding(40, 30, 40, 30);

                if (settingsManager.getThemeColors().getThemeType() == 1) {
                    textView.setTextColor(Color.WHITE);
                } else {
                    textView.setTextColor(Color.BLACK);
                }
                return textView;
            }
        };
    }

    /**
     * Clears the list, cancels any related request still running and fetches related videos for
     * the given video. When the fetch ends, the list is replaced, paging is allowed again and the
     * loading footer is added for the next page.
     */
    private void loadRelatedVideos(final VideoObject videoObject) {
        clearRelated();

        if (relatedTask != null) {
            relatedTask.cancel();
            relatedTask = null;
        }

        relatedTask = new BackgroundTask(appContext) {

            ArrayList<VideoObject> relatedVideos = new ArrayList<>();

            @Override
            public void doInBackground() {
                // Runs in doInBackground; the list reaches the adapter only in onPostExecute.
                relatedVideos = videoLoader.getRelatedVideos(videoObject.getVideoId());
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                relatedHasMore = true;

                relatedAdapter.setVideos(relatedVideos);

                // The footer is added after the first page so scrolling down to it can trigger
                // loadMoreRelated.
                showRelatedLoading();
            }
        };
        relatedTask.start();
    }

    /**
     * Setting the adapter on the ListView again also scrolls it back to the top.
     */
    private void clearRelated() {
        if (relatedAdapter != null) {
            relatedAdapter.setVideos(new ArrayList<VideoObject>());
            relatedList.setAdapter(relatedAdapter);
        }
        hideRelatedLoading();
    }

    private void setRelatedVideos(ArrayList<VideoObject> videos) {
        if (relatedAdapter != null) {
            relatedAdapter.setVideos(videos);
        }
    }

    /**
     * Fetches the next page and appends it; relatedHasMore stays false until the request finishes.
     */
    private void loadMoreRelated() {
        relatedHasMore = false;
        if (relatedTask != null) {
            relatedTask.cancel();
            relatedTask = null;
        }

        relatedTask = new BackgroundTask(appContext) {

            ArrayList<VideoObject> relatedVideos = new ArrayList<>();

            @Override
            public void doInBackground() {
                relatedVideos = videoLoader.getNextRelatedVideos();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                relatedHasMore = true;

                // Appends into whatever list the adapter currently holds.
                relatedAdapter.appendVideos(relatedVideos);
            }
        };
        relatedTask.start();
    }

    private View loadingFooter;
    private View relatedFooter;

    /**
     * The footer view is created on each attach and kept in a field so hideRelatedLoading removes
     * the same instance.
     */
    @SuppressLint("InflateParams")
    public void showRelatedLoading() {
        if (!relatedFooterAdded) {
            relatedFooter = ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_loading_adapter, null, false);
            relatedList.addFooterView(relatedFooter);
            relatedFooterAdded = true;
        }
    }

    public void hideRelatedLoading() {
        if (relatedFooterAdded) {
            relatedList.removeFooterView(relatedFooter);
            relatedFooterAdded = false;
        }
    }

    private ScrollView infoScroll;

    private TextView titleText;
    private TextView viewsText;
    private TextView likesText;
    private TextView dislikesText;
    private TextView channelText;

    private TextView subscribedText;

    private TextView informationText;
    private TextView categoryText;
    private TextView dateAddedText;
    private TextView categoryNameText;
    private TextView addedText;

    private ImageView thumbImage;
    private ImageView likesButton;
    private ImageView dislikesButton;

    private Button subscribeButton;
    private ProgressBar subscribeProgress;
    private ProgressBar infoProgress;
    private ImageView channelImage;
    private LinearLayout likesLayout;
    private LinearLayout dislikesLayout;

    private boolean subscribed = false;

    /**
     * SimpleDateFormat isn't thread-safe. These two are only used from onPostExecute on the main
     * thread. If parsing fails, the date label gets null text.
     */
    private SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * For formatting, SimpleDateFormat prints the full year for any count of y other than two, so
     * this pattern writes the whole year.
     */
    private SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyy");

    /**
     * Account actions: subscription checks and changes, like and dislike submission and comment
     * posting.
     */
    private CommentPoster userRepository;

    public void initInfomationTab(View layout) {
        bindInfoViews(layout);
    }

    /**
     * Binds the info tab's views, registers the like, dislike and subscribe buttons with onClick,
     * and starts the first detail load. The scroll view and spinner start hidden.
     */
    private void bindInfoViews(View layout) {

        infoScroll = (ScrollView) layout.findViewById(R.id.scrollView);
        infoScroll.setVisibility(View.GONE);

        likesLayout = (LinearLayout) layout.findViewById(R.id.view_likes);
        dislikesLayout = (LinearLayout) layout.findViewById(R.id.view_dislikes);

        titleText = (TextView) layout.findViewById(R.id.txt_name);
        viewsText = (TextView) layout.findViewById(R.id.txt_view);
        likesText = (TextView) layout.findViewById(R.id.txt_likes);
        dislikesText = (TextView) layout.findViewById(R.id.txt_dislikes);
        channelText = (TextView) layout.findViewById(R.id.txt_channel);
        subscribedText = (TextView) layout.findViewById(R.id.txt_subscribed);
        categoryNameText = (TextView) layout.findViewById(R.id.txt_category_name);
        addedText = (TextView) layout.findViewById(R.id.txt_added);
        informationText = (TextView) layout.findViewById(R.id.txt_information);
        categoryText = (TextView) layout.findViewById(R.id.txt_category);
        dateAddedText = (TextView) layout.findViewById(R.id.txt_date_added);
        likesButton = (ImageView) layout.findViewById(R.id.btn_likes);
        dislikesButton = (ImageView) layout.findViewById(R.id.btn_dislikes);
        thumbImage = (ImageView) layout.findViewById(R.id.img_thumb);
        channelImage = (ImageView) layout.findViewById(R.id.circularImageView);
        subscribeProgress = (ProgressBar) layout.findViewById(R.id.progressBarBtnSubscriber);
        subscribeProgress.setVisibility(View.GONE);

        subscribeButton = (Button) layout.findViewById(R.id.btn_subscribe);
        subscribeButton.setOnClickListener(this);
        dislikesLayout.setOnClickListener(this);
        likesLayout.setOnClickListener(this);

        infoProgress = (ProgressBar) layout.findViewById(R.id.progressbar_info);

        infoProgress.setVisibility(View.GONE);

        // The first load runs with whatever currentVideo holds at bind time; the id length check
        // decides whether a fetch starts.
        loadVideoInfo();
    }

    /**
     * Fetches full details for currentVideo in the background, plus the subscription state and the
     * user's like state when logged in, then replays pending account requests. Ids of three
     * characters or fewer skip the fetch.
     */
    public void loadVideoInfo() {
        if (currentVideo == null || currentVideo.getVideoId().length() <= 3) {

        } else {
            infoProgress.setVisibility(View.VISIBLE);
            infoScroll.setVisibility(View.GONE);

            new BackgroundTask(appContext) {
                // The fetched copy replaces currentVideo on the main thread, and only while that
                // video is still the one playing. Its subscription state waits here as well, so a
                // late task leaves the service's own subscribed flag alone.
                VideoObject info;
                boolean subscribed;

                @Override
                public void doInBackground() {

                    // fetchVideoInfo receives currentVideo as it is when the background work runs;
                    // the id check in onPostExecute discards the result if another video has
                    // started since.
                    info = videoLoader.fetchVideoInfo(appContext, currentVideo);

                    if (settingsManager.isLoggedIn()) {
                        subscribed = userRepository.isSubscribed(info);
                        userRepository.refreshVideoStatus(info);
                    } else {
                        subscribed = false;
                    }
                }

                @Override
                public void onPostExecute() {
                    super.onPostExecute();

                    if (info == null || !info.getVideoId().equals(currentVideo.getVideoId())) {

                    } else {
                        currentVideo = info;

                        infoProgress.setVisibility(View.GONE);
                        showVideoInfo(currentVideo);
                        updateSubscribeButton(subscribed);

                        // A subscribe request made while logged out is carried out now if the
                        // channel isn't subscribed yet; if it already is, the request is only
                        // marked done.
                        if(subscribeRequested){
                            if (settingsManager.isLoggedIn()) {
                                if (!subscribed) {
                                    toggleSubscription();
                                }else{
                                    updateSubscribeButton(subscribed);
                                    subscribeRequested = false;
                                }
                            }

                        }
                        if (likeRequested) {
                            if (settingsManager.isLoggedIn()) {
                                // The like state is "none", "like" or "dislike".
                                // A replay runs only when the video isn't already in the requested
                                // state.
                                if (!currentVideo.getLikeState().equals("like")) {
                                    likeVideo(currentVideo);
                                }else{
                                    updateLikeState(currentVideo.getLikeState());
                                    likeRequested = false;
                                }
                            }
                        }

                        if (dislikeRequested) {
                            if (settingsManager.isLoggedIn()) {
                                if (!currentVideo.getLikeState().equals("dislike")) {
                                    dislikeVideo(currentVideo);
                                }else{
                                    updateLikeState(currentVideo.getLikeState());
                                    dislikeRequested = false;
                                }
                            }
                        }
                    }
                }

            }.start();
        }
    }

    /**
     * Fills the info tab from the fetched object. The views read its fields as follows: the
     * thumbnail shows the publishedAt value, the channel image the description value, the views
     * label the timestamp, the likes label viewCount, the subscriber label duration, the
     * information text category and the category text thumbnailUrl.
     */
    private void showVideoInfo(VideoObject video) {

        if (TextUtils.isEmpty(video.getVideoId())) {

        } else {

            String channelImageUrl = currentVideo.getPublishedAt();

            infoProgress.setVisibility(View.GONE);
            infoScroll.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(channelImageUrl)) {
                Picasso.with(appContext).load(channelImageUrl).placeholder(R.drawable.thumb_no_fill_image).error(R.drawable.thumb_no_fill_image).into(thumbImage);
            }
            if (!TextUtils.isEmpty(video.getDescription())) {
                Picasso.with(appContext).load(video.getDescription()).placeholder(R.drawable.thumb_no_fill_image).error(R.drawable.thumb_no_fill_image).into(channelImage);
            }

            titleText.setText(video.getTitle());
            viewsText.setText("Views : " + AppUtils.formatCompactCount(video.getTimestamp()));
            likesText.setText(AppUtils.formatCompactCount(video.getViewCount()));
            dislikesText.setText(AppUtils.formatCompactCount(video.getDislikeCount()));

            channelText.setText(video.getChannelTitle());
            subscribedText.setText(AppUtils.formatCompactCount(video.getDuration()) + " subscribers");

            updateLikeState(video.getLikeState());
            informationText.setText(video.getCategory());
            categoryText.setText(video.getThumbnailUrl());

            String date = null;
            try {
                date = outputDateFormat.format(inputDateFormat.parse(video.getDate()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dateAddedText.setText(date);

            ThemeColors theme = settingsManager.getThemeColors();
            applyTextColors(theme);
        }
    }

    /**
     * Selected tab labels use the accent colour and the others a fixed grey; the ColorStateList
     * lets setSelected switch between them without recolouring.
     */
    private void applyTextColors(ThemeColors theme) {
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{
                        theme.getAccentColor(),
                        0xff686868
                }
        );

        relatedLabel.setTextColor(colorStateList);
        infoLabel.setTextColor(colorStateList);
        commentLabel.setTextColor(colorStateList);
    }

    /**
     * Any other value leaves both buttons as they were.
     */
    private void updateLikeState(String likeState) {
        if (likeState.equals("none")) {
            likesButton.setSelected(false);
            dislikesButton.setSelected(false);
        } else if (likeState.equals("like")) {
            likesButton.setSelected(true);
            dislikesButton.setSelected(false);
        } else if (likeState.equals("dislike")) {
            likesButton.setSelected(false);
            dislikesButton.setSelected(true);
        }
    }

    /**
     * Subscribes when not subscribed, otherwise asks for confirmation before unsubscribing; does
     * nothing while logged out.
     */
    private void toggleSubscription() {
        if (settingsManager.isLoggedIn()) {
            if (!subscribed) {
                subscribe(currentVideo);
            } else {
                confirmUnsubscribe(currentVideo);
            }
        }
    }

    /**
     * Stores the state and picks the button background; logged out always shows the normal
     * background whatever the flag says.
     */
    private void updateSubscribeButton(boolean subscribed) {
        this.subscribed = subscribed;
        if (subscribed) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
        } else {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }

        if (!settingsManager.isLoggedIn()) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
    }

    /**
     * Subscribes in the background with the spinner on. On success the new state is broadcast with
     * the channel id, so this receiver and any other screen showing that channel update; the
     * pending flag and spinner are cleared either way.
     */
    private void subscribe(final VideoObject video) {

        subscribeProgress.setVisibility(View.VISIBLE);
        new BackgroundTask(appContext) {

            boolean subscribedResult = false;

            @Override
            public void doInBackground() {
                subscribedResult = userRepository.subscribe(video);
                try {
                    // A one-second pause follows the request inside doInBackground.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                if (subscribedResult) {
                    AppUtils.showToast(appContext, "Subscribed");
                    updateSubscribeButton(subscribedResult);

                    Intent intent = new Intent("action.floating.music.reload.subscription.account");
                    intent.putExtra("isSubscribeKey", subscribedResult);
                    intent.putExtra("channelId", video.getChannelId());

                    sendBroadcast(intent);
                } else {
                    AppUtils.showToast(appContext, "Subscribe failed");
                }

                subscribeRequested = false;
                subscribeProgress.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * The dialog comes from a service context, so its window type comes from
     * AppUtils.getOverlayWindowType. It isn't cancelable: only Yes or No closes it, and No drops
     * the pending subscribe request.
     */
    public void confirmUnsubscribe(final VideoObject video) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(appContext, R.style.AppCompatAlertDialogStyle));
        ThemeColors theme = settingsManager.getThemeColors();
        builder.setTitle("Notification").setMessage("You want Unsubscribe this channel?")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                unsubscribe(video);
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        subscribeRequested = false;
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.getWindow().setType(AppUtils.getOverlayWindowType());
        alert.show();
        alert.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(theme.getAccentColor());
        alert.getButton(Dialog.BUTTON_POSITIVE).setTextColor(theme.getAccentColor());
    }

    /**
     * Mirror of subscribe: on success the button shows the unsubscribed state and the broadcast
     * carries false.
     */
    private void unsubscribe(final VideoObject video) {
        subscribeProgress.setVisibility(View.VISIBLE);
        new BackgroundTask(appContext) {

            boolean success = false;

            @Override
            public void doInBackground() {
                // The value passed to unsubscribe is the one stored in the video's subscriptionId field.
                success = userRepository.unsubscribe(video.getSubscriptionId());
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                if (success) {
                    AppUtils.showToast(appContext, "Unsubscribe");
                    // !success is false here, so the button switches to the unsubscribed
                    // background.
                    updateSubscribeButton(!success);

                    Intent intent = new Intent("action.floating.music.reload.subscription.account");
                    intent.putExtra("isSubscribeKey", !success);
                    intent.putExtra("channelId", video.getChannelId());
                    sendBroadcast(intent);
                } else {
                    AppUtils.showToast(appContext, "Fail. Please try again!");
                }

               subscribeRequested = false;
                subscribeProgress.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Sends a like in the background; on success the counts and buttons are redrawn from
     * currentVideo's fields. The flag is cleared either way, so the button responds again.
     */
    private void likeVideo(final VideoObject video) {
        new BackgroundTask(appContext) {

            boolean success = false;

            @Override
            public void doInBackground() {
                success = userRepository.submitLike(video);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                if (success) {
                    refreshLikeCounts();
                }

                likeRequested = false;
            }
        }.start();
    }

    private void dislikeVideo(final VideoObject video) {
        new BackgroundTask(appContext) {

            boolean success = false;

            @Override
            public void doInBackground() {
                success = userRepository.submitDislike(video);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                if (success) {
                    refreshLikeCounts();
                }

                dislikeRequested = false;
            }
        }.start();
    }

    /**
     * The likes text shows the viewCount field, the same field showVideoInfo uses for likes.
     */
    private void refreshLikeCounts() {
        likesText.setText("" + AppUtils.formatCompactCount(currentVideo.getViewCount()));
        dislikesText.setText("" + AppUtils.formatCompactCount(currentVideo.getDislikeCount()));
        updateLikeState(currentVideo.getLikeState());
    }

    private ListView commentList;
    private CommentArrayAdapter commentAdapter;
    BackgroundTask commentTask;

    /**
     * Replaced with a new list on each load; the adapter receives it through setComments.
     */
    ArrayList<Comment> comments;

    private TextView noDataText;
    private ProgressBar commentProgress;
    private boolean commentAtBottom = false;
    /**
     * The comment paging flags work like the related ones: bottom reached, request allowed, footer
     * attached.
     */
    private boolean commentHasMore = false;
    private boolean commentFooterAdded = false;

    /**
     * Creates the list before binding so the adapter starts with it, then loads comments for the
     * current video.
     */
    public void initCommentTab(View layout) {

        comments = new ArrayList<>();

        bindCommentViews(layout);

        loadComments();
    }

    private void bindCommentViews(View layout) {
        commentList = (ListView) layout.findViewById(R.id.lv_comment);
        // The header is added before any adapter is set, since older ListView versions accept
        // header views only before setAdapter; the adapter is set later in resetComments.
        addCommentHeader();
        commentProgress = (ProgressBar) layout.findViewById(R.id.progressbar_comment);

        commentAdapter = new CommentArrayAdapter(appContext, comments);

        noDataText = (TextView) layout.findViewById(R.id.txt_nodata_comment);
        noDataText.setText("");

        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (commentAtBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && commentHasMore) {
                    loadMoreComments();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    commentAtBottom = true;
                } else {
                    commentAtBottom = false;
                }
            }
        });
    }

    /**
     * Adds and then removes the loading footer, so the result is an empty list with no footer;
     * setting the adapter again also scrolls it to the top.
     */
    private void resetComments() {
        this.noDataText.setText("");

        showCommentLoading();

        comments = new ArrayList<>();
        if (commentAdapter != null) {
            commentAdapter.setComments(comments);
            commentList.setAdapter(commentAdapter);
        }

        hideCommentLoading();
    }

    private Button addCommentButton;

    private View headerView;

    /**
     * The header holds the add-comment button, whose clicks go to onClick.
     */
    public void addCommentHeader() {
        headerView = ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_add_comment, null, false);
        commentList.addHeaderView(headerView);
        addCommentButton = (Button) headerView.findViewById(R.id.btAddComment);
        addCommentButton.setOnClickListener(this);
    }

    @SuppressLint("InflateParams")
    public void showCommentLoading() {
        if (!commentFooterAdded) {
            loadingFooter =
                    ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.item_loading_adapter, null, false);
            commentList.addFooterView(loadingFooter);
            commentFooterAdded = true;
        }
    }

    public void hideCommentLoading() {
        if (commentFooterAdded) {
            commentList.removeFooterView(loadingFooter);
            commentFooterAdded = false;
        }
    }

    /**
     * The video id is not used; comments always load for currentVideo.
     */
    public void onCommentsChanged(String videoId) {
        loadComments();
    }

    /**
     * Loads the first page of comments for currentVideo with the stored sort order, cancelling any
     * earlier comment request first. Ids of three characters or fewer leave the list as it is.
     */
    public void loadComments() {
        comments = new ArrayList<>();
        if (currentVideo == null || currentVideo.getVideoId().length() <= 3) {
        } else {
            commentProgress.setVisibility(View.VISIBLE);
            if (commentTask != null) {
                commentTask.cancel();
            }
            this.resetComments();
            commentTask = new BackgroundTask(appContext) {

                @Override
                public void doInBackground() {
                    // currentVideo is read when the background work runs, so a video change in
                    // between loads the newer video's comments.
                    comments = videoLoader.getComments(currentVideo.getVideoId(), settingsManager.getCommentSort());
                }

                @Override
                public void onPostExecute() {
                    super.onPostExecute();

                    commentAdapter.setComments(comments);
                    commentHasMore = true;

                    commentProgress.setVisibility(View.GONE);

                    if (comments.size() > 0) {
                        noDataText.setText("");
                    } else {
                        noDataText.setText("No result");
                    }

                    // a full page of 24 means more comments may follow
                    if (comments.size() >= 24) {
                        showCommentLoading();
                    }
                }
            };
            commentTask.start();
        }
    }

    /**
     * Fewer than 24 comments in the adapter, or no repository, ends paging: the footer is removed
     * and no request starts.
     */
    public void loadMoreComments() {
        // Cleared while a request runs, so scrolling can't start a second one. onPostExecute sets it
        // again.
        this.commentHasMore = false;
        if (videoLoader == null) {
            return;
        }
        if (24 > commentAdapter.getCount()) {
            hideCommentLoading();
            return;
        }

        if (commentTask != null) {
            commentTask.cancel();
        }

        commentTask = new BackgroundTask(appContext) {
            private ArrayList<Comment> commentBatch = new ArrayList<Comment>();

            @Override
            public void doInBackground() {
                this.commentBatch = videoLoader.getMoreComments();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                commentAdapter.addComments(this.commentBatch);
                commentHasMore = true;

                // A batch under 25 is taken as the last page and removes the footer, so both 24
                // and 10 remove it, while commentHasMore is still set again so another stop at the
                // bottom reaches the count check.
                if (25 > this.commentBatch.size()) {
                    hideCommentLoading();
                }
            }
        };
        commentTask.start();
    }

    /**
     * Posts in the background; success broadcasts add.comment.success, which the receiver turns
     * into a comment reload.
     */
    private void postComment(final String comment) {

        noDataText.setText("");

        AppUtils.showToast(appContext, "Waiting, Your comments is being post" );

        new BackgroundTask(appContext) {

            boolean success = false;

            @Override
            public void doInBackground() {
                success = userRepository.postComment(currentVideo.getVideoId(), comment);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                if (success) {
                    appContext.sendBroadcast(new Intent("action.floating.music.add.comment.success"));
                    AppUtils.showToast(appContext, "Add comment successed");
                } else {
                    AppUtils.showToast(appContext, "Add comment failed");
                }
            }
        }.start();
    }

    /**
     * Text-entry dialog shown over other apps through the overlay window type. The keyboard is
     * forced open first and ADJUST_RESIZE keeps the dialog above it; on screens that aren't large
     * the dialog sits 200 px above centre. Add passes the trimmed text to postComment.
     */
    private void showCommentDialog() {

        final InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(appContext, R.style.AppCompatAlertDialogStyle));
        final ThemeColors theme = settingsManager.getThemeColors();
        alert.setTitle("Write comment");

        LinearLayout layout = new LinearLayout(appContext);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setPadding(50, 50, 50, 0);

        final EditText message = new EditText(appContext);
        ViewGroup.LayoutParams messageParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        message.setLayoutParams(messageParams);
        message.getBackground().mutate().setColorFilter(
                ContextCompat.getColor(appContext, R.color.colorAccent),
                PorterDuff.Mode.SRC_ATOP);
        message.setHint("Enter your comment here");
        if (theme.getThemeType() == 1) {
            message.setTextColor(Color.WHITE);
            message.setHintTextColor(Color.GRAY);
        } else {
            message.setTextColor(Color.BLACK);
            message.setHintTextColor(Color.GRAY);
        }

        message.setSelection(message.getText().length());

        layout.addView(message);
        alert.setView(layout);

        alert.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String comment = message.getText().toString().trim();
                postComment(comment);
            }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
                    }
                });

        AlertDialog dialog = alert.create();
        if (!AppUtils.isLargeScreen(appContext)) {
            WindowManager.LayoutParams param = dialog.getWindow().getAttributes();
            param.gravity = Gravity.CENTER;
            param.y = -200;
        }
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        dialog.show();
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(theme.getAccentColor());
        dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(theme.getAccentColor());
    }

    /**
     * Prepared once at bind time; hideControls dismisses it when it is showing.
     */
    public void initPopupWindow() {
        popupWindow = createPopupWindow();
    }

    /**
     * Same width rule as the row menu: half the screen width on large screens, two thirds
     * otherwise.
     */
    public PopupWindow createPopupWindow() {
        PopupWindow popupWindow = new PopupWindow(this);
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(appContext, R.drawable.abc_popup_background_mtrl_mult));
        if (AppUtils.isLargeScreen(appContext)) {
            popupWindow.setWidth(metrics.widthPixels / 2);
        } else {
            popupWindow.setWidth(metrics.widthPixels * 2 / 3);
        }

        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        return popupWindow;
    }

    private Thread timerThread;

    /**
     * Clears what mediaController shows; closePlayer and onDestroy call it.
     */
    public void stopController() {
        mediaController.clear();
    }

    public void showNotification() {
        mediaController.show(getCurrentVideo(), true, true);
    }

    private void updateNotification(boolean isPlaying) {
        mediaController.show(getCurrentVideo(), isPlaying, false);
    }

    /**
     * Keeps the notification in step with playback: nothing before a video is loaded, the current
     * play state while the screen is on, and showNotification once the screen has turned off
     * during playback.
     */
    public void refreshNotification() {

        if (!videoLoaded) {
            return;
        }
        if (!screenOff) {
            if (isPlaying) {
                updateNotification(true);
            } else {
                updateNotification(false);
            }
        } else {
            showNotification();
        }
    }

    /**
     * Cycles the repeat setting 0 → 1 → 2 → 0; any other stored value goes to 1.
     */
    private void toggleRepeatMode() {
        if (settingsManager.getRepeatMode() == 2) {
            settingsManager.setRepeatMode(0);
        } else if (settingsManager.getRepeatMode() == 1) {
            settingsManager.setRepeatMode(2);
        } else {
            settingsManager.setRepeatMode(1);
        }
        this.updateModeIcons();
    }

    private void toggleShuffle() {
        if (settingsManager.isShuffleOn()) {
            settingsManager.setShuffleOn(false);
        } else {
            settingsManager.setShuffleOn(true);
        }
        this.updateModeIcons();
    }

    /**
     * Active modes get their selected icons in the accent colour; inactive ones use the plain
     * icons in a fixed grey.
     */
    private void updateModeIcons() {
        ThemeColors theme = settingsManager.getThemeColors();
        if (settingsManager.isShuffleOn()) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle_selected);
            shuffleButton.setColorFilter(theme.getAccentColor());
        } else {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
            shuffleButton.setColorFilter(0xffb8b8b8);
        }

        if (settingsManager.getRepeatMode() == 2) {
            repeatButton.setImageResource(R.drawable.ic_repeat_selected);
            repeatButton.setColorFilter(theme.getAccentColor());
        } else if (settingsManager.getRepeatMode() == 1) {
            repeatButton.setImageResource(R.drawable.ic_repeat_selected_one);
            repeatButton.setColorFilter(theme.getAccentColor());
        } else {
            repeatButton.setImageResource(R.drawable.ic_repeat);
            repeatButton.setColorFilter(0xffb8b8b8);
        }
    }

}
