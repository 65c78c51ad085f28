/*
 * Serves as an abstract base activity that tints the status bar from stored theme colors, sends
 * the volume keys to the music stream and reacts to app-wide broadcasts. onCreate sets things up
 * in a fixed order, and onDestroy releases both receivers it registered. The action receiver
 * shares two flags with the window helpers: isScreen gates full screen in landscape, and locked
 * records a pinned orientation that blocks full-screen rotation. Hardware home and back signals
 * are forwarded to hooks that are empty here and are overridden by subclasses.
 */
package com.zenletra.musical.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zenletra.musical.helper.PlayerService;
import com.zenletra.musical.utils.HardwareReceiver;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;

@SuppressLint("LongLogTag")
public abstract class BaseAppCompatActivity2 extends AppCompatActivity implements HardwareReceiver.HardwareListener{

    private AppPreferences appPrefs;
    /**
     * Assigned only in initVolumeControl. The volume cases in onKeyDown use it unchecked, so they
     * depend on onCreate having finished.
     */
    private AudioManager audioManager;
    
    /**
     * Always this activity; serves as the context for the lock-mode toast and the auto-rotate
     * query.
     */
    protected Activity activity;
    /**
     * Null before onCreate and after onDestroy; the null check in startHardwareReceiver prevents a
     * second registration.
     */
    HardwareReceiver hardwareReceiver;
    /**
     * Mirrors the isScreen extra of the last INTENT_IS_SCREEN broadcast; true makes landscape full
     * screen.
     */
    private boolean isScreen = false;
    /**
     * Records whether lockOrientation pinned the screen. It gates rotateForFullScreen and decides
     * which way INTENT_LOCK_SCREEN toggles.
     */
    private boolean locked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appPrefs is created before applyStatusBarColor and before any key handling, both of
        // which read it.
        activity = this;
        appPrefs = new AppPreferences(this);
        applyStatusBarColor();
        startHardwareReceiver();
        registerActions();
        initVolumeControl();
    }

    private void startHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    private void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.INTENT_CHANGE_STATUSBAR_COLOR");
        filter.addAction("action.INTENT_IS_SCREEN");
        filter.addAction("action.INTENT_CHANGE_SCREEN");
        filter.addAction("action.INTENT_LOCK_SCREEN");
        filter.addAction("action.INTENT_BACK_ROTATE_SCREEN");
        filter.addAction("action.INTENT_CHANGE_FULL_SCREEN");
        filter.addAction("action.ACTION_FORCE");
        filter.addAction("action.INTENT_SLEEP_TIMER_CLOSE_APP");
        filter.addAction("action.ACTION_NOTIFICATION_CLOSE");
        filter.addAction("action.INTENT_CHANGE_COLOR_STYLE");
        // Only this app's broadcasts reach the receiver: not exported from API 33, and below it
        // only senders holding the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Branches on the action string. Registered without a handler, it runs on the main thread, so
     * the window calls here are made on the UI thread.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.INTENT_CHANGE_STATUSBAR_COLOR".equals(action)) {
                // nothing to do for this action
            } else if ("action.INTENT_IS_SCREEN".equals(action)) {
                // An absent extra reads as false, and the flag is then cleared in every
                // orientation.
                isScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreenFlag();
            } else if ("action.INTENT_CHANGE_SCREEN".equals(action)) {
                // Only a true flag schedules the delayed broadcast. That broadcast carries false,
                // so on its return here nothing is rescheduled.
                boolean change = intent.getBooleanExtra("change", false);
                if (change)
                    sendScreenChangeAfterDelay(2000);
            } else if ("action.INTENT_LOCK_SCREEN".equals(action)) {
                // Alternates between pinning the current orientation and releasing it.
                if (!locked)
                    lockOrientation();
                else
                    unlockOrientation();
            } else if ("action.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                // Any exception from stopping the service is printed and then ignored; finish
                // still runs.
                try {
                    stopService(new Intent(getApplicationContext(), PlayerService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            } else if ("action.INTENT_SLEEP_TIMER_CLOSE_APP".equals(action)) {
                try {
                    stopService(new Intent(getApplicationContext(), PlayerService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            } else if ("action.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // With system auto-rotate off, the pin and the locked flag are both kept.
                if (AppUtils.isAutoRotateEnabled(activity))
                    unlockOrientation();
            } else if ("action.INTENT_CHANGE_COLOR_STYLE".equals(action)) {
                applyStatusBarColor();
            } else if ("action.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean full = intent.getBooleanExtra("full", false);
                rotateForFullScreen(full);
            } else if ("action.ACTION_FORCE".equals(action)) {
                // Ends the whole process after finishing, so no further callbacks of this activity
                // run.
                finish();
                System.exit(0);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from onCreate. The hardware receiver is also nulled so it
        // could be registered anew.
        unregisterReceiver(actionReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
    }

    @Override
    public void onHardwareHome() {
        // Home only reaches the onStatusUpdated hook, which does nothing unless a subclass
        // overrides it.
        onStatusUpdated();
    }

    @Override
    public void onHardwareBack() {
        // Back from the hardware receiver does not finish the activity by itself; any closing is
        // left to the onCloseRequested override.
        onCloseRequested();
    }

    /** The hardware back signal, under the name the subclasses override. */
    public void onCloseRequested() {
    }

    /** The hardware home signal, under the name the subclasses override. */
    public void onStatusUpdated() {
    }

    /**
     * Empty hooks that nothing in this class calls; a subclass that overrides them must also
     * invoke them itself.
     */
    public void initViews() {
    }

    public void initData() {
    }

    /**
     * Runs at creation and again for INTENT_CHANGE_COLOR_STYLE. The color only shows with system
     * bar backgrounds drawn and translucent status cleared, which the two flag calls ensure.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(appPrefs.getThemeColors().getPrimaryDarkColor());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rechecks full screen after every configuration change, so a rotation under isScreen
        // toggles the status bar to match.
        applyFullScreenFlag();
    }

    /**
     * The flag is set only for isScreen in landscape. For example, isScreen false in landscape
     * clears it, as does any portrait state.
     */
    private void applyFullScreenFlag() {
        if (isScreen) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void lockOrientation() {
        // Rotations 0 and 90 map to PORTRAIT or LANDSCAPE, and 180 and 270 to their reverse forms;
        // rotation 180 in portrait, for instance, requests REVERSE_PORTRAIT. The flag is set even
        // when the orientation is undefined and no request was made.
        if (!locked) {
            int orientation = getResources().getConfiguration().orientation;
            int rotation = getWindowManager().getDefaultDisplay().getOrientation();

            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
            locked = true;
        }
    }

    private void unlockOrientation() {
        // Returns control of orientation to the system and clears the lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        locked = false;
    }

    private void rotateForFullScreen(boolean full) {
        // Requests the opposite of the current orientation, portrait to landscape or landscape to
        // portrait. While locked, it shows a toast and leaves the orientation as it is.
        if (!locked) {
            int orientation = getResources().getConfiguration().orientation;
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            Toast.makeText(activity, "In lock screen mode", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendScreenChangeAfterDelay(final int delayMillis) {
        // doInBackground sleeps delayMillis, then onPostExecute broadcasts INTENT_CHANGE_SCREEN
        // with change false, about two seconds later for the 2000 passed in. An interruption is
        // printed and shortens the wait.
        new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                try {
                    Thread.sleep(delayMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                super.onPostExecute();
                Intent intent = new Intent("action.INTENT_CHANGE_SCREEN");
                intent.putExtra("change", false);
                BaseAppCompatActivity2.this.sendBroadcast(intent);
            }
        }.start();
    }

    public void initVolumeControl() {
        // Kept for onKeyDown, which adjusts and reads the music stream through it.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_RING);
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // The last call wins: the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackPressed and menu is consumed with no action; unlisted keys
        // return false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Above zero, the volume changes silently with no panel; zero or below shows the
                // system volume panel.
                if (appPrefs.getVolumePanelMode() > 0)
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                else
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                // Sends the music volume as read back after the change; a press at the minimum,
                // for example, reports the unchanged minimum.
                Intent i = new Intent("action.INTENT_VOLUME_CHANGE");
                i.putExtra("volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                sendBroadcast(i);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (appPrefs.getVolumePanelMode() > 0)
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                else
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                Intent in = new Intent("action.INTENT_VOLUME_CHANGE");
                in.putExtra("volume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                sendBroadcast(in);
                return true;
            default:
                break;
        }
        return false;
    }

}
