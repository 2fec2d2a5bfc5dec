/*
 * Starts loading the groups the current account can edit. It deletes this account's group cache
 * files, empties and hides the shared list, then sends an execute script. The script asks for up
 * to 25 editor groups with extra fields and keeps only those without a deactivated value. On
 * success a non-empty result goes to GroupStatsLoader, which fills and shows the list; an empty
 * one opens the not-found dialog.
 */
package com.vk.vkgrabber;

import android.view.View;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GroupsAdminLoader implements ApiCallback {

    private GroupsAdminFragment fragment;

    GroupsAdminLoader(GroupsAdminFragment parent) {
        fragment = parent;
        File dir = new File(VKGrabber.appDirPath + VKGrabber.cacheDirName
                + VKGrabber.agCacheDir + AccountPrefs.getAccountId(parent.activity) + "/");
        // listFiles returns null when the directory is missing or unreadable, and the loop is
        // skipped then; only entries directly inside the directory are deleted.
        File[] cacheFiles = dir.listFiles();
        if (cacheFiles != null) {
            for (File cacheFile : cacheFiles) {
                //noinspection ResultOfMethodCallIgnored
                cacheFile.delete();
            }
        }
        // The shared list is emptied and the adapter notified before hiding, since
        // GroupStatsLoader later appends to this same list.
        parent.activity.adminGroups.clear();
        parent.groupsList.getAdapter().notifyDataSetChanged();
        parent.groupsList.setVisibility(View.INVISIBLE);
        // items@.id and items@.deactivated collect one field from every item into arrays indexed
        // like items; a null deactivated entry marks a group that is kept.
        String execFilter =
                "var groupsGet = API.groups.get({user_id:" +
                    AccountPrefs.getAccountId(parent.activity) + ", extended:1, filter:\"editor\", " +
                    "fields:\"members_count,activity,photo_50,photo_100\", count:25});" +
                "var groups = [];" +
                "var groupIds = groupsGet.items@.id;" +
                "var deactivated = groupsGet.items@.deactivated;" +
                "var i = 0;" +
                "while(i < groupIds.length){" +
                "if(deactivated[i] == null){" +
                "groups.push(groupsGet.items[i]);" +
                "}" +
                "i = i+1;" +
                "}" +
                "return {groups:groups};";
        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, execFilter);
        new ApiRequest(parent.activity).callWithListener(this, Execute.METHOD, params);
    }

    @Override
    public final void onSuccess(JSONObject result) {
        try {
            JSONArray groups = result.getJSONObject("response").getJSONArray("groups");
            if (groups.length() > 0) {
                new GroupStatsLoader(fragment, GroupParser.parseGroups(groups));
            } else {
                // The list stays invisible in this case.
                GroupsNotFoundDialog.show(fragment.activity);
            }
        } catch (JSONException j) {
            ErrorLogger.logError(ErrorLogger.tagAlgg, j.toString(), result.toString());
        }
    }

    @Override
    public final void onError(int code, String description) {
        ErrorLogger.logError(ErrorLogger.tagAlgg, String.valueOf(code), description);
        // After a failed request the empty list is made visible again.
        fragment.groupsList.setVisibility(View.VISIBLE);
    }
}
