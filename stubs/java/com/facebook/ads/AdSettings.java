/*
 * Stand-in for the Audience Network SDK's AdSettings (com.facebook.ads), whose ad network can't be
 * had here. There is no ad server to tell about test devices, so addTestDevice does nothing.
 */
package com.facebook.ads;

public class AdSettings {

    public static void addTestDevice(String deviceIdHash) {
    }
}
