/*
 * Closes the help dialog it was built with when its OK view is clicked, which also runs the
 * dialog's dismiss listener.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

final class HelpOkClickListener implements View.OnClickListener {
    private AlertDialog dialog;

    HelpOkClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
