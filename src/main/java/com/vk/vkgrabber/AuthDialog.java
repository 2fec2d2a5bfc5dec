package com.vk.vkgrabber;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

import java.util.HashSet;
import java.util.Set;

/**
 * Sign-in with VK: the dialog's page is VK's OAuth authorize page for the app's scope. When VK
 * redirects to the redirect URI, the token and user id in its fragment are stored where
 * AccountPrefs reads them, and the screen that opened the dialog goes on.
 */
public class AuthDialog extends DialogFragment {

    public static String redirectUri = "https://oauth.vk.com/blank.html";
    private static String authorizeUrl = "https://oauth.vk.com/authorize";

    WebView webView;
    /**
     * Takes the pages the sign-in page moves to; the redirect to redirectUri ends the sign-in.
     */
    public final WebViewClient webViewClient = new AuthWebViewClient();
    private boolean signedIn = false;

    /**
     * The authorize URL; client_id is the app's VK id, set in the vkClientId string.
     */
    final String buildAuthorizeUrl() {
        return authorizeUrl + "?client_id=" + getString(R.string.vkClientId)
                + "&scope=" + AccountPrefs.FRIENDS_SCOPE
                + "&redirect_uri=" + redirectUri
                + "&display=mobile&response_type=token";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        signedIn = false;
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        // VK's cookies would sign the last user in again; adding an account needs a clean page.
        CookieManager.getInstance().removeAllCookies(null);
        webView.loadUrl(buildAuthorizeUrl());
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog().getWindow() != null) getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Handles a page the sign-in moves to. True when it is the redirect, which is then not loaded.
     */
    final boolean onRedirect(String url) {
        if (url == null || !url.startsWith(redirectUri)) {
            return false;
        }
        if (signedIn) {
            return true;
        }
        // The answer is in the fragment: #access_token=...&expires_in=0&user_id=...
        String fragment = Uri.parse(url).getEncodedFragment();
        String accessToken = null;
        String userId = null;
        for (String pair : (fragment == null ? "" : fragment).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq);
            String value = Uri.decode(pair.substring(eq + 1));
            if (key.equals("access_token")) accessToken = value;
            if (key.equals("user_id")) userId = value;
        }
        Activity activity = getActivity();
        if (accessToken == null || userId == null || activity == null) {
            // VK answered an error, e.g. the user refused the access.
            if (activity != null) Toast.makeText(activity, R.string.authDialogError, Toast.LENGTH_LONG).show();
            dismissAllowingStateLoss();
            return true;
        }
        signedIn = true;
        saveAccount(activity, userId, accessToken);
        dismissAllowingStateLoss();
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).startLogin();
        } else {
            // LoginActivityAccountAdd: the accounts dialog that started it reloads its list.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        return true;
    }

    /**
     * Stores the token under TOKEN_KEY_PREFIX + id and adds the id to the account set. The new
     * account becomes the current one on the login screen, or when there is none yet.
     */
    private static void saveAccount(Activity activity, String userId, String accessToken) {
        SharedPreferences prefs = activity.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> accountIds = new HashSet<String>(AccountPrefs.getAccountIds(activity));
        accountIds.add(userId);
        SharedPreferences.Editor editor = prefs.edit()
                .putString(AccountPrefs.TOKEN_KEY_PREFIX + userId, accessToken)
                .putStringSet(AccountPrefs.ACCOUNT_IDS_KEY, accountIds);
        if (activity instanceof LoginActivity || AccountPrefs.getAccountId(activity) == null) {
            editor.putString(AccountPrefs.ACCOUNT_ID_KEY, userId);
        }
        editor.apply();
    }

    final class AuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return onRedirect(url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (onRedirect(url)) {
                view.stopLoading();
                return;
            }
            super.onPageStarted(view, url, favicon);
        }
    }
}
