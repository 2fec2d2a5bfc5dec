package com.vk.vkgrabber;

import android.view.View;
import android.widget.TextView;

/**
 * Toggles one weekday flag per click between "1" and "0" and colours the label orange when on,
 * grey when off.
 */
final class TimeDayClickListener implements View.OnClickListener {
    private SchedulerTask task;

    TimeDayClickListener(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_schedulerTaskDialogTimeMon:
                // Any value other than "1" counts as off, so the first click on such a day sets it
                // to "1".
                if (task.mondayFlag.equals("1")) {
                    task.mondayFlag = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.mondayFlag = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            case R.id.tv_schedulerTaskDialogTimeTue:
                if (task.tuesdayFlag.equals("1")) {
                    task.tuesdayFlag = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.tuesdayFlag = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            // The Wednesday id is spelled "Web" in the layout; it must match the id used in
            // TimeDialog.
            case R.id.tv_schedulerTaskDialogTimeWeb:
                if (task.wednesdayFlag.equals("1")) {
                    task.wednesdayFlag = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.wednesdayFlag = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            case R.id.tv_schedulerTaskDialogTimeThu:
                if (task.thursdayFlag.equals("1")) {
                    task.thursdayFlag = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.thursdayFlag = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            case R.id.tv_schedulerTaskDialogTimeFri:
                if (task.fridayFlag.equals("1")) {
                    task.fridayFlag = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.fridayFlag = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            case R.id.tv_schedulerTaskDialogTimeSat:
                if (task.saturdayFlag.equals("1")) {
                    task.saturdayFlag = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.saturdayFlag = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            case R.id.tv_schedulerTaskDialogTimeSun:
                if (task.sundayFlag.equals("1")) {
                    task.sundayFlag = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.sundayFlag = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
        }
    }
}
