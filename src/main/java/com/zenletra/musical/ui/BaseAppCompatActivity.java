/*
 * Serves as a base activity that tints the status bar from stored theme colors, routes the volume
 * keys to the music stream and reacts to app-wide broadcasts. onCreate sets everything up:
 * preferences, the status bar color, a hardware-key receiver, an action receiver and the audio
 * manager. onDestroy releases both receivers. The action receiver shares two flags with the window
 * helpers: isScreen decides whether landscape goes full screen, and locked records a pinned
 * orientation, which blocks the full-screen rotation. The close, sleep-timer and force actions end
 * the activity, and the force action also ends the process.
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
public class BaseAppCompatActivity extends AppCompatActivity implements HardwareReceiver.HardwareListener{

    private AppPreferences appPrefs;
    /**
     * Set in initVolumeControl during onCreate; onKeyDown dereferences it without a null check, so
     * volume keys rely on onCreate having run to the end.
     */
    private AudioManager audioManager;
    
    /**
     * Always this activity; used as the context for the lock-mode toast and for the auto-rotate
     * check.
     */
    protected Activity activity;
    /**
     * Null until onCreate registers it and nulled again in onDestroy, so the null check in
     * startHardwareReceiver keeps it from being registered twice.
     */
    HardwareReceiver hardwareReceiver;
    /**
     * Taken from the isScreen extra of INTENT_IS_SCREEN; when true, landscape hides the status
     * bar.
     */
    private boolean isScreen = false;
    /**
     * True while lockOrientation has pinned the orientation; INTENT_LOCK_SCREEN toggles it, and
     * rotateForFullScreen refuses to rotate while it holds.
     */
    private boolean locked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. appPrefs has to exist before applyStatusBarColor runs and before
        // any volume key reaches onKeyDown.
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
     * Dispatches on the action string. A receiver registered without a handler runs on the main
     * thread, so each branch may touch the window directly.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.INTENT_CHANGE_STATUSBAR_COLOR".equals(action)) {
                // nothing to do for this action
            } else if ("action.INTENT_IS_SCREEN".equals(action)) {
                // A missing extra counts as false, which clears full screen in every orientation.
                isScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreenFlag();
            } else if ("action.INTENT_CHANGE_SCREEN".equals(action)) {
                // Only a true flag starts the delay. The follow-up broadcast carries false, so
                // when it arrives back at this same receiver it stops here instead of looping.
                boolean change = intent.getBooleanExtra("change", false);
                if (change)
                    sendScreenChangeAfterDelay(2000);
            } else if ("action.INTENT_LOCK_SCREEN".equals(action)) {
                // Each broadcast toggles the state: the first pins the orientation shown now, and
                // the next hands it back to the system.
                if (!locked)
                    lockOrientation();
                else
                    unlockOrientation();
            } else if ("action.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                // A failure to stop the service is only printed; the activity finishes either way.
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
                // Releases the pin only when system auto-rotate is on; otherwise both the
                // requested orientation and the locked flag stay as they are.
                if (AppUtils.isAutoRotateEnabled(activity))
                    unlockOrientation();
            } else if ("action.INTENT_CHANGE_COLOR_STYLE".equals(action)) {
                applyStatusBarColor();
            } else if ("action.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean full = intent.getBooleanExtra("full", false);
                rotateForFullScreen(full);
            } else if ("action.ACTION_FORCE".equals(action)) {
                // finish alone would leave the process running; System.exit(0) ends it.
                finish();
                System.exit(0);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases both receivers registered in onCreate. Nulling the hardware receiver lets a
        // later startHardwareReceiver register a new one.
        unregisterReceiver(actionReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
    }

    @Override
    public void onHardwareHome() {
    }

    @Override
    public void onHardwareBack() {
        // A back signal from the hardware receiver closes this activity; the home signal above is
        // ignored.
        finish();
    }

    /**
     * Also rerun for INTENT_CHANGE_COLOR_STYLE. setStatusBarColor only takes effect with
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and FLAG_TRANSLUCENT_STATUS cleared, hence the two
     * flag calls before it.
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
        // Re-evaluates full screen after each rotation, so while isScreen is set, turning to
        // landscape hides the status bar and turning back to portrait shows it.
        applyFullScreenFlag();
    }

    /**
     * Full screen needs both isScreen and landscape. Every other combination clears the flag; for
     * example, isScreen true in portrait clears it.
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
        // Pins the orientation on screen now. Rotation 0 or 90 maps to the plain constant and 180
        // or 270 to the reverse one, so rotation 270 in landscape requests REVERSE_LANDSCAPE.
        // locked still becomes true when the configuration reports neither portrait nor landscape
        // and nothing is requested.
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
        // UNSPECIFIED hands the choice of orientation back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        locked = false;
    }

    private void rotateForFullScreen(boolean full) {
        // Flips the current orientation: portrait requests landscape, and landscape requests
        // portrait. While locked, only a toast appears and nothing rotates.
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
        // Sleeps for delayMillis in doInBackground and then broadcasts INTENT_CHANGE_SCREEN from
        // onPostExecute. With 2000, listeners hear the false flag about two seconds after the true
        // one; an interrupted sleep is printed and ends the wait early.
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
                BaseAppCompatActivity.this.sendBroadcast(intent);
            }
        }.start();
    }

    public void initVolumeControl() {
        // This is the AudioManager that onKeyDown adjusts and reads back.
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
        // Back goes to onBackPressed and menu is swallowed; any other key returns false and stays
        // unconsumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // A panel mode above zero changes the volume silently with no panel; zero or below
                // shows the system volume UI.
                if (appPrefs.getVolumePanelMode() > 0)
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                else
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                // Reports the music volume read back after the change, so a press at the maximum
                // reports the unchanged maximum.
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
