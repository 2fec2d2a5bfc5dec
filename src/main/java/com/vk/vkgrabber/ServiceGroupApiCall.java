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
     * Approves one user's join request, using the admin token stored under the given key.
     */
    private ServiceGroupRequest request;

    ServiceGroupApiCall(ServiceGroupRequest r, String key, String g, HashMap o) {
        request = r;
        HashMap params = new HashMap<>();
        params.put(GroupsApproveRequest.GROUP_ID, g);
        // The user id is read from the parsed user map under the parser's key.
        params.put(GroupsApproveRequest.USER_ID, o.get(UserParser.userId));
        params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(request, key));
        // No callback is passed, so the result is not handled here.
        new ApiRequest(request).callAsync(GroupsApproveRequest.METHOD, params);
    }
}
