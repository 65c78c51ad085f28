/*
 * Starts the local API server at most once per JVM and gives tests two HTTP helpers: refreshToken
 * runs the OAuth code grant against the server, and get reads a URL's whole body. start() probes
 * the port before starting anything, and is synchronized so two tests cannot start the server at
 * the same moment.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;

/** Starts the replacement server of stubs/server once, on the port of musical.api.host. */
final class ApiServerHelper {

    private ApiServerHelper() {
    }

    static synchronized void start() throws Exception {
        URI host = URI.create(System.getProperty("musical.api.host"));
        int port = host.getPort();
        // A successful connect means the server already listens, so nothing is started. A refused
        // connection raises the IOException that leads to starting it.
        try (Socket running = new Socket(host.getHost(), port)) {
            return;
        } catch (java.io.IOException notYet) {
            // Reflection is needed because ApiServer is in the unnamed package, which Java code in
            // a named package cannot import.
            Class.forName("ApiServer").getMethod("start", int.class).invoke(null, port);
        }
    }

    /** Signs in at the server's OAuth endpoints (code grant) and gives the refresh token. */
    static String refreshToken() throws Exception {
        HttpURLConnection authorize = (HttpURLConnection) new URL(ApiConstants.AUTH_ENDPOINT + "?response_type=code&client_id="
                + ApiConstants.CLIENT_ID + "&redirect_uri=" + HttpRequester.encode(ApiConstants.REDIRECT_URI)).openConnection();
        // Redirects are not followed, so the Location header that carries the code can be read
        // directly.
        authorize.setInstanceFollowRedirects(false);
        String location = authorize.getHeaderField("Location");
        // Takes everything after "code=", which assumes the code is the last query parameter. For
        // example, "...?code=ab%2Fc" gives "ab/c".
        String code = java.net.URLDecoder.decode(location.substring(location.indexOf("code=") + 5), "UTF-8");
        String form = "grant_type=authorization_code&client_id=" + ApiConstants.CLIENT_ID + "&code=" + HttpRequester.encode(code);
        String answer = new HttpRequester().send("POST", ApiConstants.TOKEN_ENDPOINT, null, "application/x-www-form-urlencoded", form);
        return new org.json.JSONObject(answer).getString("refresh_token");
    }

    static byte[] get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
