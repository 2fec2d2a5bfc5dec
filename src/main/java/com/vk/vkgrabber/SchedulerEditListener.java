/*
 * Handles the edit button of the task menu dialog by opening SchedulerTask for one task. The
 * intent carries the group id, modeInfo as the mode and the task id. The dialog and button
 * arguments are ignored.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;
import android.content.Intent;

final class SchedulerEditListener implements DialogInterface.OnClickListener{
    private SchedulerAdapter adapter;
    private String taskId;

    SchedulerEditListener(SchedulerAdapter taskAdapter, String taskId) {
        this.adapter = taskAdapter;
        this.taskId = taskId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent addTaskActivity = new Intent(adapter.scheduler, SchedulerTask.class);
        addTaskActivity.putExtra(GroupsAdminFragment.groupIdKey, adapter.scheduler.groupId);
        addTaskActivity.putExtra(SchedulerTask.modeExtra, SchedulerTask.modeInfo);
        addTaskActivity.putExtra(SchedulerTask.taskIdExtra, taskId);
        // Started for a result with Scheduler.editTaskRequestCode, so the Scheduler can react when the task
        // screen returns.
        adapter.scheduler.startActivityForResult(addTaskActivity, Scheduler.editTaskRequestCode);
    }
}
