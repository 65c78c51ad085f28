/*
 * Shows a video's comments in a scrolling list, fetches further pages as the user nears the end,
 * and posts new comments from a text box. onCreateView reads the video from the arguments, builds
 * the helpers, wires the views, then starts the first load and registers a broadcast receiver.
 * Full loads and page loads share the loadTask field and the loadingMore flag, so only the latest
 * fetch is tracked. A successful post sends a broadcast that this fragment's own receiver answers
 * by reloading the whole list after a one-second pause.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;

public class CommentFragment extends Fragment {

    private RecyclerView recyclerView;
    private ArrayList<Comment> comments;
    private CommentAdapter adapter;
    private CommentRepository repository;
    private CommentPoster poster;
    /**
     * Holds whichever of the full load or page load started last; each method cancels the previous
     * task before replacing it, and onDestroy cancels it.
     */
    BackgroundTask loadTask;
    private ProgressBar progressBar;
    private boolean loadingMore;
    /**
     * Number of rows from the end at which the next page is requested; see the check in
     * onScrolled.
     */
    private int loadThreshold = 5;
    private int totalItemCount;
    private int lastVisiblePosition;
    private AppPreferences prefs;
    private View emptyView;
    private TextView emptyText;
    private Activity activity;
    private VideoObject video;
    /**
     * Set at the end of initViews, and loadComments returns early until then. A setVideo call
     * before the view exists therefore only stores the video.
     */
    private boolean initialized = false;
    private EditText commentInput;
    private ImageView sendButton;
    private ThemeColors theme;
    private InputMethodManager inputMethodManager;

    /**
     * Stores the video under the "object" key, which onCreateView reads back. A fragment built
     * without this factory has no arguments, so video keeps whatever setVideo gave it.
     */
    public static CommentFragment newInstance(VideoObject video) {
        Bundle args = new Bundle();
        args.putParcelable("object", video);
        CommentFragment commentFragment = new CommentFragment();
        commentFragment.setArguments(args);
        return commentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.comment_fragment, container, false);

        activity = getActivity();

        Bundle bundle = getArguments();
        if(bundle != null) {
            video = bundle.getParcelable("object");
        }

        prefs = new AppPreferences(activity);

        repository = new CommentRepository(activity);

        poster = new CommentPoster(activity);

        adapter = new CommentAdapter(activity);

        theme = prefs.getThemeColors();

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        initViews(view);

        // Runs after initViews so that the initialized check in loadComments passes and the views
        // it touches exist.
        loadComments();

        registerCommentReceiver();

        return view;
    }

    protected void initViews(View view) {

        comments = new ArrayList<>();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // For example, with 20 items and the last visible row at position 15, 20 <= 15 + 5
                // holds and a page load starts; at position 14 it does not.
                totalItemCount = manager.getItemCount();
                lastVisiblePosition = manager.findLastVisibleItemPosition();
                if (!loadingMore && totalItemCount <= (lastVisiblePosition + loadThreshold)) {

                    // With no repository or no next-page token there is nothing left to fetch, so
                    // no placeholder row is added and the flag stays clear.
                    if(repository == null) {
                        return;
                    }

                    if(repository.getNextPageToken() == null) {
                        return;
                    }

                    // A null entry marks the loading row at the end of the list; the page-load
                    // callback in loadMoreComments removes it again.
                    comments.add(null);
                    adapter.notifyItemInserted(comments.size() - 1);

                    // Stays true until onPostExecute clears it, so further scroll events do not
                    // start more page loads. loadComments holds it too while the list reloads.
                    loadingMore = true;

                    loadMoreComments();
                }
            }
        });
        adapter.setOnItemClickListener(new CommentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        });
        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        emptyView = view.findViewById(R.id.view_empty);
        emptyView.setVisibility(View.GONE);

        emptyText = (TextView) view.findViewById(R.id.txt_empty);
        emptyText.setText("No result");

        commentInput = (EditText) view.findViewById(R.id.edit_text);
        AppUtils.setCursorColor(commentInput, theme.getPrimaryColor());
        // mutate() gives this EditText its own drawable state, so the colour filter does not carry
        // over to other views sharing the same background drawable.
        commentInput.getBackground().mutate().setColorFilter(theme.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        sendButton = (ImageView) view.findViewById(R.id.btn_send);
        sendButton.setColorFilter(theme.getPrimaryColor());
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String content = commentInput.getText().toString();

                // Empty text only shows a toast; the input is left as it is and nothing is posted.
                if(TextUtils.isEmpty(content)) {
                    Toast.makeText(activity, "Comment can not be empty", Toast.LENGTH_SHORT).show();
                }
                else {
                    postComment(content);
                }

            }
        });

        initialized = true;

    }

    private void loadComments() {

        if(!initialized)
            return;

        progressBar.setVisibility(View.VISIBLE);

        // Any earlier load or page load is cancelled first, so loadTask always refers to the most
        // recent task. No page load starts until this reload has finished.
        if(loadTask != null)
            loadTask.cancel();
        loadingMore = true;

        // Fetches the first page for the current video using the sort order stored in the
        // preferences.
        loadTask = new BackgroundTask(activity) {

            ArrayList<Comment> loaded;

            @Override
            protected void doInBackground() {

                loaded = repository.getComments(video.getVideoId(), prefs.getCommentSort());

            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                // Replaces the list object on the main thread, so the adapter receives the
                // repository's list.
                comments = loaded;
                loadingMore = false;

                progressBar.setVisibility(View.GONE);

                adapter.setComments(comments);

                // The empty view shows only when the reload returned no comments; it is hidden
                // again as soon as a reload returns any.
                if(comments.size() > 0)
                    emptyView.setVisibility(View.GONE);
                else
                    emptyView.setVisibility(View.VISIBLE);
            }
        };

        loadTask.start();

    }

    /**
     * Fetches the next page through the repository, which keeps track of the page position itself;
     * the scroll listener only checks that a next-page token exists before calling this.
     */
    private void loadMoreComments() {

        if(loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundTask(activity) {

            ArrayList<Comment> moreComments = new ArrayList<>();

            @Override
            protected void doInBackground() {

                moreComments = repository.getMoreComments();

            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                loadingMore = false;

                // Removes the null placeholder added by the scroll listener. For example, with 10
                // comments plus the placeholder, size is 11; after removal it is 10, which is the
                // position of the removed row passed to notifyItemRemoved.
                comments.remove(comments.size() - 1);
                adapter.notifyItemRemoved(comments.size());

                // The new page is appended after the existing rows rather than replacing them.
                adapter.addComments(moreComments);

            }
        };

        loadTask.start();

    }

    private void postComment(final String comment) {

        // The input is cleared before the post runs, so the text is not restored if posting fails.
        commentInput.setText("");

        // Force hide keyboard
        inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);

        AppUtils.showToast(activity, "Waiting, Your comments is being post");

        // The success flag is written in doInBackground and read in onPostExecute, which chooses
        // the toast and whether to broadcast.
        BackgroundTask postTask = new BackgroundTask(activity) {
            boolean success = false;
            @Override
            protected void doInBackground() {

                success = poster.postComment(video.getVideoId(), comment);

            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                if(success) {
                    // This broadcast reaches commentReceiver, which triggers a full reload so the
                    // new comment appears.
                    activity.sendBroadcast(new Intent("action.floating.music.add.comment.success"));
                    AppUtils.showToast(activity, "Add comment successed");
                }
                else
                    AppUtils.showToast(activity, "Add comment failed");

            }
        };

        postTask.start();

    }

    /**
     * Cancels any pending load and removes the receiver registered in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(loadTask != null)
            loadTask.cancel();
        activity.unregisterReceiver(commentReceiver);
    }

    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("action.floating.music.add.comment.success")) {

                try {
                    // A one-second pause before reloading; if it is interrupted the stack trace is
                    // printed and the reload still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                loadComments();
            }

        }
    };

    /**
     * Replaces the video and reloads the list for it, provided initViews has already run.
     */
    public void setVideo(VideoObject video) {
        this.video = video;
        loadComments();
    }

    private void registerCommentReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.floating.music.add.comment.success");
        getActivity().registerReceiver(commentReceiver, intentFilter);
    }

}
