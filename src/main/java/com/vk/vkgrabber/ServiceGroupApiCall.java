package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiRequest;
import com.vk.api.groups.GroupsApproveRequest;

import java.util.HashMap;

/**
 * Отправляет запрос к API по заявке пользователя в группу.
 */
final class ServiceGroupApiCall {
    /**
     * Approves one user's join request, using the admin token stored for the given account.
     */
    private ServiceGroupRequest request;

    ServiceGroupApiCall(ServiceGroupRequest service, String accountId, String groupId, HashMap user) {
        request = service;
        HashMap params = new HashMap<>();
        params.put(GroupsApproveRequest.GROUP_ID, groupId);
        // The user id is read from the parsed user map under the parser's key.
        params.put(GroupsApproveRequest.USER_ID, user.get(UserParser.userId));
        params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(request, accountId));
        // No callback is passed, so the result is not handled here.
        new ApiRequest(request).callAsync(GroupsApproveRequest.METHOD, params);
    }
}
