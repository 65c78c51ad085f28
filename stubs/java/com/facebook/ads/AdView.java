/*
 * Stand-in for the Audience Network SDK's AdView (com.facebook.ads), whose ad network can't be had
 * here: an empty banner view whose loads report no fill to its listener on the main thread.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {

    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NoFill.report(this, listener);
    }

    public void destroy() {
        NoFill.cancel(this);
    }
}
