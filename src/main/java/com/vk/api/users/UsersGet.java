package com.vk.api.users;

/**
 * Keys for users.get. Both values are comma-separated lists in one string.
 */
public final class UsersGet {

    public static String METHOD = "users.get";

    // Идентификаторы пользователей, информацию по которым необходимо вернуть, разделенные запятой.
    public static String USER_IDS = "user_ids";

    // Перечисленные через запятую поля анкет, которые необходимо вернуть.
    public static String FIELDS = "fields";
}
