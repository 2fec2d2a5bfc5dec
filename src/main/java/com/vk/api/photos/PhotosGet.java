package com.vk.api.photos;

/**
 * Keys for photos.get. OWNER_ID and ALBUM_ID together pick one album.
 */
public final class PhotosGet {

    public static String METHOD = "photos.get";

    // ID пользователя или сообщества, которому принадлежат фотографии.
    public static String OWNER_ID = "owner_id";

    // Идентификатор альбома.
    public static String ALBUM_ID = "album_id";

    // 1 — антихронологический порядок, 0 — хронологический порядок.
    public static String REV = "rev";

    // Количество возвращаемых фотографий.
    public static String COUNT = "count";
}
