/*
 * Lists the videos saved in one local playlist and lets the user clear them all. onCreate builds
 * the repositories, reads playlistId and the title from the extras, and sets up the list, adapter,
 * ads and theme. It then registers refreshReceiver and calls loadVideos, which fetches the
 * playlist on a BackgroundTask and toggles the empty view and the clear menu item. Choosing the
 * clear item opens a confirmation dialog, and its Ok button runs clearAllVideos, whose background
 * step calls clearPlaylist to empty the playlist, reset its stored record and broadcast a refresh.
 * refreshReceiver catches that broadcast and reloads through loadVideos, and it also hides the
 * bottom banner on request.
 */
package com.zenletra.musical.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.LocalPlaylist;
import unnamed.LocalVideoAdapter;
import unnamed.PlaylistSongManager;
import unnamed.PlaylistStore;
import unnamed.ThemeColors;
import unnamed.VideoRepository;

/** الواجهة التي يعرض قائمة من الفيديو من قائمة التشغيل المطلوبة*/
public class VideoDetailsOfMyPlaylistIdActivity extends BaseAppCompatActivity {
    Toolbar toolbar;
    Activity activity;
    /**PRIVATE مستودع بيانات الفيديو لقائمة التشغيل*/
    private VideoRepository playlistVideoRepository;
    /**مخزون Preferences*/
    AppPreferences prefs;
    /**PRIVATE معرف قائمة والتي تم الحصول عليها من Bundle القادمة Activity*/
    private int playlistId = 0;
    /**PRIVATE مدير وتحديث عناصر في قائمة التشغيل إذا تم حذف قائمة الفيديو أو إضافة*/
    private PlaylistStore playlistStore;

    /**
     * This manager is used only by clearPlaylist, to remove every video of the current playlistId.
     */
    PlaylistSongManager playlistRepository;
    /**PRIVATE قائمة بيانات الفيديو*/
    private ArrayList<VideoObject> videos;
    /**PRIVATE إطار العرض عند لا يتم العثور على فيديو*/
    private View emptyView;
    /**PRIVATE جزء من emptyView النص*/
    private TextView emptyText;
    /**إطار العرض الرئيسي*/
    View rootView;
    /**PRIVATE قائمة عرض الفيديوهات*/
    private RecyclerView recyclerView;
    /**عنصر القائمة لحذف كل الفيديوهات*/
    MenuItem clearMenuItem;
    /**PRIVATE مخصص محول*/
    private LocalVideoAdapter adapter;

    /**
     * This holds the most recent loadVideos task so a new load can cancel it; clearAllVideos
     * starts its own task and does not store it here.
     */
    BackgroundTask loadTask;
    /**PRIVATE يعرض الإطار عند تحميل بيانات*/
    private ProgressBar progressBar;

