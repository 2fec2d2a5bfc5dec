/*
 * Shows the message step of the scheduler task wizard as a dialog with no cancel. Text edits go
 * straight into task.messageText. Back returns to the name step and Next goes on to the attach
 * step.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class MessageDialog {
    public static void showMessageDialog(SchedulerTask task) {
        final View messageView = View.inflate(task, R.layout.schedule_task_dialog_message, null);

        AlertDialog messageDialog = new AlertDialog.Builder(task).create();
        // Back key and outside taps do not close it, so the dialog can be left only through its
        // own buttons.
        messageDialog.setCancelable(false);
        messageDialog.setView(messageView);

        EditText messageText = (EditText)messageView.findViewById(R.id.et_schedulerTaskDialogMessage);
        // The watcher keeps task.messageText equal to the field, so the Back and Next listeners
        // never read the EditText.
        messageText.addTextChangedListener(new MessageTextWatcher(task));

        // Обработчик нажатия кнопки "Назад"
        messageView.findViewById(R.id.tv_schedulerTaskDialogMessageBack).setOnClickListener(
                new MessageDialogBackListener(task, messageDialog));

        // Обработчик нажатия кнопки "Далее"
        messageView.findViewById(R.id.tv_schedulerTaskDialogMessageNext).setOnClickListener(
                new MessageDialogNextListener(task, messageDialog));

        // Отображаем сохранённый текст сообщения
        ((EditText)messageView.findViewById(R.id.et_schedulerTaskDialogMessage)).setText(task.messageText);

        // The saved text was set after the watcher was attached, so it is written back into the
        // task unchanged.
        messageDialog.show();
    }
}
