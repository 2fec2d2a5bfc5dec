/*
 * Sends one VK execute request that fetches a page of 100 wall posts from each group in the
 * current feed, and hands a non-empty reply to ProgressLoadTask. An empty feed, an API error, an
 * empty reply and malformed JSON all go to the owner's onLoadError. GrabState and RetryTimer
 * create it, so each construction is one page of the grab.
 */
package com.vk.vkgrabber;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.execute.Execute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class WallLoadCallback implements ApiCallback {
    private GrabState state;

    WallLoadCallback(GrabState grabState) {
        state = grabState;
        StringBuilder code = new StringBuilder();
        Set<String> groupIds = state.owner.userPrefs.getStringSet(state.owner.feedName, new HashSet<>());
        if (!groupIds.isEmpty()) {
            code.append("return [");

            for (String id : groupIds) {
                // owner_id is the group id with a minus sign. The offset follows requestCount: 0
                // for the first page and 100 for the second, because ProgressLoadTask increments
                // requestCount only after the reply arrives.
                code.append("API.wall.get({owner_id:-").append(id).append(", offset:").append(state.requestCount * 100).append(", count:100, extended:1}),");
            }
            code.append("];");
            HashMap<String, String> params = new HashMap<>();
            params.put(Execute.CODE, code.toString());
            // loading is set only when a request is actually sent.
            state.owner.loading = true;
            new ApiRequest(state.owner).callWithListener(this, Execute.METHOD, params);
        } else {
            state.owner.onLoadError("group not found");
        }
    }

    public final void onError(int errorCode, String errorMessage) {
        state.owner.onLoadError(errorMessage);
    }

    public final void onSuccess(JSONObject response) {
        try {
            if (response.getJSONArray("response").length() > 0) {
                new ProgressLoadTask(state, response).execute();
            } else {
                state.owner.onLoadError(response.getString("response"));
            }
        } catch (JSONException e) {
            state.owner.onLoadError(e.toString());
        }
    }
}
