/*
 * Stand-in for the Audience Network SDK's InterstitialAd (com.facebook.ads), whose ad network
 * can't be had here: its loads report no fill to its listener on the main thread, so there is
 * never an ad to show.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NoFill.report(this, listener);
    }

    public void show() {
    }

    public void destroy() {
        NoFill.cancel(this);
    }
}
