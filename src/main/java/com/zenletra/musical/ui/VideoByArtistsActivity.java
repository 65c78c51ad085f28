/*
 * Shows videos for an artist, taken from the "artists" extra, and pages in more as the user
 * scrolls; tapping a row broadcasts the whole list with the tapped position. onCreate sets up the
 * toolbar, list and scroll listener, themes the bars, sets up the banner, starts loadVideos and
 * registers the ad-hiding receiver. loadVideos fills the first page. The scroll listener then sets
 * loading and calls loadMoreVideos, which shows a null placeholder row while the next page loads.
 * Paging is stopped by a missing repository or a missing next page token; no row count is checked.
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
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.CommentRepository;
import unnamed.ThemeColors;
import unnamed.VideoAdapter2;

public class VideoByArtistsActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    private ArrayList<VideoObject> videos;
    private View emptyView;
    private TextView emptyText;
    /**
     * True while a page is loading or after paging has stopped; the scroll listener only requests
     * pages when it is false, and loadVideos resets it.
     */
    private boolean loading;
    /**
     * Rows before the end at which the next page is requested: 20 rows with the last visible at 15
     * gives 20 <= 15 + 5.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private CommentRepository videoDatabase;
    private ProgressBar progressBar;
    private VideoAdapter2 videoAdapter;
    private AppPreferences settings;
    Toolbar toolbar;
    /**
     * The current background task; each load cancels it before starting another.
     */
    public BackgroundTask loader;
    /**
     * Used both as the toolbar title and as the repository query.
     */
    private String artists;
    Activity activity;

    //Facebook
    private View adsLayout;
    /**
     * Stays null unless the banner is enabled; hideAds and onDestroy check for it.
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
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

            }
        });
        activity = this;
        // Without an "artists" extra the screen falls back to the "top song" query, so it still
        // opens.
        if (getIntent().hasExtra("artists")) {
            artists = getIntent().getStringExtra("artists");
        } else artists = "top song";
        setTitle(artists);

        videoDatabase = new CommentRepository(activity);
        settings = new AppPreferences(activity);
        videoAdapter = new VideoAdapter2(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        final LinearLayoutManager scrollManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = scrollManager.getItemCount();
                lastVisibleItem = scrollManager.findLastVisibleItemPosition();
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // Set before the request so later scroll events do not start another;
                    // loadMoreVideos keeps it true when there is nothing more to load.
                    loading = true;
                    loadMoreVideos();
                }
            }
        });
        videoAdapter.setOnItemClickListener(new VideoAdapter2.VideoItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Hands over the whole video list and the position, rather than only the tapped
                // video.
                AppUtils.broadcastVideoClick(activity, videoAdapter.getVideos(), position);
            }
        });
        recyclerView.setAdapter(videoAdapter);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        emptyView = findViewById(R.id.view_empty);
        emptyView.setVisibility(View.GONE);
        emptyText = (TextView) findViewById(R.id.txt_empty);
        emptyText.setText("No result");
        // Order matters: theme and ad setup read settings and toolbar, and loadVideos needs
        // progressBar and emptyView.
        applyToolbarTheme();
        setupAds();
        loadVideos();
        //auto hide facebook
        registerAdReceiver();
    }

    private void loadVideos() {
        if (loader != null) {
            loader.cancel();
        }
        // A fresh list for this load; the field is replaced again by the query result.
        videos = new ArrayList<>();
        progressBar.setVisibility(View.VISIBLE);
        // Reopens paging after a previous loadMoreVideos closed it.
        loading = false;
        loader = new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                videos = videoDatabase.getVideosByArtist(artists);

            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                videoAdapter.setVideos(videos);
                if (videos.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };
        loader.start();
    }

    /**
     * Appends the next page of videos. Any current task is cancelled first, even if a check below
     * then returns without loading.
     */
    private void loadMoreVideos() {
        if (loader != null) {
            loader.cancel();
        }

        // Both exits leave loading true, so scrolling stops requesting pages until loadVideos
        // resets it; a missing next page token is taken as the end of the results.
        if (videoDatabase == null) {

            loading = true;

            return;
        }
        if (videoDatabase.getNextPageToken() == null) {

            loading = true;

            return;
        }

        // A null entry is appended as a placeholder row while the page loads; onPostExecute
        // removes the last element, so nothing else may be appended in between.
        videos.add(null);
        videoAdapter.notifyItemInserted(videos.size() - 1);
        loader = new BackgroundTask(this) {
            ArrayList<VideoObject> results = new ArrayList<>();

            @Override
            public void doInBackground() {
                results = videoDatabase.loadMoreVideos();

            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Clearing the flag lets the next scroll near the end request another page.
                loading = false;

                videos.remove(videos.size() - 1);
                // After the removal the size equals the placeholder's old index: 26 entries with
                // the placeholder at 25 become 25, and row 25 is reported removed.
                videoAdapter.notifyItemRemoved(videos.size());
                videoAdapter.addVideos(results);
            }
        };
        loader.start();
    }

    private void applyToolbarTheme() {

        ThemeColors themeColors = settings.getThemeColors();
        toolbar.setBackgroundColor(themeColors.getPrimaryColor());
        applyStatusBar(themeColors);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBar(ThemeColors themeColors) {
        // Status bar coloring needs API 21, which this runtime check enforces; the annotation only
        // silences lint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(themeColors.getPrimaryDarkColor());
        }
    }

    @Override
    public void onBackPressed() {
        // A positive float setting makes the back key broadcast "action.INTENT_FLOAT_SHOW" with
        // that value instead of closing the screen.
        if (settings.getShowFloat() > 0) {

            Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getShowFloat());
            sendBroadcast(intent);

        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerAdReceiver, which onCreate calls.
        unregisterReceiver(hideAdsReceiver);
        if (adView != null) {
            adView.destroy();
        }
    }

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

        // The banner shows only when the ads type is 1 and ads are not removed; otherwise the
        // container is hidden and adView stays null.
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
        // All callbacks are empty, so errors and clicks change nothing on screen.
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
     * Runs from the receiver: hides the ad container if it is visible and destroys the banner if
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
    // hide the ads while playing
    private void registerAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");

        // Registered from onCreate and unregistered in onDestroy.
        registerReceiver(hideAdsReceiver, filter);
    }
}
