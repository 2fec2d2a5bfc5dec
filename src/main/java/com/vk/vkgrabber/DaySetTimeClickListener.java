/*
 * Handles the add button of the day time dialog: it reads the hour and minute fields, joins their
 * text with a colon (hour "9" and minute "05" give "9:05") and offers that to the shared times
 * list behind the dialog's RecyclerView. The caller owns the list, and this listener changes it in
 * place, so the adapter is told to refresh after each change. The counter label and the activity's
 * hasUnsavedChanges flag change only when a time is really added.
 */
package com.vk.vkgrabber;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

final class DaySetTimeClickListener implements View.OnClickListener {

    private ManagerPostponed postponed;
    private View view;
    private ArrayList times;
    private TextView countView;

    DaySetTimeClickListener(ManagerPostponed postponed, View view, ArrayList times, TextView countView) {
        this.postponed = postponed;
        this.view = view;
        this.times = times;
        this.countView = countView;
    }

    @Override
    public void onClick(View v) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_managerPostponedDialogDaySetTime);
        EditText etHour = (EditText) view.findViewById(R.id.et_managerPostponedDialogDaySetTimeHour);
        EditText etMinute = (EditText) view.findViewById(R.id.et_managerPostponedDialogDaySetTimeMinute);
        // The list holds at most 50 entries; at 50 or more the fields are not read and only the
        // count error toast is shown.
        if (times.size() < 50) {
            // Both fields must pass checkTimeField; if either one fails, nothing is added and the
            // format error toast appears.
            if (PostponedTimeDialog.checkTimeField(etHour) && PostponedTimeDialog.checkTimeField(etMinute)) {
                String time = etHour.getText().toString() + ":" + etMinute.getText().toString();
                // addTimeIfAbsent returns false when the time is not added, and then the list,
                // counter and unsaved flag stay as they were.
                if (PostponedTimeDialog.addTimeIfAbsent(time, times)) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                    // Scrolls to the final position so the end of the list is visible; with 3
                    // times this is position 2.
                    recyclerView.scrollToPosition(times.size() - 1);
                    // The label is the localized prefix, a space and the new size, e.g. the prefix
                    // followed by " 4".
                    countView.setText(postponed.getResources().getString(R.string.tv_managerPostponedDayPosts) + " " + times.size());
                    postponed.hasUnsavedChanges = true;
                }
            } else {
                Toast.makeText(postponed, R.string.managerPostponedDialogDaySetTimeErr, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(postponed, R.string.managerPostponedDialogDaySetTimeCountErr, Toast.LENGTH_SHORT).show();
        }
    }
}
