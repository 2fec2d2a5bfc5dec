/*
 * Saves uploaded photos for messages, then sends the message with them attached. The constructor
 * parses each upload result string into server, photo and hash. It then builds an execute script
 * with one photos.saveMessagesPhoto call per parsed result and sends it. onSuccess appends each
 * saved photo to the attachment string, deletes the cached files of the photo items and hands the
 * attachments to MessageSender. The message is still sent if the response fails to parse, but not
 * when the request itself errors.
 */
package com.vk.vkgrabber;

import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhotoSaveCallback implements ApiCallback {

    private RepostSender host;
    /**
     * Holds one entry, under the photo key, listing [server, photo, hash] triples in that index
     * order.
     */
    private HashMap<String, ArrayList<String[]>> photosByKey;
    private String attachments;
    private ArrayList<HashMap<String, String>> photoItems;

    @SuppressWarnings({"unchecked", "TryWithIdenticalCatches"})
    PhotoSaveCallback(RepostSender parent, String prevAttachments,
            HashMap<String, ArrayList<String>> photo, ArrayList<HashMap<String, String>> photoData)
    {
        host = parent;
        photosByKey = new HashMap<>();
        attachments = prevAttachments;
        photoItems = photoData;

        ArrayList<String[]> uploadResults = new ArrayList<>();
        for (int i = 0; i < photo.get(AttachmentParser.photo).size(); i++) {
            try {
                String[] values = new String[3];
                // A result that fails to parse is logged and skipped, so the script may contain
                // fewer calls than there are results.
                JSONObject uploadResult = new JSONObject(photo.get(AttachmentParser.photo).get(i));
                values[0] = uploadResult.getString("server");
                // The photo value is placed inside a double-quoted script string, so each double
                // quote is escaped: {"a":1} becomes {\"a\":1}.
                values[1] = uploadResult.getString("photo").replaceAll("\"", "\\\\\"");
                values[2] = uploadResult.getString("hash");
                uploadResults.add(values);
            } catch (JSONException j) {
                ErrorLogger.logError(ErrorLogger.tagPau, j.toString(), photo.toString());
            }
        }
        photosByKey.put(AttachmentParser.photo, uploadResults);

        // With one result the script reads var photo = [];photo.push(
        // API.photos.saveMessagesPhoto({photo:"...", server:"...", hash:"..."}) );return
        // {photo:photo};
        String saveParams = "";
        for (int i = 0; i < photosByKey.get(AttachmentParser.photo).size(); i++) {
            saveParams += "photo.push( API.photos.saveMessagesPhoto({"
                    + "photo:\"" + photosByKey.get(AttachmentParser.photo).get(i)[1] + "\", "
                    + "server:\"" + photosByKey.get(AttachmentParser.photo).get(i)[0] + "\", "
                    + "hash:\"" + photosByKey.get(AttachmentParser.photo).get(i)[2] + "\"}) );";
        }
        String photosCode = "var photo = [];" + saveParams;
        photosCode += "return {photo:photo};";
        HashMap<String, String> params = new HashMap<>();
        params.put(Execute.CODE, photosCode);
        new ApiRequest(host.activity).callWithListener(this, Execute.METHOD, params);
    }

    @Override
    @SuppressWarnings("TryWithIdenticalCatches")
    public final void onSuccess(JSONObject result) {
        try {
            JSONObject response = result.getJSONObject("response");
            JSONArray photo = response.getJSONArray("photo");
            for (int i = 0; i < photo.length(); i++) {
                // Each save call returns an array, and only its first photo is attached; owner 5
                // and id 7 append "photo5_7,", keeping the trailing comma.
                String ownerId = photo.getJSONArray(i).getJSONObject(0).getString("owner_id");
                String photoId = photo.getJSONArray(i).getJSONObject(0).getString("id");
                attachments += "photo" + ownerId + "_" + photoId + ",";
            }
            // Cached files are deleted by item id, however many saves succeeded.
            for (int i = 0; i < photoItems.size(); i++) {
                new File(VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.galleryCacheDir
                        + photoItems.get(i).get(AttachmentParser.photoId)).delete();
            }
        } catch (JSONException j) {
            ErrorLogger.logError(ErrorLogger.tagPau, j.toString(), result.toString());
        }
        // Called outside the try, so a parse failure still sends the message with the attachments
        // collected so far.
        new MessageSender(host, attachments);
    }

    @Override
    public final void onError(int code, String description) {}
}
