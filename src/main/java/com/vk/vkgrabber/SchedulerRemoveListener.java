/*
 * Handles the remove button of the task menu. It deletes the task from TaskDatabase for the
 * current account and group, then drops the row at the index captured when the menu opened. It
 * notifies the RecyclerView and hides the list once it is empty.
 */
package com.vk.vkgrabber;

import android.content.DialogInterface;
import android.view.View;

import com.vk.api.AccountPrefs;

final class SchedulerRemoveListener implements DialogInterface.OnClickListener{
    private SchedulerAdapter adapter;
    private String taskId;
    private int position;

    SchedulerRemoveListener(SchedulerAdapter taskAdapter, String taskId, int position) {
        this.adapter = taskAdapter;
        this.taskId = taskId;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TaskDatabase taskDB = new TaskDatabase(adapter.scheduler);
        taskDB.deleteTask(AccountPrefs.getAccountId(adapter.scheduler), adapter.scheduler.groupId, taskId);

        adapter.tasks.remove(position);
        adapter.notifyItemRemoved(position);

        if (adapter.tasks.isEmpty()) {
            adapter.scheduler.taskRecycler.setVisibility(View.GONE);
        }
    }
}
