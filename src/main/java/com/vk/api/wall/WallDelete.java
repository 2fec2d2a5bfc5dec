package com.vk.api.wall;

/**
 * Keys for wall.delete. Community owners are passed with a leading minus sign.
 */
public final class WallDelete {

    public static String METHOD = "wall.delete";

    // Идентификатор пользователя или сообщества, на стене которого находится удаляемая запись.
    public static String OWNER_ID = "owner_id";

    // Идентификатор удаляемой записи
    public static String POST_ID = "post_id";
}
