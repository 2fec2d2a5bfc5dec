/*
 * First step of attaching photos to a message sent by RepostSender. The constructor builds one
 * UrlFetcher entry per photo item, pairing that item's cached .jpg path with the URL list under
 * the photo key. With no items it goes straight to MessageSender with the existing attachments.
 * onItemsLoaded keeps the returned objects that have a photo field and passes them to
 * PhotoSaveCallback, which saves them and then sends the message.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

final class PhotoDownloadCallback implements ItemsCallback {

    private RepostSender host;
    private String attachments;
    private ArrayList<HashMap<String, String>> photoItems;

    @SuppressWarnings("unchecked")
    PhotoDownloadCallback(RepostSender parent, String attachments,
            HashMap<String, ArrayList<String>> photo, ArrayList<HashMap<String, String>> photoData)
    {
        host = parent;
        this.attachments = attachments;
        photoItems = photoData;
        ArrayList<HashMap<String, Object>> dataSet = new ArrayList<>();
        for (int i = 0; i < photoData.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put(UrlFetcher.dirKey, VKGrabber.appDirPath + VKGrabber.cacheDirName
                    + VKGrabber.galleryCacheDir + photoData.get(i).get(AttachmentParser.photoId));
            // Every entry gets the same value: the whole list stored under the photo key, not one
            // element per item.
            map.put(UrlFetcher.urlKey, photo.get(AttachmentParser.photo));
            map.put(UrlFetcher.keyKey, "photo");
            map.put(UrlFetcher.typeKey, ".jpg");
            dataSet.add(map);
        }
        if (!dataSet.isEmpty()) {
            new UrlFetcher(this, dataSet);
        } else {
            new MessageSender(parent, attachments);
        }
    }

    @Override
    public final void onItemsLoaded(ArrayList<JSONObject> result) {
        HashMap<String, ArrayList<String>> photoSaveData = new HashMap<>();
        ArrayList<String> photoResult = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            // Results without a photo field are dropped; the rest travel on as JSON strings.
            if (result.get(i).has("photo")) {
                photoResult.add(result.get(i).toString());
            }
        }
        photoSaveData.put(AttachmentParser.photo, photoResult);
        new PhotoSaveCallback(host, attachments, photoSaveData, photoItems);
    }
}
