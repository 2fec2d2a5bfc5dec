package com.vk.api.wall;

/**
 * Keys for wall.getComments. OWNER_ID and POST_ID pick the post, while COUNT, SORT and EXTENDED
 * shape the returned comment list.
 */
public final class WallGetComments {

    public static String METHOD = "wall.getComments";

    // ID владельца (пользователь или сообщество) стены, на которой находится запись.
    public static String OWNER_ID = "owner_id";

    // Идентификатор записи на стене.
    public static String POST_ID = "post_id";

    // Количество комментариев, которые необходимо получить.
    public static String COUNT = "count";

    // Порядок сортировки комментариев.
    public static String SORT = "sort";

    // 1 — вернуть расширенную информацию о пользователях и сообществах.
    public static String EXTENDED = "extended";
}
