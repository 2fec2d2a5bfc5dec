/*
 * Dialog button handler that closes the postponed-task manager without saving.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

final class PostponedCancelListener implements DialogInterface.OnClickListener {

    private ManagerPostponed activity;

    PostponedCancelListener(ManagerPostponed parent) {
        activity = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
