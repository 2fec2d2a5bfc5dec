package com.vk.vkgrabber.grabber;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.vk.core.AccountUtils;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.dialogs.AccountAddDialog;
import com.vk.vkgrabber.dialogs.LoginDialog;
import com.vk.vkgrabber.techExecute.StartupTask;

/**
 *         Экран с началом работы приложения
 */
public class LoginActivity extends Activity implements OnClickListener {
    public GeneralClass app;
    private LoginDialog accountDialog;
    private static int permissionRequestCode = 1;
    // True from opening the app's settings for the permissions until this screen starts again.
    private boolean settingsOpen;

    private String[] storagePermissions = {
            permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE
    };

    private TextView loginText;

    /**
     * Called from onCreate before super.onCreate, so it may only use preferences and Toast, not
     * views or the layout.
     */
    private void ForPda() {
        if (getSharedPreferences("UI", MODE_PRIVATE).getBoolean("Lib", true)) {
            getSharedPreferences("UI", MODE_PRIVATE).edit().putBoolean("Lib", false).commit();
            // Runs only while the "Lib" flag in the "UI" preferences is still true, and the flag
            // is cleared with a synchronous commit before the toast, so the message is shown at
            // most once per install.
            byte[] data = Base64.decode("0KTQsNC50Lsg0YHQutCw0YfQsNC9INGBIGFwcHNlbmQuc3RvcmU=", Base64.DEFAULT);
            String text = new String(data);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }

    }

    // метод, возвращающий наличие необходимых разрешений на работу с файлами
    private boolean hasStoragePermissions(LoginActivity context) {
        // шорткат к нашему списку разрешений, необходимых для работы
        String[] perms = storagePermissions;
        // итерируемся по массиву с разрешениями и проверяем, предоставлены ли они нам
        for (String perm : perms) {
            // Any single missing permission fails the whole check; both read and write must be
            // granted before startup work begins.
            if (context.checkCallingOrSelfPermission(perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // метод, показывающий диалоговое окно запроса разрешений на чтение и запись файлов
    private void requestStoragePermissions() {
        // для Android < 6.0 разрешения предоставляются на уровне установки
        // функций для разработчика по запросу разрешений нет
        if (Build.VERSION.SDK_INT >= 23)
            requestPermissions(storagePermissions, permissionRequestCode);
    }

    /**
     * Shown when the user has declined and the rationale is no longer offered, so the only way
     * forward is the system settings screen.
     */
    private void showPermissionSettingsSnackbar() {
        Snackbar.make(loginText, R.string.loginNoStoragePermission, BaseTransientBottomBar.LENGTH_INDEFINITE).setAction(R.string.loginPermissionSettings, new OnClickListener() {
            public void JloLLIaPa() {}

            @Override
            public void onClick(View v) {
                // переходим в настройки приложения
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                // Request code 0 is what onActivityResult watches for, so returning from settings
                // restarts the startup task without checking the permissions again.
                settingsOpen = true;
                startActivityForResult(i, 0);
                Toast.makeText(getApplicationContext(), R.string.loginPermissionSettingsToast, Toast.LENGTH_LONG).show();
            }
        }).show();
    }

    // показываем пояснение с кнопкой запроса либо сразу запрашиваем разрешения
    private void showPermissionRationale() {
        // Only the read permission decides whether the explanation snackbar comes first; otherwise
        // the system dialog is requested straight away.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.READ_EXTERNAL_STORAGE)) {
        Snackbar.make(loginText, R.string.loginNoStoragePermission, BaseTransientBottomBar.LENGTH_INDEFINITE).setAction(R.string.loginPermissionGrand, new OnClickListener() {
                    public void JloLLIaPa() {}

                    @Override
                            public void onClick(View v) {

                        // не подтвержден, показываем запрос
                        requestStoragePermissions();
                    }
                }).show();
        } else {
            requestStoragePermissions();
        }
    }

    public void JloLLIaPa() {}

    /**
     * Hides the login prompt first, so a logged-in user never sees it while permissions are
     * checked or startup runs.
     */
    public void checkPermissionsAndProceed() {
        loginText.setVisibility(View.GONE);
        if (hasStoragePermissions(this)) {
            startTechExecute();
        } else {
            // иначе запросим разрешение
            showPermissionRationale();
        }
    }


    public void startTechExecute() {
        new StartupTask(this);
    }

    public void goToGrabber() {
        Intent startVkGrabber = new Intent(this, VKGrabber.class);
        startActivity(startVkGrabber);
        // Calls onStop directly, and onStop calls finish, so this screen closes as soon as the
        // grabber screen is launched.
        onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // возврат из настроек приложения
        if (requestCode == 0) {
            // Any return with code 0 starts the task whatever the user changed in settings, and
            // resultCode is not checked.
            startTechExecute();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        accountDialog.show(getFragmentManager(), LoginDialog.class.getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ForPda();
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        setContentView(R.layout.login_activity);
        app = (GeneralClass) getApplication();
        accountDialog = new LoginDialog();
        loginText = findViewById(R.id.tv_loginActivity);
        loginText.setOnClickListener(this);
        // Permissions are refreshed only when the stored "permissions" string differs from
        // AccountUtils.permissionsVersion; a missing value counts as "" and also triggers the
        // update.
        if (!AccountUtils.permissionsVersion.equals(getSharedPreferences(AccountUtils.prefsName, 0).getString("permissions", ""))) {
            AccountUtils.updatePermissions(this);
        }
    }

    // в итоге здесь можно отреагировать на результаты проверки доступа к файлам
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any request code other than 1 leaves allow false and goes down the denial path.
        boolean allow = false;
        switch (requestCode) {
            case 1:
                // все запрошенные разрешения должны быть предоставлены
                allow = true;
                // An empty grantResults array, which the system sends when a request is
                // interrupted, leaves allow true and starts the task.
                for (int i = 0; i < grantResults.length; i++)
                    allow = allow && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                break;
        }
        if (allow) {
            startTechExecute();
        } else {
            // On API levels below 23 a denial does nothing, because runtime permission requests do
            // not exist there.
            if (Build.VERSION.SDK_INT >= 23) {
                // The write permission decides between asking again and sending the user to
                // settings, while showPermissionRationale checks the read permission.
                if (shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionRationale();
                } else {
                    showPermissionSettingsSnackbar();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back from the settings, onActivityResult goes on with the startup task.
        if (settingsOpen) {
            settingsOpen = false;
            return;
        }
        // With a current account the app goes straight to the permission check; with saved
        // accounts but none current it offers a choice; with no accounts it opens the login
        // dialog.
        if (AccountUtils.getCurrentAccount(this) != null) {
            checkPermissionsAndProceed();
        } else {
            if (AccountUtils.getAccounts(this).size() > 0) {
                new AccountAddDialog().show(getFragmentManager(), AccountAddDialog.class.getName());
            } else {
                accountDialog.show(getFragmentManager(), LoginDialog.class.getSimpleName());
            }
        }
    }

    /**
     * finish is called on every stop except while the settings are open, so leaving this screen
     * for any other reason ends it, and the settings' result comes back here.
     */
    @Override
    protected void onStop() {
        if (!settingsOpen) finish();
        super.onStop();
    }


}
