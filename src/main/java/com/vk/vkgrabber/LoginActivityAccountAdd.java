/*
 * Reuses the login layout to add an account. AuthDialog is shown as soon as the screen is created,
 * and tapping the login text shows it again. No permission check or account routing happens here.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class LoginActivityAccountAdd extends Activity implements View.OnClickListener {

    private AuthDialog accountDialog;

    @Override
    public void onClick(View view) {
        accountDialog.show(getFragmentManager(), AuthDialog.class.getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        this.accountDialog = new AuthDialog();
        findViewById(R.id.tv_loginActivity).setOnClickListener(this);
        accountDialog.show(getFragmentManager(), AuthDialog.class.getSimpleName());
    }
}
