/*
 * Click handler that asks the login activity to request storage permission each time its view is
 * tapped.
 */
package com.vk.vkgrabber;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {

    private LoginActivity activity;

    LoginClickListener(LoginActivity parent) {
        activity = parent;
    }

    @Override
    public final void onClick(View v) {
        activity.requestStoragePermission();
    }
}
