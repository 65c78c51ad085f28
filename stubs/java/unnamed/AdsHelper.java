/*
 * Stand-in for the ad SDK's start-up, which the launch screen runs before the remote config:
 * the ad network (Audience Network) can't be had here, and the stand-in ads of com.facebook.ads
 * need no start, so initialize does nothing.
 */
package unnamed;

import android.app.Activity;

public class AdsHelper {

    public static void initialize(Activity activity) {
    }
}
