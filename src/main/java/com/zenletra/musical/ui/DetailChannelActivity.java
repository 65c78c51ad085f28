/*
 * Shows one channel received through the intent: its banner, avatar, title and subscriber count, a
 * two-tab pager of its videos and playlists, an optional banner ad and a subscribe button.
 * Subscription requests go through subscriptionManager and run in background tasks. They use the
 * video field, which carries the channel id, and two flags: subscribing blocks repeat taps while a
 * request, dialog or login is pending, and subscribed holds the last known state. Each successful
 * change is broadcast with the reload action, and this activity's own receiver also handles that
 * action along with login, logout, sign-in cancel, notification close and ad hiding. The receiver
 * is registered at the end of onCreate and unregistered in onDestroy.
 */
package com.zenletra.musical.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zenletra.musical.R;
import com.zenletra.musical.model.ChannelObject;
import com.zenletra.musical.model.VideoObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.ChannelPagerAdapter;
import unnamed.ChannelPlaylistFragment;
import unnamed.ChannelVideoFragment;
import unnamed.BackgroundTask;
import unnamed.CommentPoster;
import com.squareup.picasso.Picasso;
import unnamed.ThemeColors;
import unnamed.TimeFormatter;

/**
 * Acts as its own click listener, and only the subscribe button is routed to onClick.
 */
public class DetailChannelActivity extends BaseAppCompatActivity implements View.OnClickListener {
    Context context;
    private AppPreferences settings;
    private View rootView;
    private ChannelObject channel;
    private VideoObject video;
    private TextView channelName, subscriberCount;
    private ProgressBar progressBar;
    private Button subscribeButton;
    private Toolbar toolbar;
    /**
     * subscribing turns true on a subscribe tap and is cleared by a finished request, a cancelled
     * sign-in, a "No" in the unsubscribe dialog or a check that finds the channel already
     * subscribed. subscribed is written by checkSubscription, setSubscribed and the reload
     * broadcast.
     */
    private boolean subscribing = false, subscribed = false;
    /**
     * Its subscribe, unsubscribe and isSubscribed calls are each made from a BackgroundTask's
     * doInBackground, never on the main thread.
     */
    private CommentPoster subscriptionManager;

    private TabLayout tabLayout;
    private View adsLayout;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_details_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // showing the back button in action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar arrow finishes with the same slide animation that onBackPressed uses when it
        // finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });

        context = this;
        settings = new AppPreferences(this);

