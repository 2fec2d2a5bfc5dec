/*
 * Shows the login dialog as soon as the screen is created, and again each time the login text is
 * tapped, using the same layout as the main login screen but no account or permission checks.
 */
package com.vk.vkgrabber.grabber;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.vk.vkgrabber.R;
import com.vk.vkgrabber.dialogs.LoginDialog;

/**
 * Both clicks and creation open a new showing of the one LoginDialog instance created in onCreate.
 */
public class LoginActivityAccountAdd extends Activity implements OnClickListener {
    private LoginDialog accountDialog;

    public void JloLLIaPa() {}

    @Override
    public void onClick(View v) {
        accountDialog.show(getFragmentManager(), LoginDialog.class.getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        accountDialog = new LoginDialog();
        findViewById(R.id.tv_loginActivity).setOnClickListener(this);
        accountDialog.show(getFragmentManager(), LoginDialog.class.getSimpleName());
    }
}
