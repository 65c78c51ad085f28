/*
 * Replacement server for the web services the app calls, which can't be reached here: the YouTube
 * Data API v3 (search, videos, channels, playlists, playlistItems, commentThreads, subscriptions,
 * ratings), Google's OAuth 2.0 endpoints (authorize, token, revoke) and userinfo, YouTube's query
 * suggestions, and the track-search API with its audio streams. It answers in those services' own
 * JSON shapes, computing every response from data.json beside this file and from the request.
 * Changes (comments, playlists, subscriptions, ratings, issued tokens) live in memory while it runs.
 *
 * Start (JDK 17, nothing else): java stubs/server/ApiServer.java 18089
 * then run the app with -Dmusical.api.host=http://127.0.0.1:18089
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Runs every request through one synchronized handle method, which routes by path to the YouTube,
 * OAuth, suggestion, track and image handlers, so the in-memory lists, ratings and token sets are
 * never changed by two requests at once. Sign-in follows a fixed order: the auth endpoint issues a
 * one-use code, and the token endpoint trades that code for a refresh token and an access token.
 * signedIn then accepts only access tokens still held in accessTokens. Responses are built as
 * LinkedHashMaps and lists and written out as JSON by write.
 */
public class ApiServer {

    private final Map<String, Object> user;
    private final List<Map<String, Object>> channels, videos, categories, playlists, comments, subscriptions, tracks;
    private final Map<String, String> ratings = new HashMap<>();
    private final Set<String> codes = new HashSet<>(), refreshTokens = new HashSet<>();
    /** Each access token issued, with the refresh token of the grant it was issued under. */
    private final Map<String, String> accessTokens = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        System.out.println("listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "18089"));
    }

