package com.vk.vkgrabber;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/**
 * Closes the dialog and then the screen behind it; the ban notice has no other way out.
 */
final class DismissAndFinishListener implements View.OnClickListener {
    private AlertDialog dialog;
    private Activity activity;

    DismissAndFinishListener(AlertDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        activity.finish();
    }
}
