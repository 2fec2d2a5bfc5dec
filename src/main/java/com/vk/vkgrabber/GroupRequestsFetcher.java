/*
 * Fetches pending join requests for an account's administered groups in one execute call and hands
 * each group's users to ServiceGroupRequest.handleRequests. The constructor reads the account's
 * group id set from the service prefs. It keeps only groups whose own prefs file has the
 * request-notice flag set, builds a script returning an object keyed by group id and sends it with
 * the account's token. onSuccess then walks that object's keys.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.execute.Execute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Получение запросов групп для ключа администратора.
 */
final class GroupRequestsFetcher implements ApiCallback {
    /**
     * Asks for pending join requests for every group saved for the account whose notice
     * preference is enabled.
     */
    private ServiceGroupRequest service;
    private String accountId;

    GroupRequestsFetcher(ServiceGroupRequest service, String accountId) {
        this.service = service;
        this.accountId = accountId;

        Set<String> ids = service.prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + accountId, new HashSet<String>());
        String code = "return {";
        for (String id : ids) {
            SharedPreferences prefs = service.getSharedPreferences(Notice.prefKeyPrefix + id, Context.MODE_PRIVATE);
            if (prefs.getBoolean(Notice.groupsRequestNoticeKey, false)) {
                // Each enabled group adds one entry, for example
                // "123":API.groups.getRequests({group_id:123, count:200,
                // fields:"photo_50"}).items, so each call asks for at most 200 requests per group.
                // With no enabled groups, the script is just return {};.
                code = code + "\"" + id + "\":"
                            + "API.groups.getRequests({"
                            + "group_id:" + id + ", "
                            + "count:200, "
                            + "fields:\"photo_50\""
                            + "}).items,";
            }
        }
        code = code + "};";
        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, code);
        params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(service, accountId));
        new ApiRequest(service).callWithListener(this, Execute.METHOD, params);
    }

    @Override
    public final void onError(int errorCode, String errorMsg) {

    }

    @Override
    public final void onSuccess(JSONObject response) {
        try {
            // names() returns null for an empty object, which is what comes back when no group was
            // enabled. Keys whose value is not an array are skipped by the optJSONArray check.
            JSONArray array = response.getJSONObject("response").names();
            if (array == null) {
                return;
            }
            for (int i = 0; i < array.length(); i++) {
                String groupId = array.getString(i);
                JSONArray jsonArray = response.getJSONObject("response").optJSONArray(groupId);
                if (jsonArray == null) {
                    continue;
                }
                ServiceGroupRequest.handleRequests(service, accountId, groupId, UserParser.parseUsers(jsonArray));
            }
        } catch (JSONException e) {}
    }
}
