/*
 * Adds one randomly chosen photo and one randomly chosen video from the albums named in the task
 * settings to a PostPayload, then passes the payload to the next posting step. The constructor
 * builds a script for the API's execute method and sends it at once. The script calls photos.get
 * and video.get only for the sources that are non-empty. onSuccess appends the chosen items to the
 * payload's attachment strings. It then starts AttachmentPhotoUploader or PollUploader with the
 * same payload.
 */
package com.vk.vkgrabber;

import com.vk.api.AccountPrefs;
import com.vk.api.ApiCallback;
import com.vk.api.ApiRequest;
import com.vk.api.ErrorLogger;
import com.vk.api.execute.Execute;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AlbumMediaLoader implements ApiCallback {

	private PostPayload post;

	AlbumMediaLoader(PostPayload payload, String albumPhotoSrc, String albumVideoSrc) {
		post = payload;
		// Both variables are always declared, so the closing return statement is valid even when
		// only one source is queried.
		String code = "var photo; var video;";
		if (!albumPhotoSrc.isEmpty()) {
			// The greedy pattern strips everything up to the last "album". For a source ending in
			// "album-123_456" this leaves "-123_456", which gives owner "-123" and album "456".
			String albumIds = albumPhotoSrc.replaceAll(".+album", "");
			String ownerId = albumIds.replaceAll("_\\d+", "");
			String albumId = albumIds.replaceAll("-?\\d+_", "");
			// The count values cap how many items the random pick can choose among: up to 1000
			// photos here and 200 videos below.
			code = "var photo; var video;" + "photo = API.photos.get({owner_id:\"" + ownerId + "\", album_id:" + albumId + ", count:1000});";
		}
		if (!albumVideoSrc.isEmpty()) {
			// For a source ending in "videos-123?section=album_7" this leaves
			// "-123?section=album_7". Dropping everything from "?" gives owner "-123", and
			// dropping everything through "album_" gives album "7".
			String albumIds = albumVideoSrc.replaceAll(".+videos", "");
			String ownerId = albumIds.replaceAll("\\?.*", "");
			String albumId = albumIds.replaceAll(".+album_", "");
			code = code + "video = API.video.get({owner_id:\"" + ownerId + "\", album_id:" + albumId + ", count:200});";
		}
		code = code + "return {photo:photo, video:video};";
		HashMap params = new HashMap();
		params.put(Execute.CODE, code);
		params.put(ApiRequest.ACCESS_TOKEN_PARAM, AccountPrefs.getAccessTokenFor(post.service, post.accountId));
		ApiRequest apiRequest = new ApiRequest(post.service);
		apiRequest.callWithListener(this, Execute.METHOD, params);
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			// A source that was not queried comes back as null, which getString reads as the text
			// "null". The object lookups therefore run only for sources that were requested.
			if (!response.getJSONObject("response").getString("photo").equals("null")
					&& response.getJSONObject("response").getJSONObject("photo").getJSONArray("items").length() > 0) {
				JSONArray jsonArraySrc = response.getJSONObject("response").getJSONObject("photo").getJSONArray("items");
				// An empty items array would make nextInt(0) throw, so it is skipped by the
				// check above.
				int randomItem = new Random().nextInt(jsonArraySrc.length());
				JSONObject jsonObject = jsonArraySrc.getJSONObject(randomItem);
				String ownerId = jsonObject.getString("owner_id");
				String id = jsonObject.getString("id");
				String photo;
				// photo_130 is the fallback. Each larger size that is present then overwrites the
				// choice, so the last one found wins. An item with 130, 604 and 807 ends up with
				// the 807 URL.
				String photo_130 = jsonObject.getString("photo_130");
				if (jsonObject.has("photo_604")) {
					String photo_604 = jsonObject.getString("photo_604");
					photo = photo_604;
				} else {
					photo = photo_130;
				}
				if (jsonObject.has("photo_807")) {
					String photo_807 = jsonObject.getString("photo_807");
					photo = photo_807;
				}
				if (jsonObject.has("photo_1280")) {
					String photo_1280 = jsonObject.getString("photo_1280");
					photo = photo_1280;
				}
				// The id goes in as "photo<owner>_<id>" followed by a comma.
				// AttachmentPhotoUploader splits this list on commas and pairs it by index with
				// the URL list.
				post.attachPhotoList = post.attachPhotoList + "photo" + ownerId + "_" + id + ",";
				post.attachPhotoMaxList = post.attachPhotoMaxList + photo;
			}
			if (!response.getJSONObject("response").getString("video").equals("null")
					&& response.getJSONObject("response").getJSONObject("video").getJSONArray("items").length() > 0) {
				JSONArray jsonArraySrc = response.getJSONObject("response").getJSONObject("video").getJSONArray("items");
				int randomItem = new Random().nextInt(jsonArraySrc.length());
				JSONObject jsonObject = jsonArraySrc.getJSONObject(randomItem);
				String videoOwnerId = jsonObject.getString("owner_id");
				String id = jsonObject.getString("id");
				// The entry keeps the "video<owner>_<id>," form, and WallPostRequest joins this
				// string into the attachments as it stands.
				post.videoAttachments = post.videoAttachments + "video" + videoOwnerId + "_" + id + ",";
			}
		} catch (JSONException e) {
			ErrorLogger.logError(ErrorLogger.tagSpos, e.toString(), response.toString());
		}
		// Posts without a photo skip the download and upload steps and go straight to the poll
		// step. A reply that can't be read leaves the album media out and posts the rest.
		if (!post.attachPhotoList.isEmpty()) {
			new AttachmentPhotoUploader(post);
		} else {
			new PollUploader(post);
		}
	}

	/**
	 * No further step is started on an API error, so the post is not sent.
	 */
	@Override
	public void onError(int errorCode, String errorMessage) {
	}
}
