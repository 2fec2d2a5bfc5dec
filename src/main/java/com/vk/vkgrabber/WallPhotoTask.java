package com.vk.vkgrabber;

import java.util.ArrayList;

/**
 * Drives the upload of a new post's photos to one group's wall: upload server, file upload, save,
 * then the post itself. Without photos the post is sent at once.
 */
final class WallPhotoTask {

    PostCreate activity;
    String groupId;
    // The publish date the post goes out with ("0" for now)
    String publishDate;
    ArrayList imagePaths;

    WallPhotoTask(PostCreate activity, String groupId, String publishDate, ArrayList imagePaths) {
        this.activity = activity;
        this.groupId = groupId;
        this.publishDate = publishDate;
        this.imagePaths = imagePaths;
    }

    final void upload() {
        if (!imagePaths.isEmpty()) {
            new UploadServerCallback(this);
        } else {
            activity.prepareSend(groupId, publishDate, new ArrayList());
        }
    }
}
