/*
 * Publishes the post on the group wall as the group, with the message and the attachment strings
 * joined in the order photos, videos, documents, poll. This is the last step, and both callbacks
 * are empty, so the outcome is not acted on.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.wall.WallPost;

import java.util.HashMap;

import org.json.JSONObject;

final class WallPostRequest implements ApiCallback {

	private PostPayload post;

	WallPostRequest(PostPayload payload) {
		post = payload;
		String attachments = "";
		// The pieces are joined without separators. Photo and video entries already end in a
		// comma, so the result reads like "photo1_2,video1_3,poll-4_5".
		attachments = attachments + post.photoAttachments;
		attachments = attachments + post.videoAttachments;
		attachments = attachments + post.docAttachments;
		attachments = attachments + post.pollAttachment;
		HashMap params = new HashMap();
		// The negative owner id addresses the group, and from_group "1" posts in the group's name.
		params.put(WallPost.OWNER_ID, "-" + post.groupId);
		params.put(WallPost.FROM_GROUP, "1");
		params.put(WallPost.MESSAGE, post.message);
		params.put(WallPost.ATTACHMENTS, attachments);
		params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(post.service, post.accountId));
		ApiRequest apiRequest = new ApiRequest(post.service);
		apiRequest.callWithListener(this, WallPost.METHOD, params);
	}

	@Override
	public void onSuccess(JSONObject response) {
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
	}

}
