/*
 * Stand-in for the Audience Network SDK's Ad (com.facebook.ads), whose ad network can't be had
 * here: the ad handed to a listener. Not the SDK; only what the app uses.
 */
package com.facebook.ads;

public interface Ad {
}
