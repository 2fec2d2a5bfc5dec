/*
 * Handles taps on the attachment options of a scheduler task, as long as the task holds fewer than
 * ten attachments. Gallery, video, document and poll options start pickers with the task's group
 * id and a request code; the task activity receives the result. The album photo and album video
 * options instead open small input dialogs, each wired to its own text watcher and add listener.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class AttachOptionListener implements View.OnClickListener {

	private SchedulerTask activity;

	AttachOptionListener(SchedulerTask activity) {

		this.activity = activity;
	}

	@Override
	public void onClick(View v) {

		// Attachments are capped at ten. With attachCount at 9 a picker still opens; at 10 every
		// option only shows the error toast.
		if (activity.attachCount < 10) {

			switch (v.getId()) {

				case R.id.tv_schedulerTaskDialogAttachAccountPhotos:

					Intent accountIntent = new Intent(activity, VKGalleryAlbums.class);
					accountIntent.putExtra(GroupsAdminFragment.groupIdKey, activity.groupId);
					// Account and group photos use the same request code 1 and open the same
					// albums screen, told apart only by the type extra.
					accountIntent.putExtra(VKGalleryAlbums.typeKey, VKGalleryAlbums.accountKey);
					activity.startActivityForResult(accountIntent, 1);

					break;

				case R.id.tv_schedulerTaskDialogAttachGroupsPhotos:

					Intent groupIntent = new Intent(activity, VKGalleryAlbums.class);
					groupIntent.putExtra(GroupsAdminFragment.groupIdKey, activity.groupId);
					groupIntent.putExtra(VKGalleryAlbums.typeKey, VKGalleryAlbums.groupKey);
					activity.startActivityForResult(groupIntent, 1);

					break;

				case R.id.tv_schedulerTaskDialogAttachVideo:

					Intent videoIntent = new Intent(activity, VKGalleryVideo.class);
					videoIntent.putExtra(GroupsAdminFragment.groupIdKey, activity.groupId);
					// Request codes differ by kind (11 for video, 21 for documents, 31 for polls),
					// so the task activity can tell the results apart.
					activity.startActivityForResult(videoIntent, 11);

					break;

				case R.id.tv_schedulerTaskDialogAttachAlbumPhoto:

					// Album attachments are entered in a dialog rather than a picker. The watcher
					// reacts to the typed album input, and the add listener receives this dialog
					// so it can close it.
					View photoView = View.inflate(activity, R.layout.schedule_task_dialog_select_album_photo, null);
					AlertDialog photoDialog = new AlertDialog.Builder(activity).create();

					// устанавливаем все параметры диалога
					photoDialog.setView(photoView);

					// добавляем слушатели для элементов
					((EditText) photoView.findViewById(R.id.et_schedulerTaskDialogSelectAlbumPhoto)).addTextChangedListener(new AlbumPhotoTextWatcher(activity, photoView));
					photoView.findViewById(R.id.tv_schedulerTaskDialogSelectAlbumPhotoAdd).setOnClickListener(new AlbumPhotoAddListener(activity, photoDialog, photoView));

					// показываем диалог
					photoDialog.show();

					break;

				case R.id.tv_schedulerTaskDialogAttachAlbumVideo:

					View videoView = View.inflate(activity, R.layout.schedule_task_dialog_select_album_video, null);
					AlertDialog videoDialog = new AlertDialog.Builder(activity).create();

					// устанавливаем все параметры диалога
					videoDialog.setView(videoView);

					// добавляем слушатели для элементов
					((EditText) videoView.findViewById(R.id.et_schedulerTaskDialogSelectAlbumVideo)).addTextChangedListener(new AlbumVideoTextWatcher(activity, videoView));
					videoView.findViewById(R.id.tv_schedulerTaskDialogSelectAlbumVideoAdd).setOnClickListener(new AlbumVideoAddListener(activity, videoDialog, videoView));

					// показываем диалог
					videoDialog.show();

					break;

				case R.id.tv_schedulerTaskDialogAttachDocuments:

					Intent docIntent = new Intent(activity, VKGalleryDoc.class);
					docIntent.putExtra(GroupsAdminFragment.groupIdKey, activity.groupId);
					activity.startActivityForResult(docIntent, 21);

					break;

				case R.id.tv_schedulerTaskDialogAttachPoll:

					Intent pollIntent = new Intent(activity, SchedulerTaskPollCreate.class);
					pollIntent.putExtra(GroupsAdminFragment.groupIdKey, activity.groupId);
					activity.startActivityForResult(pollIntent, 31);

					break;
			}
		} else
			Toast.makeText(activity, R.string.schedulerTaskDialogAttachErr, Toast.LENGTH_SHORT).show();
	}
}
