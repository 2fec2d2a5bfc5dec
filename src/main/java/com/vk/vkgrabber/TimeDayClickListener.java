/*
 * Toggles the weekday labels of the time dialog. Each tap flips the matching day string on the
 * task between "1" and "0" and recolours the label, orange for on and grey for off.
 */
package com.vk.vkgrabber;

import android.view.View;
import android.widget.TextView;

/**
 * One instance is shared by all seven day labels, and the clicked view's id picks the day.
 */
final class TimeDayClickListener implements View.OnClickListener {
    private SchedulerTask task;

    TimeDayClickListener(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View v) {
        // Clicks from views with other ids change nothing.
        switch (v.getId()) {
            case R.id.tv_schedulerTaskDialogTimeMon:
                // Only "1" counts as on. Any other value, "0" included, is treated as off, so the
                // tap sets it to "1".
                if (task.dayMon.equals("1")) {
                    task.dayMon = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.dayMon = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            case R.id.tv_schedulerTaskDialogTimeTue:
                if (task.dayTue.equals("1")) {
                    task.dayTue = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.dayTue = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            // The tv_schedulerTaskDialogTimeWeb label controls dayWed.
            case R.id.tv_schedulerTaskDialogTimeWeb:
                if (task.dayWed.equals("1")) {
                    task.dayWed = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.dayWed = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            case R.id.tv_schedulerTaskDialogTimeThu:
                if (task.dayThu.equals("1")) {
                    task.dayThu = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.dayThu = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            case R.id.tv_schedulerTaskDialogTimeFri:
                if (task.dayFri.equals("1")) {
                    task.dayFri = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.dayFri = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            case R.id.tv_schedulerTaskDialogTimeSat:
                if (task.daySat.equals("1")) {
                    task.daySat = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.daySat = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
            // The state is read from the task, not from the label colour, so the colour follows
            // the stored value after each tap.
            case R.id.tv_schedulerTaskDialogTimeSun:
                if (task.daySun.equals("1")) {
                    task.daySun = "0";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorGrey));
                } else {
                    task.daySun = "1";
                    ((TextView)v).setTextColor(task.getResources().getColor(R.color.colorOrange));
                }
                break;
        }
    }
}
