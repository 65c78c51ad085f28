/*
 * Shows the user's playlists from CommentPoster in pages and opens a tapped one in
 * VideoDetailsOfPlaylistActivity. loadPlaylists fetches the first page in a BackgroundTask. When
 * scrolling nears the end, the scroll listener appends a null placeholder row, sets loading and
 * calls loadMorePlaylists, whose completion removes the placeholder and appends the next page. The
 * loading flag, the playlists list and the single loadTask are shared by these paths and stop
 * scrolling from asking for a page while one is loading. Two broadcasts reload from scratch, a
 * third hides the banner, and onDestroy unregisters the receiver and destroys any ad view.
 */
package com.zenletra.musical.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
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
import com.zenletra.musical.model.PlaylistObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.BackgroundTask;
import unnamed.CommentPoster;
import unnamed.PlaylistDialogs;
import unnamed.ThemeColors;
import unnamed.YoutubePlaylistAdapter;

public class MyPlaylistYoutubeActivity extends BaseAppCompatActivity {

    Toolbar toolbar;

    private AppPreferences prefs;
    private View rootView;
    /**
     * Supplies both the pages and the total count that the scroll listener compares against.
     */
    private CommentPoster playlistLoader;
    private RecyclerView recyclerView;
    private YoutubePlaylistAdapter adapter;
    private ProgressBar progressBar;

    private ArrayList<PlaylistObject> playlists;

    public BackgroundTask loadTask;

    /**
     * True while a first-page or next-page load runs; the scroll listener requests nothing while
     * it is set.
     */
    private boolean loading;
    /**
     * How many rows from the end the last visible row may be before the next page is requested.
     */
    private int threshold = 5;
    private int totalItems;
    private int lastVisibleItem;

