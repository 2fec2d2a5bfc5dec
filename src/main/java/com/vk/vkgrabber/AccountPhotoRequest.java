package com.vk.vkgrabber;

import android.view.View;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.users.UsersGet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the name and photo of every signed-in account into the accounts dialog's list.
 */
final class AccountPhotoRequest implements ApiCallback {
    private AccountAddDialog dialog;

    AccountPhotoRequest(AccountAddDialog dialog) {
        this.dialog = dialog;
        dialog.progressBar.setVisibility(View.VISIBLE);

        Set<String> accountIds = AccountPrefs.getAccountIds(dialog.context);
        String userIds = "";
        String accessToken = AccountPrefs.getAccessTokenFor(dialog.context, AccountPrefs.getAccountId(dialog.context));
        for (String accountId : accountIds) {
            userIds += accountId + ",";
            // With no current account, any stored account's token reads the profiles.
            if (accessToken == null) {
                accessToken = AccountPrefs.getAccessTokenFor(dialog.context, accountId);
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put(UsersGet.USER_IDS, userIds);
        params.put(UsersGet.FIELDS, "photo_50,photo_100");
        if (accessToken != null) {
            params.put(ApiRequest.ACCESS_TOKEN_PARAM, accessToken);
        }
        new ApiRequest(dialog.context).callWithListener(this, UsersGet.METHOD, params);
    }

    @Override
    public final void onSuccess(JSONObject result) {
        try {
            JSONArray users = result.getJSONArray("response");
            ArrayList accounts = UserParser.parseUsers(users);
            // UserParser keeps the 50 px photo only; the row shows the 100 px one.
            for (int i = 0; i < accounts.size(); i++) {
                ((HashMap) accounts.get(i)).put(GroupListParser.photo100Key, users.getJSONObject(i).optString("photo_100"));
            }
            dialog.accounts.clear();
            dialog.accounts.addAll(accounts);
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlug, e.toString(), result.toString());
        }
        dialog.recyclerView.getAdapter().notifyDataSetChanged();
        dialog.progressBar.setVisibility(View.GONE);
        dialog.updateCount();
    }

    @Override
    public final void onError(int code, String message) {
        dialog.progressBar.setVisibility(View.GONE);
    }
}
