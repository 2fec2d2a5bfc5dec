package com.vk.api.docs;

/**
 * Request keys for docs.get. Each constant is a parameter name, not a value.
 */
public final class DocsGet {

    public static String METHOD = "docs.get";

    // Количество документов, которое необходимо вернуть.
    public static String COUNT = "count";

    // Идентификатор пользователя или сообщества, которому принадлежат документы.
    public static String OWNER_ID = "owner_id";
}
