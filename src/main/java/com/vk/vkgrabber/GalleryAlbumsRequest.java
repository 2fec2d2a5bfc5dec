/*
 * Requests the photo albums of either the signed-in account or a community and fills the owner's
 * album grid. The constructor picks the owner id and sends the PhotosGetAlbums method with the
 * system flag "0" and the covers flag "1". onSuccess turns each returned item into a string map
 * and sets a new adapter over owner.albums.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.photos.PhotosGetAlbums;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GalleryAlbumsRequest implements ApiCallback {
    
    private VKGalleryAlbums owner;
    
    GalleryAlbumsRequest(VKGalleryAlbums owner) {
        this.owner = owner;
        
        String ownerId;
        if (owner.albumType.equals(VKGalleryAlbums.accountKey)) {
            ownerId = AccountPrefs.getAccountId(owner);
        } else {
            // Any album type other than the account one gets a leading minus, which the VK API
            // uses for community owners: albumOwner 42 gives owner id "-42".
            ownerId = "-" + owner.albumOwner;
        }
        
        HashMap<String, String> params = new HashMap<>();
        params.put(PhotosGetAlbums.OWNER_ID, ownerId);
        params.put(PhotosGetAlbums.NEED_SYSTEM, "0");
        params.put(PhotosGetAlbums.NEED_COVERS, "1");
        new ApiRequest(owner).callWithListener(this, PhotosGetAlbums.METHOD, params);
    }
    
    @Override
    public final void onSuccess(JSONObject result) {
        try {
            JSONArray items = result.getJSONObject("response").getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // Optional fields fall back to defaults: no title gives "", no size gives "0", and
                // no thumb_src gives an empty cover url. owner_id and id are required, and a
                // missing one ends the whole loop through JSONException.
                String albumTitle = "";
                String albumSize = "0";
                String coverUrl = "";
                JSONObject item = items.getJSONObject(i);
                String ownerId = item.getString("owner_id");
                String albumId = item.getString("id");
                if (item.has("title")) {
                    albumTitle = item.getString("title");
                }
                if (item.has("size")) {
                    albumSize = item.getString("size");
                }
                if (item.has("thumb_src")) {
                    coverUrl = item.getString("thumb_src");
                }
                HashMap<String, String> collection = new HashMap();
                collection.put(VKGalleryAlbums.ownerIdKey, ownerId);
                collection.put(VKGalleryAlbums.albumIdKey, albumId);
                collection.put(VKGalleryAlbums.titleKey, albumTitle);
                collection.put(VKGalleryAlbums.sizeKey, albumSize);
                collection.put(VKGalleryAlbums.photoSrcKey, coverUrl);
                // Albums are appended, so entries already in owner.albums are kept.
                owner.albums.add(collection);
            }
            // The adapter is built only after the loop, so a parse error leaves the grid without a
            // new adapter, while the albums parsed before the error stay in the list.
            VKGalleryAlbumsAdapter adapter = new VKGalleryAlbumsAdapter(owner, owner.albums);
            owner.albumGrid.setAdapter(adapter);
        } catch (JSONException e) {
            String tag = ErrorLogger.tagVkga;
            String msg = e.toString();
            ErrorLogger.logError(tag, msg, result.toString());
        }
    }
    
    @Override
    public final void onError(int code, String msg) {
    }
}
