/*
 * Stand-in for the OAuth sign-in library that AuthActivity uses (a sign-in service is not rebuilt
 * here): the authorization response, carrying the code that AuthService's played consent issued,
 * and what it takes to exchange that code at the token endpoint.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Request;

public class AuthResponse {

    static final String EXTRA_RESPONSE = "unnamed.AuthResponse";

    final Uri tokenEndpoint;
    final String clientId;
    final Uri redirectUri;
    final String code;

    AuthResponse(Uri tokenEndpoint, String clientId, Uri redirectUri, String code) {
        this.tokenEndpoint = tokenEndpoint;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    /** The response an intent carries, or null when it carries none (or one that can't be read). */
    public static AuthResponse fromIntent(Intent intent) {
        String json = intent.getStringExtra(EXTRA_RESPONSE);
        if (json == null) return null;
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The standard OAuth2 form POST that exchanges the code for tokens. */
    public Request createTokenExchangeRequest() {
        FormBody form = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("client_id", clientId)
                .add("redirect_uri", redirectUri.toString())
                .build();
        return new Request.Builder().url(tokenEndpoint.toString()).post(form).build();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("tokenEndpoint", tokenEndpoint.toString())
                .put("clientId", clientId)
                .put("redirectUri", redirectUri.toString())
                .put("code", code);
    }

    static AuthResponse fromJson(JSONObject json) throws JSONException {
        return new AuthResponse(Uri.parse(json.getString("tokenEndpoint")), json.getString("clientId"),
                Uri.parse(json.getString("redirectUri")), json.getString("code"));
    }
}
