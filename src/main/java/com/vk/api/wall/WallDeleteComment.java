package com.vk.api.wall;

public final class WallDeleteComment {

    public static String METHOD = "wall.deleteComment";

    // Идентификатор пользователя или сообщества, на стене которого находится комментарий.
    public static String OWNER_ID = "owner_id";

    // Идентификатор комментария.
    public static String COMMENT_ID = "comment_id";
}
