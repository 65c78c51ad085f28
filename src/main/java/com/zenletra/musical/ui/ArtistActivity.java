/*
 * Shows a screen of tappable artist-name tags built from one fixed delimited string, and opens
 * VideoByArtistsActivity for the name that is tapped. onCreate sets up the toolbar, splits the
 * string into the artists list, themes the toolbar and status bar from AppPreferences, and binds a
 * TagListAdapter that gives each tag a randomly chosen background color. It then sets up a banner
 * ad and registers a broadcast receiver that can hide it. adsLayout, adView and the receiver are
 * shared by setup, the receiver callback and onDestroy, which unregisters the receiver and
 * destroys the ad.
 */
package com.zenletra.musical.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zenletra.musical.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Random;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.TagListAdapter;
import unnamed.ThemeColors;

public class ArtistActivity extends BaseAppCompatActivity {

    Toolbar toolbar;
    ArrayList<String> artists;
    private AppPreferences settings;
    private View adsLayout;
    private AdView adView;
    /**
     * Candidate tag background colors as packed ARGB ints; getView picks one of them at random for
     * every tag view it creates.
     */
    int colors[] = {-9380924, -20133, -26726, -7482794, -8139009, -5730843, -3568155, -7477854,
            -8085926, -9380963, -40607, -10388481};

