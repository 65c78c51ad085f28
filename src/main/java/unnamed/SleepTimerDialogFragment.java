/*
 * Builds a dialog for setting a sleep timer's duration on a circular seek bar and turning it on or
 * off with a switch, storing both in AppPreferences. After changes, and when the dialog is built,
 * it sends a start or end broadcast chosen from the stored enabled flag. It also listens for a
 * broadcast carrying a timer value and moves the seek bar to that value. onCreateDialog registers
 * that receiver before building the dialog, onDestroy unregisters it, and the dialog window takes
 * its type from AppUtils.
 */
package unnamed;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zenletra.musical.R;
import com.zenletra.musical.widget.CircularSeekBar;

public class SleepTimerDialogFragment extends DialogFragment{

    TextView offText, onText;
    AlertDialog.Builder dialogBuilder;

    CircularSeekBar seekBar;
    TextView timeText;
    Switch switchView;

    private AppPreferences prefs;

    /**
     * The circle and inactive colours are fixed; the active and pointer colours are replaced by
     * theme colours in buildDialog.
     */
    final int circleColor = 0xFFB4B4B4;
    final int inactiveColor = 0xFF656565;
    int activeColor = 0xFFFF1744;
    int pointerColor = 0xFFDB002B;

    int timerValue = 0;
    boolean userSeeking = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Registered before the dialog is built; onDestroy unregisters it.
        registerTimerReceiver();

        return buildDialog(getActivity());
    }

    private Dialog buildDialog(final FragmentActivity activity) {

        prefs = new AppPreferences(activity);

        final ThemeColors theme = prefs.getThemeColors();

        timerValue = prefs.getSleepTimerDuration();

        View content = LayoutInflater.from(activity).inflate(R.layout.sleep_time_dialog, null);

        dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("Time sleep");
        dialogBuilder.setView(content);

        onText = (TextView) content.findViewById(R.id.txt_on);
        offText = (TextView) content.findViewById(R.id.txt_off);
        timeText = (TextView) content.findViewById(R.id.txt_minute);
        // The label starts from the stored duration, the same value the seek bar is set to below.
        timeText.setText(TimeFormatter.format(prefs.getSleepTimerDuration()));

        pointerColor = theme.getAccentColor();
        activeColor = theme.getPrimaryColor();

        seekBar = (CircularSeekBar) content.findViewById(R.id.seek_timer);
        seekBar.setPointerColor(pointerColor);
        seekBar.setPointerHaloColor(activeColor);
        seekBar.setPointerAlphaOnTouch(activeColor);
        seekBar.setPointerAlpha(activeColor);
        seekBar.setCircleColor(circleColor);
        // The pointer colour is the same in both branches; only the progress arc colour shows
        // whether the timer is enabled.
        if(prefs.isSleepTimerEnabled()) {
            seekBar.setPointerColor(pointerColor);
            seekBar.setCircleProgressColor(activeColor);
        }
        else {
            seekBar.setPointerColor(pointerColor);
            seekBar.setCircleProgressColor(inactiveColor);
        }
        seekBar.setMax(7200000);
        seekBar.setProgress(prefs.getSleepTimerDuration());
        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                userSeeking = false;
                int progress = seekBar.getProgress();
                timeText.setText(TimeFormatter.format(progress));
                prefs.setSleepTimerDuration(progress);

                if(prefs.isSleepTimerEnabled())
                    activity.sendBroadcast(new Intent("action.INTENT_SLEEP_TIMER_START"));
                else
                    activity.sendBroadcast(new Intent("action.INTENT_SLEEP_TIMER_END"));
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
                timeText.setText(TimeFormatter.format(progress));
            }
        });

        switchView = (Switch) content.findViewById(R.id.switch_time);
        // The tint-list setters are used only from API level 23; below that, only the colour
        // filters in the switch listener tint the switch.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switchView.setThumbTintList(AppUtils.getCheckedColorList(getActivity()));
            switchView.setTrackTintList(AppUtils.getCheckedColorList(getActivity()));
        }
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The enabled flag is saved before any broadcast is sent.
                prefs.setSleepTimerEnabled(isChecked);

                if(isChecked) {

                    // When switched on with a stored duration of 1000 or less, the flag is saved
                    // but no start broadcast is sent and the arc colours stay as they were.
                    if(prefs.getSleepTimerDuration() > 1000) {
                        seekBar.setPointerColor(pointerColor);
                        seekBar.setCircleProgressColor(activeColor);
                        activity.sendBroadcast(new Intent("action.INTENT_SLEEP_TIMER_START"));
                    }

                    switchView.getThumbDrawable().setColorFilter(theme.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
                    switchView.getTrackDrawable().setColorFilter(theme.getPrimaryColor(), PorterDuff.Mode.MULTIPLY);

                }
                else {
                    seekBar.setPointerColor(inactiveColor);
                    seekBar.setCircleProgressColor(inactiveColor);
                    activity.sendBroadcast(new Intent("action.INTENT_SLEEP_TIMER_END"));

                    switchView.getThumbDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    switchView.getTrackDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                }
            }
        });
        // The listener is attached first, so this call runs it if the stored flag changes the
        // switch state. The broadcast after it is sent in every case, so building the dialog
        // always sends start or end.
        switchView.setChecked(prefs.isSleepTimerEnabled());
        if(prefs.isSleepTimerEnabled())
            activity.sendBroadcast(new Intent("action.INTENT_SLEEP_TIMER_START"));
        else
            activity.sendBroadcast(new Intent("action.INTENT_SLEEP_TIMER_END"));

        // The handler is empty; the AlertDialog button still dismisses the dialog on its own.
        dialogBuilder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = dialogBuilder.create();
        dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        // The button colour is set in onShow because AlertDialog.getButton returns null until the
        // dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(theme.getPrimaryColor());

            }
        });

        return dialog;

    }

    private void registerTimerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.INTENT_TIMER_SENDER");
        getActivity().registerReceiver(timerReceiver, filter);
    }

    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("action.INTENT_TIMER_SENDER")) {
                // A missing "timer" extra moves the seek bar to 0.
                int value = intent.getIntExtra("timer", 0);
                seekBar.setProgress(value);
            }
        }
    };

    /**
     * Unregisters the receiver added in onCreateDialog before the fragment finishes being
     * destroyed.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(timerReceiver);
        super.onDestroy();
    }
}
