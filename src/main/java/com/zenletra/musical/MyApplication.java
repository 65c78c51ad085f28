/*
 * Application class based on MultiDexApplication that hands itself to AppBootstrap.install once
 * the base context is attached.
 */
package com.zenletra.musical;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import unnamed.AppBootstrap;

public class MyApplication extends MultiDexApplication {

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppBootstrap.install(this);
    }
}
