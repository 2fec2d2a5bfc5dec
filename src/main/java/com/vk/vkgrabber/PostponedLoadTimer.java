package com.vk.vkgrabber;

import android.os.CountDownTimer;

/**
 * One-shot timer that starts a PostponedLoader for its account when it finishes.
 */
final class PostponedLoadTimer extends CountDownTimer {

	private ServicePostponed service;
	private String taskKey;
	
	PostponedLoadTimer(ServicePostponed s, long millisInFuture, long countDownInterval, String tiString) {
		// The countDownInterval argument is ignored, and ticks come every 10 seconds. onTick does
		// nothing.
		super(millisInFuture, 1000 * 10);
		service = s;
		taskKey = tiString;
	}

	@Override
	public void onFinish() {
			PostponedLoader postponedLoader = new PostponedLoader(service, taskKey);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
