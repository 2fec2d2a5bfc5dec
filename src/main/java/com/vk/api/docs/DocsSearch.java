package com.vk.api.docs;

/**
 * Search keys for docs.search. QUERY maps to the short key q.
 */
public final class DocsSearch {

    public static String METHOD = "docs.search";

    // Строка поискового запроса
    public static String QUERY = "q";

    // Количество возвращаемых документов.
    public static String COUNT = "count";
}
