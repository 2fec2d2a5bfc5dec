package com.vk.vkgrabber;

import android.content.Context;
import android.view.View;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.docs.DocsSave;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves an uploaded file as a doc and then passes the message on with it attached.
 */
final class DocAttachRequest implements ApiCallback {
    private Context context;
    private View    anchorView;
    private String  message;
    
    DocAttachRequest(Context context, View anchorView, String message,
                     JSONObject responseJSON) {
        this.context = context;
        this.anchorView = anchorView;
        this.message = message;
    
        String fileString = "";
        try {
            // A missing "file" field sends an empty value.
            fileString = responseJSON.getString("file");
        } catch (JSONException ignored) {
        
        }
    
        HashMap<String, String> params = new HashMap<>();
        params.put(DocsSave.FILE, fileString);
    
        new ApiRequest(context).callWithListener(this, DocsSave.METHOD, params);
    }
    
    @Override
    public final void onError(int error, String errorMessage) {
        
    }
    
    @Override
    public final void onSuccess(JSONObject responseJSON) {
        String attachmentString = "";
        try {
            JSONArray savedDocs = responseJSON.getJSONArray("response");
        
            // The format is "doc<owner>_<id>," with a trailing comma that separates it from
            // further attachments. A failure gives an empty string.
            attachmentString = "doc" + savedDocs.getJSONObject(0).getString("owner_id")
                    + "_" + savedDocs.getJSONObject(0).getString("id") + ",";
        } catch (JSONException ignored) {
        
        }
    
        new LogoutHandler(context,
                anchorView,
                message,
                attachmentString);
    }
}