    /**
     * ';' and ',' separate names. loadArtistNames does no trimming or de-duplication, so every
     * piece between separators becomes a tag exactly as written.
     */
    String artistNames = "A boogie wit da Hoodie;Ayo;Adele;Ariana Grande;Alessia Cara;Amine;Arcade Fire;A$AP Ferg;Aaron Watson;Andrew McMahon in th...;All Time Low;Alex Da Kid;Alt - J;" +
            "Audioslave;Bruno Mars;Big Sean;Brett Young;Blake Shelton;Brett Eldredge;Black bear;Brantley Gilbert;Brad Paisley;Brothers Osborne;Bryson Tiller;Billy Currington;Bastille;Bleachers;Blink - 182;" +
            "The Chainsmokers;Chris Stapleton;Childish Gambino;Calvin Harris;Chris Brown;Chris Lane;Chris Janson;Carly Pearce;Charlie Puth;Chance the Rapper;Cage the Elephant;" +
            "Drake;DJ Khaled;Dustin Lynch;Dylan Scott;Darius Rucker;Dierks Bentley;Dan + Shay;Demi Lovato;DJ Snake;D.R.A.M.;Devin Dawson;Drake White;The Dirty Heads;Dua Lipa;" +
            "Ed Sheeran;Eric Church;Easton Corbin;Eminem;Electric Light Orche...;Empire of the Sun;Evanescence;Electric Guest;Elvis Presley;Elton John;Elevation Worship;Enrique Iglesias;Elle King;Eagles;" +
            "Future;Florida Georgia Line;French Montana;Future;Fitz & the Tantrums;Foo Fighters;Fall Out Boy;Foster the People;Five Finger Death Punch;Fleetwood Mac;Future & Young Thug;Florence + the Machine;Fifth Harmony;Frank Ocean;" +
            "Gucci Mane;Garth Brooks;Gorillaz;G - Eazy;GoldLink;Green Day;Granger Smith;Greta Van Fleet;Ghost;gnash;George Michael;Grace VanderWaal;Grateful Dead;Grouplove;" +
            "Halsey;Highly Suspect;Harry Styles;High Valley;Hailee Steinfeld;HAIM;The Head and the Heart;Hollywood Undead;Hellyeah;Halestorm;Hey Violet;Hunter Hayes;Hillsong United;" +
            "Imagine Dragons;I Prevail;Incubus;In this Moment;Iron & Wine;The Isley Brother &...;" +
            "J.Cole;Jon Pardi;Jason Aldean;John Mayer;James Arthur;Judah & the Lion;Jay - Z;John Legend;Justin Moore;Josh Turner;Junia Michaels;Jon Bellion;Justin Timberlake;Justin Bieber;" +
            "Kendrick Lamar;Khalid;Kodak Black;Keith Urban;Kane Brown;Kenny Chesney;Kyle;Kelsea Ballerini;Kaleo;Kip Moore;The Killers;Kings of Leon;Kesha;Katy Perry;" +
            "Lil Uzi Vert;Linkin Park;Like Combs;The Lumineers;Logic;Luke Bryan;Little Big Town;Lana Del Rey;Lady Antebellum;Luis Fonsi;Lady Gaga;LANco;Lil Wayne;Lord Huron;" +
            "Migos;Metallica;Miranda Lambert;Maren Morris;Maroon 5;Meek Mill;Machine Gun Kelly;Midland;Michael Ray;Morgan Waallen;Major Lazer;Marian Hill;Macklemore;MISSIO;" +
            "Nill Horan;Needtobreathe;NF;Nicki Minaj;Nothing More;Nav;Nickelback;NAV;Noah Cyrus;The Natinal;Nine Inch Nails;Neil Diamond;Nick Drake;Nebu Kiniza;" +
            "Old Dominion;Original Broadway Cast;Ocean Park Standoff;Ozuna;Offset;OK Go;ODESZA;Oh Wonder;One OK Rock;Of Mice & Men;Overkill;OneRepublic;Old 97's;" +
            "Post Malone;Playboi Carti;Portugal.The Man;Pentatonix;Paramore;Papa Roach;PnB Rock;Panic!At the Disco;P!nk;PartyNextDoor;Prince;Parmalee;Phoenix;Prince and the Revol...;" +
            "Queens of the Stone Age;Queen;Quality Control; Rae Sremmurd;Rihanna;The Revivalists;Russ;Rag'n' Bone Man;Rascal Flatts;Russell Dickerson;Rob $tone;Rise Against;Roya Blood;Red Hot Chili Peppers;RaeLynn;Reba McEntire,The Rolling Stones;Soundtrack;" +
            "Sam Hunt;Shawn Mendes;SZA,Sound Track;Sia;Sam Smith;Scotty McCreery;Sir Sly;Skillet;Shinedown;Stone Sour;Starset;Soundgarden;" +
            "Twnenty One Pilots;Thomas Rhett;Travis Scott;Taylor Swift;Tom Petty;Tee Grizzley;Tim McGraw;Theory of a Deadman;Trent Harmon;Tay - K;Tom Petty & the Hear...;Thirty Seconds to Mars;Trey Songz;Train;" +
            "U2;" +
            "Unspoken;Ugly Gold;The Used;Upchurch;Usher;" +
            "Vance Joy;Volbeat;Vince Guaraldi Trio;Vince Staples;Van Morrison;Vic Mensa;Veil of Maya;" +
            "The Weeknd;Weezer;Walker Hayes;Walk the Moon;Wisin;Wiz Khailifa;Wham!;Wale;William Michael Morgan;The War on Drugs;Wille Nelson;Wu - Tang;Warren Zevon;Welshly Arms;" +
            "XXXTENTACION;X Ambassadors; The xx; " +
            "Yo Gotti;Yfn Lucci;Young Thug;Young M;YoungBoy Never Broke...;Young Dolph;YBN Nahmir;The Youngbloods;YG;Yelawolf;Young the Giant;Young Jeezy;" +
            "Zach Williams;Zac Brown Bland;Zedd;Zay Hilfigerrr;ZAYN;Zaza Larsson;ZZ Ward";

    /**
     * One generator is shared by all getView calls, so a color is picked afresh each time a tag
     * view is built and is not tied to the artist name.
     */
    Random random = new Random();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artists_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's back arrow always finishes with the slide animation, unlike onBackPressed,
        // which first checks showFloat.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });
        setTitle("All Artists");

        // Must run before the adapter is built, because the adapter is constructed from the
        // artists list.
        loadArtistNames();

        // settings must exist before applyToolbarTheme and setupAds, since both read from it.
        settings = new AppPreferences(this);
        applyToolbarTheme();

        final TagFlowLayout tagLayout = (TagFlowLayout) findViewById(R.id.tag_flow_layout);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final TagListAdapter<String> adapter = new TagListAdapter<String>(artists) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                // attachToRoot is false: the view only takes layout params from tagLayout, and
                // TagFlowLayout adds it to the layout itself.
                View view = inflater.inflate(R.layout.item_artist_tag, tagLayout, false);
                TextView tv = (TextView) view.findViewById(R.id.txt_name);

