/*
 * Turns a delay into a single publication call. Nothing happens on ticks, so the countdown length
 * alone decides when the post goes out.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;

import java.util.HashMap;

/**
 * Таймер, по завершении вызывающий ServiceManagerPostponed.publishPost.
 */
final class PostponedUpdateTimer extends CountDownTimer {
    /**
     * One timer per scheduled send; it carries everything publishPost needs.
     */
    private ServiceManagerPostponed service;
    private String userId;
    private String groupId;
    private String taskName;
    private String scheduleKey;
    private HashMap params;

    public PostponedUpdateTimer(ServiceManagerPostponed service,
                                long millisInFuture,
                                long countDownInterval,
                                String userId,
                                String groupId,
                                String taskName,
                                String scheduleKey,
                                HashMap params) {
        // The tick interval is fixed at 1000 ms, and since onTick is empty, only millisInFuture
        // sets the timing. For example, 90000 runs publishPost 90 s after start().
        super(millisInFuture, 1000);
        this.service = service;
        this.userId = userId;
        this.groupId = groupId;
        this.taskName = taskName;
        this.scheduleKey = scheduleKey;
        // The map is stored by reference, so publishPost receives the same instance, including any
        // changes made to it before the timer fires.
        this.params = params;
    }

    @Override
    public final void onTick(long millisUntilFinished) {

    }

    @Override
    public final void onFinish() {
        ServiceManagerPostponed.publishPost(service, userId, groupId, taskName, scheduleKey, params);
    }
}
