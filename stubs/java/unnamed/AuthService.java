/*
 * Stand-in for the OAuth sign-in library that AuthActivity uses (a sign-in service is not rebuilt
 * here). performAuthorizationRequest plays the user's consent at once: it answers the given
 * PendingIntent with an authorization response carrying the code the authorization endpoint
 * issues, as the browser round trip does on a device. performTokenRequest exchanges that code for real at the token endpoint (for the
 * app, ApiConstants.TOKEN_ENDPOINT) and answers the callback on the main thread.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AuthService {

    public interface TokenResponseCallback {
        void onTokenRequestCompleted(TokenResult response, AuthException ex);
    }

    private final Context context;

    public AuthService(Context context) {
        this.context = context;
    }

    /**
     * The consent is given at once: the authorization endpoint's redirect carries the code it
     * issued, and the response with that code goes to the PendingIntent on the main thread.
     */
    public void performAuthorizationRequest(final AuthRequest request, final PendingIntent completion) {
        final Request consent = new Request.Builder().url(request.config.authorizationEndpoint.buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", request.clientId)
                .appendQueryParameter("redirect_uri", request.redirectUri.toString()).build().toString()).build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Response redirect = new OkHttpClient.Builder().followRedirects(false).build().newCall(consent).execute()) {
                    String code = Uri.parse(redirect.header("Location", "")).getQueryParameter("code");
                    final AuthResponse response = new AuthResponse(request.config.tokenEndpoint, request.clientId,
                            request.redirectUri, code);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Intent result = new Intent().putExtra(AuthResponse.EXTRA_RESPONSE, response.toJson().toString());
                                completion.send(context, 0, result);
                            } catch (JSONException | PendingIntent.CanceledException e) {
                                Log.w("AuthService", "authorization response not delivered", e);
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.w("AuthService", "authorization request failed", e);
                }
            }
        }).start();
    }

    public void performTokenRequest(final Request request, final TokenResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                TokenResult result = null;
                AuthException error = null;
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        result = new TokenResult(new JSONObject(body));
                    } else {
                        error = new AuthException("token request failed: HTTP " + response.code() + " " + body);
                    }
                } catch (IOException | JSONException e) {
                    error = new AuthException("token request failed: " + e);
                }
                final TokenResult tokens = result;
                final AuthException ex = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTokenRequestCompleted(tokens, ex);
                    }
                });
            }
        }).start();
    }

    /** Nothing is held (no browser, no binding), so there is nothing to release. */
    public void dispose() {
    }
}
