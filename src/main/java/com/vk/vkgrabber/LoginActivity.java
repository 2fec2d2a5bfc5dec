/*
 * Entry screen that decides how login proceeds. With a current account, it checks storage read and
 * write permissions and hands off to LoginAccessChecker. With saved accounts but none current, it
 * shows AccountAddDialog; with no accounts at all, it shows AuthDialog. When a permission is
 * denied, a snackbar either asks again or offers the app's settings, and settingsOpen keeps the
 * activity alive during that trip. openMainScreen starts VKGrabber and ends this screen.
 */
package com.vk.vkgrabber;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.vk.api.AccountPrefs;

public class LoginActivity extends Activity implements View.OnClickListener {

    public AppClass application;
    private TextView loginView;
    private AuthDialog accountDialog;
    /**
     * Both permissions must be granted before the access check runs.
     */
    private String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static int permissionRequestCode = 1;
    /** True from opening the app's settings for the permission until this screen starts again. */
    boolean settingsOpen;

    /**
     * Returns false at the first permission of the list that the given activity does not hold.
     */
    private boolean hasStoragePermissions(LoginActivity loginActivity) {
        for (String permission : this.permissions) {
            int statusReadStorage = loginActivity.checkCallingOrSelfPermission(permission);
            if (statusReadStorage != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    final void requestStoragePermission() {
        // Before Android 6.0 (API 23), permissions are granted at install, so no runtime request
        // is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        requestPermissions(this.permissions, permissionRequestCode);
    }

    private void checkStoragePermission() {
        // Only the read permission's rationale is consulted. When Android says an explanation is
        // due, the snackbar's action asks instead of the request being issued straight away.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Snackbar.make(loginView, R.string.loginNoStoragePermission, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.loginPermissionGrand, new LoginClickListener(this))
                    .show();
        } else {
            requestStoragePermission();
        }
    }

    public final void startLogin() {
        // The login prompt is hidden before the checks; a snackbar or the next screen follows.
        loginView.setVisibility(View.GONE);
        if (hasStoragePermissions(this)) {
            new LoginAccessChecker(this);
        } else {
            checkStoragePermission();
        }
    }

    public final void openMainScreen()  {
        Intent gallery = new Intent(this, VKGrabber.class);
        startActivity(gallery);
        // Calls this class's onStop directly, which finishes the screen unless settingsOpen is
        // set.
        onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result with request code 0 resumes the access check, whatever resultCode holds.
        if (requestCode == 0) {
            new LoginAccessChecker(this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        accountDialog.show(getFragmentManager(), AuthDialog.class.getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this,"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        setContentView(R.layout.login_activity);
        this.application = (AppClass) getApplication();
        this.accountDialog = new AuthDialog();
        this.loginView = (TextView) findViewById(R.id.tv_loginActivity);
        this.loginView.setOnClickListener(this);
        // the stored permissions differ from the current ones
        if (!AccountPrefs.FRIENDS_SCOPE.equals(getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE).getString("permissions", ""))) {
            AccountPrefs.onPermissionsChanged(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is true only if the request code matches and every grant result is granted.
        // An empty grantResults array leaves it true.
        boolean result = false;
        if (requestCode == permissionRequestCode) {
            result = true;
            for (int statusReadStorage : grantResults) {
                // Once one result fails, result stays false for the rest of the loop.
                if (!result || statusReadStorage != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }
        if (result) {
            new LoginAccessChecker(this);
        } else if (Build.VERSION.SDK_INT >= 23) {
            result = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result) {
                checkStoragePermission();
            } else {
                Snackbar.make(loginView, R.string.loginNoStoragePermission, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.loginPermissionSettings, new OpenSettingsClickListener(this))
                        .show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back from the settings, onActivityResult goes on with the check.
        if (settingsOpen) {
            settingsOpen = false;
            return;
        }
        // Checked in this order: a current account first, then any saved account ids.
        if (AccountPrefs.getAccountId(this) != null) {
            startLogin();
        } else if (AccountPrefs.getAccountIds(this).size() > 0) {
            new AccountAddDialog().show(getFragmentManager(), AccountAddDialog.class.getName());
        } else {
            this.accountDialog.show(getFragmentManager(), AuthDialog.class.getSimpleName());
        }
    }

    @Override
    protected void onStop() {
        // Kept while the settings are open, so that their result comes back here.
        if (!settingsOpen) finish();
        super.onStop();
    }
}
