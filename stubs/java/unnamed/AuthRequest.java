/*
 * Stand-in for the OAuth sign-in library that AuthActivity uses (a sign-in service is not rebuilt
 * here): an authorization-code request. Scopes and extra parameters are taken and dropped, since
 * the consent AuthService plays grants whatever is asked.
 */
package unnamed;

import android.net.Uri;

import java.util.List;
import java.util.Map;

public class AuthRequest {

    final AuthServiceConfig config;
    final String clientId;
    final Uri redirectUri;

    private AuthRequest(AuthServiceConfig config, String clientId, Uri redirectUri) {
        this.config = config;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
    }

    public static class Builder {

        private final AuthServiceConfig config;
        private final String clientId;
        private final Uri redirectUri;

        /** Only the "code" response type is played, so responseType is not kept. */
        public Builder(AuthServiceConfig config, String clientId, String responseType, Uri redirectUri) {
            this.config = config;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(List<String> scopes) {
            return this;
        }

        public Builder setAdditionalParameters(Map<String, String> parameters) {
            return this;
        }

        public AuthRequest build() {
            return new AuthRequest(config, clientId, redirectUri);
        }
    }
}
