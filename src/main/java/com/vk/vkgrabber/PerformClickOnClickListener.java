/*
 * Makes a dialog button press act like a tap on the task's save button, so the save button's own
 * click handler runs.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

final class PerformClickOnClickListener implements DialogInterface.OnClickListener {
    private SchedulerTask task;

    PerformClickOnClickListener(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        task.saveButton.performClick();
    }
}
