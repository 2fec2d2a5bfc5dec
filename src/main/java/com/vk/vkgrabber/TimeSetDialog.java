/*
 * Builds the set-time dialog for one weekday's schedule and supplies the shared helpers its
 * listeners use. showSetTimeDialog wires TimeFieldFocusListener to the hour and minute fields and
 * TimeSetClickListener to the add and clear buttons, both tied to the main PostponedPublishDialog.
 * validateHourOrMinute checks and pads a field, and addTimeIfAbsent keeps a list sorted and free
 * of duplicates.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class TimeSetDialog {

    /**
     * Adds time only if no equal string is listed, then sorts; zero-padded "HH:mm" strings sort in
     * clock order, so adding "08:30" to 09:00 and 18:00 puts it first. A duplicate returns false
     * and leaves the list unchanged.
     */
    static boolean addTimeIfAbsent(String time, ArrayList times) {
        // Если проверяемое время существует, значение переменной = false
        boolean timeIsUnique = true;

        for (Object listedTime : times) {
            if (time.equals((String) listedTime)) {
                timeIsUnique = false;
                break;
            }
        }

        if (timeIsUnique) {
            times.add(time);
            Collections.sort(times);
        }

        return timeIsUnique;
    }

    /**
     * Fills an empty field with 00, checks the hour field against 23 and the minute field against
     * 59, and paints it red or transparent; any other field id passes. The value is always
     * re-padded, so "7" becomes "07".
     */
    static boolean validateHourOrMinute(EditText hourOrMinuteEdit) {
        boolean valid = true;

        if (hourOrMinuteEdit.getText().toString().equals("")) {
            hourOrMinuteEdit.setText("00");
        }

        switch (hourOrMinuteEdit.getId()) {
            case R.id.et_dialogPostponedPublishSetTimeHour:
                if (Integer.parseInt(hourOrMinuteEdit.getText().toString()) > 23) {
                    valid = false;
                    hourOrMinuteEdit.setBackgroundColor(Color.RED);
                } else {
                    hourOrMinuteEdit.setBackgroundColor(Color.TRANSPARENT);
                }
                break;
            case R.id.et_dialogPostponedPublishSetTimeMinute:
                if (Integer.parseInt(hourOrMinuteEdit.getText().toString()) > 59) {
                    valid = false;
                    hourOrMinuteEdit.setBackgroundColor(Color.RED);
                } else {
                    hourOrMinuteEdit.setBackgroundColor(Color.TRANSPARENT);
                }
                break;
        }

        hourOrMinuteEdit.setText(String.format(Locale.US, "%02d", Integer.parseInt(hourOrMinuteEdit.getText().toString())));

        return valid;
    }

    /**
     * Each call inflates a new dialog bound to the given main dialog, so the weekday edited is the
     * one selected there when the dialog opens.
     */
    public static void showSetTimeDialog(Context context, PostponedPublishDialog dialog) {
        View dialogView = View.inflate(context, R.layout.dialog_postponed_publish_set_time, null);
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setView(dialogView);

        dialogView.findViewById(R.id.et_dialogPostponedPublishSetTime).setEnabled(false);

        // One focus listener and one click listener are shared by both fields and both buttons,
        // telling them apart by view id.
        TimeFieldFocusListener fieldFocusListener = new TimeFieldFocusListener(context);
        dialogView.findViewById(R.id.et_dialogPostponedPublishSetTimeHour).setOnFocusChangeListener(fieldFocusListener);
        dialogView.findViewById(R.id.et_dialogPostponedPublishSetTimeMinute).setOnFocusChangeListener(fieldFocusListener);

        TimeSetClickListener buttonClickListener = new TimeSetClickListener(context, dialogView, dialog);
        dialogView.findViewById(R.id.iv_dialogPostponedPublishSetTimeClear).setOnClickListener(buttonClickListener);
        dialogView.findViewById(R.id.iv_dialogPostponedPublishSetTimeAdd).setOnClickListener(buttonClickListener);

        RecyclerView customTimeList = (RecyclerView) dialogView.findViewById(R.id.rv_dialogPostponedPublishSetTime);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        customTimeList.setLayoutManager(layoutManager);

        // The time list adapter is given the main dialog, the owner of the weekday lists.
        customTimeList.setAdapter(new PublishTimeAdapter(context, dialog));

        alertDialog.show();
    }
}
