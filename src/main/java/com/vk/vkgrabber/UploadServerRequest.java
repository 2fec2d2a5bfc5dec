/*
 * Asks VK for a messages photo upload server through an execute script. On success it stores the
 * upload URL under the photo key and starts PhotoDownloadCallback with the attachment string and
 * photos. If the URL could not be read, it sends the message with the existing attachment string
 * only.
 */
package com.vk.vkgrabber;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadServerRequest implements ApiCallback {
    /**
     * Holds the attachment string built so far, not the message text.
     */
    private String text;
    private HashMap uploadParams;
    private ArrayList photos;
    private RepostSender sender;

    UploadServerRequest(RepostSender sender, String text, ArrayList photos) {
        this.sender = sender;
        this.uploadParams = new HashMap();
        this.text = text;
        this.photos = photos;

        HashMap<String, String> params = new HashMap<>();
        // The script wraps the server reply as {photo: ...}, which onSuccess reads back under
        // "response".
        params.put(Execute.CODE, "var photo;" + "photo = API.photos.getMessagesUploadServer({});" + "return {photo:photo};");
        ApiRequest request = new ApiRequest(this.sender.activity);
        request.callWithListener(this, Execute.METHOD, params);
    }

    @Override
    public final void onSuccess(JSONObject response) {
        try {
            JSONObject server = response.getJSONObject("response");

            String url = server.getJSONObject("photo").getString("upload_url");
            // Backslashes are stripped from the URL, e.g. "a\b" becomes "ab".
            this.uploadParams.put(AttachmentParser.photo, url.replaceAll("\\\\", ""));

        } catch (JSONException e) {
            ErrorLogger.logError(ErrorLogger.tagPau, e.toString(), response.toString());
        }

        // The map stays empty only when parsing failed, so the repost falls back to sending
        // without the photos.
        if(!this.uploadParams.isEmpty()) {
            new PhotoDownloadCallback(this.sender, this.text, this.uploadParams, this.photos);
        } else {
            new MessageSender(this.sender, this.text);
        }
    }

    @Override
    public final void onError(int error, String msg) {

    }
}
