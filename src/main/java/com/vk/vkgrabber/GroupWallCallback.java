package com.vk.vkgrabber;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.execute.Execute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для получения обработки ответов на запрос списка постов записи из группы
 */
final class GroupWallCallback implements ApiCallback {
    /**
     * Builds one execute script with a wall.get call per group in the feed and sends it at once.
     */
    private Sources sources;

    GroupWallCallback(Sources source) {
        sources = source;
        // Set before the request is sent, so scroll listeners don't start a second load meanwhile.
        sources.loading = true;

        StringBuilder code = new StringBuilder();
        Set<String> groupIds = sources.userPrefs.getStringSet(sources.feedName, new HashSet<>());
        if (!groupIds.isEmpty()) {
            code.append("return [");

            for (String id : groupIds) {
                // A group not yet in postsById starts at offset 0; otherwise loading resumes from
                // its stored position.
                int offset = 0;
                if (sources.postsById.containsKey(id)) {
                    offset = (Integer) sources.postsById.get(id);
                }
                // The owner id is negated because group walls use negative owner ids; the trailing
                // comma is left before the closing bracket.
                code.append("API.wall.get({owner_id:-").append(id).append(", offset:").append(offset).append(", count:").append(VKGrabber.pageSize).append(", extended:1}),");
            }
            code.append("];");
            HashMap<String, String> params = new HashMap<>();
            params.put(Execute.CODE, code.toString());
            new ApiRequest(sources).callWithListener(this, Execute.METHOD, params);
        } else {
            // An empty feed never sends a request, so loading stays true here unless onLoadError
            // clears it.
            sources.onLoadError("group not found");
        }
    }

    public final void onError(int errorCode, String errorMessage) {
        sources.onLoadError(errorMessage);
    }

    public final void onSuccess(JSONObject response) {
        try {
            if (response.getJSONArray("response").length() > 0) {
                new PostsLoadTask(sources, response).execute();
            } else {
                // An empty response array is passed to onLoadError as its string form.
                sources.onLoadError(response.getString("response"));
            }
        } catch (JSONException e) {
            sources.onLoadError(e.toString());
        }
    }
}
