package com.vk.api.video;

/**
 * Keys for video.search. SORT, HD and ADULT are 0/1 flags, and QUERY maps to the short key q.
 */
public final class VideoSearch {

    public static String METHOD = "video.search";

    // Строка поискового запроса.
    public static String QUERY = "q";

    // 1 — сортировать по количеству просмотров, 0 — сортировать по дате добавления
    public static String SORT = "sort";

    // 1 — искать только видеозаписи высокого качества (HD), 0 — искать видеозаписи любого качества.
    public static String HD = "hd";

    // 1 — не фильтровать видеозаписи для взрослых, 0 — фильтровать видеозаписи для взрослых.
    public static String ADULT = "adult";

    // Типы контента, среди которых необходимо искать видеозаписи.
    public static String FILTERS = "filters";

    // Количество возвращаемых видеозаписей.
    public static String COUNT = "count";
}
