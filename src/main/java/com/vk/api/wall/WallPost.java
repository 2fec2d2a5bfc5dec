package com.vk.api.wall;

/**
 * Keys for wall.post. Sending POST_ID with a negative community OWNER_ID publishes that suggested
 * post, and SIGNED set to 0 leaves it without the user's signature.
 */
public final class WallPost {

    public static String METHOD = "wall.post";

    // ID пользователя или сообщества, на стене которого должна быть опубликована запись.
    public static String OWNER_ID = "owner_id";

    // 1 — запись должна быть опубликована с подписью от сообщества owner_id (только для сообществ)
    // 0 — запись не должна быть опубликована с подписью от сообщества owner_id (только для сообществ)
    public static String FROM_GROUP = "from_group";

    // Текст сообщения.
    public static String MESSAGE = "message";

    // Перечисленные через запятую медиавложения к записи.
    public static String ATTACHMENTS = "attachments";

    // 1 — запись должна быть подписана текущим пользователем,
    // 0 — запись не должна быть подписана текущим пользователем
    public static String SIGNED = "signed";

    // ID предложенной записи, которую нужно опубликовать
    public static String POST_ID = "post_id";
}
