/*
 * Gathers recent posts from a postponed task's feeds so they can be scheduled for a group. The
 * constructor looks up the task name in ManagerPostponedDatabase and reads that task's feed ids
 * from the user's feeds prefs. It registers each feed in service.postponedTasks, sends one execute
 * call running wall.get per feed and re-arms the service timer. onSuccess parses the results and
 * logs parse failures.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Загрузка новостей для задачи отложки.
 */
final class PostponedWallRequest implements ApiCallback {
    private ServiceManagerPostponed service;
    private String userId;
    private String groupId;
    private ArrayList previousItems;
    private String taskName;

    PostponedWallRequest(ServiceManagerPostponed service,
                         String userId,
                         String groupId,
                         ArrayList previousItems) {
        this.service = service;
        this.userId = userId;
        this.groupId = groupId;
        this.previousItems = previousItems;
        ManagerPostponedDatabase postponedDB = new ManagerPostponedDatabase(service);
        // The task name is the prefs key under which the feed ids are kept. A name with no stored
        // set yields no feeds.
        taskName = (String) postponedDB.loadSettings(userId, groupId).get("taskName");
        SharedPreferences prefs = service.getSharedPreferences(FeedsFragment.feedsPrefix + userId, Context.MODE_PRIVATE);
        Set<String> feeds = prefs.getStringSet(taskName, new HashSet<String>());
        String code = "return [";
        for (String feed : feeds) {
            // postponedTasks is keyed by userId_groupId and maps each feed to a count that starts
            // at 0. Feeds already present keep their current count, and with no feeds no entry is
            // created.
            if (!service.postponedTasks.containsKey(userId + "_" + groupId)) {
                service.postponedTasks.put(userId + "_" + groupId, new HashMap<String, Integer>());
                ((HashMap) service.postponedTasks.get(userId + "_" + groupId)).put(feed, 0);
            } else {
                if (!((HashMap) service.postponedTasks.get(userId + "_" + groupId)).containsKey(feed)) {
                    ((HashMap) service.postponedTasks.get(userId + "_" + groupId)).put(feed, 0);
                }
            }
            // Each feed adds a call such as API.wall.get({owner_id:-10, count:5, extended:1}), so
            // the response array holds up to five posts per feed, in this loop's order.
            code = code + "API.wall.get({"
                        + "owner_id:-" + feed + ", "
                        + "count:5, "
                        + "extended:1"
                        + "}),";
        }
        code = code + "];";
        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, code);
        params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(service, userId));
        new ApiRequest(service).callWithListener(this, Execute.METHOD, params);
        // The timeout is in milliseconds, so an interval of 5 minutes gives 5 * 60 * 1000 = 300000
        // ms. It is set whether or not the request succeeds.
        long timeout = ServiceManagerPostponed.intervalMinutes * 60 * 1000;
        service.startTimer(userId, groupId, timeout);
    }

    @Override
    public final void onError(int errorCode, String errorMsg) {

    }

    /**
     * The parsed posts and previousItems go to ServiceManagerPostponed.schedulePosts together.
     */
    @Override
    public final void onSuccess(JSONObject response) {
        try {
            JSONArray array = response.getJSONArray("response");
            HashMap posts = WallPostParser.parseWallPosts(array);
            ServiceManagerPostponed.schedulePosts(service, userId, groupId, taskName, posts, previousItems);
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlwg, e.toString(), response.toString());
        }
    }
}
