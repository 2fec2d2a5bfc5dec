/*
 * Builds the time step of the wizard. It covers weekday toggles, hour and minute fields, an
 * interval bar and a publishing window. Listeners are attached first, and then the task's saved
 * values are loaded into the widgets. Because of that order, loading the values runs the watchers
 * and seek bar listeners, which fill in the labels and write the same values back. checkTimeField
 * is shared with the focus listener and with the Next handler.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public final class TimeDialog {
    // Отображение диалога определения времени публикации задачи
    public static void showTimeDialog(SchedulerTask task) {
        View dialogView = View.inflate(task, R.layout.schedule_task_dialog_time, null);

        AlertDialog timeDialog = new AlertDialog.Builder(task).create();
        // The back key and outside taps do not close it, so Back and Next are the only ways out.
        timeDialog.setCancelable(false);
        timeDialog.setView(dialogView);

        View timeInput = dialogView.findViewById(R.id.et_schedulerTaskDialogTime);
        // This field is shown but cannot be edited here.
        timeInput.setEnabled(false);

        // Обработчики нажатия на дни недели
        TimeDayClickListener timeDayClickListener = new TimeDayClickListener(task);
        dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeMon).setOnClickListener(timeDayClickListener);
        dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeTue).setOnClickListener(timeDayClickListener);
        dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeWeb).setOnClickListener(timeDayClickListener);
        dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeThu).setOnClickListener(timeDayClickListener);
        dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeFri).setOnClickListener(timeDayClickListener);
        dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeSat).setOnClickListener(timeDayClickListener);
        dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeSun).setOnClickListener(timeDayClickListener);

        // Обработчики потери фокуса редактирования времени
        TimeFocusListener timeFocusListener = new TimeFocusListener(task);
        // The focus listener clears a field when it gains focus and refills and pads it when it
        // loses focus.
        dialogView.findViewById(R.id.et_schedulerTaskDialogTimeHour).setOnFocusChangeListener(timeFocusListener);
        dialogView.findViewById(R.id.et_schedulerTaskDialogTimeMinute).setOnFocusChangeListener(timeFocusListener);

        // Обработчики ввода часов и минут
        EditText timeHour = ((EditText)dialogView.findViewById(R.id.et_schedulerTaskDialogTimeHour));
        // Each field gets its own watcher, because the watcher uses the id of its input to pick
        // timeHour or timeMinute.
        TimeTextWatcher timeTextWatcher = new TimeTextWatcher(task, timeHour);
        timeHour.addTextChangedListener(timeTextWatcher);
        EditText timeMinute = ((EditText)dialogView.findViewById(R.id.et_schedulerTaskDialogTimeMinute));
        timeTextWatcher = new TimeTextWatcher(task, timeMinute);
        timeMinute.addTextChangedListener(timeTextWatcher);

        // Обработчики настраиваемого времени интервальной публикации и периода публикации
        TextView timeIntervalValue = (TextView)dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeInterval);
        IntervalSeekBarListener intervalSeekBarListener = new IntervalSeekBarListener(task, timeIntervalValue);
        SeekBar timeInterval = (SeekBar)dialogView.findViewById(R.id.sb_schedulerTaskDialogTimeInterval);
        // Each seek bar listener fires on progress set by code as well, so the loading steps below
        // update the labels.
        timeInterval.setOnSeekBarChangeListener(intervalSeekBarListener);
        // One period listener serves both bars, because it branches on the bar id.
        PeriodSeekBarListener periodSeekBarListener = new PeriodSeekBarListener(task);
        ((SeekBar)dialogView.findViewById(R.id.sb_schedulerTaskDialogTimePeriodFrom)).
                setOnSeekBarChangeListener(periodSeekBarListener);
        ((SeekBar)dialogView.findViewById(R.id.sb_schedulerTaskDialogTimePeriodTo)).
                setOnSeekBarChangeListener(periodSeekBarListener);

        // Обработчик нажатия кнопки "Назад"
        dialogView.findViewById(R.id.tv_schedulerTaskDialogDayBack).setOnClickListener(
                new DayDialogBackListener(task, timeDialog));

        // Обработчик нажатия кнопки "Далее"
        dialogView.findViewById(R.id.tv_schedulerTaskDialogDayNext).setOnClickListener(
                new DayDialogNextListener(task, timeDialog, dialogView));

        // Отображаем установленные пользователем настройки дня и времени публикации
        if (task.dayMon.equals("1"))
            ((TextView)dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeMon)).
                    setTextColor(task.getResources().getColor(R.color.colorOrange));
        // Days are checked one by one, so any mix of the seven can be on at once.
        if (task.dayTue.equals("1"))
            ((TextView)dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeTue)).
                    setTextColor(task.getResources().getColor(R.color.colorOrange));
        if (task.dayWed.equals("1"))
            ((TextView)dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeWeb)).
                    setTextColor(task.getResources().getColor(R.color.colorOrange));
        if (task.dayThu.equals("1"))
            ((TextView)dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeThu)).
                    setTextColor(task.getResources().getColor(R.color.colorOrange));
        if (task.dayFri.equals("1"))
            ((TextView)dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeFri)).
                    setTextColor(task.getResources().getColor(R.color.colorOrange));
        if (task.daySat.equals("1"))
            ((TextView)dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeSat)).
                    setTextColor(task.getResources().getColor(R.color.colorOrange));
        if (task.daySun.equals("1"))
            ((TextView)dialogView.findViewById(R.id.tv_schedulerTaskDialogTimeSun)).
                    setTextColor(task.getResources().getColor(R.color.colorOrange));

        ((EditText)dialogView.findViewById(R.id.et_schedulerTaskDialogTimeHour)).setText(task.timeHour);
        ((EditText)dialogView.findViewById(R.id.et_schedulerTaskDialogTimeMinute)).setText(task.timeMinute);
        ((SeekBar)dialogView.findViewById(R.id.sb_schedulerTaskDialogTimeInterval)).
                setProgress(task.timeInterval);
        ((SeekBar)dialogView.findViewById(R.id.sb_schedulerTaskDialogTimePeriodFrom)).
                setProgress(task.periodFrom);
        ((SeekBar)dialogView.findViewById(R.id.sb_schedulerTaskDialogTimePeriodTo)).
                setProgress(task.periodTo);

        // The dialog is shown only after every widget has its listener and value.
        timeDialog.show();
    }

    // Проверка введённого пользователем времени публикации
    static boolean checkTimeField(EditText timeField) {
        // An empty field becomes "00" and passes. Since the field's text changes, its watcher also
        // stores "00" on the task.
        boolean ok = true;

        if (timeField.getText().toString().equals(""))
            timeField.setText("00");

        // Hours above 23 and minutes above 59 fail, and fields with any other id always pass.
        switch (timeField.getId()) {
            case R.id.et_schedulerTaskDialogTimeHour:
                // For example, "24" in the hour field fails and turns the field red.
                if (Integer.parseInt(timeField.getText().toString()) > 23) {
                    ok = false;
                }
                break;
            case R.id.et_schedulerTaskDialogTimeMinute:
                if (Integer.parseInt(timeField.getText().toString()) > 59) {
                    ok = false;
                }
                break;
        }

        // A passing field keeps its background, so the caller clears the red when it needs to.
        if (!ok)
            timeField.setBackgroundColor(Color.RED);

        return ok;
    }
}
