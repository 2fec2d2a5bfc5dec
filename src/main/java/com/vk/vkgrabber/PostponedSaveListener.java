/*
 * Dialog button handler that saves the current postponed task and then closes the manager; the
 * save runs before finish.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

final class PostponedSaveListener implements DialogInterface.OnClickListener {

    private ManagerPostponed activity;

    PostponedSaveListener(ManagerPostponed parent) {
        activity = parent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.saveTask();
        activity.finish();
    }
}
