package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.zenletra.musical.MainActivity;
import com.zenletra.musical.helper.AudioPlayerServives;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, as Android's launcher does it, with the replacement server running:
 * the launcher activity is created from the launch intent, and each activity it starts is created
 * in turn until MainActivity is shown. A bind to the audio service is answered with the binder of
 * the service the system creates for it. Before the launch it stores what the remote config would
 * deliver.
 */
public class Launcher {

    public static MainActivity launch(boolean overlayGranted) throws Exception {
        return start(overlayGranted).get();
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> start(boolean overlayGranted) throws Exception {
        ApiServerHelper.start();
        storeRemoteConfig();
        ShadowSettings.setCanDrawOverlays(overlayGranted);
        Application context = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(context, AudioPlayerServives.class);
        IBinder binder = Robolectric.buildService(AudioPlayerServives.class, bind).create().get().onBind(bind);
        shadowOf(context).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(activityClass(intent), intent).setup();
        for (int i = 0; i < 300 && !(shown.get() instanceof MainActivity); i++) {
            Intent next = shadowOf(shown.get()).getNextStartedActivity();
            if (next != null) {
                shown = Robolectric.buildActivity(activityClass(next), next).setup();
            }
            run(100);
        }
        return (ActivityController<MainActivity>) shown;
    }

    /**
     * Stands in for the remote config, whose address the code hides: stores the two values only it
     * delivers (the YouTube API key and the track API's client_id), unless they are already set.
     */
    private static void storeRemoteConfig() {
        Application context = RuntimeEnvironment.getApplication();
        AppPreferences settings = new AppPreferences(context);
        if (settings.getYoutubeApiKey().isEmpty()) settings.setYoutubeApiKey("start-api-key");
        if (settings.getClientId().isEmpty()) {
            context.getSharedPreferences("musical_settings", Context.MODE_PRIVATE).edit().putString("client_id", "start-client-id").commit();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Runs the main looper for about that many milliseconds while background work goes on. */
    public static void run(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
