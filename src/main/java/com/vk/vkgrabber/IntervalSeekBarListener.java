/*
 * Shows the interval seek bar's value on its label and stores it on the task when the drag ends.
 */
package com.vk.vkgrabber;

import android.widget.SeekBar;
import android.widget.TextView;

final class IntervalSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private SchedulerTask task;
    private TextView label;

    IntervalSeekBarListener(SchedulerTask task, TextView timeIntervalValue) {
        this.task = task;
        this.label = timeIntervalValue;
    }

    @Override
    public final void onProgressChanged(SeekBar sbPeriod, int progress, boolean isFromUser) {
        // Each step is 10 minutes, and 0 means off. For example, progress 3 gives "30", and
        // progress 0 gives an empty string.
        String minutes = String.valueOf(progress == 0 ? "" : Integer.valueOf(progress * 10));
        // Everything from the first colon in the label is replaced, so the prefix stays. A label
        // with no colon is left unchanged.
        label.setText(label.getText().toString().replaceAll(":.*",
                ": " + (minutes.equals("") ? "выкл" : minutes + " мин")));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sbPeriod) {}

    @Override
    public final void onStopTrackingTouch(SeekBar sbPeriod) {
        // The raw step count is stored, not minutes, and only when a touch drag ends.
        task.timeInterval = sbPeriod.getProgress();
    }
}
