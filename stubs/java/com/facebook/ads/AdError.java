/*
 * Stand-in for the Audience Network SDK's AdError (com.facebook.ads), whose ad network can't be
 * had here: the error a load reports. The only one this stand-in reports is "no fill".
 */
package com.facebook.ads;

public class AdError {

    static final AdError NO_FILL = new AdError();

    private AdError() {
    }
}
