/*
 * Builds a discover screen of five sections, each with its own RecyclerView, adapter and one-shot
 * load. Top charts and popular playlists come from bundled JSON assets, artists from JSON kept in
 * AppPreferences, live videos from ids in AppPreferences expanded through CommentRepository, and
 * genres from CommentRepository. initViews sets up every section, applies the theme colors, and
 * registers a receiver that reapplies them on a style-change broadcast. The full-screen progress
 * view is hidden through uiHandler only after both the top-charts load and the artists load report
 * back. Genre and live results are also kept as JSON strings for the "more" screens they open.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.zenletra.musical.R;
import com.zenletra.musical.model.ChannelObject;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.model.VideoObject;
import com.zenletra.musical.ui.ArtistActivity;
import com.zenletra.musical.ui.GenresActivity;
import com.zenletra.musical.ui.LiveVideoActivity;
import com.zenletra.musical.ui.PlaylistByChannelIdActivity;
import com.zenletra.musical.ui.VideoByArtistsActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private Activity activity;
    private AppPreferences appPreferences;
    /**
     * Source of the genre list and of the full live video details on this screen.
     */
    private CommentRepository contentLoader;

    /**
     * Gson copy of the last loaded genres, passed to GenresActivity; it stays null until
     * loadGenres has run its background step, so an early tap on "more" sends a null extra.
     */
    private String genresJson = null;
    private ArrayList<ChannelObject> genres;
    private GenreAdapter genresAdapter;
    private ProgressBar genresProgress;
    private CardView genresMoreButton;

    /**
     * Gson copy of the loaded live videos for LiveVideoActivity; it is set only in the live load's
     * onPostExecute and is null before that.
     */
    private String livesJson = null;
    private ArrayList<VideoObject> liveVideos;
    private LiveAdapter liveAdapter;
    private CardView liveMoreButton;

    private ArrayList<MediaItem> popularItems;
    private PopularAdapter popularAdapter;

    private ArrayList<MediaItem> artistItems;
    private ArtistsAdapter artistsAdapter;
    private CardView artistsMoreButton;

    private ArrayList<MediaItem> topChartItems;
    private TopChartsAdapter topChartsAdapter;

    /**
     * Covers the screen from initViews until uiHandler sees both topChartsLoaded and
     * artistsLoaded.
     */
    private View progressView;

    /**
     * Set true in the matching load's onPostExecute and never reset; uiHandler hides progressView
     * only when both flags are true.
     */
    private boolean topChartsLoaded;
    private boolean artistsLoaded;

    /**
     * Reapplies the theme colors whenever a style-change broadcast arrives while this receiver is
     * registered.
     */
    private BroadcastReceiver colorChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.INTENT_CHANGE_COLOR_STYLE")) {
                applyColorStyle();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_fragment_discover, container, false);
        initViews(rootView);
        return rootView;
    }

    protected void initViews(View view) {
        activity = getActivity();
        contentLoader = new CommentRepository(activity);
        appPreferences = new AppPreferences(activity);

        progressView = view.findViewById(R.id.view_progress);
        // Made visible before any load starts; only uiHandler hides it again.
        progressView.setVisibility(View.VISIBLE);

        setupTopCharts(view);
        setupArtists(view);
        setupPopular(view);
        setupLiveVideos(view);
        setupGenres(view);
        // Runs after every setup method, because it colors the three "more" buttons those methods
        // look up; called earlier, it would reach null fields.
        applyColorStyle();
        // Registered after the buttons that applyColorStyle colors are assigned, so a style
        // broadcast always finds them.
        registerColorReceiver();
    }

    /**
     * Reads the current ThemeColors on each call, so a later broadcast applies whatever colors
     * AppPreferences holds at that time.
     */
    public void applyColorStyle() {
        ThemeColors colors = appPreferences.getThemeColors();
        genresMoreButton.setCardBackgroundColor(colors.getPrimaryColor());
        liveMoreButton.setCardBackgroundColor(colors.getPrimaryColor());
        artistsMoreButton.setCardBackgroundColor(colors.getPrimaryColor());
    }

    private void setupGenres(View rootView) {
        RecyclerView genresRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_genres);
        genresRecyclerView.setHasFixedSize(true);
        genresRecyclerView.setNestedScrollingEnabled(false);
        // Three columns: for example, seven genres fill two full rows and one cell of a third row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 3);
        genresRecyclerView.setLayoutManager(layoutManager);
        genresAdapter = new GenreAdapter(activity);
        genresRecyclerView.setAdapter(genresAdapter);
        genresAdapter.setOnItemClickListener(new GenreAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Opens the channel's playlists, passing its id and title under the keys
                // "channelId" and "channelName".
                ChannelObject channel = genresAdapter.getChannels().get(position);
                Intent intent = new Intent(activity, PlaylistByChannelIdActivity.class);
                intent.putExtra("channelId", channel.getChannelId());
                intent.putExtra("channelName", channel.getTitle());
                startActivity(intent);
            }
        });

        genresProgress = (ProgressBar) rootView.findViewById(R.id.progressbar_genres);

        genresMoreButton = (CardView) rootView.findViewById(R.id.btn_more_genres);
        genresMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGenres();
            }
        });

        // Stays hidden until the genre load returns at least one channel.
        genresMoreButton.setVisibility(View.GONE);
        loadGenres();
    }

    /**
     * Passes the serialized genre list under the key "jsonGenres".
     */
    private void openGenres() {
        Intent intent = new Intent(getActivity(), GenresActivity.class);
        intent.putExtra("jsonGenres", genresJson);
        getActivity().startActivity(intent);
    }

    /**
     * genres starts as an empty list; the background step replaces it with the repository's
     * result.
     */
    private void loadGenres() {
        genres = new ArrayList<>();
        BackgroundTask task = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                genres = contentLoader.getGenres();
                // Serialized in the same step, so genresJson matches exactly the list that
                // onPostExecute gives the adapter.
                saveGenresJson(genres);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                genresAdapter.setChannels(genres);
                genresProgress.setVisibility(View.GONE);
                if (genres.size() > 0) {
                    genresMoreButton.setVisibility(View.VISIBLE);
                } else {
                    genresMoreButton.setVisibility(View.GONE);
                }
            }
        };
        task.start();
    }

    private void saveGenresJson(ArrayList<ChannelObject> genres) {
        Gson gson = new Gson();
        genresJson = gson.toJson(genres);
    }

    private void setupLiveVideos(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_live);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // Horizontal, non-reversed layout: live videos scroll sideways in a single row.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        liveAdapter = new LiveAdapter(activity);
        recyclerView.setAdapter(liveAdapter);
        liveAdapter.setOnItemClickListener(new LiveAdapter.OnLiveClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AppUtils.broadcastVideoClick(activity, liveAdapter.getVideos(), position);
            }
        });

        liveMoreButton = (CardView) rootView.findViewById(R.id.btn_more_live);
        liveMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLiveVideos();
            }
        });

        // This section has no progress bar or empty state; the adapter simply receives whatever
        // list the load produces.
        loadLiveVideos();
    }

    /**
     * Passes the serialized live list under the key "jsonLives".
     */
    private void openLiveVideos() {
        Intent intent = new Intent(getActivity(), LiveVideoActivity.class);
        intent.putExtra("jsonLives", livesJson);
        getActivity().startActivity(intent);
    }

    private void loadLiveVideos() {
        liveVideos = new ArrayList<>();
        BackgroundTask task = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                // Builds VideoObjects that carry only ids from the preferences, and asks
                // contentLoader to return them with full details.
                liveVideos = contentLoader.getVideoDetails(parseVideoIds());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                liveAdapter.setVideos(liveVideos);
                // Serialized only after the adapter has the list, so the "more" screen gets the
                // same videos shown here.
                saveLivesJson(liveVideos);
            }
        };
        task.start();
    }

    // Live video ids are stored as one ';'-separated string
    private ArrayList<VideoObject> parseVideoIds() {
        // Each piece becomes a VideoObject carrying only its id: "a1;b2" yields two objects with
        // ids "a1" and "b2". String.split drops trailing empty pieces, so "a1;b2;" also yields
        // two.
        ArrayList<VideoObject> videos = new ArrayList<>();
        String ids = appPreferences.getLiveVideoIds();
        String[] videoIds = ids.split(";");
        for (int i = 0; i < videoIds.length; i++) {
            VideoObject video = new VideoObject();
            video.setVideoId(videoIds[i]);
            videos.add(video);
        }
        return videos;
    }

    private void saveLivesJson(ArrayList<VideoObject> videos) {
        Gson gson = new Gson();
        livesJson = gson.toJson(videos);
    }

    private void setupPopular(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_popular);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        popularAdapter = new PopularAdapter(activity);
        recyclerView.setAdapter(popularAdapter);
        popularAdapter.setOnItemClickListener(new PopularAdapter.OnPopularClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Turns the tapped asset entry into a PlaylistObject, with its id, image and name
                // placed into channel name, channel id and title, and lets AppUtils.openPlaylist
                // open it.
                MediaItem item = popularAdapter.getItems().get(position);
                PlaylistObject playlist = new PlaylistObject();
                playlist.setChannelName(item.getId());
                playlist.setChannelId(item.getImage());
                playlist.setTitle(item.getName());
                AppUtils.openPlaylist(activity, playlist);
            }
        });

        loadPopular();
    }

    /**
     * Fills popularItems in the background step and gives the list to the adapter afterwards;
     * unlike top charts, this load does not affect the progress view.
     */
    private void loadPopular() {
        popularItems = new ArrayList<>();
        BackgroundTask task = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                popularItems = readPopularJson();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                popularAdapter.setItems(popularItems);
            }
        };
        task.start();
    }

    /**
     * Expects an object whose "top" array holds entries with string fields "id", "name" and
     * "image". A missing or empty asset returns an empty list. Parsing stops at the first bad
     * entry but keeps the earlier ones: if the third entry lacks "image", getString throws and the
     * first two are returned.
     */
    private ArrayList<MediaItem> readPopularJson() {
        ArrayList<MediaItem> items = new ArrayList<>();

        String json = AppUtils.readAssetText("popular.json", activity);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("top");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String id = item.getString("id");
                    String name = item.getString("name");
                    String imageUrl = item.getString("image");

                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setId(id);
                    mediaItem.setName(name);
                    mediaItem.setImage(imageUrl);
                    items.add(mediaItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    private void setupArtists(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_artists);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        artistsAdapter = new ArtistsAdapter(activity);
        recyclerView.setAdapter(artistsAdapter);
        artistsAdapter.setOnItemClickListener(new ArtistsAdapter.OnArtistClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(activity, VideoByArtistsActivity.class);
                // Only the artist's name is passed, under the key "artists"; the image is not
                // sent.
                intent.putExtra("artists", artistsAdapter.getItems().get(position).getName());
                activity.startActivity(intent);
            }
        });

        artistsMoreButton = (CardView) rootView.findViewById(R.id.btn_more_artists);
        artistsMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openArtists();
            }
        });

        loadArtists();
    }

    /**
     * Opens the full artist screen with no extras, unlike the genre and live "more" buttons.
     */
    public void openArtists() {
        Intent intent = new Intent(getActivity(), ArtistActivity.class);
        activity.startActivity(intent);
    }

    private void loadArtists() {
        artistItems = new ArrayList<>();
        BackgroundTask task = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                artistItems = readArtistsJson();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // The flag is set before notifyLoaded, so the message sent here finds it true when
                // uiHandler handles it.
                artistsLoaded = true;
                notifyLoaded(1);
                artistsAdapter.setItems(artistItems);
            }
        };
        task.start();
    }

    /**
     * Unlike the asset readers, expects a top-level JSON array from AppPreferences with only
     * "name" and "image", so the items have no id. Empty or missing JSON gives an empty list; a
     * bad entry ends parsing and keeps the items read before it.
     */
    private ArrayList<MediaItem> readArtistsJson() {
        ArrayList<MediaItem> items = new ArrayList<>();
        String json = appPreferences.getArtistsJson();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String name = item.getString("name");
                    String imageUrl = item.getString("image");

                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setName(name);
                    mediaItem.setImage(imageUrl);
                    items.add(mediaItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    private void setupTopCharts(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_top_chart);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // One horizontal row, like the live section.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        topChartsAdapter = new TopChartsAdapter(activity);
        recyclerView.setAdapter(topChartsAdapter);
        topChartsAdapter.setOnItemClickListener(new TopChartsAdapter.OnTopChartClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                MediaItem item = topChartsAdapter.getItems().get(position);
                PlaylistObject playlist = new PlaylistObject();
                playlist.setChannelName(item.getId());
                playlist.setChannelId(item.getImage());
                playlist.setTitle(item.getName());
                AppUtils.openPlaylist(activity, playlist);
            }
        });

        loadTopCharts();
    }

    private void loadTopCharts() {
        topChartItems = new ArrayList<>();
        BackgroundTask task = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                topChartItems = readTopChartsJson();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Same pattern as loadArtists: flag first, then notifyLoaded(1), so whichever of
                // the two loads finishes second causes the progress view to be hidden.
                topChartsLoaded = true;
                notifyLoaded(1);
                topChartsAdapter.setItems(topChartItems);
            }
        };
        task.start();
    }

    /**
     * Same format and failure handling as readPopularJson, but reads top_charts.json.
     */
    private ArrayList<MediaItem> readTopChartsJson() {
        ArrayList<MediaItem> items = new ArrayList<>();

        String json = AppUtils.readAssetText("top_charts.json", activity);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("top");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    String id = item.getString("id");
                    String name = item.getString("name");
                    String imageUrl = item.getString("image");

                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setId(id);
                    mediaItem.setName(name);
                    mediaItem.setImage(imageUrl);
                    items.add(mediaItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    private void registerColorReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // This action string must match the one colorChangeReceiver checks and the one
        // style-change senders broadcast.
        intentFilter.addAction("action.INTENT_CHANGE_COLOR_STYLE");
        activity.registerReceiver(colorChangeReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerColorReceiver in initViews; activity is the context stored there, so
        // the receiver is unregistered from the same context.
        activity.unregisterReceiver(colorChangeReceiver);
    }

    // Hides the loading view once both top charts and artists have loaded
    final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Reads the index under "message1", the key notifyLoaded writes; only the value 1
            // triggers the check.
            Bundle data = msg.getData();
            int message = data.getInt("message1");

            if (message == 1) {
                // Trace: if top charts finish first, the first message sees (true, false) and does
                // nothing; when artists finish, the second sees (true, true) and hides
                // progressView.
                if (topChartsLoaded && artistsLoaded) {
                    progressView.setVisibility(View.GONE);
                }
            }

            // Returning false lets the Handler's own handleMessage run after this callback as
            // well.
            return false;
        }
    });

    public void notifyLoaded(int index) {
        // Wraps the index in a Bundle and queues it on uiHandler, which uses the looper of the
        // thread that constructed this fragment; both loaders pass 1.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("message1", index);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }

    public boolean isAvailable() {
        return true;
    }
}
