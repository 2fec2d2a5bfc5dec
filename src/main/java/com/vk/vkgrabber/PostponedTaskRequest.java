/*
 * Polls a group's postponed wall posts for the postponed-task service and schedules the next poll.
 * The constructor asks wall.get for up to max_q postponed posts of the group, using the user's
 * token, and then re-arms the service timer. onSuccess parses the posts with WallPostParser2 and
 * passes them to ServiceManagerPostponed.fillSlots. Parse failures are logged together with the
 * raw reply.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.wall.WallGet;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Получение постов отложенных записей.
 */
final class PostponedTaskRequest implements ApiCallback {
    private ServiceManagerPostponed service;
    private String userId;
    private String groupId;

    PostponedTaskRequest(ServiceManagerPostponed sm,
                         String userId,
                         String groupId) {
        service = sm;
        int minDelay = sm.appInstance.parseSignatureDigit(775, 776);
        int max_q = sm.appInstance.parseSignatureDigit(65, 67);
        int k1 = sm.appInstance.parseSignatureDigit(81, 83);
        int k2 = sm.appInstance.parseSignatureDigit(775, 779);
        SharedPreferences prefs = sm.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        // The stored delay falls back to minDelay when no value has been saved under
        // PostponedPublishDialog.prefKey.
        long taskDelay = prefs.getLong(PostponedPublishDialog.prefKey, minDelay);
        this.userId = userId;
        this.groupId = groupId;
        HashMap<String, String> params = new HashMap<>();
        // The minus sign turns the group id into a community owner id, so group 42 becomes -42.
        params.put(WallGet.OWNER_ID, "-" + groupId);
        params.put(WallGet.FILTER, "postponed");
        params.put(WallGet.COUNT, String.valueOf(max_q));
        params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(sm, userId));
        new ApiRequest(sm).callWithListener(this, WallGet.METHOD, params);
        // The timer is re-armed here in the constructor, so the next poll is scheduled even if
        // this request fails. The wait is the product of intervalMinutes, k1, k2 and the stored
        // delay.
        sm.startTimer(userId, groupId, ServiceManagerPostponed.intervalMinutes * k1 * k2 * taskDelay);
    }

    @Override
    public final void onError(int errorCode, String errorMsg) {

    }

    @Override
    public final void onSuccess(JSONObject response) {
        try {
            JSONObject resp = response.getJSONObject("response");
            ArrayList items = WallPostParser2.parsePosts(resp);
            ServiceManagerPostponed.fillSlots(service, userId, groupId, items);
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlwg, e.toString(), response.toString());
        }
    }
}
