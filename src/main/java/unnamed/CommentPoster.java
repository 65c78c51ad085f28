/*
 * Turns user actions and library screens into Data API requests through a CommentRepository built
 * for signed-in calls, then maps the JSON replies with that repository's helpers. List methods
 * come in pairs: the first call stores its query and page token under a list name, and the
 * matching more-call requests the next page of that same list. Write actions build a JSON body,
 * send it with call, and treat a null reply as failure. Rating also updates the video's local like
 * and dislike counts, so the screen can show the change without reloading.
 */
package unnamed;

import android.content.Context;

import com.zenletra.musical.model.ChannelObject;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.model.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The signed-in user's YouTube data and actions (Data API v3 with the stored access token): the
 * library's video lists, playlists and subscriptions, subscribing, rating and commenting. A failed
 * request gives an empty list or false. On a video, channelId carries its channel's id, subscriptionId the
 * user's subscription id for that channel, and likeState the user's rating ("none", "like",
 * "dislike") with viewCount the likes and dislikeCount the dislikes.
 */
public class CommentPoster {

    /**
     * Appended to every first-page query, so each page holds up to 20 results.
     */
    private static final String PAGE = "&maxResults=20";
    /**
     * Asks for the parts toVideo reads, so title, views and length come without a second details
     * request.
     */
    private static final String VIDEO_PARTS = "videos?part=snippet,contentDetails,statistics";

    private final CommentRepository api;

    public CommentPoster(Context context) {
        // True makes every request carry the stored access token rather than the API key.
        api = new CommentRepository(context, true);
    }

    public ArrayList<VideoObject> getWhatToWatchVideos() {
        return api.videos(api.firstPage("videos", VIDEO_PARTS + "&chart=mostPopular" + PAGE));
    }

    public ArrayList<VideoObject> getMoreWhatToWatchVideos() {
        // Every video list here is stored under the repository's "videos" name, so each of these
        // more-calls continues whichever video list loaded last.
        return getMorePlaylistVideos();
    }

    /** The videos of the user's uploads playlist. */
    public ArrayList<VideoObject> getUploadedVideos() {
        // When the reply has no channel, part returns empty objects down the chain, so uploads is
        // null and an empty list comes back without another request.
        JSONObject channel = CommentRepository.items(api.call("GET", "channels?part=contentDetails&mine=true", null)).optJSONObject(0);
        String uploads = CommentRepository.part(CommentRepository.part(channel, "contentDetails"), "relatedPlaylists").optString("uploads", null);
        return uploads == null ? new ArrayList<VideoObject>() : getPlaylistVideos(uploads);
    }

    public ArrayList<VideoObject> getMoreUploadedVideos() {
        return getMorePlaylistVideos();
    }

    public ArrayList<VideoObject> getLikedVideos() {
        return api.videos(api.firstPage("videos", VIDEO_PARTS + "&myRating=like" + PAGE));
    }

    public ArrayList<VideoObject> getMoreLikedVideos() {
        return getMorePlaylistVideos();
    }

    public ArrayList<VideoObject> getPlaylistVideos(String playlistId) {
        // Playlist items carry only video ids; videos() gathers them and fetches their details in
        // one extra request.
        return api.videos(api.firstPage("videos", "playlistItems?part=contentDetails&playlistId=" + HttpRequester.encode(playlistId) + PAGE));
    }

    /** The next page of the video list loaded last (what to watch, uploads, liked or a playlist). */
    public ArrayList<VideoObject> getMorePlaylistVideos() {
        return api.videos(api.nextPage("videos"));
    }

    public ArrayList<PlaylistObject> loadPlaylists() {
        return api.playlists(api.firstPage("playlists", "playlists?part=snippet,contentDetails&mine=true" + PAGE));
    }

    public ArrayList<PlaylistObject> loadMorePlaylists() {
        return api.playlists(api.nextPage("playlists"));
    }

    /** The subscribed channels, with their subscriber counts and, in bannerUrl, their banner addresses. */
    public ArrayList<ChannelObject> getSubscribedChannels() {
        // Subscriptions name each channel in resourceId, which channels() reads; subscriber counts
        // and banners need the extra request in withChannelDetails.
        return withChannelDetails(api.channels(api.firstPage("subscriptions", "subscriptions?part=snippet&mine=true" + PAGE)));
    }

    public ArrayList<ChannelObject> loadMoreSubscribedChannels() {
        return withChannelDetails(api.channels(api.nextPage("subscriptions")));
    }

