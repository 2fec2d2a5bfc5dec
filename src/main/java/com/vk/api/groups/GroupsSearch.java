package com.vk.api.groups;

/**
 * Keys for groups.search. QUERY maps to the short key q, not query.
 */
public final class GroupsSearch {

    public static String METHOD = "groups.search";

    // Строка поискового запроса.
    public static String QUERY = "q";

    // Перечисленные через запятую поля анкет, которые необходимо вернуть.
    public static String FIELDS = "fields";

    // Количество сообществ, информацию о которых необходимо вернуть.
    public static String COUNT = "count";
}
