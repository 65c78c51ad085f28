package unnamed;

import android.content.Context;

import com.zenletra.musical.model.ChannelObject;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.model.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's public YouTube data (Data API v3 with the API key): search, related videos, video
 * details, a channel's playlists, a playlist's videos, comments, genres and query suggestions.
 * Each list keeps its own page token, so its next page follows on; getNextPageToken and
 * getTotalCount tell about the list loaded last. A failed request gives an empty list.
 *
 * Fields as the screens read them. Video rows: author = channel title, date = publish date, timestamp and
 * viewCount = views, type and duration = length in ms, publishedAt and thumbnailUrl = thumbnail,
 * status = live flag, channelId = channel id. Playlists: channelName = playlist id, channelId =
 * thumbnail. Channels: url = avatar.
 */
public class CommentRepository {

    private static final int PAGE_SIZE = 20;
    private static final int COMMENT_PAGE_SIZE = 24;
    /** The Music guide category, whose channels are the genres. */
    private static final String GENRE_CATEGORY = "GCTXVzaWM";
    private static final Pattern ISO_DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private final AppPreferences prefs;
    private final boolean signedIn;
    private final HttpRequester http = new HttpRequester();
    private final HashMap<String, String> queries = new HashMap<>();
    private final HashMap<String, String> pageTokens = new HashMap<>();
    private String nextPageToken;
    private int totalCount;
    private int resultsPerPage;

    public CommentRepository(Context context) {
        this(context, false);
    }

    /** signedIn: requests carry the user's access token instead of the API key. */
    CommentRepository(Context context, boolean signedIn) {
        this.prefs = new AppPreferences(context);
        this.signedIn = signedIn;
    }

