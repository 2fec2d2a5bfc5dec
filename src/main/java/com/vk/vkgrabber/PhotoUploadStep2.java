/*
 * First step of re-uploading a repost's photos. It downloads each photo into the gallery cache
 * through DownloadQueue. When the files are ready, it passes the attachment string and photo list
 * on to UploadServerRequest, which fetches an upload server.
 */
package com.vk.vkgrabber;

import java.util.ArrayList;
import java.util.HashMap;

final class PhotoUploadStep2 implements DownloadListener {
	private String attachments;
	private ArrayList photos;
	private RepostSender sender;

	PhotoUploadStep2(RepostSender sender, String attachments, ArrayList photos){

		this.sender = sender;
		this.attachments = attachments;
		this.photos = photos;

		ArrayList<HashMap> downloads = new ArrayList<>();

		String path = VKGrabber.appDirPath + VKGrabber.cacheDirName + VKGrabber.galleryCacheDir;
		// Each photo is saved under its photo id as the file name, so photos sharing an id map to
		// the same cached file.
		for(int i = 0; i < photos.size(); i++) {
			HashMap<String, String> photo = (HashMap<String, String>) photos.get(i);
			String url = photo.get(AttachmentParser.photoSrc);
			HashMap<String, String> download = new HashMap<>();
			download.put(DownloadQueue.dirKey, path);
			download.put(DownloadQueue.srcKey, url);
			download.put(DownloadQueue.nameKey, photo.get(AttachmentParser.photoId));
			downloads.add(download);
		}
		// Without downloads there is nothing to upload, so the message is sent with the existing
		// attachments only.
		if(!downloads.isEmpty())
			new DownloadQueue(this, downloads);
		else
			new MessageSender(sender, attachments);
	}

	@Override
	final public void onFilesReady(ArrayList files) {
		new UploadServerRequest(this.sender, this.attachments, this.photos);
	}

}
