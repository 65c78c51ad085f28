/*
 * Stand-in for the OAuth sign-in library that AuthActivity and MainActivity use (a sign-in service
 * is not rebuilt here): the sign-in state, that is the last authorization response, the tokens and
 * the last error. It is authorized once it holds an access token and no error, and it is stored as
 * JSON between runs.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthState {

    private AuthResponse response;
    private String accessToken;
    private String refreshToken;
    private AuthException error;

    public AuthState(AuthResponse response, AuthException error) {
        this.response = response;
        this.error = error;
    }

    private AuthState() {
    }

    /** Takes the tokens of a finished exchange, or its error when it failed. */
    public void update(TokenResult tokens, AuthException ex) {
        if (ex != null) {
            error = ex;
            return;
        }
        accessToken = tokens.accessToken;
        refreshToken = tokens.refreshToken;
        error = null;
    }

    public boolean isAuthorized() {
        return error == null && accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject()
                    .put("accessToken", accessToken)
                    .put("refreshToken", refreshToken)
                    .put("error", error == null ? null : error.getMessage());
            if (response != null) json.put("response", response.toJson());
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AuthState fromJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        AuthState state = new AuthState();
        JSONObject response = json.optJSONObject("response");
        state.response = response == null ? null : AuthResponse.fromJson(response);
        state.accessToken = json.optString("accessToken", null);
        state.refreshToken = json.optString("refreshToken", null);
        String error = json.optString("error", null);
        state.error = error == null ? null : new AuthException(error);
        return state;
    }
}
