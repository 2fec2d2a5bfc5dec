package com.vk.vkgrabber;

import android.os.CountDownTimer;

/**
 * One-shot timer that asks the service to send the delayed post at postIndex when it finishes.
 */
final class DelayedPostTimer extends CountDownTimer {

	private ServicePostponed service;
	private String taskKey;
	private String taskType;
	private int postIndex;

	DelayedPostTimer(ServicePostponed s, long millisInFuture, long countDownInterval, String ti, String ty, int pi) {
		// The countDownInterval argument is ignored, and ticks do nothing.
		super(millisInFuture, 1000);
		service = s;
		taskKey = ti;
		taskType = ty;
		postIndex = pi;
	}

	@Override
	public void onFinish() {
			ServicePostponed.schedulePosts(service, taskKey, taskType, postIndex);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
