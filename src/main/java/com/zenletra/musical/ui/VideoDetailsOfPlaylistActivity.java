/*
 * Shows the videos of the playlist passed in the launching intent as a list that grows page by
 * page. onCreate builds the toolbar, the list and its scroll listener, then calls loadVideos,
 * which fetches the first page on a BackgroundTask and hands it to the adapter. Scrolling near the
 * end calls loadMoreVideos, which adds a null placeholder row, fetches the next page from the same
 * CommentPoster, and swaps the placeholder for the results. The isLoadingMore flag gates these
 * scroll-triggered loads, and each load calls cancel on the task in the shared loadTask field
 * before starting its own. A receiver registered at the end of onCreate and unregistered in
 * onDestroy hides the banner when the hide-ads broadcast arrives.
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
import com.zenletra.musical.R;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.CommentPoster;
import unnamed.ThemeColors;
import unnamed.VideoAdapter2;

public class VideoDetailsOfPlaylistActivity extends BaseAppCompatActivity {
	Toolbar toolbar;
	private RecyclerView recyclerView;

	private VideoAdapter2 adapter;
	private ProgressBar progressBar;

	/**
	 * loadMoreVideos adds and removes the placeholder here and passes positions computed from this
	 * list's size to the adapter's notify calls.
	 */
	private ArrayList<VideoObject> videos;
	private CommentPoster dataManager;
	public BackgroundTask loadTask;

	/**
	 * True while a next page is loading, and also left true once no further page can be fetched,
	 * so the scroll listener stops calling loadMoreVideos.
	 */
	private boolean isLoadingMore;

	private int totalItemCount;
	private int lastVisibleItem;
	/**
	 * Number of rows from the end at which the next page is requested.
	 */
	private int loadThreshold = 5;

	private View emptyView;
	private TextView emptyText;
	private PlaylistObject playlist;
	
	Activity activity;
	private AppPreferences settings;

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
			 // Called after finish so the closing screen uses the slide animations instead of the
			 // default transition.
			 overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			}
		});
		activity = VideoDetailsOfPlaylistActivity.this;
		// Without the "playlistObject" extra, an empty PlaylistObject is used, and loadVideos
		// then returns before loading anything.
		if (getIntent().hasExtra("playlistObject"))	playlist = getIntent().getParcelableExtra("playlistObject");
		else playlist = new PlaylistObject();
		setTitle(!TextUtils.isEmpty(playlist.getTitle()) ? playlist.getTitle() : "PlayLists");
	
		dataManager = new CommentPoster(activity);
		
		settings = new AppPreferences(activity);

		adapter = new VideoAdapter2(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		final LinearLayoutManager finalLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// With 20 rows and row 15 as the last visible one, 20 <= 15 + 5 holds and a load
				// starts; with row 14 visible, 20 <= 19 fails and nothing happens.
				totalItemCount = finalLayoutManager.getItemCount();
				lastVisibleItem = finalLayoutManager.findLastVisibleItemPosition();
				if (!isLoadingMore && totalItemCount <= (lastVisibleItem + loadThreshold)) {
					// Set before the call so the scroll events that follow do not start a second
					// load for the same page.
					isLoadingMore = true;
					loadMoreVideos();
				}
			}
		});

		adapter.setOnItemClickListener(new VideoAdapter2.VideoItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Passes the adapter's current list and the tapped position to AppUtils, so the
				// click carries the rows as shown, including appended pages.
				AppUtils.broadcastVideoClick(activity,adapter.getVideos(),position);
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
		registerAdsReceiver();
	}

	private void loadVideos() {
		// Without a channel name nothing is fetched, and the progress bar and empty view stay
		// hidden as onCreate left them.
		if (TextUtils.isEmpty(playlist.getChannelName())) return;

		if (loadTask != null) loadTask.cancel();
		// A fresh list for each full load, so pages from an earlier load are not mixed in.
		videos = new ArrayList<>();
		progressBar.setVisibility(View.VISIBLE);
		isLoadingMore = false;
		loadTask = new BackgroundTask(this) {
			@Override
			public void doInBackground() {
				videos = dataManager.getPlaylistVideos(playlist.getChannelName());
			}

			@Override
			public void onPostExecute() {
				super.onPostExecute();
				progressBar.setVisibility(View.GONE);
				// Whatever list the fetch returned replaces the adapter's contents; with zero
				// videos the "No result" view is shown instead.
				adapter.setVideos(videos);
					if(videos.size()>0)
					{
						emptyView.setVisibility(View.GONE);
					}
					else 
					{
						emptyView.setVisibility(View.VISIBLE);
					}
				
			}
		};
		loadTask.start();
	}
	private View adsLayout;
	private void loadMoreVideos() {
		if (loadTask != null) loadTask.cancel();

		if (dataManager == null) {
			// Leaving the flag true keeps the scroll listener from retrying on every scroll event.
			isLoadingMore = true;
			return;
		}

		// no further page to fetch
		if(dataManager.getNextPageToken() == null) {
			isLoadingMore = true;
			return;
		}

		// placeholder row while the next page loads
		videos.add(null);
		// The placeholder is the last element, so its index is size minus one.
		adapter.notifyItemInserted(videos.size() - 1);
		loadTask = new BackgroundTask(this) {
			ArrayList<VideoObject> moreVideos = new ArrayList<>();
			@Override
			public void doInBackground() {
				moreVideos = dataManager.getMorePlaylistVideos();
			}

			@Override
			public void onPostExecute() {
				super.onPostExecute();
				// Cleared first so the next scroll near the end can request another page.
				isLoadingMore = false;
				// With 20 videos plus the placeholder at index 20, removing index 20 leaves size
				// 20, which is the position passed to notifyItemRemoved.
				videos.remove(videos.size() - 1);
				adapter.notifyItemRemoved(videos.size());
				adapter.addVideos(moreVideos);
			}
		};
		loadTask.start();
	}

	private void applyToolbarTheme() {
		ThemeColors colors = settings.getThemeColors();
		toolbar.setBackgroundColor(colors.getPrimaryColor());
		applyStatusBarColor(colors);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void applyStatusBarColor(ThemeColors colors) {
		// setStatusBarColor exists only from Lollipop on, and it only takes effect with
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(colors.getPrimaryDarkColor());  
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(intent.getAction())) hideAds();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerAdsReceiver in onCreate.
		unregisterReceiver(receiver);
		if (adView != null) adView.destroy();
	}
	private AdView adView;

	public void setupAds() {
		adsLayout = findViewById(R.id.layout_ads_facebook);
		// A banner is created only when the ads type is 1 and ads are not removed; otherwise the
		// container is hidden and adView stays null.
		if (settings.getAdsType() == 1 && !settings.isAdsRemoved()) {
			adsLayout.setVisibility(View.VISIBLE);
			loadBannerAd();
		}
		else adsLayout.setVisibility(View.GONE);
	}

	private void loadBannerAd() {
		// The banner unit id comes from preferences and the banner is 50dp tall.
		adView = new AdView(this, settings.getFacebookBannerId(), AdSize.BANNER_HEIGHT_50);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
		adContainer.addView(adView);
		adView.setAdListener(new AdListener() {
			// Every callback is empty, so a failed ad load leaves the container as it is.
			@Override public void onError(Ad ad, AdError adError) {}
			@Override public void onAdLoaded(Ad ad) {}
			@Override public void onAdClicked(Ad ad) {}
			@Override public void onLoggingImpression(Ad ad) {}
		});
		adView.loadAd();
	}

	private void hideAds() {
		// Hides the container and destroys the banner, but adView keeps its reference.
		if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
			adsLayout.setVisibility(View.GONE);
		}
		
			if (adView != null) {
				adView.destroy();
			}
	}
	  @Override
	    public void onBackPressed() {
	  	  // A positive showFloat value is broadcast and this activity stays open; zero or less
	  	  // closes it with the slide animation.
	  	  int showFloat=settings.getShowFloat();
				if (showFloat > 0) {
					Intent showFloatIntent = new Intent("action.INTENT_FLOAT_SHOW");
					showFloatIntent.putExtra("showFloat", showFloat);
					sendBroadcast(showFloatIntent);
					
				} else {
					finish();
					   overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
				}
			
	  	
	     
	    }
	  private void registerAdsReceiver() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");
			registerReceiver(receiver, intentFilter);
		}
}
