package com.vk.api.wall;

/**
 * Keys for wall.createComment. The owner and the post id together pick the post.
 */
public final class WallCreateComment {

    public static String METHOD = "wall.createComment";

    // Идентификационный номер владельца стены (пользователя или сообщества).
    public static String OWNER_ID = "owner_id";

    // Идентификатор записи на стене.
    public static String POST_ID = "post_id";

    // Текст сообщения.
    public static String MESSAGE = "message";
}
