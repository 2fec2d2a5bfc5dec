/*
 * Saves the uploaded photos to the group wall in one execute call and finishes the post. The
 * constructor builds a script that calls photos.saveWallPhoto once per upload result and returns
 * the array of results. onSuccess turns each saved photo into a "photo<owner>_<id>," token
 * appended to the attachment string. Both callbacks end in PostponedPostSender.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WallPhotoSaver implements ApiCallback {
    
    private PostSubmitter parent;
    
    private String attachments;
    
    WallPhotoSaver(final PostSubmitter submitter, final String attachments, final ArrayList items) {
        this.parent = submitter;
        this.attachments = attachments;
        String groupId = (String)this.parent.params.get(GroupsAdminFragment.groupIdKey);
        String requestArguments = "var photo = [];";
        for(int i = 0; i < items.size(); i ++) {
            try {
                // Each item is expected to be an upload response object with "photo", "server" and
                // "hash" fields; an item missing one is logged and left out of the script.
                JSONObject arguments = (JSONObject)items.get(i);
                // Double quotes inside the photo value are escaped with a backslash so the value
                // stays one script string literal; the server and hash values are inserted as they
                // are.
                requestArguments += "photo.push( API.photos.saveWallPhoto({group_id:\"" + groupId + "\", photo:\"" + arguments.getString("photo").replaceAll("\"","\\\\\"") + "\", server:\"" + arguments.getString("server") + "\", hash:\"" + arguments.getString("hash") + "\"}) );";
            }
            catch (JSONException error) {
                ErrorLogger.logError(ErrorLogger.tagPau,error.toString(),items.toString());
            }
        }
        requestArguments += "return photo;";
        HashMap params = new HashMap();
        params.put(Execute.CODE,requestArguments);
        params.put(ApiRequest.ACCESS_TOKEN_PARAM,this.parent.accessToken);
        new ApiRequest(this.parent.context).callWithListener(this,Execute.METHOD,params);
    }
    
    @Override
    public final void onError(int code, String message) {
        // Logs the failure, then sends the post without the uploaded photos.
        ErrorLogger.logError(ErrorLogger.tagPau,message,String.valueOf(code));
        new PostponedPostSender(this.parent.context,this.parent.params,this.parent.source,this.attachments);
    }
    
    @Override
    public final void onSuccess(final JSONObject response) {
        try {
            JSONArray items = response.getJSONArray("response");
            for(int i = 0; i < items.length(); i++) {
                // Each response element is the array returned by one saveWallPhoto call, and only
                // its first object is read. If parsing fails partway, tokens added before the
                // failure are kept and the post is still sent.
                String photoOwner = items.getJSONArray(i).getJSONObject(0).getString("owner_id");
                String photoId = items.getJSONArray(i).getJSONObject(0).getString("id");
                this.attachments += "photo" + photoOwner + "_" + photoId + ",";
            }
        }
        catch (JSONException error) {
            ErrorLogger.logError(ErrorLogger.tagPau,error.toString(),response.toString());
        }
        new PostponedPostSender(this.parent.context,this.parent.params,this.parent.source,this.attachments);
    }
}
