/*
 * Waits one second, doing nothing on ticks, then sends the next wall request for the same
 * GrabState.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

final class RetryTimer extends CountDownTimer {
    private GrabState state;

    RetryTimer(GrabState grabState, long millisInFuture, long countDownInterval) {
        super(1000, 1000);
        state = grabState;
    }

    public final void onFinish() {
        new WallLoadCallback(state);
    }

    public final void onTick(long millisUntilFinished) {
    }
}
