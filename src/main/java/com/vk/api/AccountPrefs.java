package com.vk.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class AccountPrefs {
    /**
     * Comma-separated permission scope list.
     */
    public static String FRIENDS_SCOPE = "friends,photos,video,pages,status,notes,messages,wall,offline,docs,groups,notifications,market,stats";
    public static String PREFS_NAME = "vkgrabber";
    /**
     * Each account's token is stored under this prefix plus the account id, e.g.
     * "accessToken_123".
     */
    public static String TOKEN_KEY_PREFIX = "accessToken_";
    public static String ACCOUNT_ID_KEY = "accountId";
    public static String ACCOUNT_IDS_KEY = "accountIds";
    public static String PRO_ACCOUNT_ID_KEY = "accountIdPro";

    public static String getCurrentAccessToken(Context context) {
        // When no current account is stored, the token key is the bare prefix.
        String accountId = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(ACCOUNT_ID_KEY, "");
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(TOKEN_KEY_PREFIX + accountId, null);
    }

    public static String getAccessTokenFor(Context context, String accountId) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(TOKEN_KEY_PREFIX + accountId, null);
    }

    public static String getAccountId(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(ACCOUNT_ID_KEY, null);
    }

    public static void removeAccount(Context context, String accountId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Work on a copy: the set returned by getStringSet must not be modified.
        Set<String> accountIds = new HashSet<String>(prefs.getStringSet(ACCOUNT_IDS_KEY, new HashSet<String>()));
        accountIds.remove(accountId);
        // The later put replaces the earlier remove of the same key in this editor, so the reduced
        // set is what gets stored.
        prefs.edit().remove(TOKEN_KEY_PREFIX + accountId).remove(ACCOUNT_IDS_KEY).putStringSet(ACCOUNT_IDS_KEY, accountIds).apply();
        // A removed current account is current no more: the login screen then offers the others.
        if (accountId != null && accountId.equals(getAccountId(context))) prefs.edit().remove(ACCOUNT_ID_KEY).apply();
    }

    public static String getAccountIdPro(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PRO_ACCOUNT_ID_KEY, null);
    }

    public static void clearAccountIdPro(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(PRO_ACCOUNT_ID_KEY).apply();
    }

    public static Set<String> getAccountIds(Context context) {
        // The returned set belongs to the preferences and must not be modified. Copy it first, as
        // removeAccount does.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet(ACCOUNT_IDS_KEY, new HashSet<String>());
    }

    public static void clearAllSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> accountIds = prefs.getStringSet(ACCOUNT_IDS_KEY, new HashSet<String>());
        // Deletes each stored account's token. The id keys are removed afterwards, in one edit.
        for (String accountId : accountIds) {
            prefs.edit().remove(TOKEN_KEY_PREFIX + accountId).apply();
        }
        prefs.edit().remove(ACCOUNT_ID_KEY).remove(ACCOUNT_IDS_KEY).remove(PRO_ACCOUNT_ID_KEY).apply();
    }

    /**
     * The app now asks for another scope than the one stored under "permissions": the tokens got
     * for the old scope are dropped, so every account signs in again, and the new scope is stored.
     */
    public static void onPermissionsChanged(Context context) {
        clearAllSession(context);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("permissions", FRIENDS_SCOPE).apply();
    }

    /**
     * Stores when the current account last passed the access check after sign-in.
     */
    public static void markAccessChecked(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("accessChecked", System.currentTimeMillis()).apply();
    }
}
