/*
 * Fetches up to 25 postponed posts from each group stored for the account in a single execute
 * call. It passes the parsed result to ServicePostponed.checkGroups. The constructor also
 * schedules the next load on the service, so polling continues whether or not the reply arrives.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class PostponedLoader implements ApiCallback {

	private ServicePostponed service;
	private String accountId;

	PostponedLoader(ServicePostponed service, String accountId) {
		this.service = service;
		this.accountId = accountId;
		AccountStore accountStore = new AccountStore(service);
		ArrayList<String> groupIds = accountStore.getGroupIds(accountId);
		String code = "return [";
		for (String id : groupIds) {
			// With groups "1" and "2" the script becomes "return
			// [API.wall.get({owner_id:-1,...}),API.wall.get({owner_id:-2,...}),];". The reply
			// array follows the order in which the group ids are returned.
			code = code + "API.wall.get({owner_id:-" + id + ", filter:\"postponed\", count:25}),";
		}
		code = code + "];";
		HashMap params = new HashMap();
		params.put(Execute.CODE, code);
		params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(service, accountId));
		ApiRequest apiRequest = new ApiRequest(service);
		apiRequest.callWithListener(this, Execute.METHOD, params);
		// The next run is scheduled right after the request is sent. An initialDelayMinutes of 5
		// would give 300000 ms.
		service.scheduleTimer(accountId, ServicePostponed.initialDelayMinutes * 60 * 1000);
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			HashMap postponedPosts = WallPostParser.parseWallPosts(response.getJSONArray("response"));
			ServicePostponed.checkGroups(service, accountId, postponedPosts);
		} catch (JSONException e) {
			ErrorLogger.logError(ErrorLogger.tagAlwg, e.toString(), response.toString());
		}
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
	}

}
