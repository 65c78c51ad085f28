/*
 * Lists the user's subscribed channels from the CommentPoster store and pages in more as the user
 * scrolls; tapping a row opens DetailChannelActivity with that channel. onCreate sets up the
 * toolbar, list and scroll listener, themes the bars, sets up the banner, registers the ad-hiding
 * receiver and then calls loadChannels. Paging is split across two places. The scroll listener
 * checks whether more channels exist and appends a null placeholder row, and loadMoreChannels
 * loads the page and removes that placeholder. The loader field holds the current task, and the
 * loading flag keeps the listener from starting a second page.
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
import com.zenletra.musical.model.ChannelObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.BackgroundTask;
import unnamed.ChannelAdapter;
import unnamed.CommentPoster;
import unnamed.ThemeColors;

public class SubscribeActivity extends BaseAppCompatActivity {
    private ArrayList<ChannelObject> channels;
    private RecyclerView recyclerView;
    /**
     * Starts false and is set true only by the scroll listener when it starts a page; both load
     * callbacks clear it.
     */
    private boolean loading;
    private int lastVisibleItem, totalItemCount;
    /**
     * Rows before the end at which the next page is requested: 30 rows with the last visible at 25
     * gives 30 <= 25 + 5, so a page loads.
     */
    private int visibleThreshold = 5;
    private ProgressBar progressBar;
    private CommentPoster channelDatabase;
    private AppPreferences settings;
    private ChannelAdapter channelAdapter;
    private View emptyView, rootView;
    private TextView emptyText;
    Toolbar toolbar;
    /**
     * The current background task; each load cancels it before starting a new one.
     */
    public BackgroundTask loader;
    /**
     * This activity, used as the context for the preferences and the channel store.
     */
    private Activity activity;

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

        settings = new AppPreferences(activity);
        channelDatabase = new CommentPoster(activity);
        setTitle("Subscriptions");
        channelAdapter = new ChannelAdapter(this);
        channels = new ArrayList<>();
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
                // When the checks below return early, loading stays false, so the same checks run
                // again on every later scroll event rather than stopping paging for good.
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

                    if (channelDatabase == null) {
                        return;
                    } else if (channelDatabase.getTotalCount() <= channelAdapter.getItemCount()) {
                        return;
                    }
                    // The null placeholder must be appended before loadMoreChannels starts,
                    // because its onPostExecute removes the last element.
                    channels.add(null);
                    channelAdapter.notifyItemInserted(channels.size() - 1);
                    // Set after the placeholder is shown and before the request, so further scroll
                    // events do not append a second placeholder.
                    loading = true;

                    loadMoreChannels();
                }

            }
        });

        channelAdapter.setOnItemClickListener(new ChannelAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The position indexes the adapter's own list.
                openChannelDetail(channelAdapter.getChannels().get(position));
            }
        });
        recyclerView.setAdapter(channelAdapter);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        rootView = findViewById(R.id.view_root);
        emptyView = findViewById(R.id.view_empty);
        emptyView.setVisibility(View.GONE);
        emptyText = (TextView) findViewById(R.id.txt_empty);
        emptyText.setText("No result");
        // Order matters: this and setupAds read settings and toolbar, which are set
        // above. loadChannels runs last because its callback uses progressBar and emptyView.
        applyToolbarTheme();
        setupAds();
        //auto hide facebook
        registerAdReceiver();

        loadChannels();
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
    private void applyToolbarTheme() {

        ThemeColors themeColors = settings.getThemeColors();
        toolbar.setBackgroundColor(themeColors.getPrimaryColor());
        applyStatusBar(themeColors);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBar(ThemeColors themeColors) {
        // The runtime check governs: status bar coloring needs API 21, and the annotation only
        // silences lint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(themeColors.getPrimaryDarkColor());
        }
    }


    /**
     * Passes the whole channel object in the "channelObject" extra and slides the new screen in
     * from the right, the reverse of this screen's exit animation.
     */
    protected void openChannelDetail(ChannelObject channel) {
        Intent intent = new Intent(this, DetailChannelActivity.class);
        intent.putExtra("channelObject", channel);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in onCreate; here it runs before super.onDestroy.
        unregisterReceiver(hideAdsReceiver);
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    public void setupAds() {
        adsLayout = findViewById(R.id.layout_ads_facebook);

        // The banner shows only when the ads type is 1 and ads are not removed. Any other type, or
        // removed ads, hides the container and leaves adView null.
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
        // The callbacks are all empty, so errors and clicks change nothing on screen.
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
     * Hides the ad container if it is visible and destroys the banner if one exists.
     */
    private void hideAds() {

        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Loads the first set of subscribed channels and replaces the adapter's content. The current
     * task is cancelled first, and loading is cleared only when the result arrives.
     */
    private void loadChannels() {
        if (loader != null) {
            loader.cancel();
        }
        channels = new ArrayList<>();
        progressBar.setVisibility(View.VISIBLE);

        loader = new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                // The field is replaced by the store's subscribed channels; the placeholder for
                // later pages is appended to this list.
                channels = channelDatabase.getSubscribedChannels();

            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                loading = false;
                progressBar.setVisibility(View.GONE);
                channelAdapter.setChannels(channels);
                // With zero channels the "No result" view is shown.
                if (channels.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };
        loader.start();


    }

    /**
     * Relies on the scroll listener having appended the null placeholder, because onPostExecute
     * removes the last element without checking it.
     */
    private void loadMoreChannels() {
        if (loader != null) {
            loader.cancel();
        }
        loader = new BackgroundTask(this) {
            ArrayList<ChannelObject> results = new ArrayList<>();

            @Override
            public void doInBackground() {

                results = channelDatabase.loadMoreSubscribedChannels();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // Clearing the flag lets the next scroll near the end request another page. An
                // empty page leaves the count unchanged, so the next qualifying scroll requests
                // again.
                loading = false;
                channels.remove(channels.size() - 1);
                // After the removal the size equals the placeholder's old index: 11 entries with
                // the placeholder at 10 become 10, and row 10 is reported removed.
                channelAdapter.notifyItemRemoved(channels.size());
                // The new page is appended after the existing rows.
                channelAdapter.addChannels(results);
            }
        };
        loader.start();

    }

    @Override
    public void onBackPressed() {
        // A positive float setting makes the back key broadcast "action.INTENT_FLOAT_SHOW" with
        // that value instead of closing; only otherwise does the screen finish.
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
    public void onResume() {
        super.onResume();
    }
    // hide the ads while playing
    private void registerAdReceiver() {
        IntentFilter filter = new IntentFilter();
        // Matches only the action that hideAdsReceiver handles.
        filter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");

        registerReceiver(hideAdsReceiver, filter);
    }

}
