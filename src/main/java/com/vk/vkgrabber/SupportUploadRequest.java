package com.vk.vkgrabber;

import android.content.Context;
import android.view.View;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.docs.DocsGetUploadServer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a docs upload URL and passes the message on with it.
 */
final class SupportUploadRequest implements ApiCallback {
    private String  uploadUrl = "";
    private Context context;
    private View    anchorView;
    private String  message;
    
    SupportUploadRequest(Context context, View anchorView, String message) {
        this.context = context;
        this.anchorView = anchorView;
        this.message = message;
        
        HashMap<String, String> params = new HashMap<>();
    
        new ApiRequest(context).callWithListener(this, DocsGetUploadServer.METHOD, params);
    }
    
    @Override
    public final void onError(int error, String errorMessage) {
        
    }
    
    @Override
    public final void onSuccess(JSONObject json) {
        try {
            // Escaped slashes are stripped from the URL.
            this.uploadUrl = json.getJSONObject("response").getString("upload_url")
                    .replaceAll("\\\\", "");
        } catch (JSONException ignored) {

        }

        // Without a URL, the message still goes on, with no attachment.
        if (!this.uploadUrl.isEmpty()) {
            new UploadRequest(context,
                    anchorView,
                    message,
                    uploadUrl);
        } else {
            new LogoutHandler(context,
                    anchorView,
                    message,
                    "");
        }
    }
}
