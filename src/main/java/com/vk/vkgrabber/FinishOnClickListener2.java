/*
 * A dialog button listener that closes the SchedulerTask activity, whichever button was pressed.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

final class FinishOnClickListener2 implements DialogInterface.OnClickListener {
    private SchedulerTask task;

    FinishOnClickListener2(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        task.finish();
    }
}
