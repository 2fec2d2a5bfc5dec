/*
 * Sends a new comment to the post named by the Comments screen's ownerId and postId. Once the
 * server accepts it, the list is reloaded; a failure is shown as a long toast.
 */
package com.vk.vkgrabber;

import android.widget.Toast;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.wall.WallCreateComment;

import java.util.HashMap;

import org.json.JSONObject;

final class CommentCreator implements ApiCallback {

    private Comments comments;

    CommentCreator(Comments comments, String message) {
        this.comments = comments;
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put(WallCreateComment.OWNER_ID, comments.ownerId);
        parameters.put(WallCreateComment.POST_ID, comments.postId);
        parameters.put(WallCreateComment.MESSAGE, message);
        new ApiRequest(comments).callWithListener(this, WallCreateComment.METHOD, parameters);
    }

    @Override
    public final void onError(int code, String message) {
        Toast.makeText(comments, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // "createComments" is not "refresh", so the loader keeps the current comments on screen
        // while it fetches the new list.
        new CommentsLoader(comments, "createComments");
    }

}
