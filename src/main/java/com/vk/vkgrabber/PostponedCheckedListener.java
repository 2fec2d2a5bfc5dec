/*
 * Marks the postponed-task manager as having unsaved changes whenever a watched toggle changes,
 * whichever state it moves to.
 */
package com.vk.vkgrabber;

import android.widget.CompoundButton;

final class PostponedCheckedListener implements CompoundButton.OnCheckedChangeListener {

    private ManagerPostponed activity;

    PostponedCheckedListener(ManagerPostponed parent) {
        activity = parent;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.hasUnsavedChanges = true;
    }
}
