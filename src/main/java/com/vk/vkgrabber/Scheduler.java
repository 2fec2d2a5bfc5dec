/*
 * Activity listing the scheduled tasks of one group for the current account; the tasks are read
 * from TaskDatabase into taskList, which backs the SchedulerAdapter. Creating a task starts
 * SchedulerTask with request code 0, and onActivityResult loads the new task by the id that comes
 * back and appends it. A help flag in shared preferences is set when the help screen is opened,
 * and onStart uses it to decide whether the help icon keeps animating.
 */
package com.vk.vkgrabber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;

public class Scheduler extends Activity implements View.OnClickListener {
	public String groupId;
	public RecyclerView taskRecycler;
	private ArrayList taskList = new ArrayList();
	private static String helpSeenKey = "schedulerTaskHelp";
	
	public static int editTaskRequestCode = 1;
	
	private static int taskCounter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduler);
		
		groupId = getIntent().getStringExtra(GroupsAdminFragment.groupIdKey);
		
		taskRecycler = (RecyclerView) findViewById(R.id.rv_schedule);
		taskRecycler.setLayoutManager(new LinearLayoutManager(this));
		taskRecycler.setAdapter(new SchedulerAdapter(this, taskList));
		
		findViewById(R.id.iv_schedulerBack).setOnClickListener(this);
		findViewById(R.id.iv_schedulerHelp).setOnClickListener(this);
		findViewById(R.id.tv_schedulerCreateTask).setOnClickListener(this);
		
		TaskDatabase database = new TaskDatabase(this);
		taskList.addAll(database.getTasks(AccountPrefs.getAccountId(this), groupId));
		// The task list is made visible only when at least one task exists.
		if (!taskList.isEmpty()) {
			taskRecycler.getAdapter().notifyDataSetChanged();
			taskRecycler.setVisibility(View.VISIBLE);
		}
		
		HelpDialog.show(this, "schedulerTask", true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 0 is the one onClick uses to create a task. The result must carry the new
		// task's id under taskIdExtra.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String taskId = data.getStringExtra(SchedulerTask.taskIdExtra);
			TaskDatabase database = new TaskDatabase(this);
			Object taskData = database.getTask(AccountPrefs.getAccountId(this), groupId, taskId);
			taskList.add(taskData);
			// Notifying only the last position adds the new row without rebinding the existing
			// ones.
			taskRecycler.getAdapter().notifyItemInserted(taskList.size()-1);
			taskRecycler.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_schedulerBack:
			finish();
			break;
		case R.id.iv_schedulerHelp:
			startActivity(new Intent(this, Help.class).putExtra(Help.typeExtra, getResources().getString(R.string.helpTypeScheduler)));
			getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE).edit().putBoolean(helpSeenKey, true).apply();
			break;
		case R.id.tv_schedulerCreateTask:
			// Allows at most 20 tasks, counted from the list loaded in this activity.
			if (taskList.size() < 20) {
				startActivityForResult(new Intent(this, SchedulerTask.class).putExtra(GroupsAdminFragment.groupIdKey, groupId).putExtra(SchedulerTask.modeExtra, SchedulerTask.modeCreate), 0);
			}
			else Toast.makeText(this, R.string.schedulerCreateTaskCountErr, Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart also runs when the user returns from the Help screen, so the animation stops
		// right after help has been opened.
		if (getSharedPreferences(AccountPrefs.PREFS_NAME, MODE_PRIVATE).getBoolean(helpSeenKey, false)) findViewById(R.id.iv_schedulerHelp).clearAnimation();
		else findViewById(R.id.iv_schedulerHelp).setAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_help));
	}
}
