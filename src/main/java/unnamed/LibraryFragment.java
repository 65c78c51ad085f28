/*
 * Shows a fixed menu list whose taps open a search, open the playlist or subscription screens, or
 * ask for sign-in or sign-out through app-wide broadcasts. onCreateView captures the host activity
 * and preferences, builds the list through initViews, then registers a receiver that redraws the
 * menu when list data or login state changes. The receiver registered there is removed in
 * onDestroy, so the two calls form a pair across the fragment's life.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.ui.MyPlaylistYoutubeActivity;
import com.zenletra.musical.ui.SubscribeActivity;
import com.zenletra.musical.ui.VideoYoutubeActivity;

public class LibraryFragment extends Fragment {
    private RecyclerView recyclerView;
    private LibraryMenuAdapter adapter;
    private ProgressBar progressBar;
    private View emptyView;
    private TextView emptyText;
    private Activity activity;
    private View rootView;
    private AppPreferences session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.history_fragment,
                container, false);
        // activity and session must be set before initViews, because the layout manager and
        // adapter are built from activity and the click handler reads session on every tap.
        activity = getActivity();
        session = new AppPreferences(activity);
        initViews(view);
        registerAccountReceiver();
        return view;
    }


    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new LibraryMenuAdapter(activity);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new LibraryMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The item's text is read for every position, although only positions 0 to 2 use
                // it; the item at that position must be non-null or toString throws.
                String keyword = adapter.getItem(position).toString();

                if (!session.isLoggedIn()) {
                    session.setLoggedIn(false);
                }
                // Every case checks login first: while signed out, any of positions 0 to 5 sends
                // the sign-in broadcast instead of acting. Signed in, 0 to 2 search with the
                // item's text, 3 and 4 open their activities, and 5 sends the sign-out broadcast;
                // other positions do nothing. For example, tapping row 1 while signed in calls
                // openSearch with row 1's text.
                switch (position) {
                    case 0:
                        if (!session.isLoggedIn()) {
                            activity.sendBroadcast(new Intent("action.floating.music.signin.account"));
                        } else {
                            openSearch(keyword);
                        }
                        break;
                    case 1:
                        if (!session.isLoggedIn()) {
                            activity.sendBroadcast(new Intent("action.floating.music.signin.account"));
                        } else {
                            openSearch(keyword);
                        }
                        break;
                    case 2:
                        if (!session.isLoggedIn()) {
                            activity.sendBroadcast(new Intent("action.floating.music.signin.account"));
                        } else {
                            openSearch(keyword);
                        }
                        break;
                    case 3:
                        if (!session.isLoggedIn()) {
                            activity.sendBroadcast(new Intent("action.floating.music.signin.account"));
                        } else {
                            Intent intent = new Intent(getActivity(), MyPlaylistYoutubeActivity.class);
                            getActivity().startActivity(intent);
                        }
                        break;
                    case 4:
                        if (!session.isLoggedIn()) {
                            activity.sendBroadcast(new Intent("action.floating.music.signin.account"));
                        } else {
                            Intent intent = new Intent(getActivity(), SubscribeActivity.class);
                            getActivity().startActivity(intent);
                        }
                        break;
                    case 5:
                        if (!session.isLoggedIn()) {
                            activity.sendBroadcast(new Intent("action.floating.music.signin.account"));
                        } else {
                            activity.sendBroadcast(new Intent("action.floating.music.signout.account"));
                        }
                        break;
                }
            }
        });

        // The progress bar and empty view start hidden and the empty text blank; nothing in this
        // class shows them again.
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);
        rootView = view.findViewById(R.id.view_root);
        emptyView = view.findViewById(R.id.view_empty);
        emptyView.setVisibility(View.GONE);
        emptyText = (TextView) view.findViewById(R.id.txt_empty);
        emptyText.setText("");
    }

    /**
     * Passes the keyword under the "keyword" extra to the search activity; getActivity() must be
     * non-null, so this works only while the fragment is attached.
     */
    public void openSearch(String keyword) {
        Intent intent = new Intent(getActivity(), VideoYoutubeActivity.class);
        intent.putExtra("keyword", keyword);
        getActivity().startActivity(intent);
    }

    /**
     * All three actions end in the same adapter refresh, so a login, a logout or a list-data
     * change redraws the menu rows without rebuilding the adapter.
     */
    private void registerAccountReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.floating.music.set.data.list.manager");
        intentFilter.addAction("action.floating.music.logout.account.success");
        intentFilter.addAction("action.floating.music.login.success");
        getActivity().registerReceiver(accountReceiver, intentFilter);
    }

    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("action.floating.music.set.data.list.manager".equals(action)) {
                adapter.notifyDataSetChanged();

            } else if ("action.floating.music.logout.account.success".equals(action)) {
                adapter.notifyDataSetChanged();

            } else if ("action.floating.music.login.success".equals(action)) {
                adapter.notifyDataSetChanged();

            }
        }
    };

    @Override
    public void onDestroy() {
        // The unregister is wrapped so that a failure, such as the receiver not being registered
        // or the activity already being gone, is only printed and super.onDestroy still runs.
        try {
            getActivity().unregisterReceiver(accountReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
}
