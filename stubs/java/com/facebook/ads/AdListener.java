/*
 * Stand-in for the Audience Network SDK's AdListener (com.facebook.ads), whose ad network can't be
 * had here. With this stand-in only onError is ever called: every load reports no fill.
 */
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
