/*
 * Shows the videos of one playlist in a scrolling list and fetches more pages as the user nears
 * the end. onCreate reads the PlaylistObject extra and builds the toolbar, list, adapter and empty
 * view. It then calls loadVideos, which fetches the first page on a BackgroundTask using the
 * playlist's channel name. The scroll listener calls loadMoreVideos, which asks the same
 * CommentRepository for the next page. Both loaders share the loading flag and the single loadTask
 * field, and each new fetch cancels the previous one. A receiver registered at the end of onCreate
 * hides the bottom banner ad on request, and onDestroy unregisters it and cancels any running
 * task.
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
import android.support.v7.app.ActionBar;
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
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zenletra.musical.R;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.CommentRepository;
import unnamed.ThemeColors;
import unnamed.VideoAdapter2;

public class VideoByPlaylistIdActivity extends BaseAppCompatActivity {
    Toolbar toolbar;
    Activity activity;
    /** PRIVATE مستقبل يخفي الإعلانات أثناء التشغيل */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only this action is handled. hideAds hides the ad layout and destroys the
            // banner.
            if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(intent.getAction())) {
                hideAds();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups find no
        // views.
        setContentView(R.layout.activity_toolbar_recycleview);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow finishes with the same slide-out animation that onBackPressed
        // uses when no floating view is requested.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });

        this.activity = this;

        // Without the extra, an empty PlaylistObject keeps later getTitle and getChannelName calls
        // off a null reference. With no channel name, loadVideos returns early and nothing is
        // loaded.
        if (getIntent().hasExtra("playlistObject")) {
            playlist = getIntent().getParcelableExtra("playlistObject");
        } else {
            playlist = new PlaylistObject();
        }

        // This fallback title is used when the playlist has no title, including the empty
        // PlaylistObject created when the extra is missing.
        String title = "PlayLists";
        if (!TextUtils.isEmpty(playlist.getTitle())){
            title = playlist.getTitle();
        }
        setTitle(title);

        // Both loaders use this one repository instance. loadMoreVideos calls it with no playlist
        // argument and checks its getNextPageToken, so paging depends on this instance having
        // served the first page.
        videoRepository = new CommentRepository(activity);
        prefs = new AppPreferences(activity);
        adapter = new VideoAdapter2(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        final LinearLayoutManager mLinearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                itemCount = mLinearLayoutManager.getItemCount();
                lastVisiblePosition = mLinearLayoutManager.findLastVisibleItemPosition();
                // A load starts when the number of items is no more than five past the last
                // visible position. For example, with itemCount 20 and lastVisiblePosition 15, 20
                // <= 20 triggers a load; with itemCount 21 it does not.
                if (!loading && itemCount <= (lastVisiblePosition + loadMoreThreshold)) {
                    // The flag is raised before the call so that further scroll events during the
                    // fetch do not start another one.
                    loading = true;
                    loadMoreVideos();
                }
            }
        });

        adapter.setOnItemClickListener(new VideoAdapter2.VideoItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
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
        loadVideos();

        // This pairs with unregisterReceiver in onDestroy; registering here means every created
        // instance has something to unregister.
        registerAdReceiver();
    }

    private void loadVideos() {

        if (TextUtils.isEmpty(playlist.getChannelName())) {
            return;
        }

        // Any earlier load or load-more task is cancelled so that an older result cannot overwrite
        // the new list.
        if (loadTask != null) {
            loadTask.cancel();
        }

        // A fresh list replaces the old one, and loading is reset so scrolling can request more
        // pages after a reload.
        videos = new ArrayList<>();
        progressBar.setVisibility(View.VISIBLE);
        loading = false;

        loadTask = new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                // The repository result replaces videos. onPostExecute then passes that list to
                // the adapter.
                videos = videoRepository.getVideosByPlaylistId(playlist.getChannelName());
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();

                progressBar.setVisibility(View.GONE);
                adapter.setVideos(videos);

                // The empty view appears only when the first page came back with no videos.
                if (videos.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };

        loadTask.start();
    }

    private void loadMoreVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }

        // Leaving loading true keeps the scroll listener from calling again until loadVideos
        // resets it.
        if (videoRepository == null) {
            loading = true;
            return;
        }

        // A null next-page token means there is no further page. loading stays true, so paging
        // stops for this list.
        if (videoRepository.getNextPageToken() == null) {
            loading = true;
            return;
        }
        // A null entry is appended at the end, and the adapter is told about the insertion at the
        // last index while the next page is fetched.
        videos.add(null);
        adapter.notifyItemInserted(videos.size() - 1);
        loadTask = new BackgroundTask(this) {
            // The list starts empty, so addVideos still receives a list if loadMoreVideos assigns
            // nothing to it.
            ArrayList<VideoObject> moreVideos = new ArrayList<>();

            @Override
            public void doInBackground() {
                moreVideos = videoRepository.loadMoreVideos();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                loading = false;
                // The null entry is removed first. After removal, size equals its old index: with
                // 21 entries the placeholder sat at 20, and the size becomes 20, which
                // notifyItemRemoved receives.
                videos.remove(videos.size() - 1);
                adapter.notifyItemRemoved(videos.size());
                // The new page is added after the placeholder is gone, so the null entry never
                // sits between the pages.
                adapter.addVideos(moreVideos);
            }
        };
        loadTask.start();

    }

    private void applyToolbarTheme() {
        ThemeColors colors = prefs.getThemeColors();
        // The toolbar gets the primary color and the status bar gets the dark variant, both from
        // the stored ThemeColors.
        toolbar.setBackgroundColor(colors.getPrimaryColor());
        applyStatusBarTheme(colors);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarTheme(ThemeColors colors) {
        // Status bar coloring runs only on API 21 and above. The system-bar-background flag must
        // be set and translucency cleared for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(colors.getPrimaryDarkColor());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This removes the receiver registered in registerAdReceiver; a running page fetch is
        // cancelled and the banner released.
        unregisterReceiver(receiver);
        if (loadTask != null) {
            loadTask.cancel();
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    /** إعداد إعلان فيسبوك في أسفل الشاشة */
    public void setupAds() {
        adsLayout = findViewById(R.id.layout_ads_facebook);
        // The banner is shown only when the ads type preference equals 1 and ads have not been
        // removed; otherwise the container stays hidden and no AdView is created.
        if (prefs.getAdsType() == 1 && !prefs.isAdsRemoved()) {
            adsLayout.setVisibility(View.VISIBLE);
            loadBannerAd();
        } else {
            adsLayout.setVisibility(View.GONE);
        }
    }

    private void loadBannerAd() {
        // The banner is created with the stored placement id at a 50dp height and added to the
        // banner container before loading starts.
        adView = new AdView(this, prefs.getFacebookBannerId(), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
        // Every listener callback is empty, so load errors and clicks change nothing on screen.
        adView.setAdListener(new com.facebook.ads.AdListener() {

            @Override public void onError(Ad ad, AdError error) {

            }

            @Override public void onAdLoaded(Ad ad) {

            }

            @Override public void onAdClicked(Ad ad) {

            }

            @Override public void onLoggingImpression(Ad ad) {

            }
        });
        adView.loadAd();
    }

    private void hideAds() {
        // The layout is hidden only if currently visible, and the banner is destroyed if one was
        // created; both checks make the call harmless when ads were never set up.
        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // When the stored showFloat value is positive, back sends a broadcast carrying that value
        // and leaves the activity open; otherwise it finishes with the slide animation.
        if (prefs.getShowFloat() > 0) {
            Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getShowFloat());
            sendBroadcast(intent);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    /** PRIVATE تسجيل المستقبل لإخفاء الإعلانات أثناء التشغيل */
    private void registerAdReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");
        registerReceiver(receiver, intentFilter);
    }

    private PlaylistObject playlist;
    // PRIVATE تخزين قائمة الفيديوهات
    private ArrayList<VideoObject> videos;
    // PRIVATE عرض التقدم كلما يتم تحميل بيانات
    private ProgressBar progressBar;
    // PRIVATE عرض الحالة عند لا يتم وجدت فيديو
    private View emptyView;

    private TextView emptyText;
    // PRIVATE إنشاء قائمة
    private RecyclerView recyclerView;
    // الخاصة إنشاء محول
    private VideoAdapter2 adapter;
    // PRIVATE جلب مخزون Preferences
    private AppPreferences prefs;
    // مستودع جلب فيديوهات قائمة التشغيل
    private CommentRepository videoRepository;
    // التي تهدف إلى الحصول على الموضع الأخير للعنصر
    private int lastVisiblePosition;
    // عدد العناصر
    private int itemCount;
    // الغرض منه هو weather تحميل يحدث
    private boolean loading;

    public BackgroundTask loadTask;
    // PRIVATE الحد الذي يسمح لنا من خلال التمرير لتحميل العنصر التالي
    private int loadMoreThreshold = 5;

    // PRIVATE الخاصة الإعلانات التي تظهر في الجزء السفلي
    private View adsLayout;

    private AdView adView;
}
