/*
 * Shows the details of one video, taken from the fragment's arguments or handed in later through
 * setVideo. The full details are fetched on a BackgroundTask, and six text views are filled when
 * they arrive. onCreateView must run first: it binds the views and sets initialized, and until
 * then loadInformation returns at once. So a setVideo call made before the view exists only stores
 * the video, and onCreateView then replaces it with the arguments' video whenever arguments were
 * set. Each load cancels the task before it, and onDestroy cancels the last one.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.model.VideoObject;

/**
 * VideoInfoActivity's "Information" tab: the details of one video, fetched again from the
 * repository because a parcelled VideoObject loses them. The fields carry the same data as in the
 * player's Info tab: timestamp is the view count, viewCount the likes, category the description
 * and date the publish date.
 */
public class InformationFragment extends Fragment {

    private Activity activity;
    private VideoObject video;
    private CommentRepository repository;
    private BackgroundTask loadTask;
    /**
     * False until onCreateView has bound every view, so loadInformation never touches a null view.
     */
    private boolean initialized = false;

    private ProgressBar progressBar;
    private TextView titleText;
    private TextView viewsText;
    private TextView likesText;
    private TextView channelText;
    private TextView dateText;
    private TextView informationText;

    public static InformationFragment newInstance(VideoObject video) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("object", video);
        InformationFragment fragment = new InformationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View view = inflater.inflate(R.layout.information_fragment, parent, false);
        activity = getActivity();
        if (getArguments() != null) {
            video = getArguments().getParcelable("object");
        }
        repository = new CommentRepository(activity);

        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_info);
        titleText = (TextView) view.findViewById(R.id.txt_name);
        viewsText = (TextView) view.findViewById(R.id.txt_view);
        likesText = (TextView) view.findViewById(R.id.txt_likes);
        channelText = (TextView) view.findViewById(R.id.txt_channel);
        dateText = (TextView) view.findViewById(R.id.txt_date_added);
        informationText = (TextView) view.findViewById(R.id.txt_information);
        initialized = true;

        loadInformation();
        return view;
    }

    private void loadInformation() {
        // No video yet, or views not bound: nothing to load and the progress bar stays as it is.
        if (!initialized || video == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        if (loadTask != null) {
            loadTask.cancel();
        }
        // The video is fixed in a final local, so the background fetch asks for this video even if
        // setVideo changes the field while it runs.
        final VideoObject requested = video;
        loadTask = new BackgroundTask(activity) {
            VideoObject info;

            @Override
            protected void doInBackground() {
                info = repository.fetchVideoInfo(activity, requested);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                // A failed fetch gives null: only the progress bar is hidden, and the texts keep
                // whatever they showed before.
                if (info != null) {
                    showInformation(info);
                }
            }
        };
        loadTask.start();
    }

    private void showInformation(VideoObject info) {
        titleText.setText(info.getTitle());
        viewsText.setText("Views : " + AppUtils.formatCompactCount(info.getTimestamp()));
        likesText.setText(AppUtils.formatCompactCount(info.getViewCount()) + " likes");
        channelText.setText(info.getChannelTitle());
        dateText.setText(info.getDate());
        informationText.setText(info.getCategory());
    }

    public void setVideo(VideoObject video) {
        this.video = video;
        loadInformation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fetch may still be running when the fragment goes away.
        if (loadTask != null) {
            loadTask.cancel();
        }
    }
}
