/*
 * Back button of the attach dialog: it closes that dialog and reopens the message dialog for the
 * same task activity.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;

final class AttachBackListener implements View.OnClickListener {

	private SchedulerTask activity;
	private AlertDialog dialog;

	AttachBackListener(SchedulerTask activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		MessageDialog.showMessageDialog(activity);
	}
}
