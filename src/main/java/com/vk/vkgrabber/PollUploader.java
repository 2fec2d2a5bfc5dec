/*
 * Creates a poll in the target group when the settings hold a non-empty question, and stores the
 * poll's attachment id on the payload. It then starts WallPostRequest, which reads pollAttachment
 * when it is built, so the id must be set first. Without a question it goes straight to
 * WallPostRequest.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.polls.PollsCreate;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class PollUploader implements ApiCallback {

	private PostPayload post;

	PollUploader(PostPayload post) {
		this.post = post;

		// The settings must contain pollQuestion as a String, and pollIsAnonymous and
		// pollAddAnswers are passed through as stored.
		if (!((String) post.settings.get("pollQuestion")).isEmpty()) {
			String question = (String) post.settings.get("pollQuestion");
			String isAnonymous = (String) post.settings.get("pollIsAnonymous");
			String addAnswers = (String) post.settings.get("pollAddAnswers");
			HashMap params = new HashMap();
			params.put(PollsCreate.QUERY, question);
			params.put(PollsCreate.IS_ANONYMOUS, isAnonymous);
			// Groups are addressed by negative owner id, so groupId "42" becomes "-42", the same
			// form the wall post uses.
			params.put(PollsCreate.OWNER_ID, "-" + post.groupId);
			params.put(PollsCreate.ADD_ANSWERS, addAnswers);
			params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(post.service, post.accountId));
			ApiRequest apiRequest = new ApiRequest(post.service);
			apiRequest.callWithListener(this, PollsCreate.METHOD, params);
		} else {
			new WallPostRequest(post);
		}
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			String id = response.getJSONObject("response").getString("id");
			String pollOwnerId = response.getJSONObject("response").getString("owner_id");
			// The attachment reads like "poll-42_7" with no trailing comma, since it is the last
			// piece WallPostRequest appends.
			post.pollAttachment = "poll" + pollOwnerId + "_" + id;
		} catch (JSONException e) {
			ErrorLogger.logError(ErrorLogger.tagSpos, e.toString(), "");
		}
		// A reply that can't be read leaves the poll out and posts the rest.
		new WallPostRequest(post);
	}

	/**
	 * Nothing happens on an API error, so no wall post follows.
	 */
	@Override
	public void onError(int errorCode, String errorMessage) {
	}
}
