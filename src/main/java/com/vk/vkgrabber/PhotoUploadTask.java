/*
 * Sends each cached photo file to the given upload URL under the key "photo". It then passes the
 * upload replies to WallPhotoSaver2, along with the file names so the cache can be cleared
 * afterwards. With no files it skips the upload and starts PostDelayTimer directly.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

final class PhotoUploadTask implements ItemsCallback {

	private PostPayload post;
	private ArrayList photoPaths;

	PhotoUploadTask(PostPayload post, String uploadUrl, ArrayList photoPaths) {
		this.post = post;
		this.photoPaths = photoPaths;
		ArrayList filesForUpload = new ArrayList();
		for (int i = 0; i < photoPaths.size(); i++) {
			HashMap file = new HashMap();
			// Each path is the gallery cache directory plus the file name, which is the photo id
			// the file was downloaded under.
			file.put(UrlFetcher.dirKey, VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.galleryCacheDir + (String) photoPaths.get(i));
			file.put(UrlFetcher.urlKey, uploadUrl);
			file.put(UrlFetcher.keyKey, "photo");
			file.put(UrlFetcher.typeKey, ".jpg");
			filesForUpload.add(file);
		}
		if (!filesForUpload.isEmpty()) {
			new UrlFetcher(this, filesForUpload);
		} else {
			int delayMillis = 0;
			if (post.hasDelay) {
				// With hasDelay the wait is a whole number of seconds from 0 to 119. A draw of 45
				// gives 45000 ms; otherwise the timer finishes at once.
				delayMillis = new Random().nextInt(120) * 1000;
			}
			PostDelayTimer postDelayTimer = new PostDelayTimer(post, delayMillis, 1000);
			postDelayTimer.start();
		}
	}

	@Override
	public void onItemsLoaded(ArrayList filesList) {
		HashMap attachments = new HashMap();
		ArrayList attachmentArray = new ArrayList();
		for (int i = 0; i < filesList.size(); i++) {
			// Only replies that contain a photo field are kept, so WallPhotoSaver2 may get fewer
			// entries than there were files.
			if (((JSONObject) filesList.get(i)).has("photo")) {
				attachmentArray.add(((JSONObject) filesList.get(i)).toString());
			}
		}
		attachments.put(AttachmentParser.photo, attachmentArray);
		new WallPhotoSaver2(post, attachments, photoPaths);
	}
}
