/*
 * Drives the search screen: a country list shown while no search is active, and a Video/Audio tab
 * pager that receives each keyword. initViews builds the country list, loaded from an asset JSON
 * on a BackgroundTask, then the tabs and colors. After that it marks the fragment ready, runs an
 * empty search and registers the color-change receiver. prepareSearch and clearSearch swap between
 * the search and country views. Clearing also runs a first-run check, which may load an
 * interstitial ad once, behind a loading dialog that cannot be cancelled.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zenletra.musical.R;
import com.zenletra.musical.model.PlaylistObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

	private View searchView;
	private View countryView;
	private View tabDivider;
	private RecyclerView countryRecycler;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private Activity activity;
	private PlaylistAdapter countryAdapter;
	private VideoTabFragment videoFragment;
	private TrackListFragment audioFragment;
	private ChannelPagerAdapter pagerAdapter;
	private AppPreferences prefs;
	private ArrayList<PlaylistObject> countries;
	private InterstitialAd interstitialAd;
	private AlertDialog loadingDialog;
	/**
	 * search forwards keywords only after initViews has created both tab fragments; before that it
	 * does nothing.
	 */
	private boolean ready = false;
	/**
	 * Records which panel is visible, so prepareSearch swaps views only once until clearSearch
	 * resets it.
	 */
	private boolean searchShown = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		View view = inflater.inflate(R.layout.view_fragment_search, parent, false);

		initViews(view);

		// The dialog exists from view creation on; showLoading and hideLoading do nothing while it
		// is null.
		createLoadingDialog();

		return view;
	}

	public boolean isEnabled() {
		return true;
	}

	protected void initViews(View rootView) {
		activity = getActivity();
		prefs = new AppPreferences(activity);

		searchView = rootView.findViewById(R.id.view_search);
		countryView = rootView.findViewById(R.id.view_country);

		initCountryList(rootView);
		initTabs(rootView);
		applyColorStyle();

		ready = true;
		// Sends an empty keyword to both tabs once at startup, before any user search.
		search("");
		registerReceiver();
	}

	public void search(String keyword) {
		if (ready) {
			// Both tabs always receive the same keyword.
			videoFragment.search(keyword);
			audioFragment.search(keyword);
		}
	}

	private void applyColorStyle() {
		ThemeColors colors = prefs.getThemeColors();
		tabDivider.setBackgroundColor(colors.getPrimaryColor());
		tabLayout.setSelectedTabIndicatorColor(colors.getPrimaryColor());
	}

	private void initTabs(View rootView) {
		viewPager = rootView.findViewById(R.id.viewpager);
		pagerAdapter = new ChannelPagerAdapter(getChildFragmentManager());
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		videoFragment = new VideoTabFragment();
		audioFragment = new TrackListFragment();
		
		fragments.add(videoFragment);
		fragments.add(audioFragment);
				
		ArrayList<String> titleList = new ArrayList<String>();
		titleList.add("Video");
		titleList.add("Audio");
		
		pagerAdapter.setFragments(fragments, titleList);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		// Keeps both tab pages alive off screen, so each keeps its results while the other tab is
		// shown.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

		tabLayout = rootView.findViewById(R.id.tab_layout);
		tabLayout.setupWithViewPager(viewPager, false);

		tabDivider = rootView.findViewById(R.id.view_tab_divider);
	}
	
	
	/**
	 * searchShown is reset so the next prepareSearch call swaps the views back.
	 */
	public void clearSearch(){
		searchShown = false;
		searchView.setVisibility(View.GONE);
		countryView.setVisibility(View.VISIBLE);
		
		checkFirstRun();
	}
	
	
	public void prepareSearch(){
		// Repeated calls while the search view is up leave the views as they are.
		if (!searchShown) {
			searchShown = true;
			searchView.setVisibility(View.VISIBLE);
			countryView.setVisibility(View.GONE);
		}
	}
	
	

	private void initCountryList(View rootView) {
		countryRecycler = (RecyclerView) rootView.findViewById(R.id.recycle_view_country);
		countryRecycler.setHasFixedSize(true);

		LinearLayoutManager manager = new LinearLayoutManager(activity);
		countryRecycler.setLayoutManager(manager);

		countryAdapter = new PlaylistAdapter(activity);
		countryRecycler.setAdapter(countryAdapter);
		countryAdapter.setOnItemClickListener(new PlaylistAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				PlaylistObject playlist = countryAdapter.getPlaylists().get(position);
				openCountry(playlist);
			}
		});

		loadCountries();
	}
	
	
	private void openCountry(PlaylistObject country){
		// A country is a PlaylistObject, so it opens through the same path as any other playlist.
		AppUtils.openPlaylist(activity, country);
	}	

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.INTENT_CHANGE_COLOR_STYLE");
		activity.registerReceiver(colorReceiver, intentFilter);
	}

	private BroadcastReceiver colorReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.INTENT_CHANGE_COLOR_STYLE")) {
				applyColorStyle();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The receiver was registered in initViews; it is unregistered here after super.onDestroy.
		activity.unregisterReceiver(colorReceiver);
	}
	
	private void loadCountries(){
		countries = new ArrayList<PlaylistObject>();
		
		// The parsed list replaces countries in the background step and reaches the adapter only
		// in onPostExecute.
		new BackgroundTask(activity){
			@Override
			protected void doInBackground() {				
				countries = readCountries();
			}
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				countryAdapter.setPlaylists(countries);
			}
		}.start();
	}
	
	private ArrayList<PlaylistObject> readCountries(){
		ArrayList<PlaylistObject> returnList = new ArrayList<PlaylistObject>();
		
		// If the asset text is missing or empty, an empty list is returned.
		String text = AppUtils.readAssetText("country.json", activity);		
		if (!TextUtils.isEmpty(text)) {
			try {
				// Expects an object whose "country" array has entries with id, name and image. Bad
				// JSON or a missing key throws; the exception is printed and the entries parsed
				// before it are kept.
				JSONObject jsonObj = new JSONObject(text);				
				JSONArray contentArray = jsonObj.getJSONArray("country");
				int limit = contentArray.length();
				for (int i = 0; i < limit; i++) {
					JSONObject entry = contentArray.getJSONObject(i);
					
					String id = entry.getString("id");
					String name = entry.getString("name");
					String image = entry.getString("image");
					
					PlaylistObject country = new PlaylistObject();
					// The fields are reused: id goes into channelName, name into title and image
					// into channelId.
					country.setChannelName(id);
					country.setTitle(name);
					country.setChannelId(image);
					
					
					returnList.add(country);					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return returnList;
	}	
	

	private InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {		
		@Override		
		public void onInterstitialDismissed(Ad ad) {			
		}		
		@Override		
		public void onError(Ad ad, AdError adError) {			
			// On a load error the ad is destroyed and the loading dialog closed, so the screen is
			// not left blocked.
			interstitialAd.destroy();
			hideLoading();
		}
		@Override
		public void onAdLoaded(Ad ad) {			
			// The dialog is closed before the ad is shown over the screen.
			hideLoading();
			interstitialAd.show();			
		}

		@Override
		public void onAdClicked(Ad ad) {			
		}

		@Override
		public void onLoggingImpression(Ad ad) {			
		}

		@Override
		public void onInterstitialDisplayed(Ad ad) {			
		}
		
	};
	
	private void loadAd(){	
		// Destroys any earlier ad before a new one replaces it in the field.
		if (interstitialAd != null) {
			interstitialAd.destroy();
		}
		
		// The ad unit id comes from preferences.
		interstitialAd = new InterstitialAd(activity, prefs.getInterstitialAdId());
		interstitialAd.setAdListener(interstitialAdListener);
		interstitialAd.loadAd();
	}
	
	private void createLoadingDialog(){
		View rootView = LayoutInflater.from(activity).inflate(R.layout.view_dialog_loading, null);		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);	
		// Not cancellable, so it closes only through hideLoading, which the ad listener calls on
		// load or error.
		builder.setCancelable(false);
		builder.setView(rootView);

		loadingDialog = builder.create();
		// A transparent window background leaves only the inflated loading layout visible.
		loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}
	
	//show full screen loading progress
	private void showLoading(){
		if (loadingDialog != null){
			loadingDialog.show();
		}
	}
	
	//hide full screen loading progress
	private void hideLoading(){
		if (loadingDialog != null){
			if (loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
		}
	}	
	
	private void checkFirstRun(){
		// Runs at most once: the flag is set to 1 after the first check whether or not an ad was
		// shown. For example, with no network, no ad loads and the flag is still set.
		if (prefs.getSearchAdShown() == 0){
			maybeShowAd();
			prefs.setSearchAdShown(1);
		}	
	}
	
	private void maybeShowAd(){
		// Without a network there is no dialog and no ad request.
		if (!AppUtils.isNetworkConnected(activity)){
			return;
		}		
		// An ad is requested only when the interstitial mode is 1. The loading dialog shows first
		// and stays up until the listener reports load or error.
		if (prefs.getInterstitialMode() == 1) {
			showLoading();
			loadAd();
		}	
	}
	
		
}
