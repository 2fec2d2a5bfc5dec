/*
 * Downloads the full-size photo URLs listed in the payload into the gallery cache, one file per
 * photo named by its photo id. When DownloadQueue reports the files ready, it starts
 * WallUploadServerRequest with those names. The id list and the URL list are comma-separated
 * strings paired by index.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;
import java.util.HashMap;

final class AttachmentPhotoUploader implements DownloadListener {

	private PostPayload post;
	private ArrayList uploadedFileNames;

	AttachmentPhotoUploader(PostPayload payload) {
		post = payload;
		uploadedFileNames = new ArrayList();
		ArrayList filesList = new ArrayList();
		String uploadDir = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.galleryCacheDir;
		String photoAttachments[] = post.attachPhotoList.split(",");
		String photoMaxAttachments[] = post.attachPhotoMaxList.split(",");
		// The loop runs over the URL list, so every URL needs an id at the same index in
		// attachPhotoList.
		for (int i = 0; i < photoMaxAttachments.length; i++) {
			// The text after the last underscore is kept, so "photo-5_77" gives "77". That name is
			// used for the download and later for the upload.
			String id = (photoAttachments[i]).replaceAll(".+_", "");
			String url = photoMaxAttachments[i];
			uploadedFileNames.add(id);
			HashMap downloadTask = new HashMap();
			downloadTask.put(DownloadQueue.dirKey, uploadDir);
			downloadTask.put(DownloadQueue.srcKey, url);
			downloadTask.put(DownloadQueue.nameKey, id);
			filesList.add(downloadTask);
		}
		new DownloadQueue(this, filesList);
	}

	@Override
	public void onFilesReady(ArrayList filesList) {
		new WallUploadServerRequest(post, uploadedFileNames);
	}
}
