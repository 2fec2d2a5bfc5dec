/*
 * Waits before the next postponed-posts poll, then starts a PostponedTaskRequest for the stored
 * user and group.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

/**
 * Таймер запросов для задачи отложки.
 */
final class PostponedTaskTimer extends CountDownTimer {
    private ServiceManagerPostponed service;
    private String userId;
    private String groupId;

    PostponedTaskTimer(ServiceManagerPostponed service,
                              long millisInFuture,
                              long countDownInterval,
                              String userId,
                              String groupId) {

        // The tick interval is fixed at 10 s, and since onTick is empty, only millisInFuture
        // matters. The request started in onFinish schedules the following wait itself.
        super(millisInFuture, 10000);

        this.service = service;
        this.userId = userId;
        this.groupId = groupId;

    }

    @Override
    public final void onTick(long millisUntilFinished) {

    }

    @Override
    public final void onFinish() {
        new PostponedTaskRequest(service, userId, groupId);
    }
}
