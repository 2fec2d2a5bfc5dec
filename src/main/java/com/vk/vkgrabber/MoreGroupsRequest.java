/*
 * Searches groups by the current input text, up to 100 results. The results are appended to the
 * activity's group list, the list is refreshed and the progress indicator is hidden. On error it
 * hides the progress indicator and shows the API message as the search field's error.
 */
package com.vk.vkgrabber;

import android.util.Log;
import android.view.View;

import com.vk.api.ErrorLogger;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.groups.GroupsSearch;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class MoreGroupsRequest implements ApiCallback {

    private FeedsCreate activity;

    MoreGroupsRequest(FeedsCreate activity) {
        this.activity = activity;
        // The input is read again here. If the text changed since GroupSearchRequest ran, this
        // search uses the newer text.
        String query = activity.searchInput.getText().toString();
        HashMap<String, String> params = new HashMap<>();
        params.put(GroupsSearch.QUERY, query);
        // A single page of at most 100 groups is requested; no further pages are fetched.
        params.put(GroupsSearch.COUNT, "100");
        params.put(GroupsSearch.FIELDS, "ban_info,verified,can_see_all_posts,members_count");
        (new ApiRequest(activity)).callWithListener(this, GroupsSearch.METHOD, params);
    }

    @Override
    public void onError(int error, String errorMessage) {
        activity.searchProgress.setVisibility(View.GONE);
        activity.searchLayout.setError(errorMessage);
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            Log.d("myL", String.valueOf(response.getJSONObject("response").getJSONArray("items").length()));
            // Results are appended; SearchDebounceTimer.onFinish clears the list before the search
            // begins.
            activity.groupItems.addAll(GroupListParser.parseGroups(response.getJSONObject("response").getJSONArray("items")));
            activity.recyclerView.getAdapter().notifyDataSetChanged();
            activity.searchProgress.setVisibility(View.GONE);
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagLc, e.toString(), response.toString());
        }
    }

}
