package com.zenletra.musical.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the system closes its dialogs for the home key (onHardwareHome) or
 * the recent-apps key (onHardwareBack).
 */
public class HardwareReceiver extends BroadcastReceiver {
    static final String REASON_HOME = "homekey";
    static final String REASON_RECENT_APPS = "recentapps";

    /**
     * Both keys do nothing unless the listener overrides them.
     */
    public interface HardwareListener {
        default void onHardwareHome() {
        }

        default void onHardwareBack() {
        }
    }

    private final Context context;
    private HardwareListener listener;
    private boolean registered;

    public HardwareReceiver(Context context) {
        this.context = context;
    }

    public void setListener(HardwareListener listener) {
        this.listener = listener;
    }

    public void register() {
        if (!registered) {
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");
        if (listener == null || reason == null) return;
        if (reason.equals(REASON_HOME)) {
            listener.onHardwareHome();
        } else if (reason.equals(REASON_RECENT_APPS)) {
            listener.onHardwareBack();
        }
    }
}
