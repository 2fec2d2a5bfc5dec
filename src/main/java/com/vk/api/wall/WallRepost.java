package com.vk.api.wall;

/**
 * Keys for wall.repost. OBJECT names the single item to share.
 */
public final class WallRepost {

    public static String METHOD = "wall.repost";

    // Строковый идентификатор объекта, который необходимо разместить на стене.
    public static String OBJECT = "object";
}
