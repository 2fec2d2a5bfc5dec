/*
 * Asks for the group's wall photo upload URL through an execute script. It then starts
 * PhotoUploadTask with that URL and the cached file names. If no URL can be read, or the call
 * fails, it skips the upload and starts PostDelayTimer, so the post goes ahead without the
 * reuploaded photos.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

final class WallUploadServerRequest implements ApiCallback {

	private PostPayload post;
	private ArrayList photoPaths;
	private String uploadUrl;

	WallUploadServerRequest(PostPayload payload, ArrayList cachedPhotoPaths) {
		post = payload;
		photoPaths = cachedPhotoPaths;
		// group_id is the plain positive group id.
		String code = "var photo;photo = API.photos.getWallUploadServer({group_id:" + post.groupId + "});return {photo:photo};";
		HashMap params = new HashMap();
		params.put(Execute.CODE, code);
		params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(post.service, post.accountId));
		ApiRequest apiRequest = new ApiRequest(post.service);
		apiRequest.callWithListener(this, Execute.METHOD, params);
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			// Every backslash is removed, so escaped slashes like "\/" become "/".
			uploadUrl = response.getJSONObject("response").getJSONObject("photo").getString("upload_url").replaceAll("\\\\", "");
		} catch (JSONException e) {
			ErrorLogger.logError(ErrorLogger.tagSpos, e.toString(), response.toString());
		}
		// uploadUrl stays null when the lookup above throws, because nothing assigned it before.
		if (uploadUrl != null && !uploadUrl.isEmpty()) {
			new PhotoUploadTask(post, uploadUrl, photoPaths);
		} else {
			int delay = 0;
			if (post.hasDelay) {
				// The same 0 to 119 second pause applies as on the upload path.
				delay = new Random().nextInt(120) * 1000;
			}
			PostDelayTimer postDelayTimer = new PostDelayTimer(post, delay, 1000);
			postDelayTimer.start();
		}
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		// The error code is logged first and the message second.
		ErrorLogger.logError(ErrorLogger.tagSpos, String.valueOf(errorCode), String.valueOf(errorMessage));
		int delay = 0;
		if (post.hasDelay) {
			delay = new Random().nextInt(120) * 1000;
		}
		PostDelayTimer postDelayTimer = new PostDelayTimer(post, delay, 1000);
		postDelayTimer.start();
	}
}
