/*
 * For one account, builds an execute script that fetches up to 10 suggested posts, in extended
 * form, from each of its groups whose notice settings enable suggestion notices. The parsed posts
 * are passed to handleSuggestedPosts on the news service.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.execute.Execute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class SuggestedNewsLoader implements ApiCallback {

	private ServiceSuggestedNews news;
	private String accountId;

	SuggestedNewsLoader(ServiceSuggestedNews service, String accountId) {
		news = service;
		this.accountId = accountId;
		Set<String> groupIds = news.prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + accountId, new HashSet());
		String code = "var news = [];";
		for (String id : groupIds) {
			// Each group has its own preferences file named by Notice.prefKeyPrefix plus the group
			// id. A group never configured reads false and is skipped.
			SharedPreferences noticePrefs = news.getSharedPreferences(Notice.prefKeyPrefix + id, Context.MODE_PRIVATE);
			if (noticePrefs.getBoolean(Notice.suggestedNoticeKey, false)) {
				// Each enabled group pushes one wall.get result onto the array, so the reply
				// follows the set's iteration order. With no enabled group the script returns an
				// empty array.
				code = code + "news.push( API.wall.get({" + "owner_id:-" + id + ", " + "count:10, " + "filter:\"suggests\", " + "extended:1" + "}) );";
			}
		}
		code = code + "return news;";
		HashMap params = new HashMap();
		params.put(Execute.CODE, code);
		params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(news, accountId));
		ApiRequest apiRequest = new ApiRequest(news);
		apiRequest.callWithListener(this, Execute.METHOD, params);
	}

	@Override
	public void onSuccess(JSONObject response) {
		// The whole reply, including the execute wrapper, is handed to SearchResultParser.
		ArrayList loadedPostsArray = SearchResultParser.parseSearchResults(response);
		news.handleSuggestedPosts(accountId, loadedPostsArray);
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
	}
}
