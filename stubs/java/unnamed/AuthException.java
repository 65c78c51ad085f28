/*
 * Stand-in for the OAuth sign-in library that AuthActivity uses (a sign-in service is not rebuilt
 * here): a failed sign-in step, such as a token exchange the server refused.
 */
package unnamed;

import android.content.Intent;

public class AuthException extends Exception {

    AuthException(String message) {
        super(message);
    }

    /** The consent AuthService plays is never refused, so no authorization intent carries an error. */
    public static AuthException fromIntent(Intent intent) {
        return null;
    }
}
