package com.vk.api.groups;

/**
 * Keys for groups.getById. GROUP_ID takes one community, and GROUP_IDS takes a comma-separated
 * list.
 */
public final class GroupsGetById {

    public static String METHOD = "groups.getById";

    // ID или домен сообщества.
    public static String GROUP_ID = "group_id";

    // Перечисленные через запятую ID или домены сообществ.
    public static String GROUP_IDS = "group_ids";

    // Перечисленные через запятую поля анкет, которые необходимо вернуть.
    public static String FIELDS = "fields";
}