    /** Starts a server on 127.0.0.1:port with the data of stubs/server/data.json. */
    public static HttpServer start(int port) throws IOException {
        final ApiServer api = new ApiServer(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                api.handle(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, error(500, "backendError", String.valueOf(e)));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    ApiServer(String json) {
        Map<String, Object> data = (Map<String, Object>) new Parser(json).value();
        user = (Map<String, Object>) data.get("user");
        channels = (List<Map<String, Object>>) data.get("channels");
        videos = (List<Map<String, Object>>) data.get("videos");
        categories = (List<Map<String, Object>>) data.get("categories");
        playlists = (List<Map<String, Object>>) data.get("playlists");
        comments = (List<Map<String, Object>>) data.get("comments");
        subscriptions = (List<Map<String, Object>>) data.get("subscriptions");
        tracks = (List<Map<String, Object>>) data.get("tracks");
        for (Map<String, Object> r : (List<Map<String, Object>>) data.get("ratings")) ratings.put(str(r, "videoId"), str(r, "rating"));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        // Every URL this server hands out (thumbnails, avatars, banners, streams, next pages) is
        // built from the request's Host header. Those URLs therefore lead back to this server, not
        // to the real image and media hosts.
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/youtube/v3/")) {
            youtube(ex, method, path.substring(12), q, base);
        } else if (path.equals("/o/oauth2/v2/auth")) {
            // Google's authorization endpoint shows a sign-in and consent page and checks
            // client_id and redirect_uri against a registered client. This one only checks that
            // they are present, accepts any redirect_uri, and redirects at once with a fresh code.
            if (!"code".equals(q.get("response_type")) || q.get("client_id") == null || q.get("redirect_uri") == null) {
                send(ex, 400, map("error", "invalid_request"));
                return;
            }
            String code = "code-" + UUID.randomUUID();
            codes.add(code);
            String state = q.get("state") == null ? "" : "&state=" + enc(q.get("state"));
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + enc(code) + state);
            ex.sendResponseHeaders(302, -1);
        } else if (path.equals("/token") && method.equals("POST")) {
            token(ex, params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        } else if (path.equals("/o/oauth2/revoke")) {
            if (q.isEmpty()) q = params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            // revoking either token of a grant ends the grant: its refresh token and every access token
            String token = q.get("token"), grant = accessTokens.getOrDefault(token, token);
            boolean known = refreshTokens.remove(grant);
            accessTokens.values().removeIf(refresh -> refresh.equals(grant));
            send(ex, known ? 200 : 400, known ? map() : map("error", "invalid_token"));
        } else if (path.equals("/oauth2/v3/userinfo")) {
            if (!signedIn(ex)) {
                send(ex, 401, map("error", "invalid_request", "error_description", "Invalid Credentials"));
                return;
            }
            send(ex, 200, map("sub", user.get("id"), "name", user.get("name"), "given_name", user.get("name"),
                    "picture", base + "/img/" + user.get("id") + ".png", "email", user.get("email"), "email_verified", true));
        } else if (path.equals("/complete/search")) {
            suggestions(ex, q);
        } else if (path.equals("/tracks") || path.startsWith("/tracks/")) {
            tracks(ex, path, q, base);
        } else if (path.startsWith("/img/")) {
            // Any path under /img/ answers 200 with a 16 by 16 PNG in one colour, where the real
            // services serve actual thumbnails, banners and avatars. The hue comes from the low
            // byte of the path's hash, so the same URL always gives the same colour.
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
            for (int i = 0; i < 256; i++) image.setRGB(i % 16, i / 16, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            sendBytes(ex, 200, "image/png", out.toByteArray());
        } else {
            send(ex, 404, error(404, "notFound", "Not Found"));
        }
    }

    // ---- YouTube Data API v3 ----

    private void youtube(HttpExchange ex, String method, String resource, Map<String, String> q, String base) throws IOException {
        boolean mine = signedIn(ex);
        if (!mine && (ex.getRequestHeaders().getFirst("Authorization") != null || !method.equals("GET"))) {
            send(ex, 401, error(401, "authError", "Request had invalid authentication credentials."));
            return;
        }
        if (!mine && isEmpty(q.get("key"))) {
            send(ex, 403, error(403, "forbidden", "The request is missing a valid API key."));
            return;
        }
        Map<String, Object> body = method.equals("POST") && !resource.equals("videos/rate")
                ? asMap(new Parser(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).value()) : null;
        String part = q.get("part") == null ? "snippet" : q.get("part");
        List<Map<String, Object>> found = new ArrayList<>();
        if (resource.equals("search") && method.equals("GET")) {
            String related = q.get("relatedToVideoId");
            Map<String, Object> of = related == null ? null : find(videos, related);
            for (Map<String, Object> v : videos) {
                // Unlike YouTube search, results are only videos, kept in data order with no
                // relevance ranking. A video matches only when every query word occurs as a whole
                // word of its title; the description and tags are not searched. With
                // relatedToVideoId, the result is the other videos of the same channel or those
                // sharing at least one tag.
                boolean match = related == null ? words(q.get("q"), str(v, "title")) : of != null && v != of
                        && (str(v, "channelId").equals(str(of, "channelId")) || !Collections.disjoint(list(v, "tags"), list(of, "tags")));
                if (match) {
                    Map<String, Object> item = map("kind", "youtube#searchResult", "id", map("kind", "youtube#video", "videoId", v.get("id")));
                    item.put("snippet", videoSnippet(v, base));
                    found.add(item);
                }
            }
        } else if (resource.equals("videos") && method.equals("GET")) {
            List<Map<String, Object>> chosen = new ArrayList<>(videos);
            if (q.get("id") != null) chosen = byIds(videos, q.get("id"));
            else if (q.get("myRating") != null) {
                if (!mine) { send(ex, 401, error(401, "authError", "Login Required.")); return; }
                chosen.removeIf(v -> !q.get("myRating").equals(ratings.get(str(v, "id"))));
            } else if ("mostPopular".equals(q.get("chart"))) chosen.sort((a, b) -> Long.compare(num(b, "views"), num(a, "views")));
            else { send(ex, 400, error(400, "missingRequiredParameter", "No filter selected.")); return; }
            for (Map<String, Object> v : chosen) found.add(video(v, part, base));
        } else if (resource.equals("videos/rate") && method.equals("POST")) {
            String rating = q.get("rating");
            if (find(videos, q.get("id")) == null) { send(ex, 404, error(404, "videoNotFound", "Video not found.")); return; }
            if (!Arrays.asList("like", "dislike", "none").contains(rating)) { send(ex, 400, error(400, "invalidRating", "Invalid rating.")); return; }
            if (rating.equals("none")) ratings.remove(q.get("id"));
            else ratings.put(q.get("id"), rating);
            sendBytes(ex, 204, null, null);
            return;
        } else if (resource.equals("videos/getRating") && method.equals("GET")) {
            if (!mine) { send(ex, 401, error(401, "authError", "Login Required.")); return; }
            for (Map<String, Object> v : byIds(videos, q.get("id"))) {
                String rating = ratings.get(str(v, "id"));
                found.add(map("videoId", v.get("id"), "rating", rating == null ? "none" : rating));
            }
        } else if (resource.equals("videoCategories") && method.equals("GET")) {
            for (Map<String, Object> c : byIds(categories, q.get("id") == null ? "" : q.get("id"))) {
                found.add(map("kind", "youtube#videoCategory", "id", c.get("id"), "snippet", map("title", c.get("title"), "assignable", true)));
            }
        } else if (resource.equals("channels") && method.equals("GET")) {
            List<Map<String, Object>> chosen;
            if (q.get("id") != null) chosen = byIds(channels, q.get("id"));
            else if ("true".equals(q.get("mine")) && mine) chosen = byIds(channels, str(user, "channelId"));
            else if (q.get("categoryId") != null) {
                chosen = new ArrayList<>(channels);
                chosen.removeIf(c -> !q.get("categoryId").equals(c.get("categoryId")));
            } else { send(ex, 400, error(400, "missingRequiredParameter", "No filter selected.")); return; }
            for (Map<String, Object> c : chosen) found.add(channel(c, part, base));
        } else if (resource.equals("playlists") && method.equals("GET")) {
            String owner = "true".equals(q.get("mine")) && mine ? str(user, "channelId") : q.get("channelId");
            List<Map<String, Object>> chosen = q.get("id") != null ? byIds(playlists, q.get("id")) : new ArrayList<>(playlists);
            if (owner != null) chosen.removeIf(p -> !owner.equals(p.get("channelId")));
            else if (q.get("id") == null) { send(ex, 400, error(400, "missingRequiredParameter", "No filter selected.")); return; }
            for (Map<String, Object> p : chosen) found.add(playlist(p, base));
        } else if (resource.equals("playlists") && method.equals("POST")) {
            String title = str(asMap(body.get("snippet")), "title");
            if (isEmpty(title)) { send(ex, 400, error(400, "playlistTitleRequired", "Playlist title is required.")); return; }
            Map<String, Object> p = map("id", "PL" + UUID.randomUUID().toString().replace("-", ""), "channelId", user.get("channelId"),
                    "title", title, "videos", new ArrayList<Object>());
            playlists.add(p);
            send(ex, 200, playlist(p, base));
            return;
        } else if (resource.equals("playlistItems") && method.equals("GET")) {
            List<Object> ids = playlistVideos(q.get("playlistId"));
            if (ids == null) { send(ex, 404, error(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.")); return; }
            for (int i = 0; i < ids.size(); i++) found.add(playlistItem(q.get("playlistId"), i, find(videos, (String) ids.get(i)), base));
        } else if (resource.equals("playlistItems") && method.equals("POST")) {
            Map<String, Object> snippet = asMap(body.get("snippet"));
            Map<String, Object> p = find(playlists, str(snippet, "playlistId"));
            Map<String, Object> v = find(videos, str(asMap(snippet.get("resourceId")), "videoId"));
            if (p == null || v == null) { send(ex, 404, error(404, p == null ? "playlistNotFound" : "videoNotFound", "Not found.")); return; }
            if (!user.get("channelId").equals(p.get("channelId"))) { send(ex, 403, error(403, "playlistItemsNotAccessible", "Forbidden.")); return; }
            list(p, "videos").add(v.get("id"));
            send(ex, 200, playlistItem(str(p, "id"), list(p, "videos").size() - 1, v, base));
            return;
        } else if (resource.equals("commentThreads") && method.equals("GET")) {
            if (find(videos, q.get("videoId")) == null) { send(ex, 404, error(404, "videoNotFound", "The video identified by the videoId parameter could not be found.")); return; }
            List<Map<String, Object>> chosen = new ArrayList<>(comments);
            chosen.removeIf(c -> !q.get("videoId").equals(c.get("videoId")));
            if ("time".equals(q.get("order"))) chosen.sort((a, b) -> str(b, "publishedAt").compareTo(str(a, "publishedAt")));
            else chosen.sort((a, b) -> Long.compare(num(b, "likes"), num(a, "likes")));
            for (Map<String, Object> c : chosen) found.add(commentThread(c, base));
        } else if (resource.equals("commentThreads") && method.equals("POST")) {
            Map<String, Object> snippet = asMap(body.get("snippet"));
            String text = str(asMap(asMap(snippet.get("topLevelComment")).get("snippet")), "textOriginal");
            if (find(videos, str(snippet, "videoId")) == null) { send(ex, 404, error(404, "videoNotFound", "Video not found.")); return; }
            if (isEmpty(text)) { send(ex, 400, error(400, "commentTextRequired", "The comment must contain text.")); return; }
            Map<String, Object> c = map("id", "Ug" + UUID.randomUUID().toString().replace("-", ""), "videoId", snippet.get("videoId"),
                    "author", user.get("name"), "authorId", user.get("id"), "text", text, "likes", 0L, "publishedAt", now());
            comments.add(0, c);
            send(ex, 200, commentThread(c, base));
            return;
        } else if (resource.equals("subscriptions") && method.equals("GET")) {
            // Every subscriptions GET lists the one user's own subscriptions, optionally narrowed
            // by forChannelId. This holds even for a request with only an API key and no mine or
            // channelId filter, whereas YouTube requires a filter.
            Set<String> wanted = q.get("forChannelId") == null ? null : new HashSet<>(Arrays.asList(q.get("forChannelId").split(",")));
            for (Map<String, Object> s : subscriptions) {
                if (wanted == null || wanted.contains(str(s, "channelId"))) found.add(subscription(s, base));
            }
        } else if (resource.equals("subscriptions") && method.equals("POST")) {
            String channelId = str(asMap(asMap(body.get("snippet")).get("resourceId")), "channelId");
            if (find(channels, channelId) == null) { send(ex, 404, error(404, "publisherNotFound", "The resource specified by the request cannot be found.")); return; }
            for (Map<String, Object> s : subscriptions) {
                if (channelId.equals(s.get("channelId"))) { send(ex, 400, error(400, "subscriptionDuplicate", "The subscription already exists.")); return; }
            }
            Map<String, Object> s = map("id", "SUB" + UUID.randomUUID().toString().replace("-", ""), "channelId", channelId, "publishedAt", now());
            subscriptions.add(s);
            send(ex, 200, subscription(s, base));
            return;
        } else if (resource.equals("subscriptions") && method.equals("DELETE")) {
            boolean removed = subscriptions.removeIf(s -> s.get("id").equals(q.get("id")));
            if (removed) sendBytes(ex, 204, null, null);
            else send(ex, 404, error(404, "subscriptionNotFound", "The subscription that you are trying to delete cannot be found."));
            return;
        } else {
            send(ex, 404, error(404, "notFound", "Not Found"));
            return;
        }
        page(ex, found, resource.equals("videos/getRating") ? "youtube#videoGetRatingResponse"
                : "youtube#" + resource.replaceAll("ies$", "y").replaceAll("s$", "") + "ListResponse", q);
    }

    /** Sends one page of items, with maxResults (default 5, at most 50; all when asked by id) and an opaque pageToken. */
    private void page(HttpExchange ex, List<Map<String, Object>> items, String kind, Map<String, String> q) throws IOException {
        int max = q.get("id") != null ? items.size() : q.get("maxResults") == null ? 5 : Math.max(0, Math.min(50, Integer.parseInt(q.get("maxResults"))));
        int from = 0;
        if (q.get("pageToken") != null) {
            try {
                from = Integer.parseInt(new String(Base64.getUrlDecoder().decode(q.get("pageToken")), StandardCharsets.UTF_8).substring(1));
            } catch (RuntimeException e) {
                send(ex, 400, error(400, "invalidPageToken", "The request specifies an invalid page token."));
                return;
            }
        }
        int to = Math.min(items.size(), from + max);
        Map<String, Object> response = map("kind", kind);
        if (to < items.size()) response.put("nextPageToken", pageToken(to));
        response.put("pageInfo", map("totalResults", (long) items.size(), "resultsPerPage", (long) max));
        response.put("items", from < to ? new ArrayList<Object>(items.subList(from, to)) : new ArrayList<Object>());
        send(ex, 200, response);
    }

    private static String pageToken(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("o" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> videoSnippet(Map<String, Object> v, String base) {
        Map<String, Object> c = find(channels, str(v, "channelId"));
        return map("publishedAt", v.get("publishedAt"), "channelId", v.get("channelId"), "title", v.get("title"),
                "description", v.get("description"), "thumbnails", thumbnails(base, str(v, "id")), "channelTitle", c.get("title"),
                "liveBroadcastContent", v.get("live"));
    }

    private Map<String, Object> video(Map<String, Object> v, String part, String base) {
        Map<String, Object> item = map("kind", "youtube#video", "id", v.get("id"));
        if (part.contains("snippet")) {
            Map<String, Object> snippet = videoSnippet(v, base);
            snippet.put("tags", v.get("tags"));
            snippet.put("categoryId", v.get("categoryId"));
            item.put("snippet", snippet);
        }
        if (part.contains("contentDetails")) item.put("contentDetails", map("duration", v.get("duration"), "caption", "false"));
        if (part.contains("statistics")) {
            String rating = ratings.get(str(v, "id"));
            long likes = num(v, "likes") + ("like".equals(rating) ? 1 : 0);
            long dislikes = num(v, "dislikes") + ("dislike".equals(rating) ? 1 : 0);
            item.put("statistics", map("viewCount", String.valueOf(num(v, "views")), "likeCount", String.valueOf(likes),
                    "dislikeCount", String.valueOf(dislikes)));
        }
        return item;
    }

    private Map<String, Object> channel(Map<String, Object> c, String part, String base) {
        String id = str(c, "id");
        Map<String, Object> item = map("kind", "youtube#channel", "id", id);
        if (part.contains("snippet")) item.put("snippet", map("title", c.get("title"), "description", c.get("description"), "thumbnails", thumbnails(base, id)));
        if (part.contains("statistics")) {
            item.put("statistics", map("subscriberCount", String.valueOf(num(c, "subscribers"))));
        }
        if (part.contains("brandingSettings")) {
            item.put("brandingSettings", map("image", map("bannerExternalUrl", base + "/img/" + id + "-banner.png")));
        }
        if (part.contains("contentDetails")) {
            item.put("contentDetails", map("relatedPlaylists", map("uploads", "UU" + id.substring(2))));
        }
        return item;
    }

    /** A playlist's video ids; a channel's uploads list (UU...) is computed. */
    private List<Object> playlistVideos(String playlistId) {
        if (playlistId == null) return null;
        Map<String, Object> p = find(playlists, playlistId);
        if (p != null) return list(p, "videos");
        if (playlistId.length() < 3 || find(channels, "UC" + playlistId.substring(2)) == null) return null;
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> v : videos) {
            if (("UC" + playlistId.substring(2)).equals(v.get("channelId"))) ids.add(v.get("id"));
        }
        return playlistId.startsWith("UU") ? ids : null;
    }

    private Map<String, Object> playlist(Map<String, Object> p, String base) {
        List<Object> ids = list(p, "videos");
        Map<String, Object> c = find(channels, str(p, "channelId"));
        return map("kind", "youtube#playlist", "id", p.get("id"),
                "snippet", map("channelId", p.get("channelId"), "title", p.get("title"), "description", "", "channelTitle", c.get("title"),
                        "thumbnails", thumbnails(base, ids.isEmpty() ? str(p, "id") : (String) ids.get(0))),
                "contentDetails", map("itemCount", (long) ids.size()));
    }

    private Map<String, Object> playlistItem(String playlistId, int position, Map<String, Object> v, String base) {
        Map<String, Object> snippet = videoSnippet(v, base);
        snippet.put("playlistId", playlistId);
        snippet.put("position", (long) position);
        snippet.put("resourceId", map("kind", "youtube#video", "videoId", v.get("id")));
        return map("kind", "youtube#playlistItem", "id", playlistId + "." + position, "snippet", snippet,
                "contentDetails", map("videoId", v.get("id")));
    }

    private Map<String, Object> commentThread(Map<String, Object> c, String base) {
        Map<String, Object> top = map("kind", "youtube#comment", "id", c.get("id"), "snippet", map("videoId", c.get("videoId"),
                "authorDisplayName", c.get("author"), "authorProfileImageUrl", base + "/img/" + c.get("authorId") + ".png",
                "textDisplay", c.get("text"), "textOriginal", c.get("text"), "likeCount", c.get("likes"), "publishedAt", c.get("publishedAt")));
        // No replies are stored: totalReplyCount is always 0 and no replies part is ever returned,
        // unlike YouTube's comment threads.
        return map("kind", "youtube#commentThread", "id", c.get("id"),
                "snippet", map("videoId", c.get("videoId"), "topLevelComment", top, "totalReplyCount", 0L));
    }

    private Map<String, Object> subscription(Map<String, Object> s, String base) {
        Map<String, Object> c = find(channels, str(s, "channelId"));
        return map("kind", "youtube#subscription", "id", s.get("id"), "snippet", map("publishedAt", s.get("publishedAt"),
                "title", c.get("title"), "description", c.get("description"), "channelId", user.get("channelId"),
                "resourceId", map("kind", "youtube#channel", "channelId", c.get("id")), "thumbnails", thumbnails(base, str(c, "id"))));
    }

    private static Map<String, Object> thumbnails(String base, String id) {
        Map<String, Object> t = map();
        for (String size : new String[]{"default", "medium", "high"}) t.put(size, map("url", base + "/img/" + id + "-" + size + ".png"));
        return t;
    }

    // ---- OAuth, suggestions, tracks ----

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.get("grant_type"), refresh = form.get("refresh_token");
        // expires_in is reported, but unlike Google's tokens these never expire. An access token
        // stays valid until its grant is revoked at /o/oauth2/revoke, and a refresh token can be
        // reused any number of times.
        Map<String, Object> response = map("token_type", "Bearer", "expires_in", 3599L, "scope", "https://www.googleapis.com/auth/youtube");
        if ("authorization_code".equals(grant)) {
            if (!codes.remove(form.get("code"))) { send(ex, 400, map("error", "invalid_grant", "error_description", "Bad Request")); return; }
            refresh = "refresh-" + UUID.randomUUID();
            refreshTokens.add(refresh);
            response.put("refresh_token", refresh);
        } else if ("refresh_token".equals(grant)) {
            if (!refreshTokens.contains(refresh)) { send(ex, 400, map("error", "invalid_grant", "error_description", "Token has been expired or revoked.")); return; }
        } else {
            send(ex, 400, map("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + grant));
            return;
        }
        String access = "access-" + UUID.randomUUID();
        accessTokens.put(access, refresh);
        response.put("access_token", access);
        send(ex, 200, response);
    }

    private boolean signedIn(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && accessTokens.containsKey(header.substring(7));
    }

    /** Query completions: titles of videos and channels that have a word beginning with the query. */
    private void suggestions(HttpExchange ex, Map<String, String> q) throws IOException {
        String query = q.get("q") == null ? "" : q.get("q").toLowerCase().trim();
        List<Object> found = new ArrayList<>();
        List<Map<String, Object>> all = new ArrayList<>(channels);
        all.addAll(videos);
        for (Map<String, Object> item : all) {
            String title = str(item, "title").toLowerCase();
            if (!query.isEmpty() && (title.startsWith(query) || title.contains(" " + query)) && !found.contains(title) && found.size() < 10) found.add(title);
        }
        send(ex, 200, new ArrayList<Object>(Arrays.asList(q.get("q"), found)));
    }

    private void tracks(HttpExchange ex, String path, Map<String, String> q, String base) throws IOException {
        if (isEmpty(q.get("client_id"))) {
            send(ex, 401, map("code", 401L, "message", "client_id is required"));
            return;
        }
        if (path.matches("/tracks/\\d+/stream")) {
            if (find(tracks, path.split("/")[2]) == null) { send(ex, 404, map("code", 404L, "message", "404 - Not Found")); return; }
            // Every stream, whatever the track, is one second of silence rather than real audio.
            // It is 8000 unsigned 8-bit mono samples at 8 kHz, each 128 (the midpoint), behind a
            // 44-byte WAV header. That gives 8044 bytes in total, with a RIFF size of 36 + 8000 =
            // 8036 and a data size of 8000.
            int rate = 8000;
            ByteBuffer wav = ByteBuffer.allocate(44 + rate).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate);
            while (wav.hasRemaining()) wav.put((byte) 128);
            sendBytes(ex, 200, "audio/wav", wav.array());
            return;
        }
        if (!path.equals("/tracks")) { send(ex, 404, map("code", 404L, "message", "404 - Not Found")); return; }
        int limit = q.get("limit") == null ? 50 : Math.min(200, Integer.parseInt(q.get("limit")));
        int offset = q.get("offset") == null ? 0 : Integer.parseInt(q.get("offset"));
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> t : tracks) {
            if (words(q.get("q"), str(t, "title") + " " + str(t, "user") + " " + str(t, "genre"))) found.add(t);
        }
        List<Object> collection = new ArrayList<>();
        for (Object o : found.subList(Math.min(offset, found.size()), Math.min(found.size(), offset + limit))) {
            Map<String, Object> t = asMap(o);
            String id = String.valueOf(t.get("id"));
            collection.add(map("kind", "track", "id", t.get("id"), "title", t.get("title"), "genre", t.get("genre"),
                    "duration", t.get("duration"), "likes_count", t.get("likes"), "playback_count", t.get("plays"),
                    "user", map("username", t.get("user")), "artwork_url", base + "/img/track-" + id + ".png",
                    "stream_url", base + "/tracks/" + id + "/stream", "permalink_url", base + "/tracks/" + id, "streamable", true));
        }
        if (!"1".equals(q.get("linked_partitioning")) && !"true".equals(q.get("linked_partitioning"))) {
            send(ex, 200, collection);
            return;
        }
        Map<String, Object> response = map("collection", collection);
        if (offset + limit < found.size()) {
            response.put("next_href", base + "/tracks?q=" + enc(q.get("q") == null ? "" : q.get("q")) + "&client_id=" + enc(q.get("client_id"))
                    + "&limit=" + limit + "&offset=" + (offset + limit) + "&linked_partitioning=1");
        }
        send(ex, 200, response);
    }

    // ---- helpers ----

    /** True when every word of the query occurs among the words of the text (an empty query matches all). */
    private static boolean words(String query, String text) {
        List<String> have = Arrays.asList(text.toLowerCase().split("\\W+"));
        for (String w : (query == null ? "" : query.toLowerCase()).split("\\W+")) {
            if (!w.isEmpty() && !have.contains(w)) return false;
        }
        return true;
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String id) {
        for (Map<String, Object> item : items) if (String.valueOf(item.get("id")).equals(id)) return item;
        return null;
    }

    private static List<Map<String, Object>> byIds(List<Map<String, Object>> items, String ids) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (String id : ids.split(",")) {
            Map<String, Object> item = find(items, id.trim());
            if (item != null) found.add(item);
        }
        return found;
    }

    private static String str(Map<String, Object> m, String key) {
        Object o = m == null ? null : m.get(key);
        return o == null ? null : String.valueOf(o);
    }

    private static long num(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> error(int code, String reason, String message) {
        return map("error", map("code", (long) code, "message", message,
                "errors", Collections.singletonList(map("message", message, "domain", "youtube", "reason", reason))));
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return params;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        StringBuilder out = new StringBuilder();
        write(out, json);
        sendBytes(ex, status, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(sep);
                write(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String sep = "";
            for (Object o : (List<?>) value) {
                out.append(sep);
                write(out, o);
                sep = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers Long or Double. */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    m.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("expected } at " + i);
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("expected ] at " + i);
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; continue; }
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                    }
                    b.append(d);
                }
                i++;
                return b.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected " + c + " at " + i);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
        }
    }
}