    /** Fills in the channels' subscriber counts and banners from one channels request. */
    private ArrayList<ChannelObject> withChannelDetails(ArrayList<ChannelObject> channels) {
        StringBuilder ids = new StringBuilder();
        // Joins the ids with commas into one id filter; for example, two channels give "A,B".
        for (ChannelObject channel : channels) ids.append(ids.length() > 0 ? "," : "").append(channel.getChannelId());
        // With no channels, no request is sent and the empty list comes back as it is.
        if (ids.length() == 0) return channels;
        JSONArray items = CommentRepository.items(api.call("GET", "channels?part=statistics,brandingSettings&id=" + HttpRequester.encode(ids.toString()), null));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            for (ChannelObject channel : channels) {
                // Replies are matched by id rather than by position, so a missing or reordered
                // channel in the reply leaves the others correct.
                if (!item.optString("id").equals(channel.getChannelId())) continue;
                channel.setSubscribers(CommentRepository.part(item, "statistics").optLong("subscriberCount"));
                channel.setBannerUrl(CommentRepository.part(CommentRepository.part(item, "brandingSettings"), "image").optString("bannerExternalUrl"));
            }
        }
        return channels;
    }

    /**
     * These report what the object's last page request returned, whichever list it was for.
     */
    public String getNextPageToken() {
        return api.getNextPageToken();
    }

    public int getTotalCount() {
        return api.getTotalCount();
    }

    public int getResultsPerPage() {
        return api.getResultsPerPage();
    }

    /** Whether the user subscribes to the video's channel; keeps the subscription id in subscriptionId. */
    public boolean isSubscribed(VideoObject video) {
        if (video == null) return false;
        // Takes the first matching subscription; an empty id is stored when there is none, and
        // this id is what unsubscribe needs.
        JSONObject subscription = CommentRepository.items(api.call("GET", "subscriptions?part=id&mine=true&forChannelId="
                + HttpRequester.encode(video.getChannelId()), null)).optJSONObject(0);
        video.setSubscriptionId(subscription == null ? "" : subscription.optString("id"));
        return subscription != null;
    }

    public boolean subscribe(VideoObject video) {
        try {
            JSONObject body = new JSONObject().put("snippet", new JSONObject().put("resourceId",
                    new JSONObject().put("kind", "youtube#channel").put("channelId", video.getChannelId())));
            JSONObject subscription = api.call("POST", "subscriptions?part=snippet", body);
            if (subscription == null) return false;
            // Keeps the new subscription's id on the video so a later unsubscribe can use it.
            video.setSubscriptionId(subscription.optString("id"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean unsubscribe(String subscriptionId) {
        return api.call("DELETE", "subscriptions?id=" + HttpRequester.encode(subscriptionId), null) != null;
    }

    /** Reads the user's rating of the video into likeState. */
    public void refreshVideoStatus(VideoObject video) {
        if (video == null) return;
        JSONObject rating = CommentRepository.items(api.call("GET", "videos/getRating?id=" + HttpRequester.encode(video.getVideoId()), null)).optJSONObject(0);
        // Leaves likeState as it was when the reply lists no rating item.
        if (rating != null) video.setLikeState(rating.optString("rating", "none"));
    }

    public boolean submitLike(VideoObject video) {
        return rate(video, "like");
    }

    public boolean submitDislike(VideoObject video) {
        return rate(video, "dislike");
    }

    private boolean rate(VideoObject video, String rating) {
        // The local counters change only after the request succeeds.
        if (api.call("POST", "videos/rate?id=" + HttpRequester.encode(video.getVideoId()) + "&rating=" + rating, null) == null) return false;
        // likeState must be non-null here, since old.equals is called on it.
        String old = video.getLikeState();
        // Counters move only when the rating changes: going from dislike to like lowers
        // dislikeCount by one and raises viewCount, which holds likes, by one, while rating like
        // twice changes nothing locally.
        if (!rating.equals(old)) {
            if (old.equals("like")) video.setViewCount(video.getViewCount() - 1);
            if (old.equals("dislike")) video.setDislikeCount(video.getDislikeCount() - 1);
            if (rating.equals("like")) video.setViewCount(video.getViewCount() + 1);
            else video.setDislikeCount(video.getDislikeCount() + 1);
            video.setLikeState(rating);
        }
        return true;
    }

    public boolean postComment(String videoId, String text) {
        try {
            // The comment is posted as a new top-level thread on the video, with its text sent as
            // textOriginal.
            JSONObject body = new JSONObject().put("snippet", new JSONObject().put("videoId", videoId).put("topLevelComment",
                    new JSONObject().put("snippet", new JSONObject().put("textOriginal", text))));
            return api.call("POST", "commentThreads?part=snippet", body) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Creates a private playlist of the user's. */
    public boolean createPlaylist(String title) {
        try {
            // Every playlist made here starts out private.
            JSONObject body = new JSONObject().put("snippet", new JSONObject().put("title", title))
                    .put("status", new JSONObject().put("privacyStatus", "private"));
            return api.call("POST", "playlists?part=snippet,status", body) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean addToPlaylist(String playlistId, String videoId) {
        try {
            // The video is named by a resourceId of kind youtube#video inside the playlist item's
            // snippet.
            JSONObject body = new JSONObject().put("snippet", new JSONObject().put("playlistId", playlistId)
                    .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", videoId)));
            return api.call("POST", "playlistItems?part=snippet", body) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
