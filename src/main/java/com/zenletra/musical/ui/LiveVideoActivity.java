/*
 * Shows a list of live videos decoded from a JSON array that arrives in the launching intent, on a
 * themed toolbar screen with an optional banner ad. onCreate wires the toolbar, the list and its
 * click handler. It then themes the bars, sets up ads and registers a receiver, and last starts
 * loadVideos, whose BackgroundTask turns the JSON into videos and hands them to the adapter. A
 * broadcast can hide the banner, and onDestroy unregisters that receiver and destroys any ad view.
 * Back either asks a floating view to show or closes the screen.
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
import android.text.TextUtils;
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
import com.google.gson.Gson;
import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.CommentRepository;
import unnamed.ThemeColors;
import unnamed.VideoAdapter2;

public class LiveVideoActivity extends BaseAppCompatActivity {

    Toolbar toolbar;

    Activity activity;

    private CommentRepository helper;
    private AppPreferences prefs;

    private RecyclerView recyclerView;
    private VideoAdapter2 adapter;
    private ProgressBar progressBar;
    private View emptyView;
    private TextView emptyText;

    private ArrayList<VideoObject> videos;

    /**
     * Raw JSON text of a video array, read once in onCreate; null or empty means nothing is ever
     * loaded.
     */
    String jsonLives = null;

    private int threshold = 5;

    private View adsLayout;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_recycleview);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow closes the screen directly with the slide-out animation, so unlike
        // onBackPressed it never sends the float-show broadcast.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });
        setTitle("Lives");

        activity = this;
        // The launching intent is expected to carry an extras bundle; when it lacks the jsonLives
        // key, getString returns null and loadVideos later returns without loading.
        this.jsonLives = getIntent().getExtras().getString("jsonLives");

        helper = new CommentRepository(activity);
        prefs = new AppPreferences(activity);

        adapter = new VideoAdapter2(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener(new VideoAdapter2.VideoItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                // The tapped position and the adapter's current list go to
                // AppUtils.broadcastVideoClick; this screen starts nothing itself on a click.
                AppUtils.broadcastVideoClick(activity, adapter.getVideos(), position);
            }
        });
        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        emptyView = findViewById(R.id.view_empty);
        emptyView.setVisibility(View.GONE);

        emptyText = (TextView) findViewById(R.id.txt_empty);
        emptyText.setText("No result");

        applyToolbarTheme();
        setupAds();
        registerAdReceiver();

        // Loading comes last so the progress bar, empty view and adapter it touches have already
        // been found.
        loadVideos();
    }

    public void loadVideos() {

        // Null or empty JSON returns before the progress bar appears, so the list stays blank with
        // the empty view still hidden rather than showing No result.
        if (TextUtils.isEmpty(jsonLives)) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        new BackgroundTask(this) {
            Gson gson = new Gson();
            List<VideoObject> videoList;

            @Override
            public void doInBackground() {
                // Gson maps the JSON array to VideoObject[], and Arrays.asList gives a fixed-size
                // view of it, so it is copied into an ArrayList before being stored in videos.
                videoList = Arrays.asList(gson.fromJson(jsonLives, VideoObject[].class));
                videos = new ArrayList<VideoObject>(videoList);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                progressBar.setVisibility(View.GONE);
                adapter.setVideos(videos);
                // A JSON array with zero elements, such as [], leaves the list empty and shows the
                // No result view.
                if (videos.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

        }.start();
    }

    private void applyToolbarTheme() {

        // The toolbar must already be found, which onCreate does before calling this; the darker
        // shade goes to the status bar.
        ThemeColors themeColors = prefs.getThemeColors();

        toolbar.setBackgroundColor(themeColors.getPrimaryColor());

        applyStatusBarColor(themeColors);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(ThemeColors themeColors) {

        // setStatusBarColor exists from Lollipop on and takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared; older devices
        // keep their default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(themeColors.getPrimaryDarkColor());
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // This pairs with the registration in registerAdReceiver, which onCreate always performs.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        unregisterReceiver(adsReceiver);

        // adView is null when setupAds chose not to show a banner.
        if (adView != null) {
            adView.destroy();
        }
    }

    public void setupAds() {

        adsLayout = findViewById(R.id.layout_ads_facebook);
        // A banner is shown only when the ads type is 1 and ads are not removed; in any other case
        // the container is hidden and adView stays null.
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

    private BroadcastReceiver adsReceiver = new BroadcastReceiver() {
        // Only the hide-ads action is acted on, the single action registerAdReceiver subscribes
        // to.
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
                hideAds();
            }
        }
    };

    private void hideAds() {

        // The visibility check and the null check let this run when no banner was ever created.
        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }

        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed() {

        // With a positive showFloat value, for example 2, back only broadcasts the float-show
        // action carrying 2 and the screen stays open; with 0 or less it closes with the slide-out
        // animation.
        if (prefs.getShowFloat() > 0) {

            Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getShowFloat());
            sendBroadcast(intent);

        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    private void registerAdReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");

        registerReceiver(adsReceiver, intentFilter);
    }
}