                tv.setText(s);
                view.findViewById(R.id.root).setBackground(AppUtils.createItemDrawable(ArtistActivity.this,
                        colors[random.nextInt(colors.length)]));
                return view;
            }
        };
        tagLayout.setAdapter(adapter);

        tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // position indexes the adapter's list, so getItem returns the same text the tag
                // shows; returning true marks the click as handled.
                openArtistVideos(adapter.getItem(position));
                return true;
            }
        });

        // setupAds runs before the receiver is registered, so adsLayout has already been looked up
        // when a hide broadcast arrives.
        setupAds();
        // This registration is paired with unregisterReceiver in onDestroy.
        registerHideAdsReceiver();
    }

    public void openArtistVideos(String name) {
        Intent intent = new Intent(activity, VideoByArtistsActivity.class);
        // A single name travels under the extra key "artists"; the receiving activity must read
        // that key.
        intent.putExtra("artists", name);
        activity.startActivity(intent);


    }

    private void loadArtistNames() {
        artists = new ArrayList<>();
        // The pattern splits on either ';' or ','; for example "Reba McEntire,The Rolling Stones"
        // yields two tags. String.split drops trailing empty pieces, but pieces that hold only
        // spaces are kept.
        String[] names = artistNames.split("[;,]");
        for (int i = 0; i < names.length; i++) {
            artists.add(names[i]);
        }
    }

    /**
     * Both the toolbar and the status bar take their colors from the theme saved in preferences.
     */
    private void applyToolbarTheme() {
        ThemeColors colors = settings.getThemeColors();
        toolbar.setBackgroundColor(colors.getPrimaryColor());
        applyStatusBarColor(colors);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(ThemeColors colors) {
        // On versions below Lollipop nothing changes. On newer ones the window must draw system
        // bar backgrounds and must not have a translucent status bar, or setStatusBarColor has no
        // visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(colors.getPrimaryDarkColor());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; both run once per activity instance.
        unregisterReceiver(hideAdsReceiver);
        if (adView != null) adView.destroy();
    }

    public void setupAds() {
        adsLayout = findViewById(R.id.layout_ads_facebook);
        // The banner appears only when the stored ads type is 1 and ads have not been removed. Any
        // other combination, such as type 1 with ads removed, hides the container and creates no
        // AdView, so adView stays null.
        if (settings.getAdsType() == 1 && !settings.isAdsRemoved()) {
            adsLayout.setVisibility(View.VISIBLE);
            loadBannerAd();
        } else {
            adsLayout.setVisibility(View.GONE);
        }
    }

    private void loadBannerAd() {
        // Builds a 50dp banner with the placement id from preferences and attaches it to
        // banner_container before loadAd, so the ad has a place on screen when it arrives.
        adView = new AdView(this, settings.getFacebookBannerId(), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
        // Every callback is empty: load errors, successful loads, clicks and impressions cause no
        // visible change.
        adView.setAdListener(new AdListener() {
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
        adView.loadAd();
    }

    /**
     * Both null checks let this run even when setupAds hid the ads, because then adsLayout is
     * already GONE and adView is null.
     */
    private void hideAds() {
        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }
        // adView keeps its reference after destroy, and onDestroy calls destroy on it again.
        if (adView != null) adView.destroy();
    }

    @Override
    public void onBackPressed() {
        // When showFloat is positive, back only broadcasts action.INTENT_FLOAT_SHOW carrying that
        // value and the activity stays open; otherwise it finishes with the slide-out animation.
        // super.onBackPressed is never called.
        if (settings.getShowFloat() > 0) {
            Intent i = new Intent("action.INTENT_FLOAT_SHOW");
            i.putExtra("showFloat", settings.getShowFloat());
            sendBroadcast(i);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    /**
     * Lets another component hide the banner while this screen is open; hideAds runs on the main
     * thread.
     */
    private BroadcastReceiver hideAdsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only this action, and checking it again here keeps the handler
            // tied to that one action.
            if ("action.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(intent.getAction())) {
                hideAds();
            }
        }
    };

    private void registerHideAdsReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.INTENT_HIDDEN_ADS_WHEN_PLAYING");
        registerReceiver(hideAdsReceiver, filter);
    }
}
