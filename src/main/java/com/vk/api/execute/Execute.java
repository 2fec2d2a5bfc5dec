package com.vk.api.execute;

/**
 * Method name and the one parameter key used by execute.
 */
public final class Execute {
    public static String METHOD = "execute";

    // Код на VKScript, который выполняется методом.
    public static String CODE = "code";
}
