/*
 * Helpers for Robolectric tests of the library screens, built on a run loop that advances the main
 * looper's clock and also sleeps for real, so that work on other threads can finish and post its
 * results. page() launches the app and finds a fragment, signIn() goes through AuthActivity, and
 * waitFor/await poll a condition between runs. row/tap/menu lay out a RecyclerView to reach its
 * rows, and dialog/press/type/pick act on the latest dialog Robolectric recorded. These helpers
 * only work once that dialog or popup has been shown.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.PopupMenu;

import com.zenletra.musical.MainActivity;
import com.zenletra.musical.ui.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the library screens' tests share: the launched main screen's page, sign-in, taps on rows,
 * menus and dialogs.
 */
final class LibraryTesting {

    private LibraryTesting() {
    }

    /** Runs the main looper for about that many milliseconds while background work goes on. */
    static void run(int millis) throws InterruptedException {
        // Integer division sets the step count: run(300) does 6 steps of 50 ms, run(120) does 2
        // (100 ms), and anything under 50 does nothing.
        for (int i = 0; i < millis / 50; i++) {
            // Each step moves the looper's clock 50 ms, then the real sleep gives background
            // threads the same time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** The main screen's third page, as the app shows it once launched. */
    static MyPlaylistFragment page() throws Exception {
        // Overlay permission is granted, so the launch is not held back by that check.
        MainActivity main = Launcher.launch(true);
        run(300);
        // Throws AssertionError if the fragment is not among the activity's top-level fragments
        // after the 300 ms run.
        return child(main.getSupportFragmentManager(), MyPlaylistFragment.class);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before the run lets its
        // loads finish.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        run(300);
        return activity;
    }

    /** Signs in as a user does, through AuthActivity and the sign-in stand-in, against stubs/server. */
    static void signIn() throws Exception {
        ApiServerHelper.start();
        // the device's restrictions service answers an app without restrictions with an empty set
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        // AuthActivity starts a sign-in activity. The intent it starts is caught and handed back
        // to it as its response.
        final ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class).setup();
        // A one-slot array, because the anonymous Callable can only capture final variables but
        // still needs to write the caught intent.
        final Intent[] response = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent from the queue, so each poll sees only
                // intents started since the last one.
                return (response[0] = shadowOf(auth.get()).getNextStartedActivity()) != null;
            }
        });
        // Delivers the caught intent to the running AuthActivity as a new intent.
        auth.newIntent(response[0]);
        final AppPreferences prefs = new AppPreferences(auth.get());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Sign-in is done only once the stored preferences report a signed-in user.
                return prefs.isLoggedIn();
            }
        });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks once before any waiting, then up to 100 rounds of run(100), about 10 seconds in
        // all. assertTrue fails the test if the condition never holds.
        boolean met = condition.call();
        for (int i = 0; i < 100 && !met; i++) {
            run(100);
            met = condition.call();
        }
        assertTrue(met);
    }

    /** Waits until the list holds at least that many rows. */
    static void await(final RecyclerView list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() >= count;
            }
        });
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Without an exact measure and layout the RecyclerView has created no holders.
        // findViewHolderForAdapterPosition returns null for a row outside the laid-out 1080×1920
        // area, so callers need positions that fit on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    static void tap(RecyclerView list, int position) throws Exception {
        row(list, position).itemView.performClick();
        run(300);
    }

    /** Opens the row's menu and picks the item. */
    static void menu(RecyclerView list, int position, int itemId, int optionId) throws Exception {
        // optionId is the view inside the row that opens the popup. Robolectric's latest popup is
        // the one that tap just showed.
        row(list, position).itemView.findViewById(optionId).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener with the menu item directly, with no menu view to
        // click.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        run(300);
    }

    static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) throws Exception {
        // button is one of the DialogInterface BUTTON_ constants that AlertDialog.getButton
        // accepts.
        dialog().getButton(button).performClick();
        run(300);
    }

    /** Types into the dialog's text field. */
    static void type(String text) {
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText(text);
    }

    /**
     * Depth-first search that checks the view itself before its children. It returns the first
     * match, or null.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void pick(int item) throws Exception {
        // Clicks the list item with no view, using the index both as position and as id.
        dialog().getListView().performItemClick(null, item, item);
        run(300);
    }

    static Intent nextStarted() {
        // Consumes the application's next started intent. Returns null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks backwards, so the newest broadcast with that action is returned. Returns null if
        // none has it.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    static <T extends Fragment> T child(FragmentManager fragments, Class<T> type) {
        for (Fragment fragment : fragments.getFragments()) {
            // Only the manager's own fragments are searched, not nested ones, and the first
            // instance of the type wins.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Picks the dialog's list item with that text. */
    static void pick(String item) throws Exception {
        // Compares each adapter item's toString. The first equal item is clicked, and an
        // AssertionError is thrown if none matches.
        ListAdapter items = dialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItem(i).toString())) {
                pick(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }
}
