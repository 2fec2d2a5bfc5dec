/*
 * Saves the photos uploaded to the group's upload server as wall photos using one execute script,
 * with one photos.saveWallPhoto call per upload reply. Each saved photo is appended to
 * photoAttachments as "photo<owner>_<id>,", and the cached files are deleted. Whether the call
 * succeeds or fails, it ends by starting PostDelayTimer, so the post is still sent, with or
 * without these photos.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WallPhotoSaver2 implements ApiCallback {

	private PostPayload post;
	private ArrayList photoPaths;

	WallPhotoSaver2(PostPayload payload, HashMap photoAttachments, ArrayList cachedPhotoPaths) {
		post = payload;
		photoPaths = cachedPhotoPaths;
		ArrayList photoFields = new ArrayList();
		// Each entry is the JSON text of one upload reply. An entry missing server, photo or hash
		// is logged and left out of the script.
		for (int i = 0; i < ((ArrayList) photoAttachments.get(AttachmentParser.photo)).size(); i++) {
			try {
				JSONObject photoAttachment = new JSONObject((String) ((ArrayList) photoAttachments.get(AttachmentParser.photo)).get(i));
				String server = photoAttachment.getString("server");
				String photo = photoAttachment.getString("photo");
				String hash = photoAttachment.getString("hash");
				// The bundle order is server, photo, hash, and the script builder below reads it
				// by these indexes.
				String photoBundle[] = new String[3];
				photoBundle[0] = server;
				// The photo value can contain double quotes. Each one is escaped with a backslash
				// so it can sit inside a double-quoted string in the script, turning [{"a":1}]
				// into [{\"a\":1}].
				photoBundle[1] = photo.replaceAll("\"", "\\\\\"");
				photoBundle[2] = hash;
				photoFields.add(photoBundle);
			} catch (JSONException e) {
				ErrorLogger.logError(ErrorLogger.tagSpos, e.toString(), photoAttachments.toString());
			}
		}
		String photoAppends = "";
		for (int i = 0; i < photoFields.size(); i++) {
			// group_id is the plain positive id here, unlike the negative owner ids used for wall
			// calls. Each call's result is pushed onto the photo array in upload order.
			photoAppends = photoAppends + "photo.push(" + " API.photos.saveWallPhoto({" + "group_id:" + post.groupId + ", " + "photo:\"" + ((String[]) photoFields.get(i))[1] + "\", " + "server:\"" + ((String[]) photoFields.get(i))[0] + "\", " + "hash:\"" + ((String[]) photoFields.get(i))[2] + "\"" + "}) );";
		}
		String code = "var photo = [];" + photoAppends;
		code = code + "return {photo:photo};";
		HashMap params = new HashMap();
		params.put(Execute.CODE, code);
		params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(post.service, post.accountId));
		ApiRequest apiRequest = new ApiRequest(post.service);
		apiRequest.callWithListener(this, Execute.METHOD, params);
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			// Each element of the photo array is itself an array, and its first object holds
			// owner_id and id.
			JSONArray savedPhotos = response.getJSONObject("response").getJSONArray("photo");
			for (int i = 0; i < savedPhotos.length(); i++) {
				String ownerId = savedPhotos.getJSONArray(i).getJSONObject(0).getString("owner_id");
				String id = savedPhotos.getJSONArray(i).getJSONObject(0).getString("id");
				post.photoAttachments = post.photoAttachments + "photo" + ownerId + "_" + id + ",";
			}
			// The cache files are removed only after the reply has been read. A parse failure
			// above jumps past this loop and leaves them on disk.
			for (int i = 0; i < photoPaths.size(); i++) {
				File file = new File(VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.galleryCacheDir + (String) photoPaths.get(i));
				file.delete();
			}
		} catch (JSONException e) {
			ErrorLogger.logError(ErrorLogger.tagSpos, e.toString(), response.toString());
		}
		int delay = 0;
		if (post.hasDelay) {
			// The pause is a whole number of seconds from 0 to 119; a draw of 30 gives 30000 ms.
			delay = new Random().nextInt(120) * 1000;
		}
		PostDelayTimer postDelayTimer = new PostDelayTimer(post, delay, 1000);
		postDelayTimer.start();
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
		// The error message is logged first and the code second.
		ErrorLogger.logError(ErrorLogger.tagSpos, errorMessage, String.valueOf(errorCode));
		// Posting continues without the photos that could not be saved.
		int delay = 0;
		if (post.hasDelay) {
			delay = new Random().nextInt(120) * 1000;
		}
		PostDelayTimer postDelayTimer = new PostDelayTimer(post, delay, 1000);
		postDelayTimer.start();
	}
}
