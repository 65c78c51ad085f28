/*
 * Shows the playlists of one channel, named by the launch extras "channelName" and "channelId", in
 * a list that pages in more rows as the user scrolls. onCreate sets up the toolbar, list and
 * scroll listener, then themes the bars, sets up the banner, starts loadPlaylists and registers
 * the ad-hiding receiver. loadPlaylists fills the first screen and tops it up toward 20 rows.
 * After that, the scroll listener calls loadMorePlaylists, which shows a null placeholder row
 * while the next page loads. The loader field holds the current task, which is cancelled whenever
 * another load starts, and the loading flag gates paging.
 */
package com.zenletra.musical.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zenletra.musical.R;
import com.zenletra.musical.model.ChannelObject;
import com.zenletra.musical.model.PlaylistObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.ChannelPlaylistAdapter;
import unnamed.CommentRepository;
import unnamed.ThemeColors;

public class PlaylistByChannelIdActivity extends BaseAppCompatActivity {
    Context context;
    private ChannelObject channel;
    private RecyclerView recyclerView;
    private ArrayList<PlaylistObject> playlists;
    private AppPreferences settings;
    private CommentRepository playlistDatabase;
    private View emptyView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private ChannelPlaylistAdapter playlistAdapter;
    Toolbar toolbar;

    /**
     * True while a page request is running, or after paging has stopped; the scroll listener only
     * asks for more when it is false, and loadPlaylists resets it.
     */
    private boolean loading;

    /**
     * How many rows before the end the next page is requested: with 20 rows and the last visible
     * at position 15, 20 <= 15 + 5 triggers a load.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * The current background task; loadPlaylists and loadMorePlaylists both cancel it before
     * replacing it, so an older request is cancelled before a newer one starts.
     */
    public BackgroundTask loader;

