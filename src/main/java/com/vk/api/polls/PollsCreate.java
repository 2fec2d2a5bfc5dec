package com.vk.api.polls;

/**
 * Keys for polls.create. The QUERY constant maps to the key question, not q.
 */
public final class PollsCreate {

    public static String METHOD = "polls.create";

    // Текст вопроса опроса.
    public static String QUERY = "question";

    // 1 — опрос анонимный, 0 — опрос не анонимный.
    public static String IS_ANONYMOUS = "is_anonymous";

    // Идентификатор владельца (пользователь или сообщество).
    public static String OWNER_ID = "owner_id";

    // Список возможных ответов.
    public static String ADD_ANSWERS = "add_answers";
}
