package com.vk.api.video;

/**
 * Keys for video.get. The owner and the count limit which videos come back.
 */
public final class VideoGet {

    public static String METHOD = "video.get";

    // идентификатор пользователя или сообщества, которому принадлежат видеозаписи.
    public static String OWNER_ID = "owner_id";

    // Количество требуемых видеозаписей.
    public static String COUNT = "count";
}
