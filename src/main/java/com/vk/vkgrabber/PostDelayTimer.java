/*
 * One-shot timer that starts PollUploader for its payload when it finishes. It places the optional
 * random pause in front of the poll and wall post steps.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

final class PostDelayTimer extends CountDownTimer {

	private PostPayload post;

	PostDelayTimer(PostPayload post, long millisInFuture, long countDownInterval) {
		// Ticks come every second whatever countDownInterval is passed, and they do nothing.
		super(millisInFuture, 1000);
		this.post = post;
	}

	@Override
	public void onFinish() {
			new PollUploader(post);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

}
