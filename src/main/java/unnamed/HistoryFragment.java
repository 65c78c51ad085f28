/*
 * Shows the videos from the user's watch history in a vertical list and reloads it on demand.
 * onCreateView wires the views, starts a load through VideoRepository.getHistory and registers for
 * the history refresh broadcast. Each refresh reruns the same load and cancels any load still
 * running. The finished load's list goes to HistoryAdapter and decides whether the empty view is
 * visible. Row taps go to AppUtils.broadcastVideoClick, and swipes go to a SwipeDeleteCallback
 * wrapping the adapter.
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
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {

    private Activity activity;
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private VideoRepository videoStore;
    /**
     * Field that the current load overwrites; reloadVideos resets it to an empty list before each
     * new task.
     */
    private ArrayList<VideoObject> videos;
    private ProgressBar progressBar;
    /**
     * Package-private reference to the newest load, held so a later refresh can cancel it.
     */
    BackgroundTask loadTask;
    private ItemTouchHelper touchHelper;
    private View emptyView;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.history_fragment, container, false);
        activity = getActivity();

        // Must exist before reloadVideos, whose background step calls getHistory on it.
        videoStore = new VideoRepository(activity);

        initViews(rootView);
        // Runs after initViews because the load touches progressBar, adapter and emptyView.
        reloadVideos();
        // Registered after the views exist, so no refresh can reach reloadVideos while its fields
        // are still unset.
        registerRefreshReceiver();
        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HistoryAdapter(activity);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new HistoryAdapter.OnHistoryClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Hands over the whole list currently in the adapter together with the tapped
                // position.
                AppUtils.broadcastVideoClick(activity, adapter.getVideos(), position);
            }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        emptyView = rootView.findViewById(R.id.view_empty);
        emptyText = (TextView) rootView.findViewById(R.id.txt_empty);
        emptyText.setText("No Video");

        // The callback is built on the adapter that backs this list, and the helper attaches it so
        // swipes on rows reach it.
        SwipeDeleteCallback callback = new SwipeDeleteCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    private void reloadVideos() {
        // Cancel a load that is still running before starting a new one
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }

        videos = new ArrayList<VideoObject>();
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                videos = videoStore.getHistory();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                adapter.setVideos(videos);
                // For example, an empty history shows the empty view with "No Video", while five
                // entries hide it and show the list.
                if (videos.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        };
        loadTask.start();
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action must equal the one in registerRefreshReceiver and the one senders use;
            // any other action leaves the list unchanged.
            if (intent.getAction().equals("action.ACTION_REFRESH_HISTORY")) {
                reloadVideos();
            }
        }
    };

    private void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.ACTION_REFRESH_HISTORY");
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering throws if the receiver was never registered; the catch prints the
            // error so super.onDestroy still runs.
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
