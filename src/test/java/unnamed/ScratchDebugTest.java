package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import com.zenletra.musical.ui.AuthActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchDebugTest {
    @Test
    public void t() throws Exception {
        ShadowLog.stream = System.out;
        ApiServerHelper.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class).setup();
        LibraryTesting.run(2000);
        Intent i = shadowOf(auth.get()).getNextStartedActivity();
        System.out.println("NEXT " + i + " extras " + (i == null ? null : i.getExtras()));
        Intent j = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("NEXT2 " + j);
        auth.newIntent(i);
        LibraryTesting.run(3000);
        System.out.println("LOGGED " + new AppPreferences(app).isLoggedIn() + " " + new AppPreferences(app).getUserName());
    }
}
