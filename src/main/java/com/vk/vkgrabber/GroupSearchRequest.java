/*
 * Starts a group lookup as soon as it is constructed. A blank query lists the user's own groups;
 * otherwise the query is resolved as a single group id or link. Error code 100 hands the search
 * over to MoreGroupsRequest. Results are appended to the activity's group list, which
 * SearchDebounceTimer clears beforehand.
 */
package com.vk.vkgrabber;

import android.view.View;

import com.vk.api.ErrorLogger;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.groups.GroupsGet;
import com.vk.api.groups.GroupsGetById;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class GroupSearchRequest implements ApiCallback {

    private FeedsCreate activity;
    private String query;

    GroupSearchRequest(FeedsCreate activity) {
        this.activity = activity;
        // The progress indicator is shown before the request is made; success or a non-100 error
        // hides it.
        activity.searchProgress.setVisibility(View.VISIBLE);
        query = activity.searchInput.getText().toString();
        // Whitespace-only input counts as blank, so "  " also lists the user's groups.
        if (query.replaceAll("\\s", "").isEmpty()) {
            HashMap<String, String> params = new HashMap<>();
            params.put(GroupsGet.FIELDS, "ban_info,verified,can_see_all_posts,members_count");
            params.put(GroupsGet.EXTENDED, "1");
            (new ApiRequest(activity)).callWithListener(this, GroupsGet.METHOD, params);
            return;
        }
        Pattern groupUrlPattern = Pattern.compile("vk.com/.+/?");
        Matcher matcher = groupUrlPattern.matcher(query);
        // Strips the site prefix, a leading "club" before an id and slashes from a matched link, so
        // "vk.com/club123/" becomes "123" and "vk.com/recipes_club" stays "recipes_club"; input
        // that is not a link is sent unchanged.
        String groupUrl = matcher.find() ? matcher.group().replaceAll("vk.com/", "").replaceAll("^club(?=\\d)", "").replaceAll("/", "") : query;
        HashMap<String, String> params = new HashMap<>();
        params.put(GroupsGetById.GROUP_ID, groupUrl);
        params.put(GroupsGetById.FIELDS, "ban_info,verified,can_see_all_posts,members_count");
        (new ApiRequest(activity)).callWithListener(this, GroupsGetById.METHOD, params);
    }

    @Override
    public void onError(int error, String errorMessage) {
        // For code 100 the query is retried as a text search, and that request takes over hiding
        // the progress indicator.
        if (error == 100) {
            new MoreGroupsRequest(activity);
            return;
        }
        activity.searchProgress.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            // This repeats the blank test on the query captured at construction, so the parse
            // matches the request that was sent. getById returns a bare array, while groups.get
            // wraps the items in an object.
            if (!query.replaceAll("\\s", "").isEmpty()) {
                activity.groupItems.addAll(GroupListParser.parseGroups(response.getJSONArray("response")));
                activity.recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                activity.groupItems.addAll(GroupListParser.parseGroups(response.getJSONObject("response").getJSONArray("items")));
                activity.recyclerView.getAdapter().notifyDataSetChanged();
            }
            activity.searchProgress.setVisibility(View.GONE);
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagLc, e.toString(), response.toString());
        }
    }

}
