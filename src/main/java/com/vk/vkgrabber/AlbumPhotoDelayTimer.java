/*
 * Debounces album-link input: when the countdown ends, it starts an AlbumPhotoTitleRequest for the
 * dialog view it was given.
 */
package com.vk.vkgrabber;

import android.os.CountDownTimer;
import android.view.View;

/**
 * Задержка между вводом ссылки на альбом и запросом к API.
 */
final class AlbumPhotoDelayTimer extends CountDownTimer {
    private SchedulerTask task;
    private View view;

    AlbumPhotoDelayTimer(long millisInFuture, long countDownInterval, SchedulerTask task, View view) {
        // The length is fixed here at 1500 ms with 500 ms ticks, and onTick does nothing.
        super(1500, 500);
        this.task = task;
        this.view = view;
    }

    @Override
    public final void onTick(long millisUntilFinished) {}

    @Override
    public final void onFinish() {
        new AlbumPhotoTitleRequest(task, view);
    }
}
