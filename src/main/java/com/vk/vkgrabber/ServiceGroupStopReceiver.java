/*
 * Stops the ServiceGroupRequest service when a broadcast carries groupAbortExtra as its
 * groupActionExtra value; any other value is ignored.
 */
package com.vk.vkgrabber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Прекращает работу сервиса запросов в группы.
 */
final class ServiceGroupStopReceiver extends BroadcastReceiver {
    private ServiceGroupRequest request;

    ServiceGroupStopReceiver(ServiceGroupRequest service) {
        request = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The command comes from an extra, not from the intent's own action string.
        String action = intent.getStringExtra(ServiceGroupRequest.groupActionExtra);
        if (action.equals(ServiceGroupRequest.groupAbortExtra)) {
            request.stopSelf();
        }
    }
}
