/*
 * Closes the owning activity when any dialog button is pressed.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {

    private FeedsCreate activity;

    FinishOnClickListener(FeedsCreate activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
