/*
 * Runs the app's main screen: a three-page pager (home, search, my playlists) with a bottom tab
 * bar, a floating search bar with live suggestions, a navigation drawer (account header, theme
 * grid, settings, about), a mini player bar, and banner and interstitial ads. Most coordination
 * runs through broadcast intents: musicReceiver handles theme, ad and player updates,
 * accountReceiver handles sign-in, sign-out, connectivity and playlist dialogs, and both are
 * registered at the end of onCreate and unregistered in onDestroy. The audio service is started
 * and bound in onStart, and audioService stays null until the binding completes, so every player
 * path checks it first. Shared state lives partly in appPrefs (theme, login, ad and service flags)
 * and partly in fields: currentTab drives tab colours and Back handling, and searchQuery and
 * suppressSuggestions link the search text listener to performSearch.
 */
package com.zenletra.musical;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zenletra.musical.helper.AudioPlayerServives;
import com.zenletra.musical.helper.PlayerService;
import com.zenletra.musical.helper.ServiceFloating;
import com.zenletra.musical.model.PlaylistObject;
import com.zenletra.musical.model.TrackObject;
import com.zenletra.musical.model.VideoObject;
import com.zenletra.musical.ui.AudioPlayerActivity;
import com.zenletra.musical.ui.AuthActivity;
import com.zenletra.musical.ui.BaseAppCompatActivity2;
import com.zenletra.musical.widget.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AboutListAdapter;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ApiConstants;
import unnamed.BackgroundTask;
import unnamed.ChannelPagerAdapter;
import unnamed.CommentPoster;
import unnamed.CommentRepository;
import unnamed.HomeFragment;
import unnamed.HttpRequester;
import unnamed.MyPlaylistFragment;
import unnamed.PlaylistDialogs;
import unnamed.SearchFragment;
import unnamed.SettingsListAdapter;
import unnamed.SleepTimerDialogFragment;
import unnamed.SuggestionAdapter;
import unnamed.SuggestionItem;
import unnamed.ThemeColors;
import unnamed.ThemeListAdapter;
import unnamed.TimeFormatter;
import com.squareup.picasso.Picasso;
import unnamed.AuthState;

public class MainActivity extends BaseAppCompatActivity2 implements View.OnClickListener{

    /**
     * Created in onCreate before any setup method runs; login, ad and service flags are read from
     * it each time they are needed rather than cached here.
     */
    private AppPreferences appPrefs;
    /**
     * Cached theme used for tab tint, dialog buttons and the drawer header; applyTheme replaces it
     * with a fresh read from appPrefs.
     */
    ThemeColors theme;

    private Toolbar toolbar;

    private AppBarLayout appBarLayout;

    private ViewPager viewPager;

    //Fragment
    private HomeFragment homeFragment;

    private SearchFragment searchFragment;

    private MyPlaylistFragment myPlaylistFragment;

    private ChannelPagerAdapter pagerAdapter;

    //Tabs
    private LinearLayout discoverTab;

    private ImageView discoverIcon;

    private TextView discoverLabel;

    private LinearLayout searchTab;

    private ImageView searchIcon;

    private TextView searchLabel;

    private ImageView moreIcon;

    private TextView moreLabel;

    private LinearLayout bottomMoreLayout;


    /**
     * Root of the bottom tab bar; the app bar offset listener translates it so it slides out as
     * the toolbar collapses.
     */
    private View tabRootView;

    //Nav Header
    private View navHeaderView;

    private TextView nameText;

    private TextView emailText;

    private CircleImageView avatarImage;

    //Navigation Drawer
    private ThemeListAdapter themeAdapter;

    private SettingsListAdapter settingsAdapter;

    private AboutListAdapter aboutAdapter;

    /**
     * Shown only while the search tab is selected (see selectTab); its left margin is animated
     * between the action bar size and zero.
     */
    private View floatingSearchView;

    /**
     * Full-screen layer behind the search bar; it becomes clickable while dimming in, so taps do
     * not reach the content below.
     */
    private View dimBackground;

    /**
     * Black drawable whose alpha runs from 0 (invisible) to 150 while the search bar is expanded.
     */
    private ColorDrawable dimDrawable;

    private EditText searchBarText;

    private ImageView leftActionButton;

    private ImageView clearButton;

    private RecyclerView suggestionsList;

    private SuggestionAdapter suggestionAdapter;

    private InputMethodManager inputMethodManager;

    /**
     * Set by performSearch so that writing the chosen query into the field does not start another
     * suggestion request; cleared again when the field gains focus.
     */
    private boolean suppressSuggestions;

    /**
     * Mirror of the search field text, updated on every change. Empty means no active search,
     * which decides whether losing focus collapses the bar and what Back does on the search tab.
     */
    private String searchQuery = "";

    /**
     * At most one suggestion request is kept; a new keystroke or a search cancels the previous
     * task so its results cannot overwrite the list later.
     */
    BackgroundTask suggestionTask;

    //Facebook Ads
    private View facebookAdsLayout;

    private AdView bannerAdView;

    private InterstitialAd interstitialAd;

    /**
     * Non-cancelable spinner shown while an interstitial loads, dismissed on load or on error.
     */
    private AlertDialog loadingDialog;


    //Audio Service
    private AudioPlayerServives audioService;

    boolean serviceBound = false;

    private ImageView playHeaderButton;

    private TextView audioNameText;

    private TextView audioTimeText;

    private ProgressBar audioProgressBar;

    private View playerHomeView;

    private ImageView audioCoverImage;

    private int currentPosition = 0;

    /**
     * Last duration read from the service; stays 0 until the service reports one, and
     * updateSeekbarText writes the time text only while it is above 0.
     */
    private int trackDuration = 0;

    /**
     * Created by initAccount; playlist reloads are skipped while it is still null.
     */
    CommentPoster playlistLoader;

    AuthState authState;



    /**
     * Pager positions of the three tabs; they match the order fragments are added in
     * setupViewPager and the cases in selectTab.
     */
    int discoverTabIndex = 0;

    int searchTabIndex = 1;

    int moreTabIndex = 2;

    /**
     * Tab last passed to selectTab; updateTabIcons and onBackPressed branch on this value.
     */
    int currentTab = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters. setupViewPager applies the first tab state at once, so the tab
        // views and the search bar must exist before it runs. applyTheme colours the nav
        // header, so setupNavigationDrawer must run before it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);

        toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer; syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        appPrefs = new AppPreferences(this);

        theme = appPrefs.getThemeColors();
        // Marked active here and in onResume, and cleared in onDestroy or when the user picks Exit
        // in the exit dialog.
        appPrefs.setMainScreenActive(true);
        AppUtils.requestPermissions(this);
        // From API 23 on, the overlay and player services start only once draw-over-apps is
        // granted; otherwise the system settings screen opens with request code 1234, which
        // onActivityResult handles. Below API 23 both start at once.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            if (!Settings.canDrawOverlays(this)) {

                startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1234);
            } else {
                startService(new Intent(this, ServiceFloating.class));
                startPlayerServiceDelayed();
            }
        } else {
            startService(new Intent(this, ServiceFloating.class));
            startPlayerServiceDelayed();
        }
        // Only a notice; the screen still builds fully without a connection.
        if (!AppUtils.isNetworkConnected(MainActivity.this)){
            AppUtils.showNoNetworkToast(MainActivity.this);
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initPlayerViews();

        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID_HASH");
        initBottomTabs();

        setupAppBarListener();

        setupSearchBar();

        setupNavigationDrawer();

        setupViewPager();

        initAccount();
        applyTheme();
        createLoadingDialog();
        // Must follow createLoadingDialog, because the interstitial path shows the loading dialog
        // while the ad loads.
        showInterstitialIfNeeded();
        setupFacebookBanner();
        // Receivers are registered last, so every view and field their handlers touch already
        // exists.
        registerPlayerReceiver();
        registerAccountReceiver();
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

// Check if the application has draw over other apps permission or not?
// This permission is by default available below API 23. From API 23 on
// you have to ask for the permission in runtime.

        if(requestCode == 1234) {
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                // While the permission is still denied the settings screen is launched again with
                // the same code, so each denied return asks once more; once granted, both services
                // start as in onCreate.
                if (!Settings.canDrawOverlays(this)) {


                    startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1234);
                } else {
                    startService(new Intent(this, ServiceFloating.class));
                    startPlayerServiceDelayed();
                }
            }
        }

    }

    /**
     * Sleeps 1500 ms on the worker thread, then starts PlayerService from onPostExecute, so it
     * starts about a second and a half after ServiceFloating. An interrupt is only printed, and
     * the service still starts.
     */
    private void startPlayerServiceDelayed(){
        BackgroundTask backgroundTask = new BackgroundTask(MainActivity.this) {
            @Override
            public void doInBackground() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                startService(new Intent(activity, PlayerService.class));
            }
        };
        backgroundTask.start();
    }

    /**
     * Moves the tab bar down in proportion to how far the app bar has scrolled away.
     * verticalOffset runs from 0 to minus the app bar height; for example an app bar of 168 px at
     * offset -84 with a 56 px tab bar gives -(-84/168)*56 = 28 px, half the tab bar hidden.
     */
    private void setupAppBarListener() {
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                tabRootView.setTranslationY(-(verticalOffset / (float) appBarLayout.getMeasuredHeight()) * tabRootView.getMeasuredHeight());
            }
        });
    }

    /**
     * Used on the search tab: clearing the scroll flags pins the toolbar, and removing the pager's
     * behavior stops the coordinator from laying the pager out relative to the scrolling app bar.
     */
    private void disableToolbarScrolling() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(0);
        toolbar.setLayoutParams(params);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
        layoutParams.setBehavior(null);
        viewPager.setLayoutParams(layoutParams);
    }

    /**
     * Restores scroll-away with enter-always, so the toolbar hides while scrolling down and
     * returns on any upward scroll. It installs new behaviors on both the app bar and the pager,
     * which undoes disableToolbarScrolling.
     */
    private void enableToolbarScrolling() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        toolbar.setLayoutParams(params);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        layoutParams.setBehavior(new AppBarLayout.Behavior());
        appBarLayout.setLayoutParams(layoutParams);

        layoutParams = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
        layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior(viewPager.getContext(), null));
        viewPager.setLayoutParams(layoutParams);
    }

    /**
     * Wires the floating search bar: focus expands it, typing feeds loadSuggestions, the keyboard
     * action or a tapped suggestion runs performSearch, and the back arrow and clear button reset
     * the query. It ends collapsed with an empty suggestion adapter.
     */
    private void setupSearchBar() {
        floatingSearchView = findViewById(R.id.floating_search_view);
        dimBackground = findViewById(R.id.dim_background);
        dimDrawable = new ColorDrawable(Color.BLACK);
        dimDrawable.setAlpha(0);
        dimBackground.setBackground(dimDrawable);

        searchBarText = (EditText) findViewById(R.id.search_bar_text);
        // Losing focus collapses the bar only when the query is empty, so a bar that still holds a
        // search stays expanded.
        searchBarText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    suppressSuggestions = false;
                    expandSearchBar();
                } else if (TextUtils.isEmpty(searchQuery)) {
                    collapseSearchBar();
                }
            }
        });
        searchBarText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchQuery = s.toString();

                // Text changes fetch suggestions only while the field is focused and not
                // suppressed; the setText in performSearch runs with suppressSuggestions set, so
                // writing the final query does not start a request.
                if (searchBarText.hasFocus() && !suppressSuggestions) {
                    if (TextUtils.isEmpty(searchQuery)) {
                        // Hide clear button
                        clearButton.setVisibility(View.GONE);
                    } else {
                        // Show clear button
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    loadSuggestions(searchQuery);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchBarText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true marks every editor action as handled, including the empty-query
                // case, which only shows a toast.
                if (!TextUtils.isEmpty(searchQuery)) {
                    performSearch(searchQuery);
                } else {
                    Toast.makeText(activity, "Please enter a keyword to search!", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        leftActionButton = (ImageView) findViewById(R.id.left_action);
        clearButton = (ImageView) findViewById(R.id.clear_btn);

        clearButton.setVisibility(View.GONE);

        // Back arrow: empties searchQuery before clearFocus, so the focus listener also sees an
        // empty query, then clears the results and collapses the bar.
        leftActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchQuery = "";
                searchBarText.setText("");
                searchBarText.clearFocus();
                searchFragment.clearSearch();
                collapseSearchBar();
                clearButton.setVisibility(View.GONE);
            }
        });

        // Clear keeps the bar open and focused so the user can type a new query at once; the
        // search results are cleared too.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchQuery = "";
                searchFragment.clearSearch();

                searchBarText.setText("");
                searchBarText.requestFocus();
                expandSearchBar();
            }
        });

        // The collapse animation starts from whatever left margin the layout gives the search
        // view.
        collapseSearchBar();

        suggestionAdapter = new SuggestionAdapter(this);
        suggestionsList = (RecyclerView) findViewById(R.id.suggestions_list);
        suggestionsList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        suggestionsList.setLayoutManager(layoutManager);
        suggestionsList.setAdapter(suggestionAdapter);

        // A tapped suggestion becomes the query and is searched at once; performSearch also writes
        // it into the field.
        suggestionAdapter.setOnItemClickListener(new SuggestionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                searchQuery = suggestionAdapter.getItems().get(position).getText();

                performSearch(searchQuery);
            }
        });
    }

    /**
     * Animates the search view's left margin from its current value to the action bar size over
     * 300 ms, hides the back arrow as the animation starts, and fades the dim layer from 150 to 0.
     */
    private void collapseSearchBar() {
        int margin = getResources().getDimensionPixelOffset(R.dimen.actionbar_default_size);
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatingSearchView.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.leftMargin, margin);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.leftMargin = (int) animation.getAnimatedValue();
                floatingSearchView.requestLayout();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                leftActionButton.setVisibility(View.GONE);

            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
        animateDimBackground(150, 0, null);
    }

    /**
     * Reverse of collapseSearchBar: the margin goes to 0 so the bar spans the full width, the back
     * arrow shows as the animation starts, and the dim layer fades in to alpha 150.
     */
    private void expandSearchBar() {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) floatingSearchView.getLayoutParams();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(params.leftMargin, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.leftMargin = (int) animation.getAnimatedValue();
                floatingSearchView.requestLayout();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                leftActionButton.setVisibility(View.VISIBLE);

            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
        animateDimBackground(0, 150, null);
    }

    /**
     * A rising alpha means the layer is appearing, so it becomes clickable and takes taps meant
     * for the content; a falling or equal alpha lets taps through. Clickability changes at the
     * start of the 350 ms fade, not at its end.
     */
    private void animateDimBackground(int oldValue, int newValue, Animator.AnimatorListener animatorListener) {
        if (oldValue < newValue) {
            dimBackground.setClickable(true);
        } else {
            dimBackground.setClickable(false);
        }

        ValueAnimator animator = ValueAnimator.ofInt(oldValue, newValue);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (Integer) (animation.getAnimatedValue());
                dimDrawable.setAlpha(alpha);
            }
        });
        if (animatorListener != null)
            animator.addListener(animatorListener);
        animator.setDuration(350);
        animator.start();
    }

    /**
     * Order matters: suppressSuggestions is set before setText so the text listener skips the
     * fetch, and a running suggestion task is cancelled so its results cannot refill the list that
     * is emptied below. The keyboard is hidden last.
     */
    public void performSearch(String query) {
        suppressSuggestions = true;
        if (suggestionTask != null) {
            suggestionTask.cancel();
            suggestionTask = null;
        }
        animateDimBackground(150, 0, null);
        searchBarText.setText(query);
        searchFragment.prepareSearch();
        searchFragment.search(query);
        searchBarText.clearFocus();
        suggestionAdapter.setItems(new ArrayList<SuggestionItem>());
        inputMethodManager.hideSoftInputFromWindow(searchBarText.getWindowToken(), 0);
    }

    /**
     * Fetches suggestions for the query on a background task and hands them to the adapter in
     * onPostExecute. Cancelling the previous task first keeps only the latest keystroke's request;
     * results starts as an empty list.
     */
    private void loadSuggestions(final String query) {
        if (suggestionTask != null) {
            suggestionTask.cancel();
            suggestionTask = null;
        }

        suggestionTask = new BackgroundTask(this) {
            List<SuggestionItem> results = new ArrayList<SuggestionItem>();

            @Override
            public void doInBackground() {
                results = CommentRepository.getSuggestions(query);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                suggestionAdapter.setItems(results);
            }
        };
        suggestionTask.start();
    }

    /**
     * Only looks up the tab views and makes this activity their click listener; selection state
     * and colours come later from selectTab and applyThemeColors.
     */
    private void initBottomTabs() {
        tabRootView = findViewById(R.id.layout_tab_root);
        discoverTab = (LinearLayout) findViewById(R.id.ll_bottom_discover);
        discoverTab.setOnClickListener(this);
        searchTab = (LinearLayout) findViewById(R.id.ll_bottom_search);
        searchTab.setOnClickListener(this);
        bottomMoreLayout = (LinearLayout) findViewById(R.id.ll_bottom_more);
        bottomMoreLayout.setOnClickListener(this);

        discoverIcon = (ImageView) findViewById(R.id.ic_bottom_discover);
        searchIcon = (ImageView) findViewById(R.id.ic_bottom_search);
        moreIcon = (ImageView) findViewById(R.id.ic_bottom_more);
        discoverLabel = (TextView) findViewById(R.id.txt_bottom_discover);
        searchLabel = (TextView) findViewById(R.id.txt_bottom_search);
        moreLabel = (TextView) findViewById(R.id.txt_bottom_more);

    }

    /**
     * Moves the pager and syncs the chrome. Position 1 (search) shows the floating search bar and
     * pins the toolbar, while 0 and 2 hide it and let the toolbar scroll. A tab click can also
     * fire onPageSelected, which calls this again with the same position, so the steps simply run
     * twice with the same value.
     */
    private void selectTab(final int position) {
        viewPager.setCurrentItem(position);
        // Set before updateTabIcons below, which reads currentTab rather than the position
        // argument.
        currentTab = position;
        switch (position) {
            case 0:
                enableToolbarScrolling();
                floatingSearchView.setVisibility(View.GONE);
                updateTabIcons(theme);

                discoverLabel.setSelected(true);
                searchLabel.setSelected(false);
                moreLabel.setSelected(false);
                break;
            case 1:
                floatingSearchView.setVisibility(View.VISIBLE);
                disableToolbarScrolling();
                updateTabIcons(theme);

                discoverLabel.setSelected(false);
                searchLabel.setSelected(true);
                moreLabel.setSelected(false);
                break;
            case 2:
                enableToolbarScrolling();
                updateTabIcons(theme);
                floatingSearchView.setVisibility(View.GONE);

                discoverLabel.setSelected(false);
                searchLabel.setSelected(false);
                moreLabel.setSelected(true);
                break;
            // Any other position still moves the pager and records currentTab, but leaves the
            // search bar, toolbar and labels unchanged.
            default:
                break;
        }
    }

    /**
     * Labels get a two-state colour list, the theme's primary colour when selected and the normal
     * menu colour otherwise, so selectTab only has to toggle setSelected. Icons have no such list
     * and are tinted by updateTabIcons.
     */
    private void applyThemeColors(ThemeColors colors) {
        // Update Text Color
        ColorStateList colorStateList = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        }, new int[]{
                colors.getPrimaryColor(),
                ContextCompat.getColor(this, R.color.menu_bottom_content_normal)
        });
        discoverLabel.setTextColor(colorStateList);
        searchLabel.setTextColor(colorStateList);
        moreLabel.setTextColor(colorStateList);
        // Update Icon Color
        updateTabIcons(colors);
    }

    /**
     * Tints the icon of currentTab with the primary colour and the other two with the normal menu
     * colour; a currentTab outside the three indices changes no icon.
     */
    private void updateTabIcons(ThemeColors colors) {
        if (currentTab == discoverTabIndex) {
            discoverIcon.setColorFilter(colors.getPrimaryColor());
            searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
            moreIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
        } else if (currentTab == searchTabIndex) {
            discoverIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
            searchIcon.setColorFilter(colors.getPrimaryColor());
            moreIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
        } else if (currentTab == moreTabIndex) {
            discoverIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
            searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.menu_bottom_content_normal));
            moreIcon.setColorFilter(colors.getPrimaryColor());
        }
    }


    /**
     * The order in which the fragments are added fixes the tab indices: home 0, search 1, my
     * playlists 2. An offscreen limit equal to the page count keeps all three fragments alive, so
     * a search result or a playlist view survives tab switches.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new ChannelPagerAdapter(getSupportFragmentManager());
        List<Fragment> fragments = new ArrayList<Fragment>();
        homeFragment = new HomeFragment();
        searchFragment = new SearchFragment();
        myPlaylistFragment = new MyPlaylistFragment();

        fragments.add(homeFragment);
        fragments.add(searchFragment);
        fragments.add(myPlaylistFragment);

        List<String> titles = new ArrayList<String>();
        titles.add("Video");
        titles.add("Playlist");
        titles.add("Channel");

        pagerAdapter.setFragments(fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        // Runs before the page listener is attached, so the first tab state is applied directly
        // rather than through onPageSelected.
        selectTab(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
    }

    /**
     * One handler for every view given this as its listener: the account header, the three tabs
     * and the mini player controls. Tapping the avatar or name asks to sign out when logged in;
     * otherwise it broadcasts the sign-in action, which accountReceiver turns into
     * handleSignInRequest.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_avatar:
            case R.id.txt_name:
                if(appPrefs.isLoggedIn()) {
                    confirmSignOut();
                } else {
                    activity.sendBroadcast(new Intent("action.floating.music.signin.account"));
                }
                break;
            case R.id.ll_bottom_discover:
                selectTab(discoverTabIndex);
                break;
            case R.id.ll_bottom_search:
                selectTab(searchTabIndex);
                break;
            case R.id.ll_bottom_more:
                selectTab(moreTabIndex);
                break;
            case R.id.view_player_home:
                // Tapping the mini player bar opens the full player screen with a right-to-left
                // slide.
                startActivity(new Intent(activity, AudioPlayerActivity.class));

                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;
            //Audio Service
            case R.id.btn_close_player:
                audioService.closePlayer();
                showPlayerBar(false);
                break;
            case R.id.btn_next_player_audio_small:
                // Next track is requested by broadcast, not by a direct service call.
                sendBroadcast(new Intent("action.maudio.play.next"));
                break;
            case R.id.layout_btn_play_header:
                togglePlayPause();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same order on every tab. First comes the drawer branch on the START
        // edge. If getFloatShowState() is above 0, that state is broadcast and the app stays. On
        // the search tab, a focused or non-empty search is cleared. If the player is running, the
        // activity finishes when getOpenPlayerCount() is above 0, and otherwise the notification
        // close is broadcast. Only with no player running does exitOrGoHome run, and only
        // if the tab's fragment check passes. super.onBackPressed is never called.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (currentTab == discoverTabIndex) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                if(appPrefs.getShowFloat() > 0){
                    Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
                    intent.putExtra("showFloat", appPrefs.getShowFloat());
                    sendBroadcast(intent);
                } else {
                    if(appPrefs.isServiceRunning()) {
                        if(appPrefs.getOpenPlayerCount() > 0){
                            finish();
                        } else {
                            sendBroadcast(new Intent("action.ACTION_NOTIFICATION_CLOSE"));
                        }

                    } else {
                        if (homeFragment.isAvailable()) {
                            exitOrGoHome();
                        }
                    }

                }
            }
        } else if (currentTab == searchTabIndex) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                if(appPrefs.getShowFloat() > 0){
                    Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
                    intent.putExtra("showFloat", appPrefs.getShowFloat());
                    sendBroadcast(intent);
                } else {
                    // A focused field counts even when its text is empty, so the first Back after
                    // tapping into the bar only closes the bar.
                    if (searchBarText.isFocused() || !TextUtils.isEmpty(searchQuery)) {
                        searchQuery = "";
                        searchBarText.setText("");
                        searchBarText.clearFocus();
                        collapseSearchBar();
                        clearButton.setVisibility(View.GONE);
                        searchFragment.clearSearch();
                    } else {
                        if(appPrefs.isServiceRunning()) {
                            if(appPrefs.getOpenPlayerCount() > 0){
                                finish();
                            } else {
                                sendBroadcast(new Intent("action.ACTION_NOTIFICATION_CLOSE"));
                            }
                        } else {
                            if(searchFragment.isEnabled()) {
                                exitOrGoHome();
                            }
                        }
                    }
                }
            }
        } else if (currentTab == moreTabIndex) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                if(appPrefs.getShowFloat() > 0){
                    Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
                    intent.putExtra("showFloat", appPrefs.getShowFloat());
                    sendBroadcast(intent);
                } else {
                    if(appPrefs.isServiceRunning()) {
                        if(appPrefs.getOpenPlayerCount() > 0){
                            finish();
                        } else {
                            sendBroadcast(new Intent("action.ACTION_NOTIFICATION_CLOSE"));
                        }
                    } else {
                        if (myPlaylistFragment.isAvailable()) {
                            exitOrGoHome();
                        }
                    }

                }
            }
        }
    }

    /**
     * While audio is playing, Back sends the user to the launcher, so the activity is not finished
     * and playback goes on. Otherwise a dialog offers Exit, which marks the main screen inactive
     * and finishes, or a second button that opens the app's store page.
     */
    public void exitOrGoHome() {

        if(audioService != null && audioService.isPlaying()){
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);

            startActivity(startMain);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle("Rate for us")
                    .setMessage(activity.getResources().getString(R.string.exit_app_messager))
                    .setCancelable(true)
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            appPrefs.setMainScreenActive(false);
                            finish();
                        }
                    })
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            AppUtils.openUrl(activity, "https://play.google.com/store/apps/details?id=" + getPackageName());
                        }
                    });

            AlertDialog alertDialog = builder.create();

            alertDialog.show();

            // Button colours are set after show(), once the dialog has created its buttons.
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(theme.getPrimaryColor());
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(theme.getPrimaryColor());
        }
    }
    /**
     * Builds the drawer contents: the account header, a two-column theme grid, a settings list and
     * an about list. Each list click handler does its action and then closes the drawer.
     */
    private void setupNavigationDrawer() {
        navHeaderView = findViewById(R.id.view_nav_header);
        nameText = (TextView) findViewById(R.id.txt_name);
        emailText = (TextView) findViewById(R.id.txt_email);
        avatarImage = (CircleImageView) findViewById(R.id.img_avatar);
        nameText.setOnClickListener(this);
        avatarImage.setOnClickListener(this);

        refreshAccountHeader();

        navHeaderView.setBackgroundColor(theme.getPrimaryColor());
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view_theme);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        themeAdapter = new ThemeListAdapter(this, AppUtils.getMenuItems());
        recyclerView.setAdapter(themeAdapter);
        themeAdapter.setOnItemClickListener(new ThemeListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ThemeColors colors = themeAdapter.getItems().get(position);
                themeAdapter.setSelectedPosition(position);
                // The theme is saved before the broadcast because applyTheme, which receives
                // it, reads it back from appPrefs.
                appPrefs.setThemeColors(colors);
                sendBroadcast(new Intent("action.INTENT_CHANGE_COLOR_STYLE"));



                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
            }
        });
        // The stored theme's id is used as the grid position, so each theme's id has to equal its
        // index in AppUtils.getMenuItems().
        themeAdapter.setSelectedPosition(appPrefs.getThemeColors().getId());


        RecyclerView settingRecyclerView = (RecyclerView) findViewById(R.id.recycle_view_setting);
        settingRecyclerView.setHasFixedSize(true);
        settingRecyclerView.setNestedScrollingEnabled(false);
        settingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        settingsAdapter = new SettingsListAdapter(this);
        settingRecyclerView.setAdapter(settingsAdapter);
        settingsAdapter.setOnItemClickListener(new SettingsListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 0 opens the sleep timer dialog and 1 the player size dialog; any other
                // row only closes the drawer.
                switch(position) {
                    case 0:
                        FragmentManager manager = getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        SleepTimerDialogFragment sleepTimer = new SleepTimerDialogFragment();
                        sleepTimer.show(transaction, "dialog");
                        break;
                    case 1:
                        AppUtils.showPlayerSizeDialog(activity);
                        break;
                    default:
                        break;
                }

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        RecyclerView aboutRecyclerView = (RecyclerView) findViewById(R.id.recycle_view_about);
        aboutRecyclerView.setHasFixedSize(true);
        aboutRecyclerView.setNestedScrollingEnabled(false);
        aboutRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        aboutAdapter = new AboutListAdapter(this);
        aboutRecyclerView.setAdapter(aboutAdapter);
        aboutAdapter.setOnItemClickListener(new AboutListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Rows in order: store page, share the store link, feedback, developer page on the
                // store, about dialog; any other position only closes the drawer.
                switch (position) {
                    case 0:
                        AppUtils.openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        break;
                    case 1:
                        AppUtils.shareText(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        break;
                    case 2:
                        AppUtils.sendFeedback(activity);
                        break;
                    case 3:
                        AppUtils.openUrl(activity, "https://play.google.com/store/apps/developer?id=" + appPrefs.getDeveloper());
                        break;
                    case 4:
                        showAboutDialog();
                        break;
                }
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * When logged in without a stored photo, the avatar keeps whatever image it had; a stored
     * photo loads with the default avatar as placeholder and as fallback on error. Logged out
     * always resets to the default avatar and the sign-in prompt.
     */
    private void refreshAccountHeader() {
        if (appPrefs.isLoggedIn()) {

            if (!TextUtils.isEmpty(appPrefs.getUserPhoto())) {
                Picasso.with(this)
                        .load(appPrefs.getUserPhoto())
                        .placeholder(R.drawable.default_user_avatar)
                        .error(R.drawable.default_user_avatar)
                        .into(avatarImage);
            }
            nameText.setText(appPrefs.getUserName());
            emailText.setText(appPrefs.getUserEmail());
        } else {
            avatarImage.setImageResource(R.drawable.default_user_avatar);
            nameText.setText("Tap to sign in");
            emailText.setText("");
        }
    }

    /**
     * Builds the content in code: the app name and the version name from the package manager. If
     * the package lookup fails, the version line stays blank. The padding values are raw pixels,
     * not dp.
     */
    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("About");

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(80, 50, 50, 0);

        TextView nameTxt = new TextView(activity);
        nameTxt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nameTxt.setTextColor(Color.BLACK);
        nameTxt.setTextSize(18);
        nameTxt.setText(activity.getResources().getString(R.string.app_name) + "");

        TextView versionTxt = new TextView(activity);
        versionTxt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        versionTxt.setTextColor(Color.BLACK);
        versionTxt.setTextSize(16);
        try {
            versionTxt.setText("Version : " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        linearLayout.addView(nameTxt);
        linearLayout.addView(versionTxt);

        builder.setView(linearLayout);
        builder.setNegativeButton("Ok", null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(theme.getPrimaryColor());
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(theme.getPrimaryColor());
    }

    /**
     * Re-reads the theme from appPrefs and recolours the status bar, toolbar, tab labels and
     * icons, and drawer header. Runs at startup and on the colour-change broadcast that the theme
     * grid sends after saving the new theme.
     */
    public void applyTheme() {
        theme = appPrefs.getThemeColors();
        applyStatusBarColor(theme);
        toolbar.setBackgroundColor(theme.getPrimaryColor());
        applyThemeColors(theme);
        navHeaderView.setBackgroundColor(theme.getPrimaryColor());
    }

    /**
     * Status bar colour needs API 21; system bar backgrounds must be drawn and translucent status
     * cleared, or setStatusBarColor has no visible effect.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(ThemeColors colors) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(colors.getPrimaryDarkColor());
        }
    }

    /**
     * An action reaches musicReceiver only if it is listed here; theme, ad and player broadcasts
     * share this one receiver.
     */
    private void registerPlayerReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.INTENT_CHANGE_COLOR_STYLE");
        intentFilter.addAction("action.INTENT_SHOW_ADS_BACK_PLAYER");
        intentFilter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");
        intentFilter.addAction("action.maudio.item.clickplay");
        intentFilter.addAction("action.maudio.update.content.view");
        intentFilter.addAction("action.maudio.buffer.update");
        intentFilter.addAction("action.maudio.update.seekbar");
        intentFilter.addAction("action.maudio.play.loading");
        intentFilter.addAction("action.maudio.ready.play");
        intentFilter.addAction("action.maudio.reload.control");
        intentFilter.addAction("action.ACTION_ITEM_LISTVIEW_CLICKED");
        intentFilter.addAction("action.maudio.send.pause.close");
        intentFilter.addAction("action.maudio.update.INTENT_AUDIO_CLOSE_PLAYER_FULL");
        registerAppReceiver(musicReceiver, intentFilter);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // On API 33 and above the receiver is registered as not exported, so only broadcasts sent
        // from inside this app reach it. Older versions have no such flag; there only senders that
        // hold the app's signature permission (this app, and the system) reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Dispatches on the action string. Player actions update the mini player bar from the bound
     * service, so most branches do nothing while audioService is null.
     */
    private BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("action.INTENT_CHANGE_COLOR_STYLE")) {
                MainActivity.this.applyTheme();
            } else if (action.equals("action.INTENT_SHOW_ADS_BACK_PLAYER")) {
                showAdOnBackPlayer();
            } else if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
                hideBannerAd();
            } else if (action.equals("action.maudio.item.clickplay")) {
                // The click-play broadcast carries the whole track list and the start index
                // (default 0); it replaces the service playlist only when the service is bound and
                // the list is non-empty.
                ArrayList<TrackObject> lstTracks = intent.getParcelableArrayListExtra("KEY_LIST_TRACKS");
                int currentPos = intent.getIntExtra("KEY_POSITION", 0);
                if (audioService != null && lstTracks.size() > 0) {
                    audioService.setPlaylist(lstTracks);
                    audioService.playTrackAt(currentPos);
                }
            } else if ("action.maudio.ready.play".equals(action)) {
                onReadyToPlay();
            } else if ("action.maudio.play.loading".equals(action)) {
                audioProgressBar.setVisibility(View.VISIBLE);
            } else if ("action.maudio.update.seekbar".equals(action)) {
                updateSeekbarText();
            } else if ("action.maudio.buffer.update".equals(action)) {
                int percent = intent.getIntExtra("percent", 0);
                updateBufferProgress(percent);
            } else if ("action.maudio.update.content.view".equals(action)) {
                // Sent when a track's content is ready: shows the bar, caches the duration, fills
                // in title, time and cover, and turns on the service notification.
                if (audioService != null) {
                    showPlayerBar(true);
                    TrackObject trackObject = audioService.getCurrentTrack();
                    trackDuration = audioService.getDuration();
                    showTrackInfo(trackObject);
                    audioService.setShowNotification(true);
                    audioService.updateNotification();
                    getFragmentManager().executePendingTransactions();
                }
            } else if ("action.maudio.reload.control".equals(action)) {
                updatePlayHeader();
            } else if("action.maudio.update.INTENT_AUDIO_CLOSE_PLAYER_FULL".equals(action)) {
                showPlayerBar(false);
            } else if ("action.maudio.send.pause.close".equals(action)) {
                showPlayerBar(false);
            } else if ("action.ACTION_ITEM_LISTVIEW_CLICKED".equals(action)) {
                // A list click elsewhere pauses playback, but only if something is playing.
                if (audioService != null && audioService.isPlaying()) {
                    audioService.pause();
                }
            }
        }
    };

    /**
     * Undoes onCreate and onStart: both receivers are unregistered, the banner is released if it
     * was created, and the service is unbound, with serviceConnection set to null afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        appPrefs.setMainScreenActive(false);
        unregisterReceiver(musicReceiver);
        unregisterReceiver(accountReceiver);
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Asks before signing out. On Yes the access token is read first, because handleSignOut clears
     * the account info, and only then is that token revoked.
     */
    public void confirmSignOut() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("Confirm logout")
                .setMessage(activity.getResources().getString(R.string.sign_out))
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String token = appPrefs.getAccessToken();
                        handleSignOut();
                        revokeToken(token);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();

        // The window type from AppUtils.getOverlayWindowType is set before show(), since a
        // window's type must be fixed before the window is added.
        alertDialog.getWindow().setType(AppUtils.getOverlayWindowType());
        alertDialog.show();

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(theme.getPrimaryColor());
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(theme.getPrimaryColor());
    }

    public void revokeToken(final String token) {

        // Sends the access token that was in use to the Google OAuth revoke endpoint, then removes all
        // WebView cookies. Both run on a new thread because network calls are not allowed on the
        // main thread. CookieSyncManager.createInstance is needed before CookieManager on older
        // platforms. An IOException is only printed, and the cookies are removed either way.
        CookieSyncManager.createInstance(activity);
        final CookieManager cookieManager = CookieManager.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(ApiConstants.REVOKE_URL + "?token=" + token);
                    client.execute(httppost);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                cookieManager.removeAllCookie();
            }
        }).start();
    }

    public void initAccount() {
        // Creates playlistLoader and loads the stored auth state. When a state is found and isAuthorized()
        // returns true, the access token is refreshed and the account is marked authorized.
        // Otherwise it is marked unauthorized.
        playlistLoader = new CommentPoster(this);
        authState = loadAuthState();
        if (authState != null && authState.isAuthorized()) {
            refreshAccessToken();
            appPrefs.setAuthorizing(true);
        } else {
            appPrefs.setAuthorizing(false);
        }


    }

    /**
     * Handles account and playlist broadcasts. A connectivity change with a CONNECTED network
     * refreshes the access token, which in turn reloads the playlists. The two playlist-dialog
     * actions forward the videoObject extra to the account or the local playlist dialog.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.floating.music.signin.account".equals(action)) {
                handleSignInRequest();
            } else if ("action.floating.music.signout.account".equals(action)) {
                confirmSignOut();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (intent.getExtras() != null) {
                    NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        refreshAccessToken();
                    }
                }
            } else if ("action.floating.music.reload.youtube.playlist".equals(action)) {
                if (playlistLoader != null) {
                    reloadYoutubePlaylists();
                }
            } else if ("action.floating.music.login.success".equals(action)) {
                onLoginSuccess();
            } else if ("action.floating.music.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE".equals(action)) {
                VideoObject videoObject = intent.getParcelableExtra("videoObject");
                PlaylistDialogs.addToAccountPlaylist(activity, videoObject);
            } else if ("action.floating.music.INTENT_SHOW_DIALOG_ADD_PLAYLIST".equals(action)) {
                VideoObject videoObject = intent.getParcelableExtra("videoObject");
                PlaylistDialogs.addToPlaylist(activity, videoObject);
            }
        }
    };

    /**
     * Wipes the stored auth state and the account flags before opening AuthActivity, so every
     * sign-in starts from a reset state. Reloading right after the clear returns null, because the
     * key is already gone from the in-memory preferences. An exception while starting the activity
     * is only printed.
     */
    private void handleSignInRequest() {
        authState = null;
        clearAuthState();
        authState = loadAuthState();

        appPrefs.setLoggedIn(false);
        appPrefs.clearAccountInfo();
        appPrefs.setAuthorizing(false);
        try {

            openAuthActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void openAuthActivity() {
        startActivity(new Intent(this, AuthActivity.class));
    }

    /**
     * Removes only the AUTH_STATE key from the AuthStatePreference file; apply() writes to disk
     * later, but the value is gone from memory at once.
     */
    private void clearAuthState() {
        SharedPreferences authPrefs = this.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE);
        authPrefs.edit()
                .remove("AUTH_STATE")
                .apply();
    }

    /**
     * Returns null when the stored state is missing, empty or cannot be parsed, so callers have a
     * single case for no state.
     */
    private AuthState loadAuthState() {
        SharedPreferences authPrefs = this.getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE);
        String stateJson = authPrefs.getString("AUTH_STATE", null);
        if (!TextUtils.isEmpty(stateJson)) {
            try {
                return AuthState.fromJson(stateJson);
            } catch (JSONException jsonException) {
                // the stored authorization state could not be parsed,
                // so it is treated as missing
                return null;
            }
        }
        return null;
    }

    /**
     * Does nothing unless logged in. Requests a new access token with the stored refresh token on
     * a background task; on a response it stores access_token (null if the field is absent) and
     * reloads the playlists. A null response keeps the old token. It runs from initAccount, every
     * onResume and on reconnect, so several requests can overlap.
     */
    public void refreshAccessToken() {
        if (appPrefs.isLoggedIn()) {
            BackgroundTask task = new BackgroundTask(this) {
                JSONObject response;

                @Override
                public void doInBackground() {
                    HttpRequester tokenRequester = new HttpRequester();
                    response = tokenRequester.requestToken(ApiConstants.REFRESH_TOKEN_URL, appPrefs.getRefreshToken());
                }

                @Override
                public void onPostExecute() {
                    super.onPostExecute();
                    if (response != null) {
                        String accessToken = response.optString("access_token", null);
                        appPrefs.setAccessToken(accessToken);
                        if (playlistLoader != null) {
                            reloadYoutubePlaylists();
                        }
                    }
                }
            };
            task.start();
        }
    }

    /**
     * Same reset as handleSignInRequest, except that the authorizing flag is left alone; it then
     * announces the logout by broadcast and redraws the header in its signed-out form.
     */
    private void handleSignOut() {
        authState = null;
        clearAuthState();
        authState = loadAuthState();
        appPrefs.setLoggedIn(false);
        appPrefs.clearAccountInfo();
        sendBroadcast(new Intent("action.floating.music.logout.account.success"));
        refreshAccountHeader();
    }

    private void registerAccountReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.floating.music.signin.account");
        intentFilter.addAction("action.floating.music.login.success");
        intentFilter.addAction("action.floating.music.signout.account");
        intentFilter.addAction("action.floating.music.reload.youtube.playlist");
        intentFilter.addAction("action.floating.music.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE");
        intentFilter.addAction("action.floating.music.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerAppReceiver(accountReceiver, intentFilter);
    }

    private void onLoginSuccess() {
        // Reloads the playlists only once initAccount has created playlistLoader, then redraws
        // the header.
        if (playlistLoader != null) {
            reloadYoutubePlaylists();
        }
        refreshAccountHeader();
        Toast.makeText(this, "Logged in successfully", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaced with a new empty list when each reload starts and with the loader's result when it
     * finishes, so a reader during a reload sees the empty list.
     */
    public ArrayList<PlaylistObject> playlists;

    /**
     * Guards against overlapping reloads: set when a reload starts and cleared in its
     * onPostExecute. A request made while one is running is dropped, not queued.
     */
    private boolean loadingPlaylists = false;

    /**
     * Waits one second on the worker thread, loads the playlists through playlistLoader, and saves
     * the result to appPrefs on completion. Every caller checks playlistLoader for null first.
     */
    private void reloadYoutubePlaylists() {
        if (loadingPlaylists) return;
        loadingPlaylists = true;
        playlists = new ArrayList<>();
        BackgroundTask task = new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                    playlists = playlistLoader.loadPlaylists();

            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                loadingPlaylists = false;
                appPrefs.setYoutubePlaylists(playlists);
            }
        };
        task.start();
    }

    /**
     * Left empty; all view setup happens in onCreate.
     */
    @Override
    public void initViews() {

    }
    @Override
    public void initData() {

    }


    /**
     * If appPrefs says the player service is not running, it is started again, but from API 23 on
     * only with the overlay permission granted; the access token is then refreshed on every
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        appPrefs.setMainScreenActive(true);
        if(!appPrefs.isServiceRunning()) {
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                if (Settings.canDrawOverlays(this)) {
                    startService(new Intent(activity, PlayerService.class));
                }
            } else {
                startService(new Intent(activity, PlayerService.class));
            }
        }

        refreshAccessToken();
    }

    /**
     * The banner shows only when the banner status flag is 1 and the player service is not
     * running; otherwise its container is hidden and no ad view is created, so bannerAdView stays
     * null.
     */
    public void setupFacebookBanner() {
        facebookAdsLayout = findViewById(R.id.layout_ads_facebook);
        if(appPrefs.getBannerAdStatus() == 1 && !appPrefs.isServiceRunning()) {
            facebookAdsLayout.setVisibility(View.VISIBLE);
            loadBannerAd();
        } else {
            facebookAdsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a 50 dp high banner with the placement id from appPrefs, adds it to the container
     * and requests an ad; the listener callbacks are empty, so a failed load just leaves the space
     * blank.
     */
    private void loadBannerAd(){
        bannerAdView = new AdView(this, appPrefs.getFacebookBannerId(), AdSize.BANNER_HEIGHT_50);
        // Add the ad view to your activity layout
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(bannerAdView);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // Request an ad
        bannerAdView.loadAd();
    }

    /**
     * Runs when playback starts: hides the banner container if it is visible and releases the ad
     * view if one was created.
     */
    private void hideBannerAd(){
        if(facebookAdsLayout != null && facebookAdsLayout.getVisibility() == View.VISIBLE) {
            facebookAdsLayout.setVisibility(View.GONE);
        }
        if(bannerAdView != null) {
            bannerAdView.destroy();
        }
    }

    /**
     * Any earlier interstitial is destroyed first, so at most one is alive. The ad is shown as
     * soon as it loads and destroyed on error, and both paths dismiss the loading dialog.
     */
    private void loadInterstitialAd() {
        if(interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        // Instantiate an InterstitialAd object.
        interstitialAd = new InterstitialAd(this, appPrefs.getInterstitialAdId());
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialAd.destroy();
                hideLoadingDialog();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                hideLoadingDialog();
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }
        });

        interstitialAd.loadAd();
    }

    /**
     * Built once in onCreate. The transparent window background leaves only the inflated view
     * visible, and because it cannot be cancelled it goes away only through hideLoadingDialog.
     */
    private void createLoadingDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.view_dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(dialogView);

        loadingDialog = builder.create();
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The launch interstitial is skipped while the player service is running.
     */
    public void showInterstitialIfNeeded() {
        if (!appPrefs.isServiceRunning()) {
            showAdOnStart();
        }
    }

    /**
     * Needs a network connection and a start-ad flag of 1; the loading dialog covers the screen
     * until the ad loads or fails.
     */
    private void showAdOnStart() {
        if (!AppUtils.isNetworkConnected(this)) return;
        if (appPrefs.getStartAdStatus() == 1) {
            showLoadingDialog();
            loadInterstitialAd();
        }
    }

    /**
     * Same flow as showAdOnStart, but gated by the back-player ad flag instead of the start flag.
     */
    private void showAdOnResume() {
        if (!AppUtils.isNetworkConnected(this)) return;
        if (appPrefs.getBackPlayerAdStatus() == 1) {
            showLoadingDialog();
            loadInterstitialAd();
        }
    }

    /**
     * Shows the back-player ad at most once while the stored counter is 0: the first broadcast
     * tries and sets it to 1, and later broadcasts do nothing. The counter is set even when the
     * attempt is skipped for lack of network.
     */
    private void showAdOnBackPlayer() {
        if (appPrefs.getBackPlayerAdShown() == 0) {
            showAdOnResume();
            appPrefs.setBackPlayerAdShown(1);
        }
    }


    /**
     * Starting the service before binding keeps it running after this activity unbinds;
     * audioService is filled in later by serviceConnection.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent i = new Intent(this, AudioPlayerServives.class);
        this.startService(i);
        this.bindService(i, serviceConnection, Context.BIND_IMPORTANT);
    }

    /**
     * Receives the binder asynchronously after bindService; audioService is null until
     * onServiceConnected runs and again after a disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getService() lay binder la duoc tao ben Service, se return ve service -> gui request de lam viec trong service
            AudioPlayerServives.LocalBinder binder = (AudioPlayerServives.LocalBinder) service;
            audioService = binder.getService();
            serviceBound = true;
        }
    };

    /**
     * Wires the mini player controls to onClick and starts with the bar and its loading spinner
     * hidden until a track's content update arrives.
     */
    private void initPlayerViews() {
        audioCoverImage = (ImageView) findViewById(R.id.img_cover_audio);
        playHeaderButton = (ImageView) findViewById(R.id.btn_play_header);

        findViewById(R.id.layout_btn_play_header).setOnClickListener(this);
        findViewById(R.id.btn_close_player).setOnClickListener(this);
        findViewById(R.id.btn_next_player_audio_small).setOnClickListener(this);
        audioNameText = (TextView) findViewById(R.id.txt_name_audio);
        audioTimeText = (TextView) findViewById(R.id.txt_time_track);
        audioProgressBar = (ProgressBar) findViewById(R.id.progressBar_play);
        audioProgressBar.setVisibility(View.GONE);
        playerHomeView = findViewById(R.id.view_player_home);
        playerHomeView.setOnClickListener(MainActivity.this);
        showPlayerBar(false);
    }

    /**
     * The time text starts at 00:00 over the track's own duration; updateSeekbarText later
     * replaces it with values from the service. Without an artwork URL the default audio icon is
     * shown.
     */
    private void showTrackInfo(TrackObject trackObject) {

        updatePlayHeader();
        setTrackTitle(trackObject.getTitle());
        audioTimeText.setText("00:00/" + TimeFormatter.format(trackObject.getDuration()));
        if(!TextUtils.isEmpty(trackObject.getArtworkUrl())) {
            Picasso.with(activity)
                    .load(trackObject.getArtworkUrl())
                    .placeholder(R.drawable.ic_audio)
                    .error(R.drawable.ic_audio)
                    .into(audioCoverImage);
        } else {
            audioCoverImage.setImageResource(R.drawable.ic_audio);
        }

    }

    private void showPlayerBar(boolean show) {
        if (show) {
            playerHomeView.setVisibility(View.VISIBLE);
        } else {
            playerHomeView.setVisibility(View.GONE);
        }
    }


    /**
     * Marquee scrolling runs only while the TextView is selected, hence setSelected(true)
     * alongside the MARQUEE ellipsize mode.
     */
    public void setTrackTitle(String titleTrack) {
        audioNameText.setText(titleTrack);
        audioNameText.setSelected(true);
        audioNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

    /**
     * While playing, the pause icon is shown and the loading spinner hidden; when not playing,
     * only the icon changes, and the spinner keeps its visibility.
     */
    private void updatePlayHeader(){
        if(audioService != null) {
            if(audioService.isPlaying()) {
                playHeaderButton.setImageResource(R.drawable.ic_pause_no_circle);
                audioProgressBar.setVisibility(View.GONE);
            } else {
                playHeaderButton.setImageResource(R.drawable.ic_play_no_circle);
            }
        }
    }

    private void updateBufferProgress(int percent) {
        int primary = ((percent * trackDuration) / 100);

    }

    /**
     * Refreshes the cached position and duration from an active service on each seekbar broadcast;
     * the text changes only once a positive duration is known.
     */
    private void updateSeekbarText() {
        if (audioService != null && audioService.isActive()) {
            currentPosition = audioService.getCurrentPosition();
            trackDuration = audioService.getDuration();
            /*
             * Neu player dang play thi media player se tinh duoc durationMillis
             * con khong thi duration = 0;
             * */
            if (trackDuration > 0) {
                audioTimeText.setText(TimeFormatter.format(currentPosition) + "/" + TimeFormatter.format(trackDuration));
            }
        }
    }

    /**
     * With an active service, STARTED pauses and any other state plays. With an inactive service,
     * the current track is restarted only if its stream URL is longer than 10 characters and the
     * state is ERROR; other states do nothing.
     */
    private void togglePlayPause() {
        if (audioService != null && audioService.isActive()) {
            if (audioService.getState() == AudioPlayerServives.PlayerState.STARTED) {
                pause();
            } else {
                play();
            }
        } else if (audioService != null && audioService.getCurrentTrack().getStreamUrl().length() > 10) {
            if (audioService.getState() == AudioPlayerServives.PlayerState.ERROR) {
                audioService.playTrackAt(audioService.getCurrentIndex());
            }
        }
    }

    /**
     * When the service reports it is ready, a PAUSED state stays paused and any other active state
     * starts playback, which also keeps the header icon in step.
     */
    private void onReadyToPlay() {
        if (audioService != null && audioService.isActive()) {
            if (audioService.getState() == AudioPlayerServives.PlayerState.PAUSED) {
                pause();
            } else {
                play();
            }
        }
    }
    //PlayPause Toggle
    protected void play() {
        // Check if this mediaplayer is active and contains stuff that's ready to be played.
        if (audioService != null && audioService.isActive()) {
            // The icon switches to pause only when play was actually sent to an active service.
            audioService.play();
            playHeaderButton.setImageResource(R.drawable.ic_pause_no_circle);
        }
    }

    protected void pause() {
        // Check if this mediaplayer is active and contains stuff that's ready to be played.
        if (audioService != null && audioService.isActive()) {
            audioService.pause();
        }
        // Unlike play, the icon switches to play even when the service is inactive or unbound.
        playHeaderButton.setImageResource(R.drawable.ic_play_no_circle);
    }
}
