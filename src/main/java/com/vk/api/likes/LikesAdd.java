package com.vk.api.likes;

/**
 * Keys for likes.add. POST is a value for TYPE, not a parameter key itself.
 */
public final class LikesAdd {

    public static String METHOD = "likes.add";

    // Тип объекта (например, post).
    public static String TYPE = "type";

    // post - запись на стене
    public static String POST = "post";

    // Идентификатор владельца страницы (пользователя или сообщества).
    public static String OWNER_ID = "owner_id";

    // Идентификатор объекта.
    public static String ITEM_ID = "item_id";
}
