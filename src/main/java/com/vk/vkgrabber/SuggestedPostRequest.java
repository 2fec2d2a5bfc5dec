package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.wall.WallPost;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes a suggested post from the group, optionally signed, then shows a notice for it.
 */
final class SuggestedPostRequest implements ApiCallback {

	private HashMap post;
	private ServiceSuggestedNews news;
	private String accountId;

	SuggestedPostRequest(ServiceSuggestedNews service, String accountId, HashMap suggestedPost, String signed) {
		news = service;
		this.accountId = accountId;
		post = suggestedPost;
		HashMap params = new HashMap();
		params.put(WallPost.OWNER_ID, "-" + (String) post.get(SearchResultParser.groupId));
		// The existing suggested post id is passed, so this call publishes that post rather than
		// creating a new one.
		params.put(WallPost.POST_ID, post.get(SearchResultParser.postId));
		params.put(WallPost.SIGNED, signed);
		params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(news, accountId));
		ApiRequest apiRequest = new ApiRequest(news);
		apiRequest.callWithListener(this, WallPost.METHOD, params);
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			String postId = response.getJSONObject("response").getString("post_id");
			// The post map is updated in place with the id of the published post before the
			// notice is shown.
			post.put(SearchResultParser.postId, postId);
			SuggestedNotices.showNotification(news, post, accountId);
		} catch (JSONException e) {
			ErrorLogger.logError(ErrorLogger.tagAlsn, e.toString(), response.toString());
		}
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		// A post that could not be published is announced as a plain suggestion instead.
		post.put(SearchResultParser.autoPost, "0");
		SuggestedNotices.showNotification(news, post, accountId);
	}
}
