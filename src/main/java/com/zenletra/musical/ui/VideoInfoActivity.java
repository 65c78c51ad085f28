/*
 * Shows three tabs (related videos, information and comments) for the VideoObject passed in the
 * launching intent. onCreate reads the video, marks the screen as open in AppPreferences, builds
 * the pager and tabs, applies the theme, sets up the banner and registers a receiver. When a
 * new-video broadcast arrives, the receiver hands the new VideoObject to all three fragments, so
 * the tabs follow the video being played while the activity stays open. The open mark is cleared
 * again on a closing back press and in onDestroy.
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
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.ChannelPagerAdapter;
import unnamed.CommentFragment;
import unnamed.InformationFragment;
import unnamed.RelatedVideoFragment;
import unnamed.ThemeColors;

public class VideoInfoActivity extends BaseAppCompatActivity {
	private Toolbar toolbar;

	private TabLayout tabLayout;
	private VideoObject video;
	private AppPreferences settings;
	
	private RelatedVideoFragment relatedFragment;
	private InformationFragment informationFragment;
	private CommentFragment commentFragment;
	private Activity activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_info);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar can be null, so the up arrow is only enabled when an action bar is
		// present.
		if (getSupportActionBar() != null)
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			finish();
			 overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			}
		});
		activity = VideoInfoActivity.this;
		setTitle("Video information");
	
		settings = new AppPreferences(this);
	
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras, video stays null and null is what the three fragments receive.
			video = extras.getParcelable("videoObject");
		}

		// onDestroy and the closing branch of onBackPressed both set this back to false.
		settings.setVideoInfoOpen(true);

		// Must run before applyToolbarTheme, which colors the tabLayout assigned here.
		setupViewPager();

		applyToolbarTheme();

		setupAds();

		registerReceiverActions();
	}

	private void applyToolbarTheme() {
		ThemeColors colors = settings.getThemeColors();
		toolbar.setBackgroundColor(colors.getPrimaryColor());
		applyStatusBarColor(colors);
		tabLayout.setSelectedTabIndicatorColor(colors.getPrimaryColor());
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void applyStatusBarColor(ThemeColors colors) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(colors.getPrimaryDarkColor());  
		}
	}

	private void setupViewPager() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		ChannelPagerAdapter pagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager());
		List<Fragment> list = new ArrayList<>();

		// Kept in fields because the receiver updates these same instances later.
		relatedFragment = RelatedVideoFragment.newInstance(video);
		informationFragment = InformationFragment.newInstance(video);
		commentFragment = CommentFragment.newInstance(video);
		
		list.add(relatedFragment);
		list.add(informationFragment);
		list.add(commentFragment);
		
		List<String> listTitle = new ArrayList<>();
		// Titles are given in the same order as the fragments, so Related comes first and is the
		// page opened by setCurrentItem(0).
		listTitle.add("Related");
		listTitle.add("Information");
		listTitle.add("Comment");
		pagerAdapter.setFragments(list, listTitle);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		// The limit equals the page count of three, so the pager keeps every page alive while
		// swiping and setVideo reaches fragments that still have their views.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		
		tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		// Passing false means the tabs are not rebuilt automatically when the adapter's contents
		// change.
		tabLayout.setupWithViewPager(viewPager, false);
		
	}
	
	
	@Override
    public void onBackPressed() {
  	  // A positive showFloat value is broadcast and the screen stays open; otherwise it finishes,
  	  // clears the open mark and slides out.
  	  int showFloat=settings.getShowFloat();
			if (showFloat > 0) {
				Intent showFloatIntent = new Intent("action.INTENT_FLOAT_SHOW");
				showFloatIntent.putExtra("showFloat", showFloat);
				sendBroadcast(showFloatIntent);
				
			} else {
				finish();
				settings.setVideoInfoOpen(false);
				   overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			}
		
  	
     
    }
	  private BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The filter admits only two actions, so getAction returns one of them here.
				if (action.equals("action.INTENT_PLAY_NEW_VIDEO")) {
					VideoObject videoObject = intent.getParcelableExtra("videoObject");
					// All three fragments get the same object, so the tabs stay consistent with
					// each other.
					relatedFragment.setVideo(videoObject);
					informationFragment.setVideo(videoObject);
					commentFragment.setVideo(videoObject);
				}
				else if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
					hideAds();
				}
			}
		};

		private void registerReceiverActions() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.INTENT_PLAY_NEW_VIDEO");
			intentFilter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");
			registerReceiver(receiver, intentFilter);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Clearing here covers every way of leaving the screen, not only the back press.
			settings.setVideoInfoOpen(false);
			unregisterReceiver(receiver);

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
}
