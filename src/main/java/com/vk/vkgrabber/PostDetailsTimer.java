/*
 * One-shot timer that creates a PostDetailsRequest with its stored account, target group and task
 * settings when it runs out, so the source post is only fetched after the delay.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

import java.util.HashMap;

final class PostDetailsTimer extends CountDownTimer {

	private ServicePostponed service;
	private String accountId;
	private String targetGroupId;
	private HashMap settings;

	PostDetailsTimer(ServicePostponed service, long millisInFuture, long countDownInterval, String accountId, String targetGroupId, HashMap settings) {
		// The tick interval is fixed at one second, and ticks do nothing.
		super(millisInFuture, 1000);
		this.service = service;
		this.accountId = accountId;
		this.targetGroupId = targetGroupId;
		this.settings = settings;
	}

	@Override
	public void onFinish() {
			new PostDetailsRequest(service, accountId, targetGroupId, settings);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
