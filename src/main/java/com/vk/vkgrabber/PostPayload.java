/*
 * Carries one scheduled post's state through the posting steps and starts the first step from its
 * own constructor. Each step receives this same object, appends to its attachment strings and
 * hands it on. WallPostRequest finally joins those strings into one attachments value.
 */
package com.vk.vkgrabber;

import java.util.HashMap;

final class PostPayload {

	final ServiceScheduler service;
	String accountId;
	String groupId;
	HashMap settings;
	String message;
	/**
	 * attachPhotoList holds comma-separated photo ids and attachPhotoMaxList the matching
	 * full-size URLs. Both are used to download photos and upload them again to the target group.
	 */
	String attachPhotoList;
	String attachPhotoMaxList;
	String videoAttachments;
	String docAttachments;
	/**
	 * These two start as empty strings, so appending to them and joining them later never adds the
	 * text "null".
	 */
	String photoAttachments;
	String pollAttachment;
	boolean hasDelay;

	PostPayload(ServiceScheduler service, String accountId, String groupId, HashMap settings, boolean hasDelay) {
		this.service = service;
		photoAttachments = "";
		pollAttachment = "";
		this.accountId = accountId;
		this.groupId = groupId;
		this.settings = settings;
		this.hasDelay = hasDelay;
		// The settings must hold each of these keys as a String. albumPhotoSrc and albumVideoSrc
		// are dereferenced right below.
		message = (String) settings.get("message");
		attachPhotoList = (String) settings.get("attachPhoto");
		attachPhotoMaxList = (String) settings.get("attachPhotoMax");
		videoAttachments = (String) settings.get("attachVideo");
		docAttachments = (String) settings.get("attachDoc");
		String albumPhotoSrc = (String) settings.get("albumPhotoSrc");
		String albumVideoSrc = (String) settings.get("albumVideoSrc");
		// Album sources take priority, and AlbumMediaLoader itself moves on to the photo or poll
		// step. Each return makes sure only one chain is started.
		if (!albumPhotoSrc.isEmpty() || !albumVideoSrc.isEmpty()) {
			new AlbumMediaLoader(this, albumPhotoSrc, albumVideoSrc);
			return;
		}
		if (!attachPhotoMaxList.isEmpty()) {
			new AttachmentPhotoUploader(this);
			return;
		}
		new PollUploader(this);
	}
}
