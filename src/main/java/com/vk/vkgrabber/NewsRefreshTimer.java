/*
 * Repeating timer that runs checkAllSources on the news service every ten minutes by restarting
 * itself after each check.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

final class NewsRefreshTimer extends CountDownTimer {

	private ServiceSuggestedNews service;

	NewsRefreshTimer(ServiceSuggestedNews service, long millisInFuture, long countDownInterval) {
		// The period is fixed at 600000 ms with 30-second ticks that do nothing. The constructor's
		// duration arguments do not change it.
		super(1000 * 60 * 10, 1000 * 30);
		this.service = service;
	}

	@Override
	public void onFinish() {
		service.checkAllSources();
		// Restarting after the check keeps the cycle going until the timer is cancelled.
		start();
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
