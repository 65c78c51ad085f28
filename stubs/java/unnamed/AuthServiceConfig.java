/*
 * Stand-in for the OAuth sign-in library that AuthActivity uses (a sign-in service is not rebuilt
 * here): the service's endpoints. The authorization endpoint goes unused, since AuthService plays
 * the user's consent itself; codes are exchanged at the token endpoint.
 */
package unnamed;

import android.net.Uri;

public class AuthServiceConfig {

    final Uri authorizationEndpoint;
    final Uri tokenEndpoint;

    public AuthServiceConfig(Uri authorizationEndpoint, Uri tokenEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
    }
}
