/*
 * Shows the dialog for setting publishing times within a day and provides helpers that check time
 * fields and add times. showDaySetTimeDialog gives the hour and minute fields a shared focus
 * listener and the add button a click listener holding the postponed data and task-count view. It
 * also sets a horizontal list adapter over the same data. checkTimeField and addTimeIfAbsent are
 * package-level static helpers with no state of their own.
 */
package com.vk.vkgrabber;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

@SuppressLint("InflateParams")
@SuppressWarnings("WeakerAccess")
public final class PostponedTimeDialog {

    public static void showDaySetTimeDialog(ManagerPostponed parent, ArrayList postponedData,
            TextView tasksCount)
    {
        View dialogView =
                View.inflate(parent, R.layout.manager_postponed_dialog_day_set_time, null);
        AlertDialog dialog = new AlertDialog.Builder(parent).create();
        dialog.setView(dialogView);

        // The combined time field is disabled, so it cannot be edited directly.
        dialogView.findViewById(R.id.et_managerPostponedDialogDaySetTime).setEnabled(false);

        DaySetTimeFocusListener focusListener = new DaySetTimeFocusListener(parent);
        dialogView.findViewById(R.id.et_managerPostponedDialogDaySetTimeHour)
                .setOnFocusChangeListener(focusListener);
        dialogView.findViewById(R.id.et_managerPostponedDialogDaySetTimeMinute)
                .setOnFocusChangeListener(focusListener);

        dialogView.findViewById(R.id.iv_managerPostponedDialogDaySetTimeAdd).setOnClickListener(
                new DaySetTimeClickListener(parent, dialogView, postponedData, tasksCount));

        RecyclerView times = (RecyclerView) dialogView.findViewById(R.id.rv_managerPostponedDialogDaySetTime);
        times.setLayoutManager(new LinearLayoutManager(parent, LinearLayoutManager.HORIZONTAL, false));
        times.setAdapter(new ManagerPostponedDayAdapter(parent, postponedData, tasksCount));

        dialog.show();
    }

    // Pads the field to two digits and marks it red when the hour or minute is out of range.
    static boolean checkTimeField(EditText field) {
        // An empty field becomes 00, so parseInt below gets text; any non-numeric text would still
        // make parseInt throw NumberFormatException.
        if (field.getText().toString().equals("")) {
            field.setText("00");
        }
        boolean valid;
        // Fields are told apart by view id: an hour must be at most 23 and a minute at most 59,
        // while any other field is valid. The value is padded either way, so 7 in the minute field
        // becomes 07 and passes, while 75 turns red and stays 75.
        switch (field.getId()) {
            case R.id.et_managerPostponedDialogDaySetTimeHour:
                if (Integer.parseInt(field.getText().toString()) > 23) {
                    field.setBackgroundColor(Color.RED);
                    valid = false;
                    break;
                }
                field.setBackgroundColor(Color.TRANSPARENT);
                valid = true;
                break;
            case R.id.et_managerPostponedDialogDaySetTimeMinute:
                if (Integer.parseInt(field.getText().toString()) > 59) {
                    field.setBackgroundColor(Color.RED);
                    valid = false;
                    break;
                }
                field.setBackgroundColor(Color.TRANSPARENT);
                valid = true;
                break;
            default:
                valid = true;
                break;
        }
        field.setText(String.format(Locale.US, "%02d", Integer.parseInt(field.getText().toString())));
        return valid;
    }

    // Adds the time to the sorted list unless it is already there.
    static boolean addTimeIfAbsent(String time, ArrayList<String> times) {
        for (String existing : times) {
            if (time.equals(existing)) {
                // A duplicate returns false and leaves the list unchanged.
                return false;
            }
        }
        times.add(time);
        // Sorting is by string order, which matches time order only for equal-width zero-padded
        // values, e.g. "09:30" before "10:00".
        Collections.sort(times);
        return true;
    }
}
