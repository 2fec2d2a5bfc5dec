package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

/**
 * Holds the dialog so one listener can be shared by any view whose click should only close it.
 */
final class DismissDialogListener implements View.OnClickListener {
    private AlertDialog dialog;

    DismissDialogListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
