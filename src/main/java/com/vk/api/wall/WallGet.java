package com.vk.api.wall;

/**
 * Keys for wall.get. FILTER picks post types, and COUNT limits how many come back.
 */
public final class WallGet {

    public static String METHOD = "wall.get";

    // ID пользователя или сообщества, со стены которого необходимо получить записи
    public static String OWNER_ID = "owner_id";

    // Количество записей, которое необходимо вернуть.
    public static String COUNT = "count";

    // Определяет, какие типы записей на стене необходимо получить.
    public static String FILTER = "filter";
}
