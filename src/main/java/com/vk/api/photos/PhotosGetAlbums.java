package com.vk.api.photos;

/**
 * Keys for photos.getAlbums. ALBUM_IDS is a comma-separated list, and NEED_SYSTEM and NEED_COVERS
 * are 0/1 flags.
 */
public final class PhotosGetAlbums {

    public static String METHOD = "photos.getAlbums";

    // ID пользователя или сообщества, которому принадлежат альбомы.
    public static String OWNER_ID = "owner_id";

    // Идентификаторы альбомов, информацию о которых необходимо вернуть, перечисленные через запятую.
    public static String ALBUM_IDS = "album_ids";

    // 1 – показывать системные альбомы
    // 0 – не показывать системные альбомы
    public static String NEED_SYSTEM = "need_system";

    // 1 — возвращать URL изображения-обложки для каждого альбома, 0 — не возвращать URL изображения-обложки для каждого альбома
    public static String NEED_COVERS = "need_covers";
}
