/*
 * One-shot timer that calls ServicePostponed.schedulePosts with the task key, task type and post
 * index it was built with once it runs out.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

final class DelayedPostTimer extends CountDownTimer {

	private ServicePostponed service;
	private String taskKey;
	private String taskType;
	private int postIndex;

	DelayedPostTimer(ServicePostponed service, long millisInFuture, long countDownInterval, String taskKey, String taskType, int postIndex) {
		// The tick interval is fixed at one second whatever countDownInterval is passed, and ticks
		// do nothing.
		super(millisInFuture, 1000);
		this.service = service;
		this.taskKey = taskKey;
		this.taskType = taskType;
		this.postIndex = postIndex;
	}

	@Override
	public void onFinish() {
			ServicePostponed.schedulePosts(service, taskKey, taskType, postIndex);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
