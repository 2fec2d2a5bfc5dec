/*
 * Loads the group ids saved for the current account and fetches their details in one getById call.
 * On success the groups are added to both the displayed and the selected lists, and then the list
 * and the selection count are refreshed.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.vk.api.AccountPrefs;
import com.vk.api.ErrorLogger;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.groups.GroupsGetById;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class SavedGroupsCallback implements ApiCallback {

    private FeedsCreate activity;

    SavedGroupsCallback(FeedsCreate activity, String groupsIdsKey) {
        this.activity = activity;
        activity.searchProgress.setVisibility(View.VISIBLE);
        // The preferences file name is feedsPrefix followed by the account id, so each account
        // keeps its own saved groups.
        SharedPreferences prefs = activity.getSharedPreferences(FeedsFragment.feedsPrefix + AccountPrefs.getAccountId(activity), Context.MODE_PRIVATE);
        // A missing key yields an empty set, so the request is sent with an empty id string.
        Set<String> groupsIds = prefs.getStringSet(groupsIdsKey, new HashSet<String>());
        String groupIds = "";
        // Each id is followed by a comma in the set's iteration order; for example, {"5","7"}
        // gives "5,7,".
        for (String id : groupsIds) {
            groupIds += id + ",";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put(GroupsGetById.GROUP_IDS, groupIds);
        params.put(GroupsGetById.FIELDS, "activity,ban_info,verified,can_see_all_posts,members_count");
        (new ApiRequest(activity)).callWithListener(this, GroupsGetById.METHOD, params);
    }

    @Override
    public void onError(int error, String errorMessage) {

    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            activity.groupItems.addAll(GroupListParser.parseGroups(response.getJSONArray("response")));
            // The selected list receives the same objects just added, so every loaded group starts
            // selected.
            activity.selectedGroups.addAll(activity.groupItems);
            activity.recyclerView.getAdapter().notifyDataSetChanged();
            // The count is updated after both lists are filled, so it includes the loaded groups.
            activity.updateCount();
            activity.searchProgress.setVisibility(View.GONE);
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagLc, e.toString(), response.toString());
        }
    }
}
