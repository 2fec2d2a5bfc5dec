package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

/**
 * Remembers the closed notice code so showNotice skips it and any lower codes afterwards.
 */
final class NoticeCloseClickListener implements View.OnClickListener {
    private VKGrabber activity;
    private int nc;
    private AlertDialog dialog;

    NoticeCloseClickListener(VKGrabber activity, int nc, AlertDialog dialog) {
        this.activity = activity;
        this.nc = nc;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        activity.prefs.edit().putInt(VKGrabber.ncFlag, nc).apply();
        this.dialog.dismiss();
    }
}
