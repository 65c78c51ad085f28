package unnamed;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP calls to the endpoints of {@link ApiConstants}. A failed call (no connection, an error
 * status, a body that isn't JSON) gives null, so callers fall back to an empty result.
 */
public class HttpRequester {

    /** Exchanges the refresh token for a new access token; the answer holds "access_token". */
    public JSONObject requestToken(String tokenUrl, String refreshToken) {
        String form = "grant_type=refresh_token&client_id=" + encode(ApiConstants.CLIENT_ID) + "&refresh_token=" + encode(refreshToken);
        String text = send("POST", tokenUrl, null, "application/x-www-form-urlencoded", form);
        return parse(text);
    }

    /** Sends a JSON request (body may be null) with the access token, when given, as a bearer token. */
    public JSONObject requestJson(String method, String url, String accessToken, JSONObject body) {
        String text = send(method, url, accessToken, "application/json", body == null ? null : body.toString());
        return text != null && text.isEmpty() ? new JSONObject() : parse(text);
    }

    /** The response body, "" for an empty one, or null when the call fails. */
    public String send(String method, String url, String accessToken, String contentType, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (accessToken != null) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (body != null || method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write((body == null ? "" : body).getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() / 100 != 2) return null;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) return "";
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject parse(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
