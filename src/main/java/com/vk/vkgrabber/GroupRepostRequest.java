package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.execute.Execute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Reposts one post to every selected group in a single execute call.
 */
final class GroupRepostRequest implements ApiCallback {
    private Context context;

    GroupRepostRequest(Context context,
                       String ownerId, String postId, SharedPreferences prefs) {
        this.context = context;
        
        Set<String> postGroupSet = prefs.getStringSet(PostGroupSelect.GROUP_IDS_KEY, new HashSet<String>());
	
        // Builds one API.wall.repost statement per group. An empty set gives empty code.
        String code = "";
        for (String gid : postGroupSet) {
            String obj = "wall" + ownerId + "_" + postId;
            // The group id is inserted unquoted, so it must be numeric.
            code += "API.wall.repost({group_id:" + gid + ", object:\"" + obj + "\"});";
        }
        
        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, code);
        
        new ApiRequest(context).callWithListener(this, Execute.METHOD, params);
    }
    
    @Override
    public final void onError(int error, String errorMessage) {
        ErrorDialogHelper.showErrorDialog(context, errorMessage);
    }
    
    @Override
    public final void onSuccess(JSONObject json) {
        Toast.makeText(context, R.string.postRepost, Toast.LENGTH_SHORT).show();
    }
}
