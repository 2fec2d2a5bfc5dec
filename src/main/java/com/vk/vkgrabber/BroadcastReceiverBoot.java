/*
 * Starts the app's five background services once the device finishes booting, so their work
 * resumes without the user opening the app.
 */
package com.vk.vkgrabber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BroadcastReceiverBoot extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // SDK_INT above 25 means API 26 or later, where an app in the background must use
            // startForegroundService. Each of these services is then expected to call
            // startForeground soon after starting, or the system stops it.
            if (Build.VERSION.SDK_INT > 25) {
                context.startForegroundService(new Intent(context, ServiceSuggestedNews.class));
                context.startForegroundService(new Intent(context, ServiceGroupRequest.class));
                context.startForegroundService(new Intent(context, ServicePostponed.class));
                context.startForegroundService(new Intent(context, ServiceScheduler.class));
                context.startForegroundService(new Intent(context, ServiceManagerPostponed.class));
            } else {
                context.startService(new Intent(context, ServiceSuggestedNews.class));
                context.startService(new Intent(context, ServiceGroupRequest.class));
                context.startService(new Intent(context, ServicePostponed.class));
                context.startService(new Intent(context, ServiceScheduler.class));
                context.startService(new Intent(context, ServiceManagerPostponed.class));
            }
        }

    }
}
