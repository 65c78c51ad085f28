/*
 * Lists playlists saved on the device, lets the user add one from the menu, and opens a chosen
 * playlist's videos. loadPlaylists runs a BackgroundTask that asks PlaylistStore for the playlists
 * and hands the result to the adapter, showing the empty view when none come back. A receiver
 * reloads the list on a refresh broadcast and hides the banner on a hide-ads broadcast. onDestroy
 * unregisters that receiver and destroys any ad view. Both the back key and the toolbar's up arrow
 * go through onBackPressed.
 */
package com.zenletra.musical.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.BackgroundTask;
import unnamed.LocalPlaylist;
import unnamed.PlaylistAdapter2;
import unnamed.PlaylistDialogs;
import unnamed.PlaylistStore;
import unnamed.ThemeColors;

public class MyPlaylistActivity extends BaseAppCompatActivity {

    Toolbar toolbar;

    View rootView;
    AppPreferences prefs;

    /**
     * Source of the saved playlists, read in the load task's doInBackground step.
     */
    private PlaylistStore playlistLoader;
    private RecyclerView recyclerView;
    private PlaylistAdapter2 adapter;
    private ProgressBar progressBar;

    /**
     * Replaced, not appended to, on each load: reset to an empty list first, then set to whatever
     * the store returns, which may be null.
     */
    private ArrayList<LocalPlaylist> playlists;

    private View emptyView;
    private TextView emptyText;
    /**
     * Holds the latest load so the next one can cancel it; only one task is kept at a time.
     */
    private BackgroundTask loadTask;

    private View adsLayout;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_recycleview);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Going through onBackPressed means the up arrow also sends the float-show
                // broadcast when showFloat is positive, instead of always finishing.
                onBackPressed();
            }
        });
        setTitle("My Playlist");

        prefs = new AppPreferences(this);
        playlistLoader = new PlaylistStore(this);

        rootView = findViewById(R.id.view_root);
        emptyView = findViewById(R.id.view_empty);
        emptyText = (TextView) findViewById(R.id.txt_empty);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        adapter = new PlaylistAdapter2(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new PlaylistAdapter2.ItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                // The position indexes the adapter's own list.
                openPlaylist(adapter.getPlaylists().get(position));
            }
        });

        // Order matters here. applyToolbarTheme colors the toolbar found above, and
        // registerBroadcastReceiver must always run because onDestroy always unregisters the
        // receiver.
        applyToolbarTheme();
        loadPlaylists();
        setupAds();
        registerBroadcastReceiver();
    }

    private void loadPlaylists() {

        // A reload while an earlier task is held asks it to cancel first; two refresh broadcasts
        // in a row leave only the second task in loadTask.
        if (loadTask != null) {
            loadTask.cancel();
        }

        playlists = new ArrayList<LocalPlaylist>();
        progressBar.setVisibility(View.VISIBLE);

        loadTask = new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                playlists = playlistLoader.getPlaylists();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                progressBar.setVisibility(View.GONE);
                adapter.setPlaylists(playlists);

                int visibility;
                // A null result and an empty one, such as a store with no playlists, both count as
                // empty and show the empty view.
                if (playlists == null || playlists.size() <= 0) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                emptyView.setVisibility(visibility);
            }
        };

        loadTask.start();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A refresh action reloads everything from the store; the hide-ads action, registered
            // alongside it, removes the banner.
            if (action.equals("action.ACTION_REFRESH_MYPLAYLIST")) {
                loadPlaylists();
            } else if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
                hideAds();
            }
        }
    };

    private void registerBroadcastReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.ACTION_REFRESH_MYPLAYLIST");
        intentFilter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");

        registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {

        unregisterReceiver(receiver);

        super.onDestroy();

        // adView is null unless setupAds loaded a banner.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_add, menu);
        // Returning true makes the inflated add menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Only the add item is handled here, by opening the new-playlist dialog; any other item,
        // such as home, falls through to the superclass.
        if (id == R.id.action_add) {

            PlaylistDialogs.showNewPlaylistDialog(this);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupAds() {

        adsLayout = findViewById(R.id.layout_ads_facebook);
        // A banner is shown only when the ads type is 1 and ads are not removed; otherwise the
        // container is hidden and adView stays null, which hideAds and onDestroy check.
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

        // The visibility and null checks let this run when no banner exists or it is already
        // hidden.
        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }

        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed() {

        // A positive showFloat value is sent in the float-show broadcast and the screen stays
        // open; zero or less finishes it, here without a slide animation.
        if (prefs.getShowFloat() > 0) {

            Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getShowFloat());
            sendBroadcast(intent);

        } else {
            finish();
        }
    }

    private void applyToolbarTheme() {

        ThemeColors themeColors = prefs.getThemeColors();

        toolbar.setBackgroundColor(themeColors.getPrimaryColor());

        applyStatusBarColor(themeColors);
    }

    private void applyStatusBarColor(ThemeColors themeColors) {

        // setStatusBarColor exists from Lollipop on and needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // set and FLAG_TRANSLUCENT_STATUS cleared; older devices keep their default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(themeColors.getPrimaryDarkColor());
        }
    }

    private void openPlaylist(LocalPlaylist playlist) {

        // Only playlists whose remote id is null or empty open, passing their local id and name;
        // tapping one that has a remote id does nothing.
        if (TextUtils.isEmpty(playlist.getRemoteId())) {
            Intent intent = new Intent(this, VideoDetailsOfMyPlaylistIdActivity.class);
            intent.putExtra("playlistId", playlist.getId());
            intent.putExtra("playlistName", playlist.getName());
            startActivity(intent);
        }
    }
}
