/*
 * Requests the group's wall photo upload server and, once it answers, prepares the cached photos
 * and starts their upload. The constructor sends photos.getWallUploadServer with the group id and
 * the account token. onSuccess stores the upload URL, runs the texture pass and then the watermark
 * pass on the cached files, and creates PhotoUploadStep. An API error or unreadable response sends
 * the post with only the attachments already built, dropping the photos.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.photos.PhotosGetWallUploadServer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadServerRequester implements ApiCallback {
    
    private PostSubmitter parent;
    private ArrayList items;
    
    private String attachments;
    
    private HashMap uploadParams;
    
    UploadServerRequester(final PostSubmitter submitter, final String attachments, final ArrayList items) {
        this.parent = submitter;
        this.uploadParams = new HashMap();
        this.attachments = attachments;
        this.items = items;
        String groupId = (String)this.parent.params.get(GroupsAdminFragment.groupIdKey);
        HashMap serverParams = new HashMap();
        serverParams.put(PhotosGetWallUploadServer.GROUP_ID,groupId);
        serverParams.put(ApiRequest.ACCESS_TOKEN_PARAM,this.parent.accessToken);
        new ApiRequest(this.parent.context).callWithListener(this,PhotosGetWallUploadServer.METHOD,serverParams);
    }
    
    @Override
    public final void onError(int code, String message) {
        new PostponedPostSender(this.parent.context, this.parent.params, this.parent.source, this.attachments);
    }
    
    @Override
    public final void onSuccess(JSONObject response) {
        try {
            // All backslashes are removed from the returned URL. If "response" or "upload_url" is
            // missing, the map stays empty and the else branch below runs.
            this.uploadParams.put(AttachmentParser.photo,response.getJSONObject("response").getString("upload_url").replaceAll("\\\\",""));
        }
        catch (JSONException error) {
            ErrorLogger.logError(ErrorLogger.tagPau,error.toString(),response.toString());
        }
        if(!this.uploadParams.isEmpty()) {
            // The texture pass runs first so that the watermark is drawn over the textured image;
            // both passes rewrite the same cache files that PhotoUploadStep then reads.
            PostSubmitter.applyTextureOverlay(this.parent,this.items);
            PostSubmitter.applyWatermark(this.parent,this.items);
            new PhotoUploadStep(this.parent,this.attachments,this.uploadParams,this.items);
        }
        else {
            new PostponedPostSender(this.parent.context, this.parent.params, this.parent.source, this.attachments);
        }
    }
}
