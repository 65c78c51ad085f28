/*
 * Part of the stand-in for the Audience Network SDK (com.facebook.ads), whose ad network can't be
 * had here: a load answers "no fill" to its listener on the main thread, as the SDK does when the
 * network has no ad; destroying the ad first drops the answer.
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class NoFill {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void report(final Ad ad, final AdListener listener) {
        if (listener == null) return;
        MAIN.postAtTime(new Runnable() {
            @Override
            public void run() {
                listener.onError(ad, AdError.NO_FILL);
            }
        }, ad, SystemClock.uptimeMillis());
    }

    static void cancel(Ad ad) {
        MAIN.removeCallbacksAndMessages(ad);
    }
}
