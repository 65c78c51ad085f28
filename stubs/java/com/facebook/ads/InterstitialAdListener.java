/*
 * Stand-in for the Audience Network SDK's InterstitialAdListener (com.facebook.ads), whose ad
 * network can't be had here. With this stand-in only onError is ever called: loads report no fill.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {

    void onInterstitialDismissed(Ad ad);

    void onInterstitialDisplayed(Ad ad);
}
