/*
 * Goes forward from the message step: it shows the message on the task screen, opens the attach
 * step, then closes this dialog.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

final class MessageDialogNextListener implements View.OnClickListener {
    private SchedulerTask task;
    private AlertDialog dialog;

    MessageDialogNextListener(SchedulerTask task, AlertDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        task.showMessage();
        SchedulerAttachDialog.show(task);
        dialog.dismiss();
    }
}
