/*
 * Closes the time dialog and returns to the attach step, shown by SchedulerAttachDialog.show; day
 * and time choices already written into the task stay there.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

final class DayDialogBackListener implements View.OnClickListener {
    private SchedulerTask task;
    private AlertDialog dialog;

    DayDialogBackListener(SchedulerTask task, AlertDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        SchedulerAttachDialog.show(task);
    }
}
