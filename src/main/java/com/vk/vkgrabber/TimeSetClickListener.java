/*
 * Handles the add and clear buttons of the set-time dialog, working directly on the weekday list
 * returned by the main dialog's currentTimes(). Adding checks the count limit and the hour and
 * minute fields, inserts the time in sorted order, then saves all lists and makes the main dialog
 * recompute its proposed time. Clearing asks for confirmation and leaves the work to
 * ClearConfirmListener, which reads this object's dialog and context.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

final class TimeSetClickListener implements View.OnClickListener {
    /**
     * Package-visible so ClearConfirmListener can reach the main dialog and the context.
     */
    PostponedPublishDialog dialog;
    Context context;
    /**
     * Root view of the set-time dialog, searched for the list and fields on each click.
     */
    private View view;

    TimeSetClickListener(Context context, View view, PostponedPublishDialog dialog) {
        this.context = context;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_dialogPostponedPublishSetTimeAdd: // Добавить время
                RecyclerView timeList = (RecyclerView) view.findViewById(R.id.rv_dialogPostponedPublishSetTime);
                EditText timeEdit = (EditText) view.findViewById(R.id.et_dialogPostponedPublishSetTime);
                EditText hourEdit = (EditText) view.findViewById(R.id.et_dialogPostponedPublishSetTimeHour);
                EditText minuteEdit = (EditText) view.findViewById(R.id.et_dialogPostponedPublishSetTimeMinute);

                // Если времён меньше 50
                if (dialog.currentTimes().size() < 50) {
                    // Если часы и минуты корректны
                    if (TimeSetDialog.validateHourOrMinute(hourEdit)
                                && TimeSetDialog.validateHourOrMinute(minuteEdit)) {
                        // И этого времени в текущем списке нет
                        if (TimeSetDialog.addTimeIfAbsent(hourEdit.getText().toString() + ":" + minuteEdit.getText().toString(), dialog.currentTimes())) {
                            timeList.getAdapter().notifyDataSetChanged(); // Обновить список
                            timeList.scrollToPosition(dialog.currentTimes().size() - 1); // Прокрутить к последнему элементу
                            // Every successful addition is stored at once, and the main dialog
                            // recomputes its proposed time from the updated list.
                            new PublishTimeSaver(context).saveTimes(AccountPrefs.getAccountId(context), dialog); // Сохранить его (список)
                            dialog.refreshTimes(); // Обновить основной список времени публикации
                            timeEdit.requestFocus(); // Получил фокус
                        }
                    } else {
                        Toast.makeText(context, R.string.dialogPostponedPublishSetTimeErr, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.dialogPostponedPublishSetTimeCountErr, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_dialogPostponedPublishSetTimeClear: // Удалить все времена
                // An empty list opens no confirmation; the actual clearing happens in
                // ClearConfirmListener once the user confirms.
                if (!dialog.currentTimes().isEmpty()) {
                    RecyclerView timeList1 = (RecyclerView) view.findViewById(R.id.rv_dialogPostponedPublishSetTime);

                    // Диалог удаления всех времени
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.dialogPostponedPublishSetTimeClearMessage);
                    builder.setPositiveButton(R.string.dialogPostponedPublishSetTimeClear, new ClearConfirmListener(this, timeList1));

                    builder.show();
                }
                break;
            default:
                break;
        }
    }
}
