package com.vk.vkgrabber;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Copies each edit of one time field into timeHour or timeMinute on the task, chosen by the
 * field's id.
 */
final class TimeTextWatcher implements TextWatcher {
    private SchedulerTask task;
    private EditText input;

    TimeTextWatcher(SchedulerTask task, EditText input) {
        this.task = task;
        this.input = input;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable s) {
        switch (input.getId()) {
            case R.id.et_schedulerTaskDialogTimeHour:
                // Also records the blank value and the padded value set by TimeFocusListener.
                task.timeHour = s.toString();
                break;
            case R.id.et_schedulerTaskDialogTimeMinute:
                task.timeMinute = s.toString();
                break;
        }
    }
}