    //facebook
    private View adsLayout;
    /**
     * Stays null unless the banner is enabled; hideAds and onDestroy check it for null.
     */
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbar_recycleview);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow always closes the screen, unlike the back key, which may only send
                // a broadcast (see onBackPressed).
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });
        setTitle("Playlist");
        context = this;
        channel = new ChannelObject();
        // The launching intent must carry extras: getExtras returns null when it has none, and the
        // next line would then throw.
        Bundle extras = getIntent().getExtras();
        channel.setTitle(extras.getString("channelName"));
        channel.setChannelId(extras.getString("channelId"));

        playlistDatabase = new CommentRepository(context);
        settings = new AppPreferences(context);
        playlistAdapter = new ChannelPlaylistAdapter(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        final LinearLayoutManager scrollManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Both values are recomputed from the layout manager on every scroll event.
                totalItemCount = scrollManager.getItemCount();
                lastVisibleItem = scrollManager.findLastVisibleItemPosition();
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    Log.e("PlByChannelIdActivity", "onScrolled()---> : ");
                    // Set before the request so later scroll events don't start a second one. When
                    // loadMorePlaylists finds nothing more to load it leaves this true, which
                    // stops paging.
                    loading = true;
                    loadMorePlaylists();
                }

            }
        });
        playlistAdapter.setOnItemClickListener(new ChannelPlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.openPlaylist(PlaylistByChannelIdActivity.this, playlistAdapter.getPlaylists().get(position));
            }
        });
        recyclerView.setAdapter(playlistAdapter);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        emptyView = findViewById(R.id.view_empty);
        emptyView.setVisibility(View.GONE);
        emptyText = (TextView) findViewById(R.id.txt_empty);
        emptyText.setText("No result");
        // Order matters: these read settings and toolbar, so both must be assigned first.
        // loadPlaylists needs progressBar and emptyView, which are looked up above.
        applyToolbarTheme();
        setupAds();
        loadPlaylists();
        //auto hide facebook
        registerAdReceiver();

    }

    private void loadPlaylists() {
        // Replaces the "Playlist" title set in onCreate with the channel name; the string
        // concatenation turns a null name into the text "null".
        setTitle("" + channel.getTitle());
        if (loader != null) {
            loader.cancel();
        }
        // A fresh list for this load; loadMorePlaylists later appends its placeholder to whatever
        // list this field holds.
        playlists = new ArrayList<>();
        progressBar.setVisibility(View.VISIBLE);
        // Reopens paging, which loadMorePlaylists may have closed by leaving the flag true.
        loading = false;
        loader = new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                playlists = playlistDatabase.getPlaylistsByChannel(channel.getChannelId());
                // Tops up a short first page: while fewer than 20 rows are held and the repository
                // reports more in total, it fetches further pages, at most 10 times. Example: 8
                // rows and pages of 5 give 13, 18, then 23, and the loop stops after three calls;
                // pages that come back empty end it after the tenth call.
                if (playlists.size() < 20 && playlists.size() < playlistDatabase.getTotalCount()) {
                    for (int i = 0; i < 10 && playlists.size() < 20; i++) {
                        ArrayList<PlaylistObject> result = playlistDatabase.loadMorePlaylists();
                        playlists.addAll(result);
                    }
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                // Hands the adapter the loaded list; with zero rows the "No result" view is shown
                // instead.
                playlistAdapter.setPlaylists(playlists);
                if (playlists.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };
        loader.start();
    }

    /**
     * Appends the next page of playlists to the end of the list. Any current task is cancelled
     * first, even when one of the checks below then returns without loading anything.
     */
    private void loadMorePlaylists() {
        if (loader != null) {
            loader.cancel();
        }
        // Each early exit leaves loading true, so scrolling stops asking for pages until
        // loadPlaylists resets it. Paging stops when there is no repository, when the adapter
        // already holds the repository's total (for example 45 of 45), when it holds fewer than 20
        // rows, or when there is no next page token.
        if (playlistDatabase == null) {
            loading = true;
            return;
        } else if (playlistDatabase.getTotalCount() <= playlistAdapter.getItemCount()) {
            loading = true;
            return;
        } else if (20 > playlistAdapter.getItemCount()) {
            loading = true;
            return;
        }

        if (playlistDatabase.getNextPageToken() == null) {
            loading = true;
            return;
        }

        // A null entry is appended as a placeholder row while the page loads; onPostExecute
        // removes the last element, so nothing else may be appended to the list in between.
        playlists.add(null);
        playlistAdapter.notifyItemInserted(playlists.size() - 1);
        loader = new BackgroundTask(this) {
            ArrayList<PlaylistObject> results = new ArrayList<>();

            @Override
            public void doInBackground() {
                results = playlistDatabase.loadMorePlaylists();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Clearing the flag lets the next scroll near the end request another page.
                loading = false;
                playlists.remove(playlists.size() - 1);
                // After the removal the size equals the placeholder's old index: 21 entries with
                // the placeholder at 20 become 20, and row 20 is reported removed.
                playlistAdapter.notifyItemRemoved(playlists.size());
                playlistAdapter.addPlaylists(results);
            }
        };
        loader.start();
    }

    /**
     * Colors the toolbar with the primary color from preferences and the status bar with the dark
     * variant.
     */
    private void applyToolbarTheme() {

        ThemeColors themeColors = settings.getThemeColors();
        toolbar.setBackgroundColor(themeColors.getPrimaryColor());
        applyStatusBar(themeColors);
    }

    /**
     * The runtime check is the one that applies: the status bar color calls need API 21, and the
     * annotation only silences lint.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBar(ThemeColors themeColors) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar color only takes effect when the window draws system bar backgrounds
            // and the translucent status flag is cleared.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(themeColors.getPrimaryDarkColor());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerAdReceiver in onCreate; the receiver must be unregistered before the
        // activity goes away.
        unregisterReceiver(hideAdsReceiver);
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Hides the banner when the "action.INTENT_HIDDEN_ADS_WHEN_PLAYING" broadcast arrives; other
     * actions are ignored.
     */
    private BroadcastReceiver hideAdsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
                hideAds();
            }
        }
    };

    public void setupAds() {
        adsLayout = findViewById(R.id.layout_ads_facebook);

        // The banner is shown only when the ads type is 1 and ads have not been removed. Type 2,
        // or type 1 with ads removed, hides the container and creates no AdView.
        if (!(settings.getAdsType() == 1) || settings.isAdsRemoved()) {
            adsLayout.setVisibility(View.GONE);
        } else {
            adsLayout.setVisibility(View.VISIBLE);
            loadBannerAd();
        }

    }



    private void loadBannerAd() {
        // Instantiate an AdView view
        adView = new AdView(this, settings.getFacebookBannerId(), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
        // All four callbacks are empty, so load errors, clicks and impressions change nothing on
        // screen.
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // Request an ad
        adView.loadAd();
    }

    /**
     * Called from the receiver; hides the ad container if it is showing and destroys the banner if
     * one was created.
     */
    private void hideAds() {
        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // When the float setting is positive, the back key only broadcasts
        // "action.INTENT_FLOAT_SHOW" with that value and the screen stays open. Otherwise it
        // closes with the slide animations.
        if (settings.getShowFloat() > 0) {

            Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getShowFloat());
            sendBroadcast(intent);

        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    // hide the ads while playing
    private void registerAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");

        registerReceiver(hideAdsReceiver, filter);
    }

}
