/*
 * Shows scheduled tasks, each a map of string fields, and handles two row actions. Binding fills
 * the title, an optional description, seven weekday labels, the time and an optional interval
 * block. The numbers in the interval block are scaled by two ints obtained on each bind. Clicks
 * arrive from the enable checkbox and the menu icon, both tagged with the task's _id. The checkbox
 * writes taskEnabled back to a table per account and group and may start ServiceScheduler. The
 * menu opens a dialog whose remove and edit buttons are handled by SchedulerRemoveListener and
 * SchedulerEditListener.
 */
package com.vk.vkgrabber;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class SchedulerAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Package-visible so SchedulerEditListener and SchedulerRemoveListener can reach the activity,
     * its groupId and its taskRecycler.
     */
    Scheduler scheduler;
    /**
     * Each element is a HashMap of String values. SchedulerRemoveListener removes rows from this
     * list directly.
     */
    ArrayList tasks;
    /**
     * The text colors of a day label before any highlighting, captured once from the first holder
     * created. Null until then.
     */
    private ColorStateList dayDefaultColors;

    public SchedulerAdapter(Scheduler parentActivity, ArrayList taskList) {
        scheduler = parentActivity;
        tasks = taskList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scheduler_row, parent, false);
        SchedulerHolder newHolder = new SchedulerHolder(this, rowView);
        if (dayDefaultColors == null) {
            // Captured before any bind can tint the label orange, so it holds the layout's own
            // colors.
            dayDefaultColors = newHolder.mondayText.getTextColors();
        }
        return newHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SchedulerHolder taskHolder = (SchedulerHolder) holder;

        // Fetched on every bind. randFactorMin multiplies the stored interval and period values.
        // randFactorHour divides the scaled period into the two clock fields.
        int randFactorMin = android.support.a.a.a.parseSignatureDigit(23, 25);
        int randFactorHour = android.support.a.a.a.parseSignatureDigit(43, 45);

        taskHolder.titleText.setText((String) ((HashMap) tasks.get(position)).get("taskName"));
        // taskDesc must be non-null. An empty description hides the view with GONE, so it takes no
        // space.
        if (!((String) ((HashMap) tasks.get(position)).get("taskDesc")).isEmpty()) {
            taskHolder.descText.setVisibility(View.VISIBLE);
            taskHolder.descText.setText((String) ((HashMap) tasks.get(position)).get("taskDesc"));
        } else {
            taskHolder.descText.setVisibility(View.GONE);
        }

        boolean isTaskByDays = false;
        // All seven labels are reset first because a recycled holder may still carry orange from
        // an earlier task. Then each day flagged "1" is recolored.
        taskHolder.mondayText.setTextColor(dayDefaultColors);
        taskHolder.tuesdayText.setTextColor(dayDefaultColors);
        taskHolder.wednesdayText.setTextColor(dayDefaultColors);
        taskHolder.thursdayText.setTextColor(dayDefaultColors);
        taskHolder.fridayText.setTextColor(dayDefaultColors);
        taskHolder.saturdayText.setTextColor(dayDefaultColors);
        taskHolder.sundayText.setTextColor(dayDefaultColors);
        boolean taskInMonday = ((String) ((HashMap) tasks.get(position)).get("dayMon")).equals("1");
        if (taskInMonday) {
            isTaskByDays = true;

            taskHolder.mondayText.setTextColor(scheduler.getResources().getColor(R.color.colorOrange));
        }
        boolean taskInTuesday = ((String) ((HashMap) tasks.get(position)).get("dayTue")).equals("1");
        if (taskInTuesday) {
            isTaskByDays = true;

            taskHolder.tuesdayText.setTextColor(scheduler.getResources().getColor(R.color.colorOrange));
        }
        boolean taskInWednesday = ((String) ((HashMap) tasks.get(position)).get("dayWed")).equals("1");
        if (taskInWednesday) {
            isTaskByDays = true;

            taskHolder.wednesdayText.setTextColor(scheduler.getResources().getColor(R.color.colorOrange));
        }
        boolean taskInThursday = ((String) ((HashMap) tasks.get(position)).get("dayThu")).equals("1");
        if (taskInThursday) {
            isTaskByDays = true;

            taskHolder.thursdayText.setTextColor(scheduler.getResources().getColor(R.color.colorOrange));
        }
        boolean taskInFriday = ((String) ((HashMap) tasks.get(position)).get("dayFri")).equals("1");
        if (taskInFriday) {
            isTaskByDays = true;

            taskHolder.fridayText.setTextColor(scheduler.getResources().getColor(R.color.colorOrange));
        }
        boolean taskInSaturday = ((String) ((HashMap) tasks.get(position)).get("daySat")).equals("1");
        if (taskInSaturday) {
            isTaskByDays = true;

            taskHolder.saturdayText.setTextColor(scheduler.getResources().getColor(R.color.colorOrange));
        }
        boolean taskInSunday = ((String) ((HashMap) tasks.get(position)).get("daySun")).equals("1");
        if (taskInSunday) {
            isTaskByDays = true;

            taskHolder.sundayText.setTextColor(scheduler.getResources().getColor(R.color.colorOrange));
        }

        // The weekday row is shown only when at least one day is flagged.
        if (isTaskByDays) {
            taskHolder.timeDayContainer.setVisibility(View.VISIBLE);
        } else {
            taskHolder.timeDayContainer.setVisibility(View.GONE);
        }

        taskHolder.hourText.setText((String) ((HashMap) tasks.get(position)).get("timeHour"));
        taskHolder.minuteText.setText((String) ((HashMap) tasks.get(position)).get("timeMinute"));

        // timeInterval must parse as an int. Zero or less hides the whole interval block and skips
        // the period fields.
        int taskInterval = Integer.parseInt((String) ((HashMap) tasks.get(position)).get("timeInterval"));
        if (taskInterval > 0) {
            String intervalText = String.valueOf(taskInterval * randFactorMin);
            // Keeps the label text up to its first colon and replaces everything after it, so
            // repeated binds on a recycled holder do not pile up text. If the current text has no
            // colon, nothing is replaced.
            String taskIntervalText = taskHolder.intervalText.getText().toString().replaceAll(":.*", ": " + intervalText + " \u043c\u0438\u043d");
            taskHolder.intervalText.setText(taskIntervalText);

            // The start value is stored as a count of randFactorMin units. After scaling it is
            // split into whole randFactorHour units and the remainder, each zero-padded to two
            // digits.
            int intervalPeriodFrom = Integer.parseInt((String) ((HashMap) tasks.get(position)).get("timePeriodFrom"));
            intervalPeriodFrom = intervalPeriodFrom * randFactorMin;

            String hoursFrom = String.format(Locale.US, "%02d", intervalPeriodFrom / randFactorHour);
            String minutesFrom = String.format(Locale.US, "%02d", intervalPeriodFrom % randFactorHour);
            String periodFrom = hoursFrom + ":" + minutesFrom;
            taskHolder.periodFromText.setText("с " + periodFrom);

            int intervalPeriodTo = Integer.parseInt((String) ((HashMap) tasks.get(position)).get("timePeriodTo"));
            // One extra unit is added so the end shows the close of the last slot. For example, a
            // stored 5 becomes 6 × randFactorMin before the same split.
            intervalPeriodTo = intervalPeriodTo * randFactorMin + randFactorMin;

            String hoursTo = String.format(Locale.US, "%02d", intervalPeriodTo / randFactorHour);
            String minutesTo = String.format(Locale.US, "%02d", intervalPeriodTo % randFactorHour);
            String periodTo = hoursTo + ":" + minutesTo;
            taskHolder.periodToText.setText("по " + periodTo);

            taskHolder.intervalContainer.setVisibility(View.VISIBLE);
        } else {
            taskHolder.intervalContainer.setVisibility(View.GONE);
        }

        boolean isTaskEnabled = ((String) ((HashMap) tasks.get(position)).get("taskEnabled")).equals("1");
        // Both the checkbox and the menu icon carry the task's _id, which onClick uses to find the
        // task.
        taskHolder.checkBox.setChecked(isTaskEnabled);
        taskHolder.checkBox.setTag(((HashMap) tasks.get(position)).get("_id"));

        taskHolder.menuIcon.setTag(((HashMap) tasks.get(position)).get("_id"));
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    @Override
    public void onClick(View v) {
        // The row index is found by matching _id against each map. Only the menu branch uses it.
        int rowPosition = 0;
        String taskId = (String) v.getTag();
        for (int i = 0; i < tasks.size(); i ++) {
            if(taskId.equals(((HashMap) tasks.get(i)).get("_id"))){
                rowPosition = i;
                break;
            }
        }

        switch (v.getId()) {
            case R.id.cb_scheduler:
                // When hasSession() is false, the dialog is shown and the box is forced back to
                // unchecked, because the click had already toggled it.
                if (android.support.a.a.a.hasSession()) {
                    boolean taskState = ((CheckBox) v).isChecked();
                    TaskDatabase taskDB = new TaskDatabase(scheduler);
                    String userId = AccountPrefs.getAccountId(scheduler);
                    String groupId = scheduler.groupId;
                    String taskEnabled = taskState ? "1" : "0";
                    // The table name joins the account id and the group id, so each account and
                    // group pair has its own task table. Only the row with this _id is updated.
                    SQLiteDatabase db = taskDB.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("taskEnabled", taskEnabled);
                    db.update("task" + userId + "_" + groupId, values, "_id = ?", new String[]{taskId});
                    taskDB.close();

                    // Enabling starts ServiceScheduler. Disabling only writes the flag and starts
                    // nothing.
                    if (taskState) {
                        scheduler.startService(new Intent(scheduler, ServiceScheduler.class));
                    }
                } else {
                    NeedProDialog.show(scheduler, "needProSchedulerTask");
                    ((CheckBox) v).setChecked(false);
                }

                break;
            case R.id.iv_schedulerMenu:
                // rowPosition supplies the task name for the message. It is also handed to the
                // remove listener, which uses it as the index to delete.
                String taskName = (String) ((HashMap) tasks.get(rowPosition)).get("taskName");

                AlertDialog.Builder schedulerDialog = new AlertDialog.Builder(scheduler);
                schedulerDialog.setTitle(R.string.schedulerDialogMenuTitle);
                String dialogBodyText = scheduler.getResources().getString(R.string.schedulerDialogMenuMessage)+"\n\""+taskName+"\"";
                schedulerDialog.setMessage(dialogBodyText);
                // The negative button removes and the positive button edits. Each listener
                // captures the task id at this moment.
                schedulerDialog.setNegativeButton(R.string.schedulerDialogMenuRemove, new SchedulerRemoveListener(this, taskId, rowPosition));
                schedulerDialog.setPositiveButton(R.string.schedulerDialogMenuEdit, new SchedulerEditListener(this, taskId));
                schedulerDialog.create().show();
                break;
        }
    }
}
