/*
 * Builds a vertical list of a channel's videos, starts the first load from onCreateView and loads
 * further pages from a scroll listener. Each load runs as a BackgroundTask that queries
 * CommentRepository off the main thread and then updates the adapter and views in onPostExecute.
 * The loading flag keeps only one load in flight, and onDestroy cancels the last task so its
 * result isn't applied after the fragment is gone.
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
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

/**
 * Lists a channel's uploaded videos, page by page as the user scrolls near the end, and plays the
 * tapped one. The channel comes from the "object" argument set by newInstance.
 */
public class ChannelVideoFragment extends Fragment {
    /**
     * Replaced by the first page's list; a null at its end marks the loading footer while a later
     * page loads.
     */
    private ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
    private VideoAdapter2 adapter;
    private CommentRepository repository;
    private ChannelObject channel;
    private ProgressBar progressBar;
    private View emptyView;
    /**
     * True from the start of a load until its onPostExecute, so scrolling can't start a second
     * page request meanwhile.
     */
    private boolean loading;
    private Activity activity;
    BackgroundTask loadTask;

    public static ChannelVideoFragment newInstance(ChannelObject channel) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("object", channel);
        ChannelVideoFragment fragment = new ChannelVideoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View view = inflater.inflate(R.layout.recycleview_layout, parent, false);
        activity = getActivity();
        channel = getArguments().getParcelable("object");
        repository = new CommentRepository(activity);
        adapter = new VideoAdapter2(activity);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        final LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads more once the last visible row is within five of the end and the
                // repository still has a page token: with 20 rows, last visible index 15 gives 20
                // <= 20, so loading starts.
                if (!loading && manager.getItemCount() <= manager.findLastVisibleItemPosition() + 5
                        && repository.getNextPageToken() != null) {
                    // a null row shows loading until the next page replaces it
                    videos.add(null);
                    adapter.notifyItemInserted(videos.size() - 1);
                    loading = true;
                    loadVideos(false);
                }
            }
        });
        adapter.setOnItemClickListener(new VideoAdapter2.VideoItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.broadcastVideoClick(activity, adapter.getVideos(), position);
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyView = view.findViewById(R.id.view_empty);
        ((TextView) view.findViewById(R.id.txt_empty)).setText("No result");

        // The spinner covers only the first page; later pages show the null footer row instead.
        progressBar.setVisibility(View.VISIBLE);
        loading = true;
        loadVideos(true);
        return view;
    }

    /** A channel's uploads are the playlist whose id is its channel id with UU in place of UC. */
    private void loadVideos(final boolean firstPage) {
        loadTask = new BackgroundTask(activity) {
            ArrayList<VideoObject> page;

            @Override
            protected void doInBackground() {
                // Runs on the worker thread; loadMoreVideos continues the "videos" list that
                // getVideosByPlaylistId started in the same repository.
                page = firstPage
                        ? repository.getVideosByPlaylistId("UU" + AppUtils.toUcChannelId(channel.getChannelId()).substring(2))
                        : repository.loadMoreVideos();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loading = false;
                if (firstPage) {
                    progressBar.setVisibility(View.GONE);
                    videos = page;
                    adapter.setVideos(videos);
                    // The empty view shows only when the first page has no videos, for example
                    // after a failed request.
                    emptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    // Drops the footer before adding the page: with the footer at index 20,
                    // removal leaves size 20, which is the removed position passed to
                    // notifyItemRemoved.
                    videos.remove(videos.size() - 1);
                    adapter.notifyItemRemoved(videos.size());
                    adapter.addVideos(page);
                }
            }
        };
        loadTask.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when no load was started; cancelling keeps a pending onPostExecute from touching
        // the views of a destroyed fragment.
        if (loadTask != null) {
            loadTask.cancel();
        }
    }
}