    /** PRIVATE إطار الإعلانات في أسفل الشاشة */
    private View adsLayout;
    /**PRIVATE الإعلانات الخاصة لإظهار على الجزء السفلي من الشاشة*/
    private AdView adView;
    /** PRIVATE مستقبل تحديث القائمة وإخفاء الإعلانات*/
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The refresh action is compared with action.equals, while the ad action uses a
            // constant-first comparison.
            String action = intent.getAction();
            // This receiver gets its own refresh broadcast from clearPlaylist, so clearing the
            // playlist leads to a reload.
            if (action.equals("action.ACTION_REFRESH_MYPLAYLIST")) {
                loadVideos();
            } else if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
                hideAds();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_recycleview);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });

        // The activity reference is used by the anonymous listeners below and by clearPlaylist to
        // send the refresh broadcast.
        this.activity = this;

        this.prefs = new AppPreferences(activity);
        this.playlistVideoRepository = new VideoRepository(activity);
        this.playlistStore = new PlaylistStore(activity);
        this.playlistRepository = new PlaylistSongManager(activity);

        // This must run before loadVideos because it sets playlistId. Without a "playlistId"
        // extra, the id stays 0 and the title is left unchanged.
        readPlaylistId();

        adapter = new LocalVideoAdapter(this);
        // videos is given a list here so that onCreateOptionsMenu can read its size before the
        // first load finishes.
        videos = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter.setOnItemClickListener(new LocalVideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The click passes the activity's current videos list, which loadVideos replaces
                // and clearAllVideos resets.
                AppUtils.broadcastVideoClick(activity, videos, position);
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

        setupAds();
        applyToolbarTheme();
        // The receiver is registered before the first load and stays registered until onDestroy,
        // so refresh broadcasts reach this screen for its whole lifetime.
        registerBroadcastReceiver();

        loadVideos();
    }

    private void applyToolbarTheme() {
        ThemeColors colors = prefs.getThemeColors();
        toolbar.setBackgroundColor(colors.getPrimaryColor());
        applyStatusBarTheme(colors);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarTheme(ThemeColors colors) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(colors.getPrimaryDarkColor());
        }
    }

    private int readPlaylistId() {

        Bundle extras = getIntent().getExtras();
        // The title is set only when the id key is present; the name is read from "playlistName"
        // in the same extras.
        if (extras != null) {
            if (extras.containsKey("playlistId")) {
                this.playlistId = extras.getInt("playlistId");
                String title = extras.getString("playlistName");
                this.setTitle(title);
            }
        }
        return playlistId;
    }

    /**PRIVATE تسجيل مستقبل البث*/
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.ACTION_REFRESH_MYPLAYLIST");
        intentFilter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");
        registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered and hardwareReceiver released and nulled before
        // super.onDestroy; the banner is destroyed afterwards.
        unregisterReceiver(refreshReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**إعداد إعلان فيسبوك في أسفل الشاشة*/
    public void setupAds() {
        adsLayout = findViewById(R.id.layout_ads_facebook);
        if (prefs.getAdsType() == 1 && !prefs.isAdsRemoved()) {
            adsLayout.setVisibility(View.VISIBLE);
            loadBannerAd();
        } else {
            adsLayout.setVisibility(View.GONE);
        }
    }

    private void loadBannerAd() {
        adView = new AdView(this, prefs.getFacebookBannerId(), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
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

    /**PRIVATE إخفاء إطار الإعلانات وإتلاف الإعلان*/
    private void hideAds() {
        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    /**PRIVATE تحميل الخلفية المهمة وإبداء قائمة من مقاطع الفيديو الموجودة*/
    private void loadVideos() {
        // Cancelling the previous task keeps an older result from replacing a newer one when
        // refreshes arrive close together.
        if (loadTask != null) loadTask.cancel();
        progressBar.setVisibility(View.VISIBLE);
        videos = new ArrayList<>();
        loadTask = new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                // The repository result replaces videos, and onPostExecute hands that list to the
                // adapter.
                videos = playlistVideoRepository.getPlaylistVideos(playlistId);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                adapter.setVideos(videos);
                // The clear item is shown only when there is something to delete. The null check
                // covers a load that finishes before the options menu has been created.
                if (videos.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    if (clearMenuItem != null)
                        clearMenuItem.setVisible(true); // إظهار عنصر
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    if (clearMenuItem != null)
                        clearMenuItem.setVisible(false);// إخفاء عنصر
                }
            }
        };
        loadTask.start();
    }

    @Override
    public void onBackPressed() {
        if (prefs.getShowFloat() > 0) {
            Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getShowFloat());
            sendBroadcast(intent);
        } else {
            // Unlike the toolbar's up button, this path finishes without the slide animation.
            finish();
        }
    }

    @Override
    public void onResume() {
        // Nothing is refreshed here; the list changes only through loadVideos.
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_action_clear, menu);
        // The item is kept in a field so that later loads can toggle its visibility.
        clearMenuItem = menu.findItem(R.id.action_menu);
        // This handles the other order, where the first load finished before the menu existed, so
        // the item matches the current list either way.
        if (videos.size() > 0) {
            if (clearMenuItem != null)
                clearMenuItem.setVisible(true); // إظهار عنصر
        } else {
            if (clearMenuItem != null)
                clearMenuItem.setVisible(false);// إخفاء عنصر
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //الحصول على المعرف
        int id = item.getItemId();
        // The clear item only opens a confirmation; nothing is deleted until the user presses Ok.
        if (id == R.id.action_menu) {
            showDeleteConfirmation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDeleteConfirmation() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.confirm));
        alert.setMessage(getResources().getString(R.string.message_confirm_delete_all_item_of_playlist));
        // Cancel has no listener, so it and a tap outside simply dismiss the dialog without
        // deleting.
        alert.setCancelable(true);
        alert.setNegativeButton("Cancel", null);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearAllVideos();
            }
        });

        alert.show();
    }

    private void clearAllVideos() {
        new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                // The deletion, the store update and the refresh broadcast all run in the
                // background step.
                VideoDetailsOfMyPlaylistIdActivity.this.clearPlaylist();
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                // The list is emptied on screen right away. Hiding the clear item is left to the
                // loadVideos run that the refresh broadcast triggers.
                videos = new ArrayList<>();
                adapter.setVideos(videos);

                if (videos.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }.start();
    }

    public void clearPlaylist() {
        this.playlistRepository.clearPlaylist(playlistId);
        // The stored playlist record is replaced with a new LocalPlaylist that has the same id,
        // empty strings and 0.
        this.playlistStore.updatePlaylist(new LocalPlaylist(playlistId, "", "", 0));
        Intent intent = new Intent("action.ACTION_REFRESH_MYPLAYLIST");
        // This broadcast reaches refreshReceiver in this activity, which reloads the now empty
        // playlist, and any other receiver registered for the action.
        activity.sendBroadcast(intent);
    }
}
