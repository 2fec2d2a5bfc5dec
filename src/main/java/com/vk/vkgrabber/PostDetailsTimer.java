package com.vk.vkgrabber;

import android.os.CountDownTimer;

import java.util.HashMap;

/**
 * One-shot timer that starts a PostDetailsRequest for the stored task when it finishes.
 */
final class PostDetailsTimer extends CountDownTimer {

	private ServicePostponed service;
	private String taskKey;
	private String taskType;
	private HashMap settings;

	PostDetailsTimer(ServicePostponed s, long millisInFuture, long countDownInterval, String ti, String ty, HashMap se) {
		// The countDownInterval argument is ignored, and a fixed one-second tick is used instead.
		super(millisInFuture, 1000);
		service = s;
		taskKey = ti;
		taskType = ty;
		settings = se;
	}

	@Override
	public void onFinish() {
			PostDetailsRequest postDetailsRequest = new PostDetailsRequest(service, taskKey, taskType, settings);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
