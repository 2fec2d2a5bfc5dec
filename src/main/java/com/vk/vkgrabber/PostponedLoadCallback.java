/*
 * Loads the stored postponed posts for the current user and owner, and fetches their full content
 * in one execute request made from the constructor. The constructor builds getById post lists from
 * the stored source group and post ids, and sends nothing when no posts are stored. onSuccess
 * appends the parsed posts to the screen's items and overwrites each one's text with the stored
 * text. It also adds the stored publish time, then shows the list and the title.
 */
package com.vk.vkgrabber;

import android.view.View;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class PostponedLoadCallback implements ApiCallback {
    private PostponedStack stack;
    private ArrayList posts;
    PostponedLoadCallback(PostponedStack stack){
        this.stack = stack;
        posts = new AccountStore(stack).getPosts(stack.userId, stack.ownerId);

        // the first 100 posts go into one getById call, the next 100 into a second one
        String getByIdPosts1 = "", getByIdPosts2 = "";
        for (int i = 0; i < posts.size(); i++) {
            String groupIdSource = (String) ((HashMap) posts.get(i)).get("groupIdSource");
            String postIdSource = (String) ((HashMap) posts.get(i)).get("postIdSource");

            if(i < 100) {
                // Each entry has the form "-group_post,", where the minus marks a community owner.
                // Entries at index 200 and above go into neither list.
                getByIdPosts1 += "-" + groupIdSource + "_" + postIdSource + ",";
            }
            if(i > 99 && i < 200) {
                getByIdPosts2 += "-" + groupIdSource + "_" + postIdSource + ",";
            }
        }

        String code = "";
        code += "return [";
        code += "API.wall.getById({posts:\"" + getByIdPosts1 + "\", extended:1}),";
        // The second getById call is added only when there are more than 100 posts, so the
        // response array has one or two elements.
        if(!getByIdPosts2.isEmpty()) {
            code += "API.wall.getById({posts:\"" + getByIdPosts2 + "\", extended:1}),";
        }
        code += "];";

        HashMap<String, String> executeParams = new HashMap<>();
        executeParams.put(Execute.CODE, code);
        executeParams.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(stack, stack.userId));

        if(posts.size() > 0) {
            new ApiRequest(stack).callWithListener(this, Execute.METHOD, executeParams);
        }
    }

    @Override public void onSuccess(JSONObject jsonObject) {
        try {
            for(int i = 0; i < jsonObject.getJSONArray("response").length(); i++){
                // Every element of the response is parsed and its posts are appended to items.
                stack.items.addAll(WallPostParser2.parsePosts(jsonObject.getJSONArray("response").getJSONObject(i)));
            }
            for (int i = 0; i < stack.items.size(); i++) {
                String postId = (String) ((HashMap) stack.items.get(i)).get(WallPostParser2.postIdKey);
                for(int j = 0; j < posts.size(); j++){
                    // Posts are matched by source post id only. The stored text replaces the text
                    // returned by the API.
                    if(postId.equals(((HashMap) posts.get(j)).get("postIdSource"))) {
                        String publishTime = android.support.a.a.a(Long.valueOf((String) ((HashMap) posts.get(j)).get("publishTime")));
                        String postText = (String) ((HashMap) posts.get(j)).get("postText");
                        ((HashMap) stack.items.get(i)).put(WallPostParser2.textKey, postText);
                        ((HashMap) stack.items.get(i)).put("publishTime", publishTime);
                    }
                }
            }
            // The views become visible only after a successful parse. A JSONException is logged
            // with the raw response and leaves them as they were.
            stack.titleView.setVisibility(View.VISIBLE);
            stack.list.setVisibility(View.VISIBLE);
            stack.list.getAdapter().notifyDataSetChanged();
            stack.refreshTitle();
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagAlwgbi, e.toString(), jsonObject.toString());
        }
    }

    @Override public void onError(int errorCode, String errorMsg) {

    }
}
