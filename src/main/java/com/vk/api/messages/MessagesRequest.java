package com.vk.api.messages;

public final class MessagesRequest {

    public static String METHOD = "messages.getHistory";

    // Количество сообщений, которое нужно вернуть.
    public static String COUNT = "count";

    // Идентификатор назначения (для сообщества: минус идентификатор сообщества).
    public static String PEER_ID = "peer_id";
}
