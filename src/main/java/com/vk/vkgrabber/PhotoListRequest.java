/*
 * Loads up to 100 photos of one album for the photo gallery screen and queues their largest images
 * for caching. The constructor chooses the owner id from the album type and sends the request.
 * onSuccess converts each item into a string map in owner.photos and sets a fresh grid adapter. It
 * then builds one DownloadQueue job for each photo in the list.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.photos.PhotosGet;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhotoListRequest implements ApiCallback {
    
    private VKGalleryPhoto owner;
    
    PhotoListRequest(VKGalleryPhoto owner) {
        this.owner = owner;
        
        String ownerId;
        if (owner.albumType.equals(VKGalleryAlbums.accountKey)) {
            ownerId = AccountPrefs.getAccountId(owner);
        } else {
            // Non-account albums use the owner id with a leading minus, so ownerId 42 becomes
            // "-42".
            ownerId = "-" + owner.ownerId;
        }
        String albumId = owner.albumId;
        
        HashMap<String, String> params = new HashMap<>();
        params.put(PhotosGet.OWNER_ID, ownerId);
        params.put(PhotosGet.ALBUM_ID, albumId);
        params.put(PhotosGet.REV, "0");
        params.put(PhotosGet.COUNT, "100");
        new ApiRequest(owner).callWithListener(this, PhotosGet.METHOD, params);
    }
    
    @Override
    public final void onSuccess(JSONObject result) {
        try {
            JSONArray items = result.getJSONObject("response").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // A photo without photo_130 has an empty thumbnail url; with only photo_604
                // present, the thumbnail url is "" and the max url is the 604 one.
                String photoUrl130 = "";
                String photoUrlMax = "";
                JSONObject item = items.getJSONObject(i);
                String ownerId = item.getString("owner_id");
                String photoId = item.getString("id");
                // Largest available size wins
                if (item.has("photo_130")) {
                    photoUrl130 = item.getString("photo_130");
                    photoUrlMax = item.getString("photo_130");
                }
                if (item.has("photo_604")) {
                    photoUrlMax = item.getString("photo_604");
                }
                if (item.has("photo_807")) {
                    photoUrlMax = item.getString("photo_807");
                }
                HashMap<String, String> collection = new HashMap();
                collection.put(VKGalleryPhoto.ownerIdKey, ownerId);
                collection.put(VKGalleryPhoto.photoIdKey, photoId);
                collection.put(VKGalleryPhoto.photo130Key, photoUrl130);
                collection.put(VKGalleryPhoto.photoMaxKey, photoUrlMax);
                // Every photo starts unchosen, with choiceKey set to "0".
                collection.put(VKGalleryPhoto.choiceKey, "0");
                owner.photos.add(collection);
            }
            VKGalleryPhotoAdapter adapter = new VKGalleryPhotoAdapter(owner, owner.photos);
            owner.gridView.setAdapter(adapter);
            
            // The download list covers all of owner.photos, not only this reply, so photos added
            // earlier are queued again.
            ArrayList<HashMap<String, String>> collections = new ArrayList<>();
            String dirPath = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.photoCacheDir;
            for (int i = 0; i < owner.photos.size(); i++) {
                String srcPath = (String) ((HashMap) owner.photos.get(i)).get(VKGalleryPhoto.photoMaxKey);
                HashMap<String, String> collection = new HashMap<>();
                collection.put(DownloadQueue.dirKey, dirPath);
                collection.put(DownloadQueue.srcKey, srcPath);
                // Cache files are named by photo id plus "m", so id 456239017 gives "456239017m".
                collection.put(DownloadQueue.nameKey, (String) ((HashMap) owner.photos.get(i)).get(VKGalleryPhoto.photoIdKey) + "m");
                collections.add(collection);
            }
            // No DownloadQueue is created when there are no photos.
            if (!collections.isEmpty()) {
                new DownloadQueue(collections);
            }
        } catch (JSONException e) {
            String tag = ErrorLogger.tagVkgp;
            String msg = e.toString();
            ErrorLogger.logError(tag, msg, result.toString());
        }
    }
    
    /**
     * Errors are ignored, and the grid keeps its current content.
     */
    @Override
    public final void onError(int code, String msg) {
    }
}
