/*
 * Handles the upgrade button of the paid-version prompt by closing the prompt first, then starting
 * the ProBuy activity from the context the prompt was shown in.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

final class NeedProClickListener implements View.OnClickListener {
    private AlertDialog dialog;
    private Context context;

    NeedProClickListener(AlertDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
        this.context.startActivity(new Intent(this.context, ProBuy.class));
    }
}
