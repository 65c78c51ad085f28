/*
 * Builds a track-search URL from the query and the stored client id, fetches it as JSON, and turns
 * each entry of the "collection" array into a TrackObject. The response's "next_href" is stored in
 * the caller's PagingState. loadNextPage then fetches the following page by that URL alone. Each
 * call to search starts a new chain and overwrites the stored URL.
 */
package unnamed;

import android.app.Activity;

import com.zenletra.musical.model.TrackObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Searches the track API (with the stored client_id) for the audio tab, a page at a time. Each
 * track's artwork address travels in artworkUrl and thumbnail, its likes in likeCount.
 */
public class TrackSearch {

    /**
     * Sent as the limit parameter of the first request. Later pages follow next_href as returned.
     */
    private static final int PAGE_SIZE = 20;

    public static ArrayList<TrackObject> search(Activity activity, String query, PagingState paging) {
        String clientId = new AppPreferences(activity).getClientId();
        // Both the query and the client id go through HttpRequester.encode before they are joined
        // into the URL.
        return load(ApiConstants.TRACK_SEARCH_URL + "?q=" + HttpRequester.encode(query) + "&client_id=" + HttpRequester.encode(clientId)
                + "&limit=" + PAGE_SIZE + "&linked_partitioning=1", paging);
    }

    public static ArrayList<TrackObject> loadNextPage(Activity activity, PagingState paging) {
        // With no next page it returns an empty list, makes no request and leaves paging as it is.
        return paging.hasNextPage() ? load(paging.nextUrl, paging) : new ArrayList<TrackObject>();
    }

    private static ArrayList<TrackObject> load(String url, PagingState paging) {
        ArrayList<TrackObject> tracks = new ArrayList<>();
        JSONObject response = new HttpRequester().requestJson("GET", url, null, null);
        // A null response or a missing next_href sets nextUrl to null, so a URL from an earlier
        // page is never reused.
        paging.nextUrl = response == null ? null : response.optString("next_href", null);
        JSONArray collection = response == null ? null : response.optJSONArray("collection");
        // The null check sits in the loop condition, so a null response or a missing collection
        // yields an empty list.
        for (int i = 0; collection != null && i < collection.length(); i++) {
            JSONObject item = collection.optJSONObject(i);
            JSONObject user = item.optJSONObject("user");
            TrackObject track = new TrackObject();
            track.setTrackId(item.optLong("id"));
            track.setTitle(item.optString("title"));
            // A track without a user object gets an empty artist.
            track.setArtist(user == null ? "" : user.optString("username"));
            // optLong returns 0 when the key is missing, and optString returns an empty string.
            track.setDuration(item.optLong("duration"));
            track.setLikeCount(item.optLong("likes_count"));
            track.setArtworkUrl(item.optString("artwork_url"));
            // The same artwork URL fills both fields.
            track.setThumbnail(item.optString("artwork_url"));
            track.setStreamUrl(item.optString("stream_url"));
            track.setShareUrl(item.optString("permalink_url"));
            tracks.add(track);
        }
        return tracks;
    }
}
