/*
 * Closes a notice dialog and stores its code under VKGrabber.ncFlag. The code comparison in
 * NoticeDialog.showNotice then skips that code and lower ones.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

final class NoticeCloseClickListener implements View.OnClickListener {
    private VKGrabber activity;
    private int noticeCode;
    private AlertDialog dialog;

    NoticeCloseClickListener(VKGrabber activity, int noticeCode, AlertDialog dialog) {
        this.activity = activity;
        this.noticeCode = noticeCode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        activity.prefs.edit().putInt(VKGrabber.ncFlag, noticeCode).apply();
        this.dialog.dismiss();
    }
}
