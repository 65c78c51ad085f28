/*
 * Stand-in for the OAuth sign-in library that AuthActivity uses (a sign-in service is not rebuilt
 * here): the tokens the token endpoint answered with.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResult {

    final String accessToken;
    final String refreshToken;

    /** Reads the endpoint's JSON answer; an answer without access_token is no token result. */
    TokenResult(JSONObject json) throws JSONException {
        accessToken = json.getString("access_token");
        refreshToken = json.optString("refresh_token", null);
    }
}