        // This empty object is replaced by the parcelable when extras exist, and getParcelable
        // returns null if the "channelObject" key is absent, which is why channel is null-checked
        // below.
        channel = new ChannelObject();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The channel id, converted with toUcChannelId, is stored as the channelId of a
            // VideoObject. That object is what subscriptionManager receives. video is only created
            // when extras are present.
            channel = extras.getParcelable("channelObject");
            video = new VideoObject();
            video.setChannelId(AppUtils.toUcChannelId(channel.getChannelId()));
        }

        if (channel != null) {
            setTitle(channel.getTitle());
        }

        // Created only once per activity instance, and every subscribe, unsubscribe and state
        // query shares it.
        if (subscriptionManager == null) {
            subscriptionManager = new CommentPoster(this);
        }

        // Order matters. setupViews binds the views and calls setupViewPager, which
        // assigns tabLayout. applyToolbarTheme reads tabLayout, so it must run afterwards. The
        // receiver is registered last, once every view its handlers touch exists.
        setupViews();
        applyToolbarTheme();
        setupAds();
        registerBroadcastReceiver();
    }

    /**
     * Applies theme colors to the toolbar, the status bar and the tab indicator. tabLayout must
     * already be assigned.
     */
    private void applyToolbarTheme() {
        ThemeColors themeColors = settings.getThemeColors();
        toolbar.setBackgroundColor(themeColors.getPrimaryColor());
        applyStatusBarColor(themeColors);
        tabLayout.setSelectedTabIndicatorColor(themeColors.getPrimaryColor());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(ThemeColors themeColors) {
        // Coloring the status bar needs API 21 or later, so older devices keep their default. The
        // system-bar-backgrounds flag must be added and the translucent-status flag cleared,
        // otherwise setStatusBarColor has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(themeColors.getPrimaryDarkColor());
        }
    }

    protected void setupViews() {
        settings = new AppPreferences(context);
        rootView = findViewById(R.id.view_root);
        channelName = (TextView) findViewById(R.id.txt_channel_name);
        subscriberCount = (TextView) findViewById(R.id.txt_subscribed);

        ImageView channelBanner = (ImageView) findViewById(R.id.img_channel_banner);
        ImageView channelCover = (ImageView) findViewById(R.id.img_channel_cover);

        // getBannerUrl() is the banner image source here. If the loader throws, the default
        // banner is shown instead.
        try {
            // The placeholder shows while the banner loads and the error drawable replaces it if
            // the load fails. The catch covers exceptions thrown while the request is built,
            // before any loading starts.
            Picasso.with(context).load(channel.getBannerUrl()).placeholder(R.drawable.thumb_banner_channel_default)
                    .error(R.drawable.thumb_banner_channel_default).into(channelBanner);
        } catch (Exception ex) {
            channelBanner.setImageResource(R.drawable.thumb_banner_channel_default);
        }

        try {
            // channel.getUrl() is the source for the round cover image, with the same placeholder,
            // error and catch fallback as the banner.
            Picasso.with(context).load(channel.getUrl()).placeholder(R.drawable.default_user_avatar)
                    .error(R.drawable.default_user_avatar).into(channelCover);
        } catch (Exception ex) {
            channelCover.setImageResource(R.drawable.default_user_avatar);
        }

        channelName.setText(channel.getTitle());
        // The label is the fixed prefix followed by AppUtils' compact form of the subscriber
        // number.
        String subscribers = "Subscribers : " + AppUtils.formatCompactCount(channel.getSubscribers());
        subscriberCount.setText(subscribers);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        subscribeButton = (Button) findViewById(R.id.btn_subscribe);
        subscribeButton.setOnClickListener(this);

        // checkSubscription needs progressBar and subscribeButton, which are bound above, so it
        // must stay after them.
        setupViewPager();
        checkSubscription();
    }

    private void setupViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        ChannelPagerAdapter adapter = new ChannelPagerAdapter(getSupportFragmentManager());
        List<Fragment> fragments = new ArrayList<>();
        // Both fragments get the same channel. The list order sets the tab order, so index 0 is
        // "Video" and index 1 is "Playlist", matching the titles added below.
        ChannelVideoFragment channelVideoFragment = ChannelVideoFragment.newInstance(channel);
        ChannelPlaylistFragment channelPlaylistFragment = ChannelPlaylistFragment.newInstance(channel);
        fragments.add(channelVideoFragment);
        fragments.add(channelPlaylistFragment);
        List<String> fragmentTitles = new ArrayList<>();
        fragmentTitles.add("Video");
        fragmentTitles.add("Playlist");
        adapter.setFragments(fragments, fragmentTitles);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // The limit equals the page count, 2 here, so both fragments stay in memory when switching
        // tabs and are not rebuilt and reloaded.
        viewPager.setOffscreenPageLimit(adapter.getCount());

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Passing false turns auto-refresh off, so the tabs are built once from the adapter's
        // titles and are not rebuilt if the adapter's data changes later.
        tabLayout.setupWithViewPager(viewPager, false);
    }

    private void registerBroadcastReceiver() {
        IntentFilter filters = new IntentFilter();
        filters.addAction("action.ACTION_NOTIFICATION_CLOSE");
        filters.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");
        filters.addAction("action.floating.music.reload.subscription.account");
        filters.addAction("action.floating.music.login.success");
        filters.addAction("action.floating.music.cancel.signin.account");
        filters.addAction("action.floating.music.logout.account.success");
        // The receiver handles the six actions added above, and this registration must stay paired
        // with the unregisterReceiver call in onDestroy.
        registerReceiver(receiver, filters);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView is non-null only when setupAds chose to load an ad, so the null check covers the
        // ads-off case.
        unregisterReceiver(receiver);
        if (adView != null) {
            adView.destroy();
        }
    }

    public void setupAds() {
        adsLayout = findViewById(R.id.layout_ads_facebook);
        // The ad is shown only when the ads type is 1 and ads have not been removed. In every
        // other case the layout is hidden and adView stays null.
        if (settings.getAdsType() == 1 && !settings.isAdsRemoved()) {
            adsLayout.setVisibility(View.VISIBLE);
            loadAds();
        } else {
            adsLayout.setVisibility(View.GONE);
        }
    }

    private void loadAds() {
        // Builds a banner 50dp high and adds it to banner_container. The listener methods are
        // empty, so a load error, load, click or impression changes nothing on screen.
        adView = new AdView(this, settings.getFacebookBannerId(),
                AdSize.BANNER_HEIGHT_50);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {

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
        adView.loadAd();
    }

    /**
     * Hides the ad area if it is showing and destroys the banner, but keeps the adView reference,
     * so onDestroy calls destroy on it again.
     */
    private void hideAds() {
        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // When the float setting is above 0, back broadcasts the float-show action with that value
        // and the activity stays open. Only a value of 0 or less finishes it with the slide
        // animation.
        if (settings.getShowFloat() > 0) {
            // send broadcast to show float buble
            Intent intent = new Intent("action.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getShowFloat());
            sendBroadcast(intent);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Closing from the notification finishes the screen without the slide animation.
            if ("action.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                finish();
            } else if (action.equals("action.floating.music.reload.subscription.account")
                    && video.getChannelId().equals(intent.getStringExtra("channelId"))) {
                // The broadcast carries the new state of channel channelId in isSubscribeKey.
                // Clearing subscribing re-enables the button. unsubscribe() sends this same action, so this activity
                // also receives its own result.
                subscribed = intent.getBooleanExtra("isSubscribeKey", false);
                subscribing = false;
                setSubscribed(subscribed);
            } else if (action.equals("action.floating.music.logout.account.success")) {
                // The subscriptionId field is what unsubscribe() passes on, so it is cleared on logout
                // before the state is queried again.
                video.setSubscriptionId("");
                subscribed = false;
                // The state is queried again, and because the user is now logged out,
                // setSubscribed shows the normal icon whatever the query returns.
                checkSubscription();
            } else if (action.equals("action.floating.music.cancel.signin.account")) {
                // The login dialog opened from onClick was abandoned, so the flag set by that tap
                // is cleared and the button accepts taps again.
                subscribing = false;
            } else if (action.equals("action.floating.music.login.success")) {
                if (settings.isLoggedIn()) {
                    // If the login was started by a subscribe tap, subscribing is still true, and
                    // checkSubscription's onPostExecute then continues that subscribe. For
                    // example, a logged-out user taps, logs in, the check returns false and
                    // subscribe(video) runs without a second tap.
                    checkSubscription();
                }
            } else if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)) {
                // Sent while something is playing, and it removes the banner for the rest of this
                // screen's life.
                hideAds();
            }
        }
    };

    /**
     * toggle subscription
     */
    private void toggleSubscription() {
        // Subscribing needs no confirmation, but unsubscribing goes through a dialog first. In
        // both paths subscribing stays true until the request finishes or the user answers No.
        if (!subscribed) {
            subscribe(video);
        } else {
            showUnsubscribeDialog(video);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that arrive while subscribing is true are dropped, so only one request or login
        // prompt is active at a time.
        if (view.getId() == R.id.btn_subscribe && !subscribing) {
            // Set before the login check, so the login path also blocks further taps until the
            // broadcast for login success or sign-in cancel arrives.
            subscribing = true;
            if (settings.isLoggedIn()) {
                // Logged in
                toggleSubscription();
            } else {
                // Not logged in
                AppUtils.showLoginDialog(context);
            }
        }
    }

    /**
     * The network call runs in doInBackground. subscribing is reset on both success and failure so
     * the button works again. On success every listener is told the channel's new state.
     */
    private void subscribe(final VideoObject video) {
        // The progress bar stays visible until onPostExecute hides it, whether the request
        // succeeds or fails.
        progressBar.setVisibility(View.VISIBLE);
        BackgroundTask task = new BackgroundTask(this) {
            // Written in doInBackground and read in onPostExecute, and it stays false if the
            // request reports failure.
            boolean success = false;

            @Override
            public void doInBackground() {
                success = subscriptionManager.subscribe(video);
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                if (success) {
                    AppUtils.showToast(context, "Subscribed");
                    setSubscribed(success);
                    Intent intent = new Intent("action.floating.music.reload.subscription.account");
                    intent.putExtra("isSubscribeKey", success);
                    // The channel id sent is the converted id stored in video, which is the same
                    // value the receiver compares against, so this activity handles its own
                    // broadcast too.
                    intent.putExtra("channelId", video.getChannelId());
                    context.sendBroadcast(intent);
                } else {
                    AppUtils.showToast(context, "Subscribe failed");
                }
                subscribing = false;
            }
        };
        task.start();
    }

    /**
     * The dialog cannot be cancelled, so the user must choose Yes or No. No clears subscribing
     * directly, and Yes clears it through unsubscribe's onPostExecute.
     */
    public void showUnsubscribeDialog(final VideoObject video) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final ThemeColors themeColors = settings.getThemeColors();

        builder.setTitle("Notification").setMessage("You want Unsubscribe this channel?")
                .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unsubscribe(video);
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribing = false;
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        // The window type is set from AppUtils before show(), since a window's type must be fixed
        // before it is added.
        dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        // The button colors are applied in onShow because AlertDialog creates its buttons only
        // when shown, and getButton returns null before then.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button nb = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                nb.setTextColor(themeColors.getPrimaryColor());
                Button pb = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pb.setTextColor(themeColors.getPrimaryColor());
            }
        });
        dialog.show();
    }

    /**
     * Passes the video's subscriptionId field, not the channelId, to the unsubscribe call. On success it
     * broadcasts isSubscribeKey=false with the channel id, so every listener of that channel
     * resets its state.
     */
    private void unsubscribe(final VideoObject video) {
        progressBar.setVisibility(View.VISIBLE);
        BackgroundTask task = new BackgroundTask(this) {
            boolean success = false;

            @Override
            public void doInBackground() {
                // A logout clears this id in the receiver, so an unsubscribe after a logout passes
                // an empty id until it is set again.
                success = subscriptionManager.unsubscribe(video.getSubscriptionId());
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                if (success) {
                    AppUtils.showToast(context, "Unsubscribe");
                    setSubscribed(!success);
                    // send broadcast to reload the subscription state
                    Intent intent = new Intent("action.floating.music.reload.subscription.account");
                    intent.putExtra("isSubscribeKey", !success);
                    intent.putExtra("channelId", video.getChannelId());
                    context.sendBroadcast(intent);
                } else {
                    AppUtils.showToast(context, "Fail. Please try again!");
                }
                subscribing = false;
            }
        };
        task.start();

    }

    /**
     * Stores the state and picks the icon. When logged out, the normal icon always wins while the
     * subscribed field keeps the given value, so subscribe=true when logged out leaves subscribed
     * true but shows the normal icon.
     */
    private void setSubscribed(boolean subscribe) {
        subscribed = subscribe;
        // if subscribed
        if (subscribe) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
        } else {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
        // if not logged in
        if (!settings.isLoggedIn()) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
    }

    /**
     * Runs only when the channelId is set. The subscribed field is written from the background
     * thread and read in onPostExecute.
     */
    public void checkSubscription() {
        // If the channel id is null, no query runs and the button keeps its current icon.
        if (video.getChannelId() != null) {
            progressBar.setVisibility(View.VISIBLE);
            BackgroundTask task = new BackgroundTask(this) {
                @Override
                public void doInBackground() {
                    subscribed = subscriptionManager.isSubscribed(video);
                }

                @Override
                public void onPostExecute() {
                    super.onPostExecute();
                    progressBar.setVisibility(View.GONE);
                    // The result is shown first, whatever a pending tap does next.
                    setSubscribed(subscribed);
                    // subscribing is true here only when a tap is still pending, such as one made
                    // before logging in. If the channel is not subscribed, toggleSubscription
                    // subscribes. If it is already subscribed, the flag is just cleared and no
                    // unsubscribe dialog opens.
                    if (subscribing) {
                        if (!subscribed) {
                            toggleSubscription();
                        } else {
                            setSubscribed(subscribed);
                            subscribing = false;
                        }
                    }
                }
            };
            task.start();
        }
    }
}
