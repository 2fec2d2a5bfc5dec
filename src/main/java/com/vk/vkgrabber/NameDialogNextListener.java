/*
 * Validates the name step and moves on to the message step.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class NameDialogNextListener implements View.OnClickListener {
    private SchedulerTask task;
    private AlertDialog dialog;
    private View view;

    NameDialogNextListener(SchedulerTask task, AlertDialog dialog, View view) {
        this.task = task;
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        EditText nameInput = (EditText)view.findViewById(R.id.et_schedulerTaskDialogName);
        EditText descInput = (EditText)view.findViewById(R.id.et_schedulerTaskDialogDesc);

        // The name must contain at least one non-whitespace character. For example, "  " shows the
        // error toast and keeps the dialog open.
        if (!nameInput.getText().toString().replaceAll("\\s", "").isEmpty()) {
            // The name is saved as typed, whitespace included. The description can be empty.
            task.taskName = nameInput.getText().toString();
            task.taskDesc = descInput.getText().toString();
            task.showTaskName();
            // The next dialog is shown before this one is dismissed.
            MessageDialog.showMessageDialog(task);
            dialog.dismiss();
        } else
            Toast.makeText(task, R.string.schedulerTaskDialogTitleErr, Toast.LENGTH_SHORT).show();
    }
}
