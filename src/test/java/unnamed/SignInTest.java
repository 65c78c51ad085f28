/*
 * Checks sign-in from both ends: what is stored after signIn, and the signed-out Library tab that
 * starts it. After sign-in, the profile in AppPreferences, the login-success broadcast and the
 * AuthState JSON saved under AUTH_STATE must agree, including the same access and refresh tokens.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.zenletra.musical.R;
import com.zenletra.musical.ui.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.LibraryTesting.*;

/** Sign-in through AuthActivity and the sign-in stand-in, and the Account tab's rows around it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInStoresTheServersProfileAndAnAuthorizedState() throws Exception {
        signIn();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(app);
        assertEquals("Sam Listener", prefs.getUserName());
        assertEquals("sam.listener@example.com", prefs.getUserEmail());
        assertTrue(lastBroadcast("action.floating.music.login.success") != null);

        AuthState stored = AuthState.fromJson(app.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE).getString("AUTH_STATE", null));
        assertTrue(stored.isAuthorized());
        assertEquals(prefs.getAccessToken(), stored.getAccessToken());
        assertEquals(prefs.getRefreshToken(), stored.getRefreshToken());
    }

    @Test
    public void signedOutLibraryRowLeadsToSignIn() throws Exception {
        LibraryFragment tab = child(page().getChildFragmentManager(), LibraryFragment.class);
        RecyclerView rows = (RecyclerView) tab.getView().findViewById(R.id.recycle_view);
        // While signed out, row 5 of the Library tab reads Sign in, yet it is tapping row 0 that
        // sends the sign-in request broadcast.
        assertEquals("Sign in", text(row(rows, 5).itemView, android.R.id.text1));

        tap(rows, 0);
        assertTrue(lastBroadcast("action.floating.music.signin.account") != null);
        // the main screen answers the request with the sign-in screen
        assertEquals(AuthActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
