package com.vk.api.groups;

/**
 * Keys for groups.get. EXTENDED takes 1 to get full community data.
 */
public final class GroupsGet {

    public static String METHOD = "groups.get";

    // 1 - вернуть расширенную информацию о сообществах.
    public static String EXTENDED = "extended";

    // Перечисленные через запятую поля анкет, которые необходимо вернуть.
    public static String FIELDS = "fields";
}
