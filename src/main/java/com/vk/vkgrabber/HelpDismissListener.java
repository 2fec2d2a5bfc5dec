/*
 * Saves the help dialog's opt-out when the dialog closes. A checked box stores false under the
 * dialog's key; an unchecked box writes nothing and leaves any earlier value.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

final class HelpDismissListener implements DialogInterface.OnDismissListener {
    private CheckBox checkBox;
    private SharedPreferences prefs;
    private String key;

    HelpDismissListener(CheckBox checkBox, SharedPreferences prefs, String key) {
        this.checkBox = checkBox;
        this.prefs = prefs;
        this.key = key;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (this.checkBox.isChecked()) prefs.edit().putBoolean(this.key, false).apply();
    }
}
