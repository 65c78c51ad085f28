/*
 * Lists tracks found for a keyword, fetching the first page on search and further pages as the
 * user scrolls within threshold rows of the end. Each load is a BackgroundTask: doInBackground
 * fetches through TrackSearch, and onPostExecute updates tracks, the adapter and view visibility.
 * search and loadMore share tracks, paging, loadTask and the loading flag. search may run before
 * the views exist; it then only stores the keyword, which initViews replays once ready is set.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.zenletra.musical.model.TrackObject;

import java.util.ArrayList;

public class TrackListFragment extends Fragment {
    private RecyclerView recyclerView;
    private TrackAdapter adapter;
    private ProgressBar progressBar;
    private View emptyView;
    private TextView emptyText;
    private Activity activity;
    private ArrayList<TrackObject> tracks;
    /**
     * Carries the position between pages: search gives it a fresh instance, and loadMore reads
     * hasNextPage from it and hands it to loadNextPage.
     */
    private PagingState paging = new PagingState();
    private boolean ready = false;
    /**
     * Starts empty, so the search call at the end of initViews does nothing until a keyword has
     * been given.
     */
    private String keyword = "";
    BackgroundTask loadTask;
    private int lastVisible;
    private int totalCount;
    private int threshold = 5;
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycleview_layout, container, false);
        initViews(view);
        return view;
    }

    protected void initViews(final View view) {
        activity = getActivity();
        tracks = new ArrayList<TrackObject>();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items, last visible position 15 and threshold 5, 20 <= 20
                // starts loadMore. The loading flag blocks repeat calls until a task's onPostExecute
                // clears it. When loadMore returns because there is no next page, the flag stays
                // set.
                if (!loading && totalCount <= (lastVisible + threshold)) {
                    loading = true;
                    loadMore();
                }
            }
        });
        adapter = new TrackAdapter(activity);
        adapter.setOnItemClickListener(new TrackAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.broadcastTrackClick(activity, position, adapter.getTracks());
            }
        });
        recyclerView.setAdapter(adapter);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        emptyView = view.findViewById(R.id.view_empty);
        emptyView.setVisibility(View.GONE);
        emptyText = (TextView) view.findViewById(R.id.txt_empty);
        emptyText.setText("No result");
        // ready is set only after every view is bound, because search touches the empty view, the
        // list and the progress bar; then any keyword stored by an earlier search call is run.
        ready = true;
        search(keyword);
        registerTrackReceiver();
    }

    public void search(final String query) {
        // The keyword is stored before the guard, so a call made before initViews is replayed
        // there; an empty query returns without clearing the current list.
        this.keyword = query;
        if (!ready || TextUtils.isEmpty(query))
            return;
        // Any running task is cancelled, and paging and tracks are reset, so a new query starts
        // again from its first page.
        if (loadTask != null) loadTask.cancel();
        paging = new PagingState();
        tracks = new ArrayList<TrackObject>();
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                tracks = TrackSearch.search(activity, query, paging);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loading = false;
                adapter.setTracks(tracks);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // An empty result shows the empty view with its "No result" text; any result hides
                // it.
                if (tracks.size() > 0)
                    emptyView.setVisibility(View.GONE);
                else
                    emptyView.setVisibility(View.VISIBLE);
            }
        };
        loadTask.start();
    }

    private void loadMore() {
        if (loadTask != null) loadTask.cancel();
        if (!paging.hasNextPage()) return;
        // null item shows the loading row at the end of the list
        tracks.add(null);
        // The insert notification is posted rather than sent directly, because loadMore is called
        // from onScrolled and RecyclerView rejects adapter change notifications made during a
        // scroll callback. With 20 tracks, the null makes the size 21, so position 20 is reported.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemInserted(tracks.size() - 1);
            }
        });
        loadTask = new BackgroundTask(activity) {
            ArrayList<TrackObject> loaded = new ArrayList<TrackObject>();

            @Override
            protected void doInBackground() {
                loaded = TrackSearch.loadNextPage(activity, paging);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loading = false;
                // Drops the trailing null loading row and reports its old index: with 21 entries,
                // removal leaves 20, which was the null's position. This relies on the null still
                // being last when the task finishes.
                tracks.remove(tracks.size() - 1);
                adapter.notifyItemRemoved(tracks.size());
                adapter.addTracks(loaded);
            }
        };
        loadTask.start();
    }

    private void registerTrackReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.intent.track.current.play");
        getActivity().registerReceiver(trackReceiver, intentFilter);
    }
    private BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.intent.track.current.play")){
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the activity captured in initViews, the same one the receiver was registered on.
        activity.unregisterReceiver(trackReceiver);
    }
}
