package com.vk.api.wall;

/**
 * Keys for wall.getById. One call can fetch several posts by their composite ids.
 */
public final class WallGetById {

    public static String METHOD = "wall.getById";

    // Строка вида wall{owner_id}_{post_id}.
    public static String POSTS = "posts";

    // Передайте данный параметр, чтобы метод вернул также информацию о пользователях-авторах записей
    public static String EXTENDED = "extended";
}
