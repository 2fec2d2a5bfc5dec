/*
 * Closes the message dialog and reopens the name step, which refills its fields from taskName and
 * taskDesc on the task.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

final class MessageDialogBackListener implements View.OnClickListener {
    private SchedulerTask task;
    private AlertDialog dialog;

    MessageDialogBackListener(SchedulerTask task, AlertDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        NameDialog.showNameDialog(task);
    }
}
