/*
 * Runs a keyword video search in the background and shows the results in a list. A progress bar
 * shows while the first page loads, and an empty view appears when nothing comes back. Scrolling
 * near the end calls loadMore, which appends a null placeholder row, fetches the next page, then
 * removes the placeholder and appends the new videos. Only one BackgroundTask is tracked in
 * loadTask: starting another cancels the previous one, and onDestroy cancels the last.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

/**
 * The search page's "Video" tab: videos matching the keyword, with more pages loaded on scroll.
 * A keyword given before the view exists is kept and searched once the view is ready.
 */
public class VideoTabFragment extends Fragment {
    private RecyclerView recyclerView;
    private VideoAdapter2 adapter;
    private CommentRepository repository;
    private ProgressBar progressBar;
    private View emptyView;
    private Activity activity;
    private ArrayList<VideoObject> videos;
    /**
     * Stays false until initViews has wired the views that search touches. Until then, search only
     * stores the keyword.
     */
    private boolean ready = false;
    private String keyword = "";
    BackgroundTask loadTask;
    /**
     * How many rows from the end trigger the next page. For example, with 20 items and the last
     * visible row at position 15, 20 <= 15 + 5 starts a load.
     */
    private int threshold = 5;
    /**
     * Set before loadMore and cleared in each task's onPostExecute, so further scroll events don't
     * start another page load while one is pending.
     */
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycleview_layout, container, false);
        initViews(view);
        return view;
    }

    protected void initViews(View view) {
        activity = getActivity();
        repository = new CommentRepository(activity);
        videos = new ArrayList<VideoObject>();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll event checks this, so the guard on loading is what keeps it to one
                // request at a time.
                if (!loading && layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + threshold) {
                    loading = true;
                    loadMore();
                }
            }
        });
        adapter = new VideoAdapter2(activity);
        adapter.setOnItemClickListener(new VideoAdapter2.VideoItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the adapter's whole list and the tapped index.
                AppUtils.broadcastVideoClick(activity, adapter.getVideos(), position);
            }
        });
        recyclerView.setAdapter(adapter);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        emptyView = view.findViewById(R.id.view_empty);
        emptyView.setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.txt_empty)).setText("No result");
        ready = true;
        // Replays a keyword given before the view existed. An empty keyword does nothing.
        search(keyword);
    }

    public void search(final String query) {
        this.keyword = query;
        // An empty query only stores the keyword, and the current results stay on screen.
        if (!ready || TextUtils.isEmpty(query))
            return;
        // Cancels the tracked task, whether it is a search or a page load, so only the newest task
        // is held.
        if (loadTask != null) loadTask.cancel();
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                // Replaces the videos list, so later loadMore calls add their placeholder to these
                // new results.
                videos = repository.getVideosByArtist(query);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loading = false;
                adapter.setVideos(videos);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The empty view shows only when the search returned zero videos.
                emptyView.setVisibility(videos.size() > 0 ? View.GONE : View.VISIBLE);
            }
        };
        loadTask.start();
    }

    private void loadMore() {
        // Returns when the repository has no next page token, so no placeholder is added.
        if (repository.getNextPageToken() == null) return;
        if (loadTask != null) loadTask.cancel();
        // A null entry serves as the placeholder row at the end. The insert is posted because
        // RecyclerView does not allow adapter changes inside a scroll callback.
        videos.add(null);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemInserted(videos.size() - 1);
            }
        });
        loadTask = new BackgroundTask(activity) {
            ArrayList<VideoObject> loaded = new ArrayList<VideoObject>();

            @Override
            protected void doInBackground() {
                loaded = repository.loadMoreVideos();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loading = false;
                // Takes the placeholder off the end. videos.size() after removal is its old index:
                // for example, 21 entries with the placeholder at 20 become 20, and index 20 is
                // reported as removed.
                videos.remove(videos.size() - 1);
                adapter.notifyItemRemoved(videos.size());
                // The new page is appended after the existing rows.
                adapter.addVideos(loaded);
            }
        };
        loadTask.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the last tracked task when the fragment is destroyed.
        if (loadTask != null) loadTask.cancel();
    }
}
