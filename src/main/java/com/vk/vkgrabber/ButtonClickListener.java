/*
 * Dialog button handler that clicks the activity's save button for any dialog button, reusing the
 * save button's own handler.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

final class ButtonClickListener implements DialogInterface.OnClickListener {

    private FeedsCreate activity;

    ButtonClickListener(FeedsCreate activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.saveButton.performClick();
    }
}
