/*
 * Handles "Next" in the time dialog: it validates the hour and minute fields, checks that a day is
 * chosen, then records the time settings on the task and closes the dialog.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class DayDialogNextListener implements View.OnClickListener {
    private SchedulerTask task;
    private AlertDialog dialog;
    private View view;

    DayDialogNextListener(SchedulerTask task, AlertDialog dialog, View view) {
        this.task = task;
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        EditText timeHour = ((EditText)view.findViewById(R.id.et_schedulerTaskDialogTimeHour));
        EditText timeMinute = ((EditText)view.findViewById(R.id.et_schedulerTaskDialogTimeMinute));
        boolean ok = true;

        // Both fields are checked, even when the first one fails, so each invalid one turns red.
        // Clearing focus lets TimeFocusListener reformat a field that is still being edited.
        for (EditText eTime : new EditText[]{timeHour, timeMinute}) {
            if (!TimeDialog.checkTimeField(eTime)) ok = false;
            eTime.clearFocus();
        }

        // The step is blocked only when the interval seek bar is at 0. For example, with no day
        // selected but timeInterval 3, the check passes and the dialog moves on.
        if (!(task.dayMon.equals("1") || task.dayTue.equals("1") ||
                task.dayWed.equals("1") || task.dayThu.equals("1") ||
                task.dayFri.equals("1") || task.daySat.equals("1") ||
                task.daySun.equals("1")) || !ok) {
            if (task.timeInterval <= 0) {
                Toast.makeText(task, R.string.schedulerTaskDialogDayErr, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        task.showTimeSettings();
        task.markDirty();
        dialog.dismiss();
    }
}
