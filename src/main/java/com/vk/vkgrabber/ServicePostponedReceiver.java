/*
 * Cancels all timers of ServicePostponed when a broadcast's postponedActionExtra extra equals
 * postponedAbortExtra. The service itself is not stopped here, and other values are ignored.
 */
package com.vk.vkgrabber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Отлавливает команду остановки таймеров сервиса отложенных постов.
 */
final class ServicePostponedReceiver extends BroadcastReceiver {
    private ServicePostponed service;

    ServicePostponedReceiver(ServicePostponed postponedService) {
        service = postponedService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra(ServicePostponed.postponedActionExtra);
        if (action.equals(ServicePostponed.postponedAbortExtra)) {
            service.cancelAllTimers();
        }
    }
}
