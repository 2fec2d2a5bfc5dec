package com.vk.api.friends;

/**
 * Keys for friends.get. FIELDS takes a comma-separated list in one string.
 */
public final class FriendsGet {

    public static String METHOD = "friends.get";

    // Перечисленные через запятую поля анкет, которые необходимо вернуть.
    public static String FIELDS = "fields";
}
