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
    String post;
    ArrayList imagePaths;

    WallPhotoTask(PostCreate activity, String groupId, String post, ArrayList imagePaths) {
        this.activity = activity;
        this.groupId = groupId;
        this.post = post;
        this.imagePaths = imagePaths;
    }

    final void upload() {
        if (!imagePaths.isEmpty()) {
            UploadServerCallback serverCallback = new UploadServerCallback(this);
        } else {
            activity.prepareSend(groupId, post, new ArrayList());
        }
    }
}
