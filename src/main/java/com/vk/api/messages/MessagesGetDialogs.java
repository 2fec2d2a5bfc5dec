package com.vk.api.messages;

/**
 * Keys for messages.getDialogs. COUNT limits how many conversations come back.
 */
public final class MessagesGetDialogs {

    public static String METHOD = "messages.getDialogs";

    // Количество бесед, информацию о которых нужно вернуть.
    public static String COUNT = "count";
}
