package com.vk.api.groups;

/**
 * Keys for groups.approveRequest, sent by the approve button on the request notification.
 */
public final class GroupsApproveRequest {

    public static String METHOD = "groups.approveRequest";

    // ID сообщества, для которого нужно подтвердить заявку.
    public static String GROUP_ID = "group_id";

    // Идентификатор пользователя, которого необходимо добавить в список участников сообщества.
    public static String USER_ID = "user_id";
}