    private View emptyView;
    private TextView emptyText;

    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_recycleview);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow finishes directly with the slide-out animation, skipping the float-show
        // broadcast that onBackPressed can send.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });

        activity = this;
        prefs = new AppPreferences(activity);
        playlistLoader = new CommentPoster(activity);
        setTitle("My Playlists");

        adapter = new YoutubePlaylistAdapter(this);
        playlists = new ArrayList<PlaylistObject>();
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The same manager set just above, held in a final local so the anonymous listener can
        // read it.
        final LinearLayoutManager finalLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                totalItems = finalLayoutManager.getItemCount();
                lastVisibleItem = finalLayoutManager.findLastVisibleItemPosition();

                // With 20 items and last visible position 16, 20 <= 16 + 5 holds and a page is
                // requested; at position 14, 20 <= 19 fails and nothing happens.
                if (!loading && totalItems <= (lastVisibleItem + threshold)) {

                    if (playlistLoader == null) {
                        return;
                    }

                    // Stops once the adapter already holds the loader's full total, for example 50
                    // of 50, so scrolling at the end asks for nothing more.
                    if (playlistLoader.getTotalCount() <= adapter.getItemCount()) {
                        return;
                    }

                    // placeholder item while the next page loads
                    playlists.add(null);
                    // The reported position is the new last index, where the null was just
                    // appended; loading is set right after so later scroll events cannot add a
                    // second placeholder.
                    adapter.notifyItemInserted(playlists.size() - 1);
                    loading = true;
                    loadMorePlaylists();
                }
            }
        });
        adapter.setOnItemClickListener(new YoutubePlaylistAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                openPlaylist(adapter.getPlaylists().get(position));
            }
        });
        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        rootView = findViewById(R.id.view_root);
        emptyView = findViewById(R.id.view_empty);
        emptyView.setVisibility(View.GONE);

        emptyText = (TextView) findViewById(R.id.txt_empty);
        emptyText.setText("No result");

        applyToolbarTheme();
        registerBroadcastReceiver();
        setupAds();
        // Loading runs last, after the progress bar and empty view it uses have been found.
        loadPlaylists();
    }

    private void applyToolbarTheme() {

        ThemeColors themeColors = prefs.getThemeColors();

        toolbar.setBackgroundColor(themeColors.getPrimaryColor());

        applyStatusBarColor(themeColors);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(ThemeColors themeColors) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(themeColors.getPrimaryDarkColor());
        }
    }

    protected void openPlaylist(PlaylistObject playlist) {

        Intent intent = new Intent(this, VideoDetailsOfPlaylistActivity.class);
        // The whole PlaylistObject travels as an intent extra under playlistObject, so that type
        // has to stay storable in an intent.
        intent.putExtra("playlistObject", playlist);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Loads the first page from scratch. It clears playlists, shows progress, sets loading so
     * scrolling asks for no page meanwhile, and resets loading when done. It runs from onCreate
     * and on both reload broadcasts.
     */
    private void loadPlaylists() {

        // This cancels whatever task is held, including a next-page load, so a reload always
        // restarts from the first page.
        if (loadTask != null) {
            loadTask.cancel();
        }

        playlists = new ArrayList<PlaylistObject>();
        progressBar.setVisibility(View.VISIBLE);
        loading = true;

        loadTask = new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                playlists = playlistLoader.loadPlaylists();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                loading = false;
                progressBar.setVisibility(View.GONE);
                adapter.setPlaylists(playlists);

                // An empty first page shows the empty view with the No result text set in
                // onCreate.
                if (playlists.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };

        loadTask.start();
    }

    /**
     * Relies on the scroll listener having appended the null placeholder to playlists beforehand,
     * because completion removes the last element without checking it.
     */
    private void loadMorePlaylists() {

        if (loadTask != null) {
            loadTask.cancel();
        }

        loadTask = new BackgroundTask(this) {
            ArrayList<PlaylistObject> morePlaylists = new ArrayList<PlaylistObject>();

            @Override
            public void doInBackground() {
                morePlaylists = playlistLoader.loadMorePlaylists();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                loading = false;

                // After removal the size equals the placeholder's old index; with 21 rows
                // including the placeholder, the element at 20 is removed and 20 is reported to
                // the adapter.
                playlists.remove(playlists.size() - 1);
                adapter.notifyItemRemoved(playlists.size());

                // The new page is appended only after the placeholder is gone.
                adapter.addPlaylists(morePlaylists);
            }
        };

        loadTask.start();
    }

    @Override
    public void onBackPressed() {

        // A positive showFloat value is broadcast with the float-show action and the screen stays
        // open; zero or less closes it with the slide-out animation.
        if (prefs.getShowFloat() > 0) {

            Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getShowFloat());
            sendBroadcast(intent);

        } else {

            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Both reload actions run the same full reload from the first page; the hide-ads
            // action removes the banner.
            if (action.equals("action.floating.music.reload.youtube.playlist")) {
                loadPlaylists();
            } else if (action.equals("action.floating.music.remove.video.account")) {
                loadPlaylists();
            } else if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
                hideAds();
            }
        }
    };

    private void registerBroadcastReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.floating.music.reload.youtube.playlist");
        intentFilter.addAction("action.floating.music.remove.video.account");
        intentFilter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");

        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {

        // Pairs with the registration in registerBroadcastReceiver. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);

        super.onDestroy();

        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Set by setupAds; adView stays null when no banner is shown, which hideAds and onDestroy
     * check.
     */
    private View adsLayout;
    private AdView adView;

    public void setupAds() {

        adsLayout = findViewById(R.id.layout_ads_facebook);
        // A banner is shown only when the ads type is 1 and ads are not removed; otherwise the
        // container is hidden.
        if (prefs.getAdsType() == 1 && !prefs.isAdsRemoved()) {
            adsLayout.setVisibility(View.VISIBLE);
            loadBannerAd();
        } else {
            adsLayout.setVisibility(View.GONE);
        }
    }

    private void loadBannerAd() {
        // Instantiate an AdView object.
        adView = new AdView(this, prefs.getFacebookBannerId(), AdSize.BANNER_HEIGHT_50);

        // Find the Ad Container
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);

        // Add the ad view to your activity layout
        adContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
        adView.loadAd();
    }

    private void hideAds() {

        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }

        // The null check covers screens where setupAds never created a banner.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_add) {

            // The dialog is given playlistLoader, the same loader that feeds this list.
            PlaylistDialogs.showPlaylistDialog(this, playlistLoader);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
