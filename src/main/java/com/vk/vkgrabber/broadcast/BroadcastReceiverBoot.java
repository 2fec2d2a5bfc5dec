/*
 * Starts the app's five background services when the device finishes booting, each with its own
 * explicit intent and always in the same order. Intents with any other action, or with no action,
 * start nothing.
 */
package com.vk.vkgrabber.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.vk.vkgrabber.services.ServiceGroupRequest;
import com.vk.vkgrabber.services.ServiceManagerPostponed;
import com.vk.vkgrabber.services.ServicePostponed;
import com.vk.vkgrabber.services.ServiceScheduler;
import com.vk.vkgrabber.services.ServiceSuggestedNews;

public class BroadcastReceiverBoot extends BroadcastReceiver {

	public void noOp() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Checking for null first keeps an intent without an action from throwing on equals.
		if ((intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// From API 26 on, apps may not start background services from the background, so
			// startForegroundService is used there, and each service is then expected to call
			// startForeground soon after it starts.
			if(Build.VERSION.SDK_INT > 25){
				//start foreground
				context.startForegroundService(new Intent(context, ServiceSuggestedNews.class));
				context.startForegroundService(new Intent(context, ServiceGroupRequest.class));
				context.startForegroundService(new Intent(context, ServicePostponed.class));
				context.startForegroundService(new Intent(context, ServiceScheduler.class));
				context.startForegroundService(new Intent(context, ServiceManagerPostponed.class));
			}else{
				//start service
				context.startService(new Intent(context, ServiceSuggestedNews.class));
				context.startService(new Intent(context, ServiceGroupRequest.class));
				context.startService(new Intent(context, ServicePostponed.class));
				context.startService(new Intent(context, ServiceScheduler.class));
				context.startService(new Intent(context, ServiceManagerPostponed.class));
			}
		}
	}

}