    public static List<SuggestionItem> getSuggestions(String query) {
        List<SuggestionItem> suggestions = new ArrayList<>();
        String text = new HttpRequester().send("GET", ApiConstants.SUGGEST_URL + "?client=firefox&ds=yt&q=" + HttpRequester.encode(query), null, null, null);
        try {
            JSONArray words = new JSONArray(text).getJSONArray(1);
            for (int i = 0; i < words.length(); i++) suggestions.add(new SuggestionItem(words.getString(i)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return suggestions;
    }

    public ArrayList<VideoObject> getVideosByArtist(String artist) {
        return videos(firstPage("videos", "search?part=id&type=video&maxResults=" + PAGE_SIZE + "&q=" + HttpRequester.encode(artist)));
    }

    public ArrayList<VideoObject> getVideosByPlaylistId(String playlistId) {
        return videos(firstPage("videos", "playlistItems?part=contentDetails&maxResults=" + PAGE_SIZE + "&playlistId=" + HttpRequester.encode(playlistId)));
    }

    /** The next page of the videos that getVideosByArtist or getVideosByPlaylistId listed. */
    public ArrayList<VideoObject> loadMoreVideos() {
        return videos(nextPage("videos"));
    }

    public ArrayList<VideoObject> getRelatedVideos(String videoId) {
        return videos(firstPage("related", "search?part=id&type=video&maxResults=" + PAGE_SIZE + "&relatedToVideoId=" + HttpRequester.encode(videoId)));
    }

    public ArrayList<VideoObject> getNextRelatedVideos() {
        return videos(nextPage("related"));
    }

    /** Full details of the given videos (only their ids are read), in the same order. */
    public ArrayList<VideoObject> getVideoDetails(ArrayList<VideoObject> videos) {
        StringBuilder ids = new StringBuilder();
        for (VideoObject video : videos) ids.append(ids.length() > 0 ? "," : "").append(video.getVideoId());
        return details(ids.toString());
    }

    /**
     * The player's info tab for one video, or null when it can't be had. There publishedAt is the
     * thumbnail, description the channel's avatar, timestamp the views, viewCount the likes,
     * dislikeCount the dislikes, duration the channel's subscribers, category the description,
     * thumbnailUrl the category's name, date the publish date, likeState the like state ("none").
     */
    public VideoObject fetchVideoInfo(Context context, VideoObject video) {
        JSONArray items = items(call("GET", "videos?part=snippet,contentDetails,statistics&id=" + HttpRequester.encode(video.getVideoId()), null));
        if (items.length() == 0) return null;
        JSONObject item = items.optJSONObject(0);
        JSONObject snippet = part(item, "snippet"), statistics = part(item, "statistics");
        VideoObject info = toVideo(item);
        info.setViewCount(statistics.optLong("likeCount"));
        info.setDislikeCount(statistics.optLong("dislikeCount"));
        info.setCategory(snippet.optString("description"));
        JSONObject channel = items(call("GET", "channels?part=snippet,statistics&id=" + HttpRequester.encode(snippet.optString("channelId")), null)).optJSONObject(0);
        if (channel != null) {
            info.setDescription(thumbnail(part(channel, "snippet")));
            info.setDuration(part(channel, "statistics").optLong("subscriberCount"));
        }
        JSONObject category = items(call("GET", "videoCategories?part=snippet&id=" + HttpRequester.encode(snippet.optString("categoryId")), null)).optJSONObject(0);
        info.setThumbnailUrl(category == null ? "" : part(category, "snippet").optString("title"));
        return info;
    }

    public ArrayList<PlaylistObject> getPlaylistsByChannel(String channelId) {
        return playlists(firstPage("playlists", "playlists?part=snippet,contentDetails&maxResults=" + PAGE_SIZE + "&channelId=" + HttpRequester.encode(channelId)));
    }

    /** The next page of the playlists listed last. */
    public ArrayList<PlaylistObject> loadMorePlaylists() {
        return playlists(nextPage("playlists"));
    }

    /** order: "relevance" or "time". */
    public ArrayList<Comment> getComments(String videoId, String order) {
        return comments(firstPage("comments", "commentThreads?part=snippet&textFormat=plainText&maxResults=" + COMMENT_PAGE_SIZE
                + "&order=" + HttpRequester.encode(order) + "&videoId=" + HttpRequester.encode(videoId)));
    }

    public ArrayList<Comment> getMoreComments() {
        return comments(nextPage("comments"));
    }

    public ArrayList<ChannelObject> getGenres() {
        return channels(firstPage("genres", "channels?part=snippet,statistics&maxResults=50&categoryId=" + GENRE_CATEGORY));
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public int getTotalCount() {
        return totalCount;
    }

    int getResultsPerPage() {
        return resultsPerPage;
    }

    /** The API's answer to one request (query: the resource and its parameters), or null. */
    JSONObject call(String method, String query, JSONObject body) {
        String url = ApiConstants.API_BASE + query;
        if (signedIn) return http.requestJson(method, url, prefs.getAccessToken(), body);
        return http.requestJson(method, url + "&key=" + HttpRequester.encode(prefs.getYoutubeApiKey()), null, body);
    }

    /** Loads the first page of a list and remembers its query for the pages after it. */
    JSONArray firstPage(String list, String query) {
        queries.put(list, query);
        return page(list, query);
    }

    JSONArray nextPage(String list) {
        String token = pageTokens.get(list);
        if (token == null) {
            nextPageToken = null;
            return new JSONArray();
        }
        return page(list, queries.get(list) + "&pageToken=" + HttpRequester.encode(token));
    }

    private JSONArray page(String list, String query) {
        JSONObject response = call("GET", query, null);
        nextPageToken = response == null ? null : response.optString("nextPageToken", null);
        pageTokens.put(list, nextPageToken);
        JSONObject pageInfo = part(response, "pageInfo");
        totalCount = pageInfo.optInt("totalResults");
        resultsPerPage = pageInfo.optInt("resultsPerPage");
        return items(response);
    }

    /** Videos for search results, playlist items or video resources, with their details. */
    ArrayList<VideoObject> videos(JSONArray items) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String kind = item.optString("kind");
            if (kind.equals("youtube#video")) return toVideos(items);
            String videoId = kind.equals("youtube#playlistItem") ? part(item, "contentDetails").optString("videoId") : part(item, "id").optString("videoId");
            ids.append(ids.length() > 0 ? "," : "").append(videoId);
        }
        return ids.length() == 0 ? new ArrayList<VideoObject>() : details(ids.toString());
    }

    private ArrayList<VideoObject> details(String ids) {
        return toVideos(items(call("GET", "videos?part=snippet,contentDetails,statistics&id=" + HttpRequester.encode(ids), null)));
    }

    private static ArrayList<VideoObject> toVideos(JSONArray items) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) videos.add(toVideo(items.optJSONObject(i)));
        return videos;
    }

