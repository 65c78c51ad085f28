/*
 * Stand-in for the Audience Network SDK's AdSize (com.facebook.ads), whose ad network can't be had
 * here: the banner size the app asks for, its height in dp.
 */
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50(50);

    final int height;

    AdSize(int height) {
        this.height = height;
    }
}
