/*
 * Shows the user's locally stored playlists in a horizontal strip above a tab pager of history,
 * favorite and account pages. onCreateView builds the views, starts refreshPlaylists to read from
 * PlaylistStore on a BackgroundTask, registers a broadcast receiver and applies the theme colors.
 * That order matters because the receiver and the color code both use views found in initViews.
 * The receiver reloads playlists or recolors on two custom actions until onDestroy unregisters it.
 * When no playlists exist, a large new-playlist button takes the place of the strip's add and more
 * buttons.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.ui.MyPlaylistActivity;
import com.zenletra.musical.ui.VideoDetailsOfMyPlaylistIdActivity;
import com.zenletra.musical.ui.VideoDetailsOfPlaylistActivity;

import java.util.ArrayList;

public class MyPlaylistFragment extends Fragment implements View.OnClickListener {
	
	private ArrayList<LocalPlaylist> playlists;
	private PlaylistAdapter2 adapter;
	private PlaylistStore dataStore;
	private RecyclerView recyclerView;
	private Activity activity;	
	private AppPreferences prefs;
	private View newPlaylistButton;
	private TabLayout tabLayout;
	private ChannelPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private ImageView moreButton;
	private ImageView addNewButton;
	private BookmarksFragment favoriteFragment;
	private LibraryFragment accountFragment;
	private HistoryFragment historyFragment;
	private View newPlaylistBackground;
	private TextView newPlaylistText;
	private ImageView newPlaylistImage;
	private View tabDivider;
	private TextView playlistText;	
	private View rootView;
	
	public boolean isAvailable(){
		return true;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		View view = inflater.inflate(R.layout.view_fragment_more, parent, false);
		activity = getActivity();
		dataStore = new PlaylistStore(activity);
		prefs = new AppPreferences(activity);
		
		initViews(view);		
		refreshPlaylists();
		
		// Registered on the activity rather than the fragment; onDestroy unregisters it.
		registerReceiver();
		
		applyColorStyle();
		
		return view;
	}
	
	private void initViews(View rootView) {			
		recyclerView = rootView.findViewById(R.id.recyclerview);			
		recyclerView.setHasFixedSize(true);
		
		// The strip scrolls sideways, and nested scrolling is turned off so it doesn't join an
		// enclosing scrolling parent's nested scroll.
		LinearLayoutManager manager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(manager);
		recyclerView.setNestedScrollingEnabled(false);
		
		adapter = new PlaylistAdapter2(activity);
		recyclerView.setAdapter(adapter);
		
		adapter.setOnItemClickListener(new PlaylistAdapter2.ItemClickListener(){
			@Override
			public void onItemClick(View view, int position) {
				LocalPlaylist playlist = adapter.getPlaylists().get(position);
				openPlaylist(playlist);
			}			
		});
		
		addNewButton = rootView.findViewById(R.id.btn_add_new);
		moreButton = rootView.findViewById(R.id.btn_more);
		
		newPlaylistButton = rootView.findViewById(R.id.btn_new_playlist);		
		addNewButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		newPlaylistButton.setOnClickListener(this);		
		
		// The new-playlist button is one adapter row tall plus 20dp. For example, a 120 px row
		// with 20dp at 60 px gives a 180 px button.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				adapter.getItemHeight() + AppUtils.dpToPixels(activity, 20));
		newPlaylistButton.setLayoutParams(params);
		// The rootView field holds the inner view_root, not the inflated layout passed in.
		this.rootView = rootView.findViewById(R.id.view_root);		
		newPlaylistBackground = rootView.findViewById(R.id.view_bg_btn_new_playlist);
		newPlaylistImage = rootView.findViewById(R.id.img_new_playlist);
		playlistText = rootView.findViewById(R.id.txt_playlist);
		newPlaylistText = rootView.findViewById(R.id.txt_new_playlist);
		
		viewPager = rootView.findViewById(R.id.viewpager);
		// Uses the child fragment manager because the tab pages live inside this fragment.
		pagerAdapter = new ChannelPagerAdapter(getChildFragmentManager());
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        
        historyFragment = new HistoryFragment();
        favoriteFragment = new BookmarksFragment();
        accountFragment = new LibraryFragment();
        
        fragments.add(historyFragment);
        fragments.add(favoriteFragment);
        fragments.add(accountFragment);
        
        ArrayList<String> titleList = new ArrayList<String>();
        titleList.add("History");
        titleList.add("Favorite");
        titleList.add("Account");
        
        // Titles pair with fragments by index, so History, Favorite and Account follow the pager
        // order.
        pagerAdapter.setFragments(fragments, titleList);
               
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);		
   		// Keeps all three pages alive off screen, so switching tabs does not recreate them.
   		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        
        tabLayout = rootView.findViewById(R.id.tab_layout);      
        // Passing false means the tabs are not rebuilt automatically if the pager adapter changes
        // later.
        tabLayout.setupWithViewPager(viewPager, false);
        
        tabDivider = rootView.findViewById(R.id.view_tab_divider);
      
	}

	/**
	 * A playlist with no remote id exists only locally and opens by its local id. Otherwise it
	 * opens as the YouTube playlist with that remote id.
	 */
	private void openPlaylist(LocalPlaylist playlist) {
		if (TextUtils.isEmpty(playlist.getRemoteId())) {
			Intent intent = new Intent(activity, VideoDetailsOfMyPlaylistIdActivity.class);
			intent.putExtra("playlistId", playlist.getId());
			intent.putExtra("playlistName", playlist.getName());
			activity.startActivity(intent);
			
		} else {
			// The playlist screen reads a PlaylistObject whose channelName holds the playlist id.
			PlaylistObject remote = new PlaylistObject();
			remote.setChannelName(playlist.getRemoteId());
			remote.setTitle(playlist.getName());
			Intent intent = new Intent(activity, VideoDetailsOfPlaylistActivity.class);
			intent.putExtra("playlistObject", remote);
			activity.startActivity(intent);		
		}		
	}

	@Override
	public void onClick(View v) {		
		int id = v.getId();		
		// The new-playlist button and the add button open the same dialog; btn_more opens the full
		// playlist screen.
		switch (id) {
		case R.id.btn_new_playlist:
			PlaylistDialogs.showNewPlaylistDialog(activity);
			break;
		
		case R.id.btn_add_new:
			PlaylistDialogs.showNewPlaylistDialog(activity);
			break;
			
		case R.id.btn_more:
			Intent intent = new Intent(getActivity(), MyPlaylistActivity.class);
			getActivity().startActivity(intent);
			break;
		}		
	}

	/**
	 * One task field lets each refresh cancel the read still pending from an earlier call.
	 */
	BackgroundTask loadTask;
	public void refreshPlaylists() {
		if (loadTask != null) {
			loadTask.cancel();
		}
		
		// The field is reset at once, but the adapter keeps its previous list until the read
		// finishes and setPlaylists is called.
		playlists = new ArrayList<LocalPlaylist>();
		
		loadTask = new BackgroundTask(activity) {
			ArrayList<LocalPlaylist> loaded;
			@Override
			protected void doInBackground() {
				// The result is held in loaded and reaches the field and the adapter only in
				// onPostExecute.
				loaded = dataStore.getPlaylists();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();				
				playlists = loaded;
				adapter.setPlaylists(playlists);
				
				//if all playlists was deleted
				if (playlists.size() > 0) {
					newPlaylistButton.setVisibility(View.GONE);
					addNewButton.setVisibility(View.VISIBLE);
					moreButton.setVisibility(View.VISIBLE);
					
				} else {
					newPlaylistButton.setVisibility(View.VISIBLE);
					addNewButton.setVisibility(View.GONE);
					moreButton.setVisibility(View.GONE);					
				}			
			}		
		};

		loadTask.start();	
	}
	
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the two actions added in registerReceiver are handled; any other action is
			// ignored.
			if (action.equals("action.ACTION_REFRESH_MYPLAYLIST")) {
				refreshPlaylists();
			} else if (action.equals("action.INTENT_CHANGE_COLOR_STYLE")) {
				applyColorStyle();
			}
		}
	};

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.ACTION_REFRESH_MYPLAYLIST");
		intentFilter.addAction("action.INTENT_CHANGE_COLOR_STYLE");
		activity.registerReceiver(refreshReceiver, intentFilter);
	}

	
	
	@Override
	public void onDestroy() {
		// Unregisters before super.onDestroy, pairing the registration made in onCreateView.
		activity.unregisterReceiver(refreshReceiver);
		if (loadTask != null) {
			loadTask.cancel();
		}
		super.onDestroy();
	}

	private void applyColorStyle() {
		// Runs at creation and on each color-style broadcast. It recolors the playlist header's
		// layered background, the tab indicator and the divider from the current theme's primary
		// color.
		ThemeColors colors = prefs.getThemeColors();
		playlistText.setBackground(AppUtils.createLayerDrawable(
				ContextCompat.getColor(activity, R.color.view_content_background), colors.getPrimaryColor()));		
		
		tabLayout.setSelectedTabIndicatorColor(colors.getPrimaryColor());		
		tabDivider.setBackgroundColor(colors.getPrimaryColor());	
	}



}
