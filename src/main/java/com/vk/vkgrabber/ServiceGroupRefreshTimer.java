/*
 * Repeats group-request refreshes: each time the countdown ends, it calls startGroupRequests and
 * then starts itself again.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

/**
 * Таймер обновления запросов групп.
 */
final class ServiceGroupRefreshTimer extends CountDownTimer {
    private ServiceGroupRequest request;

    ServiceGroupRefreshTimer(ServiceGroupRequest service,
                                    long millisInFuture,
                                    long countDownInterval) {
        // The length is fixed at 600000 ms, so refreshes come every 10 minutes until the timer is
        // cancelled.
        super(600000, 30000);
        request = service;
    }

    @Override
    public final void onTick(long millisUntilFinished) {}

    @Override
    public final void onFinish() {
        request.startGroupRequests();
        start();
    }
}
