/*
 * Handles command broadcasts for ServiceManagerPostponed, reading the command from the
 * managerActionExtra extra rather than from the intent's action.
 */
package com.vk.vkgrabber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vk.api.AccountPrefs;

/**
 * Приёмник команд для сервиса отложенных записей.
 */
final class PostponedServiceReceiver extends BroadcastReceiver {
    private ServiceManagerPostponed service;

    PostponedServiceReceiver(ServiceManagerPostponed service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra(ServiceManagerPostponed.managerActionExtra);
        // A stop command cancels a single task, identified by the account id and group id extras.
        // The abort check below is independent, and any other value changes nothing.
        if (action.equals(ServiceManagerPostponed.managerStopExtra)) {
            String userId = intent.getStringExtra(AccountPrefs.ACCOUNT_ID_KEY);
            String groupId = intent.getStringExtra(GroupsAdminFragment.groupIdKey);
            service.cancelTask(userId, groupId);
        }
        if (intent.getStringExtra(ServiceManagerPostponed.managerActionExtra).equals(ServiceManagerPostponed.managerAbortExtra)) {
            service.cancelAllTimers();
        }
    }
}
