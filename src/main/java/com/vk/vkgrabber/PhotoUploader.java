/*
 * Second step of the wall photo chain: builds one entry per path in owner.imagePaths, each aimed
 * at the given upload url with form key "photo" and type ".jpg", and hands the list to UrlFetcher.
 * The results arrive in onItemsLoaded and go straight to SaveWallPhotoCallback with the same
 * owner.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;
import java.util.HashMap;

final class PhotoUploader implements ItemsCallback {

    private WallPhotoTask owner;

    PhotoUploader(WallPhotoTask owner, String url) {
        this.owner = owner;
        ArrayList files = new ArrayList<>();
        for (int i = 0; i < owner.imagePaths.size(); i++) {
            HashMap image = new HashMap<>();
            image.put(UrlFetcher.dirKey, owner.imagePaths.get(i));
            image.put(UrlFetcher.urlKey, url);
            image.put(UrlFetcher.keyKey, "photo");
            image.put(UrlFetcher.typeKey, ".jpg");
            files.add(image);
        }
        new UrlFetcher(this, files);
    }

    @Override
    public void onItemsLoaded(ArrayList results) {
        new SaveWallPhotoCallback(owner, results);
    }
}
