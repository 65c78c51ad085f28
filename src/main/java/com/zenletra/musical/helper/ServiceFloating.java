/*
 * Adds a full-screen translucent overlay window with a top zone and a bottom zone. The overlay
 * stays hidden until a broadcast shows it. Other broadcasts show or hide it and switch each zone
 * between two background colours. The service is not bindable. The receiver is registered in
 * onCreate and removed, along with the window, in onDestroy.
 */
package com.zenletra.musical.helper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zenletra.musical.R;

public class ServiceFloating extends Service {

    RelativeLayout floatingView;
    LayoutInflater inflater;
    private WindowManager windowManager;
    private RelativeLayout topZone;
    private RelativeLayout bottomZone;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the view exists. The receiver runs on the main thread, as onCreate
        // does, so no broadcast is handled before floatingView is assigned.
        registerActions();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        int windowType;
        // TYPE_APPLICATION_OVERLAY is the overlay type apps can use from API 26; TYPE_PHONE serves
        // older versions. Either type needs the draw-over-other-apps permission for addView to
        // succeed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // FLAG_NOT_FOCUSABLE keeps key input with the window underneath. FLAG_NOT_TOUCH_MODAL
        // passes touches outside this window on to the windows behind it. TRANSLUCENT lets the
        // zone colours carry alpha.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Inflated with no parent because the window manager becomes its parent in addView.
        floatingView = (RelativeLayout) inflater.inflate(R.layout.view_dismiss_floating, null);
        topZone = floatingView.findViewById(R.id.view_top);
        bottomZone = floatingView.findViewById(R.id.view_bottom);
        // Passing true selects the plain floating_bg colour and false the floating_bg_focus
        // colour, so both zones start unfocused.
        setTopZoneHighlight(true);
        setBottomZoneHighlight(true);
        // Hidden before it is added, so the overlay never appears until the show broadcast
        // arrives.
        floatingView.setVisibility(View.GONE);
        windowManager.addView(floatingView, params);
    }

    private void setTopZoneHighlight(boolean isHighlight) {
        if (isHighlight)
            topZone.setBackgroundColor(getResources().getColor(R.color.floating_bg));
        else
            topZone.setBackgroundColor(getResources().getColor(R.color.floating_bg_focus));
    }
    private void setBottomZoneHighlight(boolean isHighlight) {
        if (isHighlight)
            bottomZone.setBackgroundColor(getResources().getColor(R.color.floating_bg));
        else
            bottomZone.setBackgroundColor(getResources().getColor(R.color.floating_bg_focus));
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if (act.equals("action.INTENT_SHOW_DELETE_FLOATING")) {
                floatingView.setVisibility(View.VISIBLE);
            } else if (act.equals("action.INTENT_HIDDEN_DELETE_FLOATING")) {
                floatingView.setVisibility(View.GONE);
            } else if (act.equals("action.INTENT_MOVE_TO_FLOATING_TOP")) {
                setTopZoneHighlight(false);
            } else if (act.equals("action.INTENT_REMOVE_TO_FLOATING_TOP")) {
                setTopZoneHighlight(true);
            } else if (act.equals("action.INTENT_MOVE_TO_FLOATING_BOTTOM")) {
                setBottomZoneHighlight(false);
            } else if (act.equals("action.INTENT_REMOVE_TO_FLOATING_BOTTOM")) {
                setBottomZoneHighlight(true);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay so the window does not outlive the service.
        if (floatingView != null)
            windowManager.removeView(floatingView);
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    /**
     * Covers six actions: show and hide the overlay, plus focus and unfocus for each zone.
     */
    public void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.INTENT_SHOW_DELETE_FLOATING");
        filter.addAction("action.INTENT_HIDDEN_DELETE_FLOATING");
        filter.addAction("action.INTENT_MOVE_TO_FLOATING_TOP");
        filter.addAction("action.INTENT_REMOVE_TO_FLOATING_TOP");
        filter.addAction("action.INTENT_MOVE_TO_FLOATING_BOTTOM");
        filter.addAction("action.INTENT_REMOVE_TO_FLOATING_BOTTOM");
        registerReceiver(receiver, filter);
    }

}
