/*
 * First step of the wall photo chain: the constructor at once asks for a wall upload server for
 * owner.groupId, and onSuccess passes the returned upload_url to PhotoUploader, which carries the
 * chain on. An API error only shows its message in a toast, and a response without upload_url is
 * only logged, so in both cases the chain stops here.
 */
package com.vk.vkgrabber;

import android.widget.Toast;

import com.vk.api.ErrorLogger;
import com.vk.api.ApiRequest;
import com.vk.api.ApiCallback;
import com.vk.api.photos.PhotosGetWallUploadServer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadServerCallback implements ApiCallback {

    private WallPhotoTask owner;

    UploadServerCallback(WallPhotoTask task) {
        owner = task;
        HashMap vars = new HashMap<>();
        vars.put(PhotosGetWallUploadServer.GROUP_ID, owner.groupId);
        ApiRequest vkapi = new ApiRequest(owner.activity);
        vkapi.callWithListener(this, PhotosGetWallUploadServer.METHOD, vars);
    }

    @Override
    public void onError(int code, String message) {
        Toast.makeText(owner.activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(JSONObject serverResponse) {
        try {
            String uploadURL = serverResponse
                    .getJSONObject("response")
                    .getString("upload_url");
            new PhotoUploader(owner, uploadURL);
        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagPau, e.toString(), serverResponse.toString());
        }
    }
}
