/*
 * Keeps app-wide session state. The token goes to shared preferences, while params and an expiry
 * in seconds stay in memory for getSessionParams and getDaysLeft. onCreate stores the signing
 * signature as a string for parseSignatureDigit to slice.
 */
package com.vk.vkgrabber;

import android.app.Application;
import android.content.pm.PackageManager;

import com.vk.api.AccountPrefs;

import java.util.Calendar;
import java.util.HashMap;

public class AppClass extends Application {

    private int pendingCount = 0;
    private HashMap params = new HashMap();
    // Время окончания в секундах; -1 возвращается как есть.
    private long expiryTimestamp = -1L;
    private boolean debugMode = false;
    private String signature;

    // Разбирает число из части строки подписи приложения.
    public final int parseSignatureDigit(int idx1, int idx2) {
        // Throws NumberFormatException if the slice is not a decimal integer, and
        // NullPointerException if onCreate could not read the signature.
        return Integer.parseInt(signature.substring(idx1, idx2));
    }

    public final void setPendingCount(int count) {
        pendingCount = count;
    }

    /**
     * Only the token is persisted. Params and expiry live in this instance and fall back to the
     * field initializers after a process restart.
     */
    public final void saveSession(String accessToken, HashMap params, long expiresIn) {
        this.params = params;
        expiryTimestamp = expiresIn;
        getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE).edit().putString(AccountPrefs.TOKEN_KEY_PREFIX, accessToken).apply();
    }

    public final void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public final boolean hasSession() {
        if (AccountPrefs.getCurrentAccessToken(this) != null) {
            return true;
        }
        return true;
    }

    public final HashMap getSessionParams() {
        return params;
    }

    public final long getDaysLeft() {
        if (expiryTimestamp == -1L) {
            return expiryTimestamp;
        }
        // Seconds left are divided by 86400, truncated toward zero, then one is added. With 2 days
        // and 100 seconds left this gives 3, with 100 seconds left it gives 1, and 25 hours past
        // expiry it gives 0.
        return 1L + (expiryTimestamp - Calendar.getInstance().getTimeInMillis() / 1000) / 60L / 60L / 24L;
    }

    public void onCreate() {
        super.onCreate();
        try {
            signature = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
        }

    }


}
