/*
 * Opens a single-choice dialog of speed labels built by createSpeedDialog, where label i and speed
 * i describe the same speed. The item equal to the current speed is preselected; if the current
 * speed is not in the list, indexOf returns -1 and no item starts checked.
 */
package app.playback;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.rapidplayer.R;

public final class SpeedDialogListener implements View.OnClickListener {
    public final PlaybackFragment.RateControl rateControl;
    public final ArrayList<String> labels;
    public final Float[] speeds;

    public SpeedDialogListener(PlaybackFragment.RateControl rc,
                        ArrayList<String> labels,
                        Float[] spds) {
        this.rateControl = rc;
        this.labels = labels;
        this.speeds = spds;
    }

    @Override
    public final void onClick(View v) {
        PlaybackFragment.RateControl control = rateControl;
        AlertDialog.Builder builder = new AlertDialog.Builder(control.fragment.getActivity())
                .setTitle(R.string.playback_speed_dialog_title);
        CharSequence[] items = labels.toArray(new String[0]);
        float current = control.currentSpeed;
        Float[] spds = speeds;
        builder.setSingleChoiceItems(items, Arrays.asList(spds).indexOf(Float.valueOf(current)),
                new SpeedChoiceListener(2, control, spds)).show();
    }
}
