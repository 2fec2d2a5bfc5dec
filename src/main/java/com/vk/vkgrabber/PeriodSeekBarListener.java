/*
 * Drives the two seek bars for the publishing window, "from" and "to". It shows each bar's time on
 * its label and keeps "from" no later than "to". It also saves both values on the task when a drag
 * ends. Each step is 10 minutes, and the "to" bar is offset by one step.
 */
package com.vk.vkgrabber;

import android.text.Html;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

final class PeriodSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private SchedulerTask task;

    PeriodSeekBarListener(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public final void onProgressChanged(SeekBar sbPeriod, int progress, boolean isFromUser) {
        TextView label;
        SeekBar otherBar;
        int min;

        // The same listener serves both bars, and the bar id decides which branch runs.
        switch (sbPeriod.getId()) {
            case R.id.sb_schedulerTaskDialogTimePeriodFrom:
                // The label is a sibling inside the bar's parent, and the other bar is found one
                // level higher, in the grandparent.
                label = ((TextView)((ViewGroup)sbPeriod.getParent()).
                        findViewById(R.id.tv_schedulerTaskDialogTimePeriodFrom));
                otherBar = (SeekBar)((ViewGroup)sbPeriod.getParent().getParent()).
                        findViewById(R.id.sb_schedulerTaskDialogTimePeriodTo);
                // For example, progress 45 gives 450 minutes, shown as "07:30".
                min = progress * 10;
                label.setText(Html.fromHtml("От <font color=#000099>"
                        + String.format(Locale.US, "%02d", min / 60) + ":" +
                        String.format(Locale.US, "%02d", min % 60) + "</font>"));
                // Dragging "from" past "to" pushes "to" to the same step. That call runs this
                // listener again for the "to" bar, and the check then fails, so it stops there.
                if (progress > otherBar.getProgress())
                    otherBar.setProgress(progress);
                break;
            case R.id.sb_schedulerTaskDialogTimePeriodTo:
                label = ((TextView)((ViewGroup)sbPeriod.getParent()).
                        findViewById(R.id.tv_schedulerTaskDialogTimePeriodTo));
                otherBar = (SeekBar)((ViewGroup)sbPeriod.getParent().getParent()).
                        findViewById(R.id.sb_schedulerTaskDialogTimePeriodFrom);
                // "To" ends one step after its own position. For example, progress 0 shows
                // "00:10", so equal progress on both bars still leaves a 10-minute window.
                min = progress * 10 + 10;
                label.setText(Html.fromHtml("До <font color=#000099>"
                        + String.format(Locale.US, "%02d", min / 60) + ":" +
                        String.format(Locale.US, "%02d", min % 60) + "</font>"));
                // Lowering "to" below "from" pulls "from" down to the same step.
                if (progress < otherBar.getProgress())
                    otherBar.setProgress(progress);
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sbPeriod) {}

    @Override
    public final void onStopTrackingTouch(SeekBar sbPeriod) {
        // The bar the user released is saved together with the other bar, which the coupling
        // above may have moved by code.
        int value = sbPeriod.getProgress();
        ViewGroup bars = (ViewGroup)sbPeriod.getParent().getParent();

        switch (sbPeriod.getId()) {
            case R.id.sb_schedulerTaskDialogTimePeriodFrom:
                // Values are stored as step counts, not minutes.
                task.periodFrom = value;
                task.periodTo = ((SeekBar)bars.findViewById(R.id.sb_schedulerTaskDialogTimePeriodTo)).getProgress();
                break;
            case R.id.sb_schedulerTaskDialogTimePeriodTo:
                task.periodTo = value;
                task.periodFrom = ((SeekBar)bars.findViewById(R.id.sb_schedulerTaskDialogTimePeriodFrom)).getProgress();
                break;
        }
    }
}
