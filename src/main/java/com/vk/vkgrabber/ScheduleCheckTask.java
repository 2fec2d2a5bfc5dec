/*
 * TimerTask that walks every account in the preferences and each group stored for it. It passes
 * every enabled task from TaskDatabase to ServiceScheduler.checkSchedule, and stops the service
 * when none of them is enabled.
 */
package com.vk.vkgrabber;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.api.AccountPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

final class ScheduleCheckTask extends TimerTask {

	private ServiceScheduler service;

	ScheduleCheckTask(ServiceScheduler scheduler) {
		super();
		service = scheduler;
	}

	@Override
	public void run() {
		// The flag stays true unless at least one enabled task is seen across all accounts and
		// groups.
		boolean stopThisService = true;
		SharedPreferences prefs = service.getSharedPreferences(AccountPrefs.PREFS_NAME, Context.MODE_PRIVATE);
		Set<String> accountKeys = AccountPrefs.getAccountIds(service);
		for (String accountKey : accountKeys) {
			Set<String> groupKeys = prefs.getStringSet(GroupsAdminFragment.groupIdsKeyPrefix + accountKey, new HashSet<String>());
			for (String groupKey : groupKeys) {
				TaskDatabase db = new TaskDatabase(service);
				ArrayList<HashMap<String, String>> tasks = db.getTasks(accountKey, groupKey);
				for (int i = 0; i < tasks.size(); i++) {
					// Only the value "1" counts as enabled, and a task without a taskEnabled entry
					// would fail here.
					if (tasks.get(i).get("taskEnabled").equals("1")) {
						stopThisService = false;
						HashMap task = tasks.get(i);
						service.checkSchedule(accountKey, groupKey, task);
					}
				}
			}
		}
		// run executes on the Timer's thread, and the service stops itself only after a full pass
		// finds zero enabled tasks.
		if (stopThisService) {
			service.stopSelf();
		}
	}
}
