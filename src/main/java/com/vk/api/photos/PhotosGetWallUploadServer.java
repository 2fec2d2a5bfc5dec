package com.vk.api.photos;

/**
 * Keys for photos.getWallUploadServer. Only the target group is passed.
 */
public final class PhotosGetWallUploadServer {

    public static String METHOD = "photos.getWallUploadServer";

    // Идентификатор группы, со стены которой загружается фотография.
    public static String GROUP_ID = "group_id";
}
