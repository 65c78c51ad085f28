/*
 * Shows a three-column grid of channels parsed from the JSON array passed in the intent as
 * "jsonGenres", and tapping one opens PlaylistByChannelIdActivity with that channel's id and
 * title. Parsing runs in a BackgroundTask that replaces the channels list, then onPostExecute
 * gives it to the adapter and shows the empty view when nothing was parsed. A banner ad is shown
 * or hidden from settings and removed when the hide-ads broadcast arrives, and back behaves by the
 * same float-setting rule as the other screens.
 */
package com.zenletra.musical.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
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
import com.zenletra.musical.model.ChannelObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.BackgroundTask;
import unnamed.ChannelAdapter;
import unnamed.ThemeColors;

public class GenresActivity extends BaseAppCompatActivity {

    Context context;
    private RecyclerView recyclerView;
    private ChannelAdapter adapter;
    private ArrayList<ChannelObject> channels;
    private ProgressBar progressBar;
    private View emptyView;
    private TextView emptyText;
    private AppPreferences settings;
    String genresJson = null;
    Toolbar toolbar;
    private View adsLayout;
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
        setTitle("Genres");

        context = this;
        // The intent must carry extras. A missing or empty "jsonGenres" value does not fail here,
        // because loadChannels then returns early and the grid stays empty.
        genresJson = getIntent().getExtras().getString("jsonGenres");
        settings = new AppPreferences(context);
        adapter = new ChannelAdapter(this);
        channels = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        // Item changes never resize the RecyclerView itself, so it can skip a full relayout when
        // the adapter updates.
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener(new ChannelAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the adapter's own list, not the channels field, so the
                // tapped item matches what is on screen.
                ChannelObject channel = adapter.getChannels().get(position);
                Intent intent = new Intent(GenresActivity.this, PlaylistByChannelIdActivity.class);
                intent.putExtra("channelId", channel.getChannelId());
                intent.putExtra("channelName", channel.getTitle());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        // Hidden until loadChannels starts parsing.
        progressBar.setVisibility(View.GONE);

        emptyView = findViewById(R.id.view_empty);
        emptyText = (TextView) findViewById(R.id.txt_empty);
        // This text is visible only when parsing yields zero channels.
        emptyText.setText("No result");

        // Order: theme colors, ads, JSON parsing, then receiver registration.
        applyToolbarTheme();
        setupAds();
        loadChannels();
        // onDestroy unregisters unconditionally, so this registration must be reached in every
        // onCreate.
        registerAdReceiver();
    }

    private void applyToolbarTheme() {
        ThemeColors themeColors = settings.getThemeColors();
        toolbar.setBackgroundColor(themeColors.getPrimaryColor());
        applyStatusBarColor(themeColors);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(ThemeColors themeColors) {
        // The status bar is colored only on API 21 and later, and the flags are set this way so
        // the color takes effect.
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
        unregisterReceiver(receiver);
        if (adView != null) {
            adView.destroy();
        }
    }

    public void setupAds() {
        adsLayout = findViewById(R.id.layout_ads_facebook);
        // The ad is shown only for ads type 1 with ads not removed, otherwise adView stays null
        // and onDestroy skips it.
        if (settings.getAdsType() == 1 && !settings.isAdsRemoved()) {
            adsLayout.setVisibility(View.VISIBLE);
            loadBannerAd();
        } else {
            adsLayout.setVisibility(View.GONE);
        }
    }

    private void loadBannerAd() {
        // The banner is 50dp high, and its listener's methods are empty, so load results change
        // nothing here.
        adView = new AdView(this, settings.getFacebookBannerId(),
                AdSize.BANNER_HEIGHT_50);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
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
        adView.loadAd();
    }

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
        // A float setting above 0 broadcasts float-show and keeps the screen open, and only a
        // value of 0 or less finishes it.
        if (settings.getShowFloat() > 0) {
            // send broadcast to show float buble
            Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getShowFloat());
            sendBroadcast(intent);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    /**
     * The only action handled is the hide-ads one registered in registerAdReceiver.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
                hideAds();
            }
        }
    };

    public void loadChannels() {
        // Null or empty JSON skips parsing entirely, so the progress bar and the empty view are
        // left untouched.
        if (TextUtils.isEmpty(genresJson)) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        BackgroundTask task = new BackgroundTask(this) {
            List<ChannelObject> channelList;
            Gson gson = new Gson();

            @Override
            public void doInBackground() {
                // Gson expects a top-level array, for example two objects give a list of 2.
                // Arrays.asList returns a fixed-size view, so it is copied into a new ArrayList
                // that replaces channels.
                channelList = Arrays.asList(gson.fromJson(genresJson, ChannelObject[].class));
                channels = new ArrayList<>(channelList);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                adapter.setChannels(channels);
                // An empty array "[]" gives size 0, which shows the empty view. A null list gives
                // the same result.
                int emptyViewVisibility = (channels == null || channels.size() <= 0) ? View.VISIBLE : View.GONE;
                emptyView.setVisibility(emptyViewVisibility);
            }
        };
        task.start();
    }

    private void registerAdReceiver() {
        IntentFilter filters = new IntentFilter();
        filters.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");
        registerReceiver(receiver, filters);
    }

}
