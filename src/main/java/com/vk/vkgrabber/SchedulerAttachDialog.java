/*
 * Builds and shows the attachment step of a scheduler task's dialog. Seven option views share one
 * AttachOptionListener, which dispatches by view id. Back returns to the message dialog, and next
 * hands over to MessageDialogOkListener.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

public final class SchedulerAttachDialog {

	public static void show(SchedulerTask activity) {

		View v = View.inflate(activity, R.layout.schedule_task_dialog_attach, null);
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		// The dialog is not cancelable, so it closes only through its own controls, not by the
		// back key or an outside touch.
		dialog.setCancelable(false);
		dialog.setView(v);

		// One instance serves all seven options, so the ids here must match its switch cases.
		AttachOptionListener listener = new AttachOptionListener(activity);

		// устанавливаем все слушатели
		v.findViewById(R.id.tv_schedulerTaskDialogAttachAccountPhotos).setOnClickListener(listener);
		v.findViewById(R.id.tv_schedulerTaskDialogAttachGroupsPhotos).setOnClickListener(listener);
		v.findViewById(R.id.tv_schedulerTaskDialogAttachVideo).setOnClickListener(listener);
		v.findViewById(R.id.tv_schedulerTaskDialogAttachAlbumPhoto).setOnClickListener(listener);
		v.findViewById(R.id.tv_schedulerTaskDialogAttachAlbumVideo).setOnClickListener(listener);
		v.findViewById(R.id.tv_schedulerTaskDialogAttachDocuments).setOnClickListener(listener);
		v.findViewById(R.id.tv_schedulerTaskDialogAttachPoll).setOnClickListener(listener);

		// по нажатию команды "назад"
		v.findViewById(R.id.tv_schedulerTaskDialogAttachBack).setOnClickListener(new AttachBackListener(activity, dialog));
		// по нажатию команды "вперед"
		v.findViewById(R.id.tv_schedulerTaskDialogAttachNext).setOnClickListener(new MessageDialogOkListener(activity, dialog));

		// показываем диалог
		dialog.show();
	}

}
