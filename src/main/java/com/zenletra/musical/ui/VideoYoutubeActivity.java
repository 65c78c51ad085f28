/*
 * Lists videos for the keyword passed in the launching intent, where "What To Watch", "Uploaded"
 * and "Liked Videos" each map to one CommentPoster call for the first page and another for further
 * pages. onCreate builds the toolbar, list, scroll listener, theme, banner and receiver, then
 * calls loadVideos, which fetches the first page on a BackgroundTask. Scrolling near the end adds
 * a null placeholder row and calls loadMoreVideos, which fetches the next page and replaces the
 * placeholder with it. The isLoadingMore flag and the shared loadTask field keep scroll events
 * from stacking requests. The receiver redraws the rows on one broadcast and hides the banner on
 * another.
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
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.CommentPoster;
import unnamed.ThemeColors;
import unnamed.YoutubeVideoAdapter;

public class VideoYoutubeActivity extends BaseAppCompatActivity {
	Toolbar toolbar;
	private RecyclerView recyclerView;

	private YoutubeVideoAdapter adapter;
	private ProgressBar progressBar;

	private ArrayList<VideoObject> videos;
	private CommentPoster dataManager;
	public BackgroundTask loadTask;
	/**
	 * isLoaded is not read anywhere in this class.
	 */
	boolean isLoaded = false;
	private boolean isLoadingMore;
	/**
	 * Number of rows from the end at which the next page is requested.
	 */
	private int visibleThreshold = 5;
	private int totalItemCount;
	private int lastVisibleItem;

	private AppPreferences settings;

	private String keyword = "";

	private View rootView;
	private View emptyView;
	private TextView emptyText;
	Activity activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbar_recycleview);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			finish();
			 overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			}
		});
		activity = VideoYoutubeActivity.this;
		
		// The launching intent must carry extras; a missing "keyword" leaves it null, and the app
		// name is used as the title.
		keyword = getIntent().getExtras().getString("keyword");
		setTitle((keyword != null ? "" + keyword : activity.getResources().getString(R.string.app_name)));
		
		settings = new AppPreferences(activity);
		
		dataManager = new CommentPoster(activity);

		adapter = new YoutubeVideoAdapter(this);
		videos = new ArrayList<>();

		recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);

		final LinearLayoutManager finalLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				totalItemCount = finalLayoutManager.getItemCount();
				lastVisibleItem = finalLayoutManager.findLastVisibleItemPosition();
				// With 20 rows and row 15 as the last visible one, 20 <= 15 + 5 holds; the checks
				// below still decide whether a page is fetched.
				if (!isLoadingMore && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

					if (dataManager == null) return;
					// When getResultsPerPage reports fewer than 20, nothing more is requested.
					if(20 > dataManager.getResultsPerPage()) return;
					// everything available is already shown
					if(dataManager.getTotalCount() <= adapter.getItemCount()) return;
					// placeholder row while the next page loads
					videos.add(null);
					adapter.notifyItemInserted(videos.size() - 1);
					// Set before the call so the scroll events that follow do not add a second
					// placeholder.
					isLoadingMore = true;
					loadMoreVideos();
				}
			}
		});

		adapter.setOnItemClickListener(new YoutubeVideoAdapter.VideoItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Passes the adapter's current list and the tapped position, so the click carries
				// the rows as shown.
				AppUtils.broadcastVideoClick(activity,adapter.getVideos(),position);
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
		setupAds();
		registerReceiverActions();
		loadVideos();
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

	private void registerReceiverActions() {
		IntentFilter intentFilter = new IntentFilter();
		// The action string is used exactly as it is spelled here, and the sender must use the
		// same spelling.
		intentFilter.addAction("action.ACTION_REFESH_BOOKMARKS");
		intentFilter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");
		registerReceiver(receiver, intentFilter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.ACTION_REFESH_BOOKMARKS")) {
				// Only redraws the existing rows; nothing is fetched again.
				adapter.notifyDataSetChanged();
			}
			else if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
				hideAds();
			}
		}
	};

	@Override
	public void onDestroy() {
		// Pairs with registerReceiverActions in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
		if (adView != null) adView.destroy();
	}

	private View adsLayout;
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

	private void loadVideos() {
		if (loadTask != null) loadTask.cancel();

		// If the keyword is empty or matches none of the three names, this empty list is what
		// reaches the adapter, and "No result" is shown.
		videos = new ArrayList<>();
		progressBar.setVisibility(View.VISIBLE);

		loadTask = new BackgroundTask(this) {
			@Override
			public void doInBackground() {
				if(!TextUtils.isEmpty(keyword)) {
					// Keywords are compared exactly, so different case or extra spaces match none
					// of the branches.
					if (keyword.equals("What To Watch")) videos = dataManager.getWhatToWatchVideos();
					else if (keyword.equals("Uploaded")) videos = dataManager.getUploadedVideos();
					else if (keyword.equals("Liked Videos")) videos = dataManager.getLikedVideos();
				}
			}

			@Override
			public void onPostExecute() {
				super.onPostExecute();
				isLoadingMore = false;
				progressBar.setVisibility(View.GONE);
				// The adapter receives the keyword together with the list.
				adapter.setVideos(videos, keyword);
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

	private void loadMoreVideos() {
		if (loadTask != null) loadTask.cancel();
		loadTask = new BackgroundTask(this) {
			// Starts empty so that a keyword with no matching branch appends nothing.
			ArrayList<VideoObject> moreVideos = new ArrayList<VideoObject>();
			@Override
			public void doInBackground() {
				if(!TextUtils.isEmpty(keyword)) {
					if (keyword.equals("What To Watch")) moreVideos = dataManager.getMoreWhatToWatchVideos();
					else if (keyword.equals("Uploaded")) moreVideos = dataManager.getMoreUploadedVideos();
					else if (keyword.equals("Liked Videos")) moreVideos = dataManager.getMoreLikedVideos();
				}
			}

			@Override
			public void onPostExecute() {
				super.onPostExecute();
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
  @Override
    public void onBackPressed() {
  	  // A positive showFloat value is broadcast and the screen stays open; zero or less closes it
  	  // with the slide animation.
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
  @Override
  public void onResume() {
	  // Adds nothing to the default resume behaviour.
	  super.onResume();
  }
}
