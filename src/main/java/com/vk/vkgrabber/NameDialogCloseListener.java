/*
 * Leaves the wizard from its first step by closing the dialog and finishing the SchedulerTask
 * activity.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

final class NameDialogCloseListener implements View.OnClickListener {
    private SchedulerTask task;
    private AlertDialog dialog;

    NameDialogCloseListener(SchedulerTask task, AlertDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        task.finish();
    }
}