    private static VideoObject toVideo(JSONObject item) {
        JSONObject snippet = part(item, "snippet");
        VideoObject video = new VideoObject();
        video.setVideoId(item.optString("id"));
        video.setTitle(snippet.optString("title"));
        video.setChannelTitle(snippet.optString("channelTitle"));
        video.setAuthor(snippet.optString("channelTitle"));
        video.setChannelId(snippet.optString("channelId"));
        video.setDate(snippet.optString("publishedAt"));
        video.setPublishedAt(thumbnail(snippet));
        video.setThumbnailUrl(thumbnail(snippet));
        video.setStatus(snippet.optString("liveBroadcastContent", "none"));
        long views = part(item, "statistics").optLong("viewCount");
        video.setTimestamp(views);
        video.setViewCount(views);
        long millis = durationMillis(part(item, "contentDetails").optString("duration"));
        video.setType((int) millis);
        video.setDuration(millis);
        return video;
    }

    ArrayList<PlaylistObject> playlists(JSONArray items) {
        ArrayList<PlaylistObject> playlists = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            PlaylistObject playlist = new PlaylistObject();
            playlist.setChannelName(item.optString("id"));
            playlist.setTitle(part(item, "snippet").optString("title"));
            playlist.setChannelId(thumbnail(part(item, "snippet")));
            playlist.setVideoCount(part(item, "contentDetails").optInt("itemCount"));
            playlists.add(playlist);
        }
        return playlists;
    }

    /** Channels from channel resources or from subscriptions (whose resourceId names the channel). */
    ArrayList<ChannelObject> channels(JSONArray items) {
        ArrayList<ChannelObject> channels = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = part(item, "snippet");
            ChannelObject channel = new ChannelObject();
            channel.setChannelId(snippet.has("resourceId") ? part(snippet, "resourceId").optString("channelId") : item.optString("id"));
            channel.setTitle(snippet.optString("title"));
            channel.setUrl(thumbnail(snippet));
            channel.setSubscribers(part(item, "statistics").optLong("subscriberCount"));
            channels.add(channel);
        }
        return channels;
    }

    private static ArrayList<Comment> comments(JSONArray items) {
        ArrayList<Comment> comments = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject comment = part(part(part(items.optJSONObject(i), "snippet"), "topLevelComment"), "snippet");
            comments.add(new Comment(comment.optString("authorDisplayName"), comment.optString("authorProfileImageUrl"), comment.optString("textDisplay")));
        }
        return comments;
    }

    static JSONArray items(JSONObject response) {
        JSONArray items = response == null ? null : response.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    static JSONObject part(JSONObject object, String name) {
        JSONObject part = object == null ? null : object.optJSONObject(name);
        return part == null ? new JSONObject() : part;
    }

    private static String thumbnail(JSONObject snippet) {
        JSONObject thumbnails = part(snippet, "thumbnails");
        for (String size : new String[]{"high", "medium", "default"}) {
            if (thumbnails.has(size)) return part(thumbnails, size).optString("url");
        }
        return "";
    }

    /** An ISO 8601 duration such as PT4M13S, in milliseconds. */
    private static long durationMillis(String duration) {
        Matcher m = ISO_DURATION.matcher(duration);
        if (!m.matches()) return 0;
        long seconds = 0;
        long[] unit = {86400, 3600, 60, 1};
        for (int i = 0; i < 4; i++) {
            if (m.group(i + 1) != null) seconds += Long.parseLong(m.group(i + 1)) * unit[i];
        }
        return seconds * 1000;
    }
}
