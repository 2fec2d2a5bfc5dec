/*
 * Opens the time step and then closes the dialog that owns this listener.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

final class MessageDialogOkListener implements View.OnClickListener {
    private SchedulerTask task;
    private AlertDialog dialog;

    MessageDialogOkListener(SchedulerTask task, AlertDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        TimeDialog.showTimeDialog(task);
        dialog.dismiss();
    }
}
