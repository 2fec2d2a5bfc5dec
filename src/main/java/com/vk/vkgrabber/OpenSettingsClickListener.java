/*
 * Click handler that opens the system app-details settings page for this package and shows a long
 * toast with guidance.
 */
package com.vk.vkgrabber;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

final class OpenSettingsClickListener implements View.OnClickListener {

    private LoginActivity activity;

    OpenSettingsClickListener(LoginActivity parent) {
        activity = parent;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        // The flag is set on the activity before the settings screen is started.
        activity.settingsOpen = true;
        activity.startActivityForResult(intent, 0);
        Toast.makeText(activity.getApplicationContext(), R.string.loginPermissionSettingsToast,
                Toast.LENGTH_LONG).show();
    }
}
