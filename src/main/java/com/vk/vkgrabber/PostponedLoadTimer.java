/*
 * One-shot timer that starts a PostponedLoader for its account when it runs out.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

final class PostponedLoadTimer extends CountDownTimer {

	private ServicePostponed service;
	private String accountId;
	
	PostponedLoadTimer(ServicePostponed service, long millisInFuture, long countDownInterval, String accountId) {
		// Ticks come every ten seconds whatever countDownInterval is passed, and they do nothing.
		super(millisInFuture, 1000 * 10);
		this.service = service;
		this.accountId = accountId;
	}

	@Override
	public void onFinish() {
			new PostponedLoader(service, accountId);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
