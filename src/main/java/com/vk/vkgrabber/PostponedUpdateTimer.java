package com.vk.vkgrabber;

import android.os.CountDownTimer;

import java.util.HashMap;

/**
 * Таймер, по завершении вызывающий ServiceManagerPostponed.sendScheduled.
 */
final class PostponedUpdateTimer extends CountDownTimer {
    /**
     * One timer per scheduled send; it carries everything sendScheduled needs.
     */
    private ServiceManagerPostponed service;
    private String userId;
    private String groupId;
    private String taskName;
    private String scheduleKey;
    private HashMap params;

    public PostponedUpdateTimer(ServiceManagerPostponed sm,
                                long millisInFuture,
                                long countDownInterval,
                                String u,
                                String g,
                                String t,
                                String s,
                                HashMap p) {
        // The tick interval is fixed at 1 s and the argument is ignored; only onFinish matters.
        super(millisInFuture, 1000);
        service = sm;
        userId = u;
        groupId = g;
        taskName = t;
        scheduleKey = s;
        params = p;
    }

    @Override
    public final void onTick(long millisUntilFinished) {

    }

    /**
     * Fires once, after millisInFuture, on the thread the timer was started from.
     */
    @Override
    public final void onFinish() {
        ServiceManagerPostponed.publishPost(service, userId, groupId, taskName, scheduleKey, params);
    }
}
