/*
 * Shows a channel's playlists in a vertical list and loads more as the user scrolls toward the
 * end. onCreateView reads the channel from the arguments and builds the repository and adapter.
 * initViews then wires the list, and loadPlaylists fetches the first batch on a BackgroundTask.
 * The scroll listener and both loaders share the loading flag and the single loadTask field:
 * starting a load cancels the one still pending, and loading stays true from a page request until
 * its result arrives. initViews must run before loadPlaylists, which does nothing until
 * initialized is set.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.ChannelObject;
import com.zenletra.musical.model.PlaylistObject;

import java.util.ArrayList;

public class ChannelPlaylistFragment extends Fragment {
	
	private ArrayList<PlaylistObject> playlists;	
	private RecyclerView recyclerView;
	private boolean loading;
	/**
	 * A page is requested once the last visible row is within this many rows of the end. For
	 * example, with 30 items, row 25 becoming visible triggers it, since 30 <= 25 + 5.
	 */
	private int visibleThreshold = 5;
	private int lastVisiblePosition;
	private ChannelPlaylistAdapter adapter;
	private ProgressBar progressBar;
	private CommentRepository repository;
	private View emptyView;
	private TextView emptyText;
	private boolean initialized = false;	
	private int totalItemCount;
	private ChannelObject channel;
	private AppPreferences prefs;
	private Activity activity;

	/**
	 * The channel is stored under the "object" key, which onCreateView reads back with
	 * getParcelable.
	 */
	public static ChannelPlaylistFragment newInstance(ChannelObject channel){
		Bundle bundle = new Bundle();
		bundle.putParcelable("object", channel);
		ChannelPlaylistFragment fragment = new ChannelPlaylistFragment();
		fragment.setArguments(bundle);		
		return fragment;
	}	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		View view = inflater.inflate(R.layout.recycleview_layout, parent, false);
		
		activity = getActivity();
		Bundle args = getArguments();
		if (args != null){
			channel = args.getParcelable("object");
		}	
		
		prefs = new AppPreferences(activity);	
		repository = new CommentRepository(activity);
		adapter = new ChannelPlaylistAdapter(activity);	
		initViews(view);		
		loadPlaylists();	
		
		return view;
	}
	
	protected void initViews(View rootView) {
		playlists = new ArrayList<PlaylistObject>();		
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);			
		recyclerView.setHasFixedSize(true);
		
		final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {				
				super.onScrolled(recyclerView, dx, dy);	
	            
				totalItemCount = layoutManager.getItemCount();
	            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();	           
	            if (!loading && totalItemCount <= (lastVisiblePosition + visibleThreshold)) {
	            	// end has been reached
		            
	            	if (repository == null) {
	            		return;
	            	}
	            		            	
	            	// The repository's total count caps paging: once the adapter holds that many
	            	// rows, no further page is asked for.
	            	if (repository.getTotalCount() <= adapter.getItemCount()) {
	            		return;
	            	}
	            	
	            	// A list showing fewer than 20 rows never pages further on scroll.
	            	if (20 > adapter.getItemCount()) {
	            		return;
	            	}
	            	
	            	// A null entry is appended and announced to the adapter as a trailing
	            	// placeholder row while the page loads; loadNextPage removes it again before
	            	// adding the new rows.
	            	playlists.add(null);		            
		            adapter.notifyItemInserted(playlists.size() - 1);		            
		            // Set before the request starts, so later scroll events inside the threshold
		            // don't start a second page.
		            loading = true;
		            loadNextPage();		            
		        } 
			}				
		});
		
		adapter.setOnItemClickListener(new ChannelPlaylistAdapter.ItemClickListener(){
			@Override
			public void onItemClick(View view, int position) {
				// position indexes the adapter's own list, not the playlists field.
				PlaylistObject playlist = adapter.getPlaylists().get(position);				
				AppUtils.openPlaylist(activity, playlist);							
			}
		});
		
		recyclerView.setAdapter(adapter);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		
		emptyView = rootView.findViewById(R.id.view_empty);
		emptyView.setVisibility(View.GONE);
		emptyText = (TextView) rootView.findViewById(R.id.txt_empty);
		emptyText.setText("No result");
		
		initialized = true;
	}
	
	private void loadPlaylists() {
		// Before initViews has run there is no progress bar or empty view to update, so nothing is
		// loaded.
		if (initialized){
			playlists = new ArrayList<PlaylistObject>();
			// Clears the adapter before fetching, so old rows are not shown while the new load
			// runs.
			adapter.setPlaylists(playlists);

			// When the fragment is detached, the list is left empty and no request is made.
			if (getActivity() == null) {
				return;
			}

			progressBar.setVisibility(View.VISIBLE);
			if (loadTask != null) {
				loadTask.cancel();
			}

			loadTask = new BackgroundTask(activity) {
				@Override
				protected void doInBackground() {
					playlists = repository.getPlaylistsByChannel(AppUtils.toUcChannelId(channel.getChannelId()));
					
					// If the first request gives fewer than 10 playlists, loadMorePlaylists is
					// called again on up to 20 passes, adding a batch only while fewer than 10 are
					// held. For example, batches of 3, 4 and 5 reach 12 after the third pass, and
					// the remaining passes add nothing.
					if (playlists.size() < 10) {						
						for (int i = 0; i < 20; i++) {
							if (playlists.size() < 10) {
								ArrayList<PlaylistObject> morePlaylists = repository.loadMorePlaylists();
								playlists.addAll(morePlaylists);
							}
						}					 
					}
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					
					progressBar.setVisibility(View.GONE);
					adapter.setPlaylists(playlists);
					// The empty view appears only when the combined result of all those requests
					// is empty.
					if (playlists.size() > 0) {
						emptyView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			};

			loadTask.start();
		}
	}
	
	private void loadNextPage() {
		// The same field holds whichever of the first-page or next-page loads started last, so
		// this cancels either one.
		if (loadTask != null){
			loadTask.cancel();
		}
		
		loadTask = new BackgroundTask(activity){
			ArrayList<PlaylistObject> newPlaylists = new ArrayList<PlaylistObject>();
			@Override
			protected void doInBackground() {				
				newPlaylists = repository.loadMorePlaylists();
			}
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
								
				// Clearing loading lets the scroll listener ask for the following page.
				loading = false;
				// Drops the trailing null placeholder that the scroll listener added; after
				// removal, its index equals the new size passed to notifyItemRemoved.
				playlists.remove(playlists.size() - 1);		        		        
		        adapter.notifyItemRemoved(playlists.size());
		       
		        adapter.addPlaylists(newPlaylists);		        
			}		
		};		
		
		loadTask.start();
	}
	
	BackgroundTask loadTask;
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		// One cancel covers both kinds of load, because they share the loadTask field.
		if (loadTask != null){
			loadTask.cancel();
		}	
	}
	
}
