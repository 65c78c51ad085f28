/*
 * Shows videos related to one video and appends further pages as the user scrolls. The video
 * arrives through the arguments or later through setVideo; either way loadRelatedVideos replaces
 * the whole list. The scroll listener appends pages through loadNextPage. Both paths share the
 * loading flag and the single loadTask field: each load cancels the pending one, and loading stays
 * true while a fetch is under way, so scrolling cannot stack requests.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

public class RelatedVideoFragment extends Fragment {

	private RecyclerView recyclerView;
	private boolean loading;
	/**
	 * A page is requested when the last visible row is within this many rows of the end. For
	 * example, with 20 items, row 15 becoming visible triggers it.
	 */
	private int visibleThreshold = 5;
	private int lastVisiblePosition;
	private VideoAdapter2 adapter;
	private CommentRepository repository;
	private View emptyView;
	private TextView emptyText;
	private boolean initialized = false;
	private VideoObject video;
	private ArrayList<VideoObject> videos;
	private AppPreferences prefs;
	private Activity activity;
	private int totalItemCount;
	private ProgressBar progressBar;

	public static RelatedVideoFragment newInstance(VideoObject video) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("object", video);
		RelatedVideoFragment fragment = new RelatedVideoFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		View view = inflater.inflate(R.layout.recycleview_layout, parent, false);
		activity = getActivity();

		Bundle bundle = getArguments();
		if (bundle != null) {
			video = bundle.getParcelable("object");
		}

		prefs = new AppPreferences(activity);
		repository = new CommentRepository(activity);
		adapter = new VideoAdapter2(activity);
		initViews(view);
		loadRelatedVideos();
	
		return view;
	}

	protected void initViews(View rootView) {
		videos = new ArrayList<VideoObject>();
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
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

					// A null next-page token means there is no further page, so no placeholder is
					// added and nothing is fetched.
					if (repository.getNextPageToken() == null) {
						return;
					}

					// The null placeholder row and the loading flag are both set before the
					// request; loadNextPage removes the placeholder when its result arrives.
					videos.add(null);
					adapter.notifyItemInserted(videos.size() - 1);
					loading = true;
					loadNextPage();

				}
			}

		});

		adapter.setOnItemClickListener(new VideoAdapter2.VideoItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// Passes the adapter's full list together with the tapped position, not just the
				// tapped video.
				AppUtils.broadcastVideoClick(activity, adapter.getVideos(), position);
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

	
	private void loadRelatedVideos(){
		// This runs only after initViews. If setVideo calls it before the view exists, only the
		// video is stored. Any running load is cancelled so an older result cannot replace the
		// newer one, and no next page starts until this load has finished.
		if (initialized) {
			Log.e("RelatedFragment", "searchVideoById()---> : ");
			progressBar.setVisibility(View.VISIBLE);
			if (loadTask != null) {
				loadTask.cancel();
			}
			loading = true;

			loadTask = new BackgroundTask(activity) {
				ArrayList<VideoObject> loaded;
				@Override
				protected void doInBackground() {									
					loaded = repository.getRelatedVideos(video.getVideoId());
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					// The new result replaces the list outright, dropping any pages appended for
					// an earlier video.
					videos = loaded;
					loading = false;
					progressBar.setVisibility(View.GONE);
					adapter.setVideos(videos);

					if (videos.size() > 0) {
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
		if (loadTask != null) {
			loadTask.cancel();
		}
		
		loadTask = new BackgroundTask(activity){
			ArrayList<VideoObject> newVideos = new ArrayList<VideoObject>();
			@Override
			protected void doInBackground() {				
				// getNextRelatedVideos takes no video id, so which page comes back depends on
				// state kept inside the repository.
				newVideos = repository.getNextRelatedVideos();
			}
			
			@Override
			protected void onPostExecute() {
				super.onPostExecute();
								
				loading = false;
				// Removes the trailing placeholder; after removal, its index equals the new size
				// passed to notifyItemRemoved.
				videos.remove(videos.size() - 1);		        		        
		        adapter.notifyItemRemoved(videos.size());
		       
		        adapter.addVideos(newVideos);
			}		
		};		
		
		loadTask.start();
	}

	BackgroundTask loadTask;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel();
		}
	}

	/**
	 * Can be called for each new video. Every call after the view exists replaces the list with
	 * that video's related videos.
	 */
	public void setVideo(VideoObject video) {
		this.video = video;
		loadRelatedVideos();
	}
}
