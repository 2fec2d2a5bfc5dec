/*
 * Confirms the photo album picked in the scheduler-task dialog. On click it copies the album title
 * shown in the dialog and the link the user typed onto the SchedulerTask, has the task show the
 * album, announces the choice in a long toast and closes the dialog.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Слушатель нажатия кнопки добавления альбома с фото.
 */
final class AlbumPhotoAddListener implements View.OnClickListener {
    private SchedulerTask task;
    private AlertDialog dialog;
    private View view;

    AlbumPhotoAddListener(SchedulerTask task,
                          AlertDialog dialog,
                          View view) {

        this.task = task;
        this.dialog = dialog;
        this.view = view;

    }

    @Override
    public final void onClick(View v) {
        TextView tv;
        tv = view.findViewById(R.id.tv_schedulerTaskDialogSelectAlbumPhotoName);
        String name = tv.getText().toString();
        EditText et;
        et = view.findViewById(R.id.et_schedulerTaskDialogSelectAlbumPhoto);
        String link = et.getText().toString();
        // The name is whatever AlbumPhotoTitleRequest.onSuccess last wrote into the title view, so
        // it is empty if no lookup has succeeded yet. Both fields are set before showAlbumPhoto is
        // called, so anything it reads from them is already current.
        task.albumPhotoName = name;
        task.albumPhotoSrc = link;
        task.showAlbumPhoto();
        Resources resources = task.getResources();
        String toastText = resources.getString(R.string.schedulerTaskDialogSelectAlbumPhotoAdd) + " \"" + name + "\"";
        Toast toast = Toast.makeText(task, toastText, Toast.LENGTH_LONG);
        toast.show();
        dialog.dismiss();
    }
}
