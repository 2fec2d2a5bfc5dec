package com.vk.api.messages;

/**
 * Keys for messages.send. MESSAGE carries the text, and ATTACHMENT a comma-separated list.
 */
public final class MessagesSend {

    public static String METHOD = "messages.send";

    // Идентификатор пользователя, которому нужно отправить сообщение.
    public static String USER_ID = "user_id";

    public static String MESSAGE = "message";

    // Перечисленные через запятую медиавложения к сообщению.
    public static String ATTACHMENT = "attachment";
}
