/*
 * Moves the rate control one step through its speed list per click, in the fixed direction given
 * at construction. The += happens before the array read, so a step past either end changes the
 * index and then throws; the catch undoes it, and the unchanged speed is applied again.
 */
package app.playback;

import android.view.View;

public final class RateStepListener implements View.OnClickListener {
    public final PlaybackFragment.RateControl rateControl;
    public final int step;

    public RateStepListener(PlaybackFragment.RateControl rc, int direction) {
        rateControl = rc;
        step = direction;
    }

    @Override
    public final void onClick(View v) {
        PlaybackFragment.RateControl control = rateControl;
        try {
            control.currentSpeed = control.speeds[control.speedIndex += step];
        } catch (ArrayIndexOutOfBoundsException ex) {
            // out of range: keep the previous index
            control.speedIndex -= step;
        }
        control.applySpeed(control.currentSpeed);
    }
}
