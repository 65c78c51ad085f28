/*
 * Robolectric tests that start the main screen through Launcher.launch, with true when the overlay
 * permission should already be granted and false when the screen must ask for it, then drive it by
 * clicks, drawer rows, back presses and broadcasts. Each test checks views, stored preferences,
 * and the activities, services and broadcasts recorded by the application's shadow. The sign-in
 * tests share the auth field: askConsent builds the sign-in screen and stores its controller
 * there, and signInFromHeader then hands that screen the consent answer. idle only drains the main
 * looper, while waitFor also runs Launcher.run so background work and its posted results can
 * arrive.
 */
package com.zenletra.musical;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.zenletra.musical.helper.PlayerService;
import com.zenletra.musical.helper.ServiceFloating;
import com.zenletra.musical.ui.AudioPlayerActivity;
import com.zenletra.musical.ui.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.ApiConstants;
import unnamed.AppPreferences;
import unnamed.ConfigHelper;
import unnamed.HttpRequester;
import unnamed.Launcher;
import unnamed.SleepTimerDialogFragment;
import unnamed.ThemeColors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, each from HomeActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The shadow of this application records every activity, service and broadcast started during
     * a test, and the helpers at the end of the class read them from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controller of the sign-in screen that the latest askConsent built; it stays null
     * until then, so auth.newIntent must only run after askConsent.
     */
    private ActivityController<AuthActivity> auth;

    @Test
    public void launchReachesMainWithDefaultTheme() throws Exception {
        MainActivity main = Launcher.launch(true);
        // The first launch stores a theme id when none is set, so the default theme is persisted
        // rather than only drawn.
        assertTrue(app.getSharedPreferences("musical_settings", Context.MODE_PRIVATE).contains("theme_id"));
        ThemeColors theme = new AppPreferences(app).getThemeColors();
        assertEquals(ConfigHelper.getDefaultThemeColors().getId(), theme.getId());
        // background() casts to ColorDrawable, so this fails with a ClassCastException, not an
        // assertion, if the toolbar gets any other kind of background.
        assertEquals(theme.getPrimaryColor(), background(main, R.id.toolbar));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void bottomTabsSwitchPagesAndTint() throws Exception {
        MainActivity main = Launcher.launch(true);
        // The primary colour is read after launch because the launch is what stores the theme.
        int primary = new AppPreferences(app).getThemeColors().getPrimaryColor();
        int normal = ContextCompat.getColor(main, R.color.menu_bottom_content_normal);

        // The search tab selects page 1, shows the floating search box and tints only its own tab
        // with the primary colour, leaving the others in the normal menu colour.
        main.findViewById(R.id.ll_bottom_search).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.floating_search_view).getVisibility());
        assertEquals(primary, ((TextView) main.findViewById(R.id.txt_bottom_search)).getCurrentTextColor());
        // tint() builds the SRC_ATOP filter that ImageView.setColorFilter(int) applies, so the
        // icon's filter is compared with an equal filter of the same colour.
        assertEquals(tint(primary), ((ImageView) main.findViewById(R.id.ic_bottom_search)).getColorFilter());
        assertEquals(tint(normal), ((ImageView) main.findViewById(R.id.ic_bottom_discover)).getColorFilter());

        // Moving to the third tab hides the search box again and puts the search label back to the
        // normal colour.
        main.findViewById(R.id.ll_bottom_more).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.GONE, main.findViewById(R.id.floating_search_view).getVisibility());
        assertEquals(normal, ((TextView) main.findViewById(R.id.txt_bottom_search)).getCurrentTextColor());
        assertEquals(tint(primary), ((ImageView) main.findViewById(R.id.ic_bottom_more)).getColorFilter());
    }

    @Test
    public void themeChosenInDrawerRecoloursToolbarTabsAndHeader() throws Exception {
        MainActivity main = Launcher.launch(true);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer is opened without animation just above so its rows are laid out; picking
        // position 3 is expected to store theme id 3 and recolour the toolbar, the drawer header
        // and the selected bottom tab.
        clickRow(main, R.id.recycle_view_theme, 3);

        ThemeColors chosen = new AppPreferences(app).getThemeColors();
        assertEquals(3, chosen.getId());
        assertEquals(chosen.getPrimaryColor(), background(main, R.id.toolbar));
        assertEquals(chosen.getPrimaryColor(), background(main, R.id.view_nav_header));
        assertEquals(chosen.getPrimaryColor(), ((TextView) main.findViewById(R.id.txt_bottom_discover)).getCurrentTextColor());
        assertEquals(tint(chosen.getPrimaryColor()), ((ImageView) main.findViewById(R.id.ic_bottom_discover)).getColorFilter());
    }

    @Test
    public void settingsRowsOpenSleepTimerAndPlayerSize() throws Exception {
        MainActivity main = Launcher.launch(true);
        clickRow(main, R.id.recycle_view_setting, 0);
        // The first settings row shows the sleep timer as a fragment under the tag "dialog".
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SleepTimerDialogFragment);

        clickRow(main, R.id.recycle_view_setting, 1);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no size chosen yet, the player-size list opens with position 1 checked.
        assertEquals(1, sizes.getListView().getCheckedItemPosition());
        // The click's work is posted, so idle() must run before the stored size, the size-changed
        // broadcast and the dismissal can be checked.
        shadowOf(sizes.getListView()).performItemClick(3);
        idle();
        assertEquals(3, new AppPreferences(app).getFloatingSize());
        assertTrue(broadcasts().contains("action.INTENT_PLAYER_SIZE_CHANGED"));
        assertFalse(sizes.isShowing());
    }

    @Test
    public void aboutRowsSendTheirIntentsAndShowAboutDialog() throws Exception {
        // Set before launch because the fourth about row builds its store link from the developer
        // name.
        new AppPreferences(app).setDeveloper("Zenletra");
        MainActivity main = Launcher.launch(true);
        String store = "https://play.google.com/store/apps/details?id=com.zenletra.musical";
        clickRow(main, R.id.recycle_view_about, 0);
        // nextStarted() removes each started intent from the queue, so the rows must be clicked
        // and read in this order. Row 0 opens the store page directly, while rows 1 and 2 start a
        // chooser whose EXTRA_INTENT carries the share text or the mailto address.
        assertEquals(store, nextStarted().getDataString());
        clickRow(main, R.id.recycle_view_about, 1);
        assertEquals(store, nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        clickRow(main, R.id.recycle_view_about, 2);
        assertEquals("mailto:", nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        clickRow(main, R.id.recycle_view_about, 3);
        assertEquals("https://play.google.com/store/apps/developer?id=Zenletra", nextStarted().getDataString());
        clickRow(main, R.id.recycle_view_about, 4);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // texts() gathers the text of every TextView in the dialog, and this looks for the exact
        // version line among them.
        assertTrue(texts(about.getWindow().getDecorView()).contains("Version : 1.0"));
    }

    @Test
    public void backOnFirstPageShowsExitDialogWhoseExitFinishes() throws Exception {
        MainActivity main = Launcher.launch(true);
        // On the first page Back does not finish the screen; it shows the exit dialog, and only
        // its positive button finishes.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void servicesStartOnceOverlayPermissionIsGranted() throws Exception {
        MainActivity main = Launcher.launch(false);
        // Without the permission the screen asks for the overlay setting with
        // startActivityForResult, and no service starts yet.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // startedServices() empties the recorded queue, so the later call sees only services
        // started after the permission is granted.
        List<String> before = startedServices();
        assertFalse(before.contains(ServiceFloating.class.getName()));
        assertFalse(before.contains(PlayerService.class.getName()));

        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted first and the result is then delivered to the screen, as a
        // return from the settings screen would deliver it.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        // Two seconds on Launcher's clock let the delayed service starts run.
        Launcher.run(2000);
        List<String> started = startedServices();
        // ServiceFloating must be the first service started, while PlayerService may come at any
        // place in the list.
        assertEquals(ServiceFloating.class.getName(), started.get(0));
        assertTrue(started.contains(PlayerService.class.getName()));
    }

    @Test
    public void bannerOnlyWhenSettingsEnableItAndItsNoFillLeavesScreenUsable() throws Exception {
        MainActivity plain = Launcher.launch(true);
        assertEquals(View.GONE, plain.findViewById(R.id.layout_ads_facebook).getVisibility());
        // With default settings the banner area stays hidden and no ad view is added.
        assertEquals(0, ((ViewGroup) plain.findViewById(R.id.banner_container)).getChildCount());

        // commit() writes synchronously, so the second launch reads the enabled banner.
        app.getSharedPreferences("musical_settings", Context.MODE_PRIVATE).edit().putInt("banner_ad_status", 1).commit();
        MainActivity main = Launcher.launch(true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_ads_facebook).getVisibility());
        assertTrue(((ViewGroup) main.findViewById(R.id.banner_container)).getChildAt(0) instanceof AdView);
        // Idling lets the ad request finish without an ad, and the checks below show that the
        // screen still works afterwards.
        idle();
        // the empty banner keeps its 50dp: the bottom tabs stay whole on the screen
        View tabs = main.findViewById(R.id.layout_tab_root);
        Rect shown = new Rect();
        assertTrue(tabs.getGlobalVisibleRect(shown));
        // A visible height equal to the full height means the tab row is not cut off at the
        // window's bottom edge.
        assertEquals(tabs.getHeight(), shown.height());
        main.findViewById(R.id.ll_bottom_more).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void signInFromHeaderShowsAccountAndRestoresAuthorizedOnNextStart() throws Exception {
        MainActivity main = Launcher.launch(true);
        signInFromHeader(main);
        assertEquals("Sam Listener", header(main, R.id.txt_name).getText().toString());
        // The name and email come from the profile that the local server returns for the signed-in
        // account.
        assertEquals("sam.listener@example.com", header(main, R.id.txt_email).getText().toString());

        // A second launch builds a new main screen that restores the stored sign-in state and
        // reports the user as authorizing.
        Launcher.launch(true);
        assertTrue(new AppPreferences(app).isAuthorizing());
    }

    @Test
    public void signInAgainAfterConsentLeftUnanswered() throws Exception {
        MainActivity main = Launcher.launch(true);
        // the consent's answer is addressed to the sign-in screen alone
        assertEquals(AuthActivity.class.getName(), askConsent(main).getComponent().getClassName());
        auth.pause().stop().destroy(); // backed out: the answer never reaches the sign-in screen
        // A second sign-in builds a new sign-in screen through askConsent and succeeds even though
        // the first was left without an answer.
        signInFromHeader(main);
        assertEquals("Sam Listener", header(main, R.id.txt_name).getText().toString());
    }

    @Test
    public void resumeRefreshesAccessToken() throws Exception {
        // start returns the controller rather than the activity, so the test can pause and resume
        // the screen.
        ActivityController<MainActivity> main = Launcher.start(true);
        signInFromHeader(main.get());
        final AppPreferences prefs = new AppPreferences(app);
        final String first = prefs.getAccessToken();
        // Resuming should fetch a new token in the background, so the wait lasts until the stored
        // token is non-null and differs from the first one.
        main.pause().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getAccessToken() != null && !prefs.getAccessToken().equals(first);
            }
        });
    }

    @Test
    public void signOutClearsHeaderAndState() throws Exception {
        MainActivity main = Launcher.launch(true);
        signInFromHeader(main);
        // The token is kept before signing out so the test can later check that the server refuses
        // it.
        final String token = new AppPreferences(app).getAccessToken();
        // When signed in, tapping the header name asks for confirmation to sign out, and the
        // positive button signs out.
        header(main, R.id.txt_name).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Tap to sign in", header(main, R.id.txt_name).getText().toString());
        assertEquals("", header(main, R.id.txt_email).getText().toString());
        assertFalse(new AppPreferences(app).isLoggedIn());
        // The stored authorization state is removed from its own preference file, not only the
        // logged-in flag.
        assertFalse(app.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE).contains("AUTH_STATE"));
        assertTrue(broadcasts().contains("action.floating.music.logout.account.success"));
        // the token that was in use is revoked: the server refuses it
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The check passes once the request made with the old token yields null.
                return new HttpRequester().send("GET", ApiConstants.USERINFO_URL, token, null, null) == null;
            }
        });
    }

    @Test
    public void recentAppsKeyClosesTheAudioScreenAndLeavesMain() throws Exception {
        MainActivity main = Launcher.launch(true);
        main.findViewById(R.id.view_player_home).performClick();
        // The home player view starts the audio screen, and the test builds that screen from the
        // intent it started.
        AudioPlayerActivity audio = Robolectric.buildActivity(AudioPlayerActivity.class, nextStarted()).setup().get();
        // This system broadcast with the reason "recentapps" is what Android sends when the
        // recent-apps key is pressed; it closes the audio screen and leaves main running.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle();
        assertTrue(audio.isFinishing());
        assertFalse(main.isFinishing());
    }

    /** The header's sign-in round trip: AuthActivity, the consent answer, the token and profile. */
    private void signInFromHeader(final MainActivity main) throws Exception {
        // The answer returned by askConsent is delivered to the same sign-in screen instance as a
        // new intent.
        Intent response = askConsent(main);
        auth.newIntent(response);
        // The token exchange and the profile fetch finish in the background, so the wait ends only
        // when the header shows the profile name.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return header(main, R.id.txt_name).getText().toString().equals("Sam Listener");
            }
        });
    }

    /** Taps the header to sign in; gives the consent's answer, not yet handed to the sign-in screen {@link #auth}. */
    private Intent askConsent(MainActivity main) throws Exception {
        // Empty application restrictions are set before the tap, so the sign-in flow reads an
        // empty bundle.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        header(main, R.id.txt_name).performClick();
        idle();
        // The sign-in screen is built from the intent that the header tap started, and its
        // controller is kept in auth.
        auth = Robolectric.buildActivity(AuthActivity.class, nextStarted()).setup();
        // The one-element array lets the anonymous callable keep the intent it removes from the
        // queue, because each call removes one started activity.
        final Intent[] response = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (response[0] = nextStarted()) != null;
            }
        });
        return response[0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        // The condition is checked first, then up to 100 times after 100 ms of Launcher.run each,
        // about ten seconds in all, before the test fails.
        for (int i = 0; i < 100 && !met; i++) {
            Launcher.run(100);
            met = condition.call();
        }
        assertTrue(met);
    }

    /** A view of the drawer's header (the pages' rows use the same ids). */
    private static TextView header(Activity activity, int viewId) {
        // The lookup starts from the drawer header because page rows reuse these ids, and a search
        // of the whole activity could return one of those rows.
        return (TextView) activity.findViewById(R.id.view_nav_header).findViewById(viewId);
    }

    private static void idle() {
        // Runs the tasks due on the main looper without waiting for any background thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // clicking an off-screen row throws here.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static int background(Activity activity, int viewId) {
        return ((ColorDrawable) activity.findViewById(viewId).getBackground()).getColor();
    }

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private Intent nextStarted() {
        // Returns null once no started activity is left in the queue.
        return shadowOf(app).getNextStartedActivity();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Empties the service queue, so a second call returns only services started since the
        // first.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // The broadcast list is not emptied, so it holds every broadcast sent during the test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // Any TextView, buttons included, adds its text; other views that are not groups add
        // nothing.
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
