package unnamed;

/**
 * Addresses of the services the app talks to: the YouTube Data API, Google's OAuth and userinfo
 * endpoints, YouTube's query suggestions and the track-search API. Each host defaults to the real
 * service; the system property {@code musical.api.host} (for example http://127.0.0.1:8089) points
 * all of them at one other server instead.
 */
public final class ApiConstants {

    private static final String HOST = System.getProperty("musical.api.host");

    private static String host(String real) {
        return HOST == null || HOST.isEmpty() ? real : HOST;
    }

    public static final String API_BASE = host("https://www.googleapis.com") + "/youtube/v3/";
    public static final String AUTH_ENDPOINT = host("https://accounts.google.com") + "/o/oauth2/v2/auth";
    public static final String TOKEN_ENDPOINT = host("https://oauth2.googleapis.com") + "/token";
    public static final String REFRESH_TOKEN_URL = TOKEN_ENDPOINT;
    public static final String REVOKE_URL = host("https://accounts.google.com") + "/o/oauth2/revoke";
    public static final String USERINFO_URL = host("https://www.googleapis.com") + "/oauth2/v3/userinfo";
    public static final String SUGGEST_URL = host("https://suggestqueries.google.com") + "/complete/search";
    public static final String TRACK_SEARCH_URL = host("https://api.soundcloud.com") + "/tracks";

    public static final String CLIENT_ID = "com.zenletra.musical";
    public static final String REDIRECT_URI = "com.zenletra.musical:/oauth2redirect";

    private ApiConstants() {
    }
}
