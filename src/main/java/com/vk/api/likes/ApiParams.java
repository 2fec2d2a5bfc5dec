package com.vk.api.likes;

public final class ApiParams {

    public static String METHOD = "likes.getList";

    // Тип объекта (например, post).
    public static String TYPE = "type";

    // Идентификатор владельца объекта (пользователя или сообщества).
    public static String OWNER_ID = "owner_id";

    // Идентификатор объекта.
    public static String ITEM_ID = "item_id";

    // likes - все отметки «Мне нравится», copies - только репосты.
    public static String FILTER = "filter";

    // 1 - только друзья текущего пользователя.
    public static String FRIENDS_ONLY = "friends_only";

    // 1 - вернуть полную информацию о пользователях.
    public static String EXTENDED = "extended";

    // Смещение для выборки следующей страницы.
    public static String OFFSET = "offset";

    // Количество пользователей в ответе.
    public static String COUNT = "count";
}
