package com.vk.vkgrabber;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.wall.WallRepost;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends wall.repost. On error it reverts the optimistic UI. On success it stores the server's
 * counts.
 */
final class WallRepostRequest implements ApiCallback {
    private HashMap data;
    private View    anchorView;

    WallRepostRequest(Context context, HashMap data, View anchorView, String object) {
        this.data = data;
        this.anchorView = anchorView;

        HashMap<String, String> params = new HashMap<>();
        params.put(WallRepost.OBJECT, object);

        new ApiRequest(context).callWithListener(this, WallRepost.METHOD, params);
    }

    @Override
    public final void onError(int error, String errorMessage) {
        // Only the repost flag and icon are reset. The shown count goes back to the stored value,
        // which was not incremented.
        HashMap reposts =
                (HashMap) data.get(WallPostParser.reposts);

        int repostsCount =
                Integer.parseInt(
                        (String) reposts.get(WallPostParser.repostsCount)
                );

        reposts.put(WallPostParser.repostsUserResposted, "0");
        ((ImageView) ((ViewGroup) anchorView.getParent().getParent())
                .findViewById(R.id.iv_postRepostsCount))
                .setImageResource(R.drawable.repost_off);
        ((TextView) ((ViewGroup) anchorView.getParent().getParent())
                .findViewById(R.id.tv_postRepostsCount))
                .setText(String.valueOf(repostsCount));
    }

    @Override
    public final void onSuccess(JSONObject json) {
        try {
            // The counts are kept as Strings so they match how postData stores them elsewhere.
            String repostsCountString = json.getJSONObject("response").getString("reposts_count");
            String likesCountString = json.getJSONObject("response").getString("likes_count");

            // The maps are updated in place, so the shared post data sees the new counts.
            HashMap reposts = (HashMap) data.get(WallPostParser.reposts);
            HashMap likes = (HashMap) data.get(WallPostParser.likes);

            reposts.put(WallPostParser.repostsCount, repostsCountString);
            likes.put(WallPostParser.likesCount, likesCountString);

            ((TextView) ((ViewGroup) anchorView.getParent().getParent())
                    .findViewById(R.id.tv_postRepostsCount))
                    .setText(String.valueOf(repostsCountString));
            ((TextView) ((ViewGroup) anchorView.getParent().getParent())
                    .findViewById(R.id.tv_postLikesCount))
                    .setText(String.valueOf(likesCountString));
        } catch (JSONException e) {
            // Malformed responses are logged, and the optimistic UI is left as it was.
            ErrorLogger.logError(ErrorLogger.tagAlwgbi, e.toString(), json.toString());
        }
    }
}
