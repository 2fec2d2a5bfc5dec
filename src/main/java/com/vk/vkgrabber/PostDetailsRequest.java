/*
 * The source post is named by the settings keys groupIdSource and postIdSource and fetched with
 * wall.getById in extended form. onSuccess takes the first post parsed from the reply. It combines
 * that post's group id, post id and attachments with the task's account, target group, text and
 * publish time in a map keyed by PostponedPostSender's constants.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.wall.WallGetById;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one wall post by id and hands it, with the task's text and publish time, to
 * PostSubmitter. The request is sent from the constructor, so creating the object starts
 * the work.
 */
final class PostDetailsRequest implements ApiCallback {

	/**
	 * The fields keep the task data for onSuccess, which runs after the constructor has returned.
	 */
	private ServicePostponed service;
	private String accountId;
	private String targetGroupId;
	private HashMap settings;

	PostDetailsRequest(ServicePostponed service, String accountId, String targetGroupId, HashMap settings) {
		this.service = service;
		this.accountId = accountId;
		this.targetGroupId = targetGroupId;
		this.settings = settings;
		String groupIdSource = (String) settings.get("groupIdSource");
		String postIdSource = (String) settings.get("postIdSource");
		getPostById(groupIdSource, postIdSource);
	}

	private void getPostById(String groupIdSource, String postIdSource) {
		HashMap params = new HashMap();
		// The posts value takes the form "-group_post", so groupIdSource "42" and postIdSource "9"
		// give "-42_9".
		params.put(WallGetById.POSTS, "-" + groupIdSource + "_" + postIdSource);
		params.put(WallGetById.EXTENDED, "1");
		params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(service, accountId));
		ApiRequest apiRequest = new ApiRequest(service);
		apiRequest.callWithListener(this, WallGetById.METHOD, params);
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			// Only the first parsed post is used. An empty result throws
			// IndexOutOfBoundsException, which is caught below, so nothing is submitted.
			HashMap data = (HashMap) WallPostParser2.parsePosts(response.getJSONObject("response")).get(0);
			String groupId = (String) data.get(WallPostParser.groupId);
			String postId = (String) data.get(WallPostParser.postId);
			HashMap attachments = (HashMap) data.get(WallPostParser.attachments);
			String postText = (String) settings.get("postText");
			String publishTime = (String) settings.get("publishTime");
			HashMap params = new HashMap();
			params.put(AccountPrefs.ACCOUNT_ID_KEY, accountId);
			// The post goes to targetGroupId, while groupIdSourceKey records the group it was
			// taken from.
			params.put(GroupsAdminFragment.groupIdKey, targetGroupId);
			params.put(PostponedPostSender.groupIdSourceKey, groupId);
			params.put(PostponedPostSender.postIdKey, postId);
			params.put(PostponedPostSender.textKey, postText);
			params.put(PostponedPostSender.attachmentsKey, attachments);
			params.put(PostponedPostSender.postponedDateKey, publishTime);
			// Construction starts the attachment processing.
			new PostSubmitter(service, params, PostponedPostSender.autoSource);
		} catch (JSONException ignore) {
		} catch (IndexOutOfBoundsException ignore) {
		}
	}

	/**
	 * An API error ends the task with no submission.
	 */
	@Override
	public void onError(int errorCode, String errorMessage) {
	}

}
