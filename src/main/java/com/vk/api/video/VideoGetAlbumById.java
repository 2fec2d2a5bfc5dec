package com.vk.api.video;

/**
 * Keys for video.getAlbumById. The owner and the album id together name the album.
 */
public final class VideoGetAlbumById {

    public static String METHOD = "video.getAlbumById";

    // Идентификатор владельца видеозаписи или текущего пользователя.
    public static String OWNER_ID = "owner_id";

    // Идентификатор альбома.
    public static String ALBUM_ID = "album_id";
}
