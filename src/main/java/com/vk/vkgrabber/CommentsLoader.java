/*
 * Fetches the newest comments for the Comments screen's post and swaps them into its list. The
 * constructor hides the refresh button, shows the progress indicator and starts the request.
 * onSuccess or onError then brings the button back and hides the progress.
 */
package com.vk.vkgrabber;

import android.view.View;
import android.widget.Toast;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.wall.WallGetComments;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class CommentsLoader implements ApiCallback {

    private Comments comments;

    CommentsLoader(Comments comments, String loaderMode) {
        this.comments = comments;
        // Only "refresh" hides the list during loading; any other mode, such as the one used after
        // posting, leaves the old comments visible.
        if (loaderMode.equals("refresh")) {
            comments.commentList.setVisibility(View.GONE);
        }
        comments.refreshButton.setVisibility(View.GONE);
        comments.refreshProgress.setVisibility(View.VISIBLE);
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(WallGetComments.OWNER_ID, comments.ownerId);
        parameters.put(WallGetComments.POST_ID, comments.postId);
        // At most 100 comments, newest first, with extended output.
        parameters.put(WallGetComments.COUNT, "100");
        parameters.put(WallGetComments.SORT, "desc");
        parameters.put(WallGetComments.EXTENDED, "1");
        new ApiRequest(comments).callWithListener(this, WallGetComments.METHOD, parameters);
    }

    @Override
    public final void onError(int code, String message) {
        comments.commentList.setVisibility(View.VISIBLE);
        comments.refreshButton.setVisibility(View.VISIBLE);
        comments.refreshProgress.setVisibility(View.GONE);
        Toast.makeText(comments, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onSuccess(JSONObject response) {
        try {
            comments.comments.clear();
            comments.comments.addAll(CommentParser.parseComments(response.getJSONObject("response")));
            // The server sends newest first, so fetched [c3, c2, c1] becomes [c1, c2, c3]; the
            // newest ends up last, where the scroll below lands.
            Collections.reverse(comments.comments);
            comments.commentList.getAdapter().notifyDataSetChanged();
            comments.commentList.scrollToPosition(comments.comments.size() - 1);
            comments.commentList.setVisibility(View.VISIBLE);
            comments.refreshButton.setVisibility(View.VISIBLE);
            comments.refreshProgress.setVisibility(View.GONE);
        } catch (JSONException ignored) {
        }
    }

}
