/*
 * Shows the first wizard step, where the task name and description are entered. The dialog can't
 * be cancelled and fills its fields from the task. Close ends the activity, and Next passes the
 * view to its listener so it can read both fields.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class NameDialog {
    // Отображение диалога ввода названия и описания задачи
    public static void showNameDialog(SchedulerTask task) {
        View nameView = View.inflate(task, R.layout.schedule_task_dialog_name, null);

        AlertDialog nameDialog = new AlertDialog.Builder(task).create();
        nameDialog.setCancelable(false);
        nameDialog.setView(nameView);

        // Обработчик нажатия кнопки "Закрыть"
        nameView.findViewById(R.id.tv_schedulerTaskDialogTitleClose).setOnClickListener(
                new NameDialogCloseListener(task, nameDialog));

        // Обработчик нажатия кнопки "Далее"
        nameView.findViewById(R.id.tv_schedulerTaskDialogTitleNext).setOnClickListener(
                new NameDialogNextListener(task, nameDialog, nameView));

        // Nothing watches these fields, so edits reach the task only when Next is accepted.
        EditText nameInput = (EditText)nameView.findViewById(R.id.et_schedulerTaskDialogName);
        EditText descInput = (EditText)nameView.findViewById(R.id.et_schedulerTaskDialogDesc);
        nameInput.setText(task.taskName);
        descInput.setText(task.taskDesc);

        nameDialog.show();
    }
}
