package unnamed;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Plain HTTP text fetch: a GET, or a form POST when a body is given. Failures are thrown to the
 * caller; a non-2xx answer gives null.
 */
public class HttpClient {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static String fetch(String url, String postBody) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (postBody != null) {
            request.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postBody));
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        }
    }
}
