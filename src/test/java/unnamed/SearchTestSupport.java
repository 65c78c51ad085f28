package unnamed;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Hosts a page in a plain activity and waits for the background tasks its views start. */
final class SearchTestSupport {

    private SearchTestSupport() {
    }

    static AppCompatActivity host(Fragment page) throws Exception {
        ApiServerHelper.start();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSharedPreferences("musical_settings", Context.MODE_PRIVATE).edit()
                .putString("client_id", "test-client").putString("youtube_api_key", "test-key").commit();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return activity;
    }

    /** Runs the main looper (and its frames) until the condition holds, for up to 10 s. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Collects the broadcasts of one action sent to the application. */
    static ArrayList<Intent> record(Context context, String action) {
        final ArrayList<Intent> received = new ArrayList<>();
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }
}
