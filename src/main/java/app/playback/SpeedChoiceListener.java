/*
 * Handles a tap in the speed dialog. The tapped entry becomes the control's current speed, and its
 * position in the control's own list is stored before the speed is applied.
 */
package app.playback;

import android.content.DialogInterface;

import java.util.Arrays;

/**
 * The speed dialog's choice (kind 2): the picked speed becomes the current one and is applied.
 */
public final class SpeedChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final PlaybackFragment.RateControl control;
    public final Float[] speeds;

    public SpeedChoiceListener(int kind, PlaybackFragment.RateControl control, Float[] speeds) {
        this.kind = kind;
        this.control = control;
        this.speeds = speeds;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        control.currentSpeed = speeds[which];
        // Float.equals compares values; a speed absent from control.speeds gives index -1.
        control.speedIndex = Arrays.asList(control.speeds).indexOf(control.currentSpeed);
        control.applySpeed(control.currentSpeed);
        dialog.dismiss();
    }
}
