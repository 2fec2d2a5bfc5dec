package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows an error text in a plain dialog with an OK button.
 */
public final class ErrorDialogHelper {

    public static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.errorDialogTitle)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
